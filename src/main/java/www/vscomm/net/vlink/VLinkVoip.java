/*
 * Connects a native voip handle to Android audio on background threads. The first constructor
 * starts a playback thread, which pulls fixed-size frames from native code, and a record thread,
 * which pushes microphone samples to native code. The second constructor only plays, reading
 * through VLinkApi. speakEnable and microphoneEnable switch each direction on or off while the
 * threads run. destroy() sets isExit, and each loop checks it and then releases its own resources.
 * voipFreed, checked under the instance lock, makes sure arecord.destroy() runs at most once,
 * whichever thread ends first.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.media.AudioManager;

import www.vscomm.net.audio.VLinkAudioPlay;
import www.vscomm.net.audio.VLinkAudioRecord;

public class VLinkVoip {
	private boolean voipFreed = false;
	private boolean speakEanbled = false;
	private VLinkAudioRecord arecord;
	private VLinkAudioPlay aplay;
	private byte[] voipBuf = new byte[256];
	private long voipObj;
	/**
	 * This flag is volatile so that the loops on the worker threads see a destroy() call made from
	 * another thread.
	 */
	private volatile boolean isExit;
	private int recordEnable;

	public VLinkVoip(Context context, long voip) {
		this.voipObj = voip;
		// Recording and playback both run at 16000 Hz, and the player also receives the recorder.
		arecord = new VLinkAudioRecord(16000);
		aplay = new VLinkAudioPlay(16000, arecord);
		isExit = false;
		recordEnable = 0;
		this.audioInit(context, voip);
		// Both threads start at once, but they produce nothing until enabled. Playback idles while
		// speakEanbled is false, and recording throws samples away while recordEnable is 0.
		voipPlay();
		voipRecord();
	}

	public VLinkVoip(Context context, long voip, int speed) {
		this.voipObj = voip;
		// This is the playback-only mode. The speed value becomes the player's rate, no recorder
		// is created, and only playAudio() is started.
		aplay = new VLinkAudioPlay(speed, null);
		isExit = false;
		this.audioInit(context, voip);
		playAudio();
	}

	public void audioInit(Context context, long voip) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am
				.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
		// Output is routed to the loudspeaker at full voice-call volume.
		am.setMode(AudioManager.MODE_NORMAL);
		am.setSpeakerphoneOn(true);
	}

	/**
	 * Any nonzero value starts playback and 0 pauses it; the method always returns 0.
	 */
	public int speakEnable(int wantOn) {
		if (wantOn == 0) {
			this.speakEanbled = false;
			aplay.pause();
		} else {
			this.speakEanbled = true;
			aplay.play();
		}
		return 0;
	}

	/**
	 * The value is only stored for the record thread to read; the method always returns false.
	 */
	public boolean microphoneEnable(int wantOn) {
		this.recordEnable = wantOn;
		return false;
	}

	/**
	 * Does not wait. Each thread leaves after its current loop pass and then closes or destroys
	 * its own audio objects.
	 */
	public void destroy() {
		isExit = true;
	}

	public void voipRecord() {
		// isExit is cleared here, so a call made after destroy() starts a live loop again.
		isExit = false;
		Thread recordThread = new Thread() {
			public void run() {
				// Fade-in over the first 50 enabled reads, dividing by 50, 49, … 1; a sample of
				// 1000 becomes 20, then 20, … 1000. After that fadeDivisor stays 0 and samples pass
				// unscaled.
				int fadeDivisor = 50;
				short[] buffer = new short[160 * 2];
				try {
					arecord.startRecord(); // 开始录制
				} catch (IllegalStateException e) {
					// Setting the shared flag also makes any other running loop stop.
					isExit = true;
					return;
				}
				while (!isExit) {
					if (recordEnable == 0) {
						// Samples are still read while the microphone is disabled, but they are
						// never sent to native code.
						arecord.read(buffer);
						// restart the fade-in once the microphone is enabled again
						fadeDivisor = 50;
					} else {
						int readSize = arecord.read(buffer);
						if (fadeDivisor > 0) {
							int index;
							for (index = 0; index < readSize; ++index) {
								buffer[index] = (short) (buffer[index] / fadeDivisor);
							}
							fadeDivisor--;
						}
						vlinkVoipNoAecSetSamples(voipObj, buffer, 0, readSize);

					}
				}

				synchronized (VLinkVoip.this) {
					if (!voipFreed) {
						voipFreed = true;
						arecord.destroy();
					}
				}
			}
		};
		recordThread.start();
	}

	void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void voipPlay() {
		Thread playThread = new Thread() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				// Each playback frame is 1280 samples, and the buffer holds twice that, 2560.
				int frameSamples = 640 * 2;
				short[] buffer = new short[2 * frameSamples];
				while (!isExit) {
					if (speakEanbled == false) {
						delayms(40);
						continue;
					}
					int size = vlinkVoipGetSamples(voipObj, buffer, frameSamples);
					// Only a full frame is played. A shorter result is skipped and the thread
					// waits 40 ms before asking again.
					if (size == frameSamples) {
						aplay.sendAudioSample(buffer, size);
					} else {
						delayms(40);
					}
				}
				// On exit, playback is paused and closed first, and then the recorder is released
				// if the record thread has not already done so.
				speakEnable(0);// 暂停
				aplay.close();
				synchronized (VLinkVoip.this) {
					if (!voipFreed) {
						voipFreed = true;
						arecord.destroy();
					}
				}
			}
		};
		playThread.start();
	}

	private native int vlinkVoipCreate(int param);

	private native int vlinkVoipClose(int voip);

	private native int vlinkVoipEncoder(int handle, byte[] pcmbuf, int len,
			byte[] aacbuf, int inlen);

	private native int vlinkVoipDecoder(int handle, byte[] aacbuf, int inlen,
			byte[] pcmbuf, int pcmlen, int flag);

	private native int vlinkVoipDecoderShort(int handle, byte[] aacbuf,
			int inlen, short[] pcm, int inshortlen, int flag);

	private native int vlinkVoipEncoderShort(int handle, short[] pcm,
			int inshortlen, byte[] aacbuf, int inlen);

	private native int vlinkVoipDecoderNoiseFilter(int handle, byte[] pcmbuf,
			int len, byte[] aacbuf, int inlen, int shouldFlush);

	private native int vlinkVoipGetSamples(long p, short[] buf, int length);

	private native int vlinkVoipSetSamples(long p, short buf[],int frame_size, int length);

	private native int vlinkVoipNoAecSetSamples(long p, short buf[],int frame_size, int length);

	public static native int WebrtcDenoiseInit(int samplerate);

	public static native int WebrtcDenoise(byte[] in, byte[] out, int frame_size,
			int flag);

	public static native int WebrtcDenoiseDeInit();

	int playAudioEnable=0;
	public void playAudio(){
		Thread audioThread = new Thread() {
			public void run() {
				int ret;
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
				short[] buffer = new short[2020];
				VLinkApi vlinkApi = new VLinkApi(voipObj);
				while(!isExit){
					// Samples are fetched before the speakEanbled check, so while muted they are
					// pulled from native code and then discarded.
					ret = vlinkApi.getAudioSamples(buffer, 2020);
					if (speakEanbled == false) {
						delayms(40);
						continue;
					}
					if(ret>0){
						aplay.playAudioSample(buffer, ret);
					}else{
						delayms(40);
					}
				}
				aplay.close();
			}
		};
		audioThread.start();
	}
}
