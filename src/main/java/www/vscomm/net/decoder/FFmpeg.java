/*
 * Wraps a native decoder handle held in pobj and feeds it encoded data, unpacking each native
 * return code into a position in the low 24 bits and a status in the top byte. The decoder methods
 * reset the native decoder on -1 and refresh videow and videoh from a packed width<<16|height
 * value when the status reports a size change. vlinkStartDecoder runs a background loop that pulls
 * frames from a VLinkFrameBuffer, waits for a key frame after any gap in frame numbers, and
 * reports results to a Handler through decoderFrameBuffer. destroy must be called to release the
 * native handle; finalize only logs.
 */
package www.vscomm.net.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import www.vscomm.net.common.VLinkFrameBuffer;

public class FFmpeg {

	public static final int MSG_PICTURE_OK = 1;

	/**
	 * The what codes sent to the parent handler by decoderFrameBuffer.
	 */
	public static final int MSG_NEED_IDR_FRAME = 342010001;
	public static final int MSG_VIEW_SIZE_CHANGE = 342010002;
	public static final int MSG_ONDRAW = 342010003;

	/**
	 * Set when the frame sequence breaks or decoding fails; while set, tag 15 and 16 packets are
	 * passed over until a tag 14 packet is decoded.
	 */
	private boolean needKeyFrame;
	/**
	 * Ensures a size-change message reaches the handler before the first draw message.
	 */
	private boolean firstAdj;
	private boolean isExit;

	private Handler parendHandler;
	public int videow, videoh;

	public Bitmap bitmap;

	public int pobj = 0;
	public byte[] y_frame, u_frame, v_frame;

	static {
		System.loadLibrary("ssudp");
	}

	boolean hwDecoderEnable = true;
	
	
	/**
	 * The w and h arguments are not used; the native decoder starts at 1920x1080. Decoder threads
	 * are capped at four, so an 8-core device passes 4.
	 */
	public FFmpeg(int w, int h) {
		
		int cpus = Runtime.getRuntime().availableProcessors();

		videow = 1920;
		videoh = 1080;

		Log.e("cpus", "cpus:" + cpus);
		if (cpus > 4)
			cpus = 4;
		pobj = ffmpegNew(videow, videoh, cpus);
	}

	/**
	 * The thread count is not capped here. Planes are preallocated for the decoder's 1920x1080:
	 * Y 2,073,600 bytes, U and V 518,400 each.
	 */
	public FFmpeg(int w, int h, boolean addflag) {
		
		int cpus = Runtime.getRuntime().availableProcessors();

		videow = 1920;
		videoh = 1080;
		
		
		pobj = ffmpegNew(videow, videoh,cpus);
		y_frame = new byte[videow * videoh];
		u_frame = new byte[videow * videoh / 4];
		v_frame = new byte[videow * videoh / 4];
	}

	public int getYUVFrame(byte[] y_frame, byte[] u_frame, byte[] v_frame) {
		return ffmpegGetYUV(pobj, y_frame, u_frame, v_frame);
	}

	protected void finalize() {
		Log.i("ffmpeg", "destroy");
	}

	/**
	 * Zeroing pobj makes repeat calls do nothing.
	 */
	public void destroy() {
		if (pobj != 0) {
			ffmpegFree(pobj);
			pobj = 0;
		}
	}

	/**
	 * Single-shot decode returning -1 on error after a reset, 2 when the status byte is 0x01000000
	 * and the size is reread, 1 for any other positive result and 0 otherwise. Example: a packed
	 * size of 0x07800438 sets videow 1920 and videoh 1080.
	 */
	public int decoder3(byte[] buff, int offset, int pkt_length) {

		int ret = ffmpegDecoderFrameYUV3(pobj, buff, offset, pkt_length);
		if (ret == -1) {
			ffmpegReset(pobj, videow, videoh);
			return -1;
		}
		int flag = ret & 0xFF000000;
		if (flag == 0x01000000) {
			int packedSize = ffmpegGetSize(pobj);
			videow = packedSize >> 16;
			videoh = packedSize & 0xFFFF;
			return 2;
		} else if ((ret > 0)) {
			return 1;
		} else
			return 0;
	}

	/**
	 * Repeats native calls from offset, each returning the next position, until it reaches
	 * pkt_length or a status arrives; the status stays ORed into the result. Example: native
	 * 0x01000200 returns 0x01000200, status 0x01000000 at position 512.
	 */
	public int decoder(byte[] buff, int offset, int pkt_length) {
		int ret = 0, sum = offset;

		while (sum < pkt_length) {

			ret = ffmpegDecoderFrameYUV(pobj, buff, sum, pkt_length);

			if (ret == -1) {
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}

			sum = ret & 0x00FFFFFF;
			ret = ret & 0xFF000000;
			switch (ret) {

			case 0x01000000:
				sum = sum | 0x01000000;
				return sum;
			case 0x02000000: {
				int packedSize = ffmpegGetSize(pobj);
				videow = packedSize >> 16;
				videoh = packedSize & 0xFFFF;
				sum |= 0x02000000;
				return sum;
			}
			default:
				break;
			}
		}

		return sum;
	}

