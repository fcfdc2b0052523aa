/*
 * Captures mono 16-bit audio from the voice-communication microphone source through an
 * AudioRecord. The constructor opens the recorder, startRecord must come before read, and destroy
 * releases it. The second constructor also keeps a native voip handle.
 */
package www.vscomm.net.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

public class VLinkAudioRecord {
    private boolean isExit;
    private boolean isRecording;

    private int mMinBufferSize;
    private AudioRecord mAudioRecord = null;

    private int mSampleRate;
    private long mVoipObj;

    private static NoiseSuppressor noiseSuppressor;
    private static AutomaticGainControl automaticGainControl;

    private static AcousticEchoCanceler canceler;

    private boolean isEchoEnable = false;

    public VLinkAudioRecord(int sampleRate) {
        mSampleRate = sampleRate;
        isRecording = false;
        open(mSampleRate);
    }

    public VLinkAudioRecord(int sampleRate, long voip) {
        mVoipObj = voip;

        mSampleRate = sampleRate;
        isRecording = false;
        open(mSampleRate);
    }

    public AudioRecord getRecorder() {
        return mAudioRecord;
    }

    /**
     * A negative minimum from the platform means the format is unsupported, so the call fails.
     * Otherwise the value is replaced by 1600, and the buffer becomes 6400 bytes.
     */
    private boolean open(int sampleRate) {
        mMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (mMinBufferSize < 0) return false;
        mMinBufferSize = 1600;
        android.util.Log.e("mAudioRecord", "new");
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize * 4);

        return mAudioRecord != null;
    }

    /**
     * This only flips the isRecording flag and returns its argument; the AudioRecord itself keeps
     * running.
     */
    public boolean pause(boolean isPause) {
        isRecording = !isPause;
        return isPause;
    }

    /**
     * Returns the number of shorts read, or a negative AudioRecord error code. It needs a recorder
     * that has not been destroyed.
     */
    public int read(short[] audio) {
        return mAudioRecord.read(audio, 0, audio.length);
    }

    public void startRecord() {
        mAudioRecord.startRecording();
    }

    /**
     * Clearing the field makes a second call do nothing, and getRecorder then returns null. A
     * failure during release is logged, not rethrown.
     */
    public void destroy() {
        synchronized (this) {
            if (mAudioRecord != null) {
                Log.e("mAudioRecord", "destroy");
                try {
                    mAudioRecord.release();
                } catch (Exception e) {
                    Log.e("mAudioRecord", e.toString());
                }
                mAudioRecord = null;
            }
        }
    }

}
