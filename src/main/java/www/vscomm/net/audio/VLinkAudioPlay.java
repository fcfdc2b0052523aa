/*
 * Plays mono 16-bit audio on the voice-call stream through an AudioTrack that callers feed
 * directly, with no queue or thread of its own. open (re)creates the track paused, play() and
 * pause() toggle it and also set the shared audioPlayVol, and close() or destroy() release it.
 * Once the track is released, the write methods quietly do nothing.
 */
package www.vscomm.net.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

public class VLinkAudioPlay {
    private int mOutBufferSize;
    private AudioTrack mAudioTrack;
    private long date = 0;
    private int droped = 0;
    private int scale;

    /**
     * These fields are static, so every instance shares the last recorder and echo setting passed
     * to a constructor.
     */
    private static VLinkAudioRecord audioRecord;
    private static NoiseSuppressor noiseSuppressor;
    private static boolean isEchoEnable;

    public static int audioPlayVol = 30000;
    private static VLinkAudioPlay singleton;

    public VLinkAudioPlay(int sampleRate, VLinkAudioRecord rc) {
        audioRecord = rc;
        if (audioRecord != null)
            if (AcousticEchoCanceler.isAvailable())
                isEchoEnable = true;
            else
                isEchoEnable = false;
        else
            isEchoEnable = false;
        open(sampleRate);
    }

    /**
     * Any earlier track is released first. The buffer is ten times the platform minimum for this
     * sample rate.
     */
    public boolean open(int sampleRate) {
        if (mAudioTrack != null) close();
        mOutBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        isEchoEnable = false;
        if (isEchoEnable == true)
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, (mOutBufferSize * 10), AudioTrack.MODE_STREAM, audioRecord.getRecorder().getAudioSessionId());
        else
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, (mOutBufferSize * 10), AudioTrack.MODE_STREAM);
        if (mAudioTrack == null)
            return false;
        mAudioTrack.pause();
        return true;
    }

    /**
     * Writes raw bytes, while the two short[] variants write 16-bit samples. Each call is dropped
     * when there is no track.
     */
    public void sendAudio(byte[] audio, int size) {
        if (mAudioTrack != null)
            mAudioTrack.write(audio, 0, size);
    }

    public void sendAudioSample(short[] audio, int size) {
        if (mAudioTrack != null) {
            mAudioTrack.write(audio, 0, size);
        }
    }

    public void playAudioSample(short[] audio, int size) {
        if (mAudioTrack != null) {
            mAudioTrack.write(audio, 0, size);
        }
    }

    private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the sum of absolute sample values over the first n samples; for example, {100, -200}
     * gives 300.
     */
    int pcm_db_count(short[] x, int n) {
        int sum = 0;
        int i = 0;
        for (i = 0; i < n; i++) {
            sum += Math.abs(x[i]);
        }
        return sum;
    }

    /**
     * audioPlayVol is set to 1 only when the track was actually playing. flush drops the unplayed
     * audio.
     */
    public void pause() {
        if (mAudioTrack != null && mAudioTrack.getPlayState() == mAudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.pause();
            mAudioTrack.flush();
            audioPlayVol = 1;
        }
    }

    /**
     * audioPlayVol goes back to 30000 only when playback actually starts.
     */
    public void play() {
        if (mAudioTrack != null && mAudioTrack.getPlayState() != mAudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.play();
            audioPlayVol = 30000;
        }
    }

    public void close() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public void destroy() {
        close();
    }
}