	/**
	 * Same loop, but the native call writes planes into y_frame, u_frame and v_frame, which only
	 * the three-argument constructor allocates.
	 */
	public int decoder2yuvframe(byte[] buff, int offset, int pkt_length) {
		int ret = 0, sum = offset;

		while (sum < pkt_length) {

			ret = ffmpegDecoderYUV(pobj, buff, sum, pkt_length,
					y_frame, u_frame, v_frame);

			if (ret == -1) {
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			sum = ret & 0x00FFFFFF;
			ret = ret & 0xFF000000;

			switch (ret) {
			case 0x01000000:
				sum |= 0x01000000;
				return sum;
			case 0x02000000:
				int packedSize = ffmpegGetSize(pobj);
				videow = packedSize >> 16;
				videoh = packedSize & 0xFFFF;
				sum |= 0x02000000;
				return sum;
			case 0x00000000:

				break;
			default: {

			}
			}
		}

		return sum;
	}
	
	/**
	 * Renders into bitmap, posting MSG_PICTURE_OK with the handle for each picture; status
	 * 0x02000000 recreates bitmap at the new size and 0x3000000 recreates it at the current size.
	 * Returns 0 once all of pkt_length is consumed.
	 */
	public int decoder(byte[] buff, int pkt_length, Handler handler) {
		int ret = 0, sum = 0;
		
		while (sum < pkt_length) {
			ret = ffmpegDecoder(pobj, buff, sum, pkt_length, bitmap);
			
			if (ret == -1) {
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			
			sum = ret & 0x00FFFFFF;
			ret = ret & 0xFF000000;

			switch (ret) {
				case 0x00000000:
					break;
				case 0x01000000: 
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = MSG_PICTURE_OK;
						msg.arg1 = pobj;
						handler.sendMessage(msg);
					}
					break;
				case 0x02000000: 
					bitmap.recycle();
					int packedSize = ffmpegGetSize(pobj);
					videow = packedSize >> 16;
					videoh = packedSize & 0xFFFF;
					bitmap = Bitmap.createBitmap(videow, videoh,
							Bitmap.Config.ARGB_8888);
					break;
				case 0x3000000: 
					bitmap.recycle();
					bitmap = Bitmap.createBitmap(videow, videoh,
							Bitmap.Config.ARGB_8888);
					break;
				default: {
					Log.i("ffmpeg", "unknow error");
					break;
				}
			}
		}
		return 0;
	}

	void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	private void vlinkStartDecoder(final VLinkFrameBuffer vFrame,
		final Handler parendHandler) {
		needKeyFrame = true;
		this.firstAdj = true;
		isExit = false;
		this.parendHandler = parendHandler;
		new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				// Expected frame number within the current frame: each packet must carry the next
				// number from 0, and the last-packet flag resets it. Example: ids 0,1,2 with last
				// on 2 pass; if id 1 is lost, id 2 arrives while 1 is expected, which forces a
				// key-frame wait.
				int lastFrameId = 0;
				for (; !isExit;) {
					VLinkFrameBuffer.Frame frame = vFrame.get();
					if (frame == null) {
						delayms(20);
						continue;
					}
					int packet_size = frame.size;
					int last_packet_flag = frame.last;
					byte tag = frame.tag;
					if (lastFrameId != frame.id) {
						needKeyFrame = true;
						lastFrameId = 0;
					} else
						lastFrameId++;

					if (last_packet_flag > 0)
						lastFrameId = 0;

					// Tags 15 and 16 fall through into the tag 14 decode path once no key frame is
					// awaited; tag 14 decodes whenever it has a payload and clears the wait.
					switch (tag) {
					case 15:
					case 16:
						// these tags are skipped while a key frame is awaited
						if (needKeyFrame == true)
							break;
					case 14: {
						if (packet_size > 0) {
							if (needKeyFrame) {
								needKeyFrame = false;
							}
							decoderFrameBuffer(frame.buffer, 0, packet_size);
						}
					}
						break;
					default:
						break;
					}
					// free runs for every frame pulled, including skipped and unknown tags, so the
					// loop never stalls on one entry.
					vFrame.free();
				}
			}
		}.start();
	}
	/**
	 * Turns decoder3 results into handler messages: failure asks for an IDR frame and re-arms the
	 * key-frame wait, a size change reports the new dimensions, and a picture posts MSG_ONDRAW.
	 */
	private int decoderFrameBuffer(byte[] buffer, int offset, int len) {
		int ret = decoder3(buffer, offset, len);
		if (ret == -1) {
			needKeyFrame = true;
			if (parendHandler != null)
				parendHandler.sendEmptyMessage(MSG_NEED_IDR_FRAME);
		} else if (ret == 2) {
			Message msg = Message.obtain();
			msg.what = MSG_VIEW_SIZE_CHANGE;
			msg.arg1 = videow;
			msg.arg2 = videoh;
			if (parendHandler != null)
				parendHandler.sendMessage(msg);
		} else if (ret == 1) {
			if (firstAdj) {
				firstAdj = false;
				Message msg = Message.obtain();
				msg.what = MSG_VIEW_SIZE_CHANGE;
				msg.arg1 = videow;
				msg.arg2 = videoh;
				if (parendHandler != null)
					parendHandler.sendMessage(msg);
			}
			if (parendHandler != null)
				parendHandler.sendEmptyMessage(MSG_ONDRAW);
		}
		return 0;
	}

	/**
	 * Native entry points in the ssudp library; each takes the handle returned by ffmpegNew.
	 */
	private native int ffmpegDecoderYUV(int handle, byte[] data, int offset,
			int length, byte[] y_frame, byte[] u_frame, byte[] v_frame);

	private native int ffmpegDecoderFrameYUV(int handle, byte[] data,
			int offset, int length);

	private native int ffmpegDecoderFrameYUV3(int handle, byte[] data,
			int offset, int length);

	private native int ffmpegDecoder(int handle, byte[] data, int offset,
			int length, Bitmap bitmap);

	private native int ffmpegNew(int width, int height, int cpu);

	private native int ffmpegFree(int handle);

	private native int ffmpegReset(int handle, int width, int height);

	private native int ffmpegGetYUV(int handle, byte[] y_frame, byte[] u_frame,
			byte[] v_frame);

	private native int ffmpegGetSize(int handle);

}
