/*
 * Plays recorded media fetched over a VLinkFtp session in a GL surface view. Play and seek
 * requests go through a private Handler (messageProcess), which asks the FTP session for frames
 * from a date. The FTP callbacks parse the returned packets into VLinkFrameBuffer entries, each
 * tagged by frame kind and stamped with a millisecond date. A background thread drains that buffer
 * at about one frame per 40 ms, feeds frames to the FFmpeg decoder and the optional AVI recorder,
 * and asks for the next batch when the buffer runs low. Status, draw and size-change events go to
 * the parent Handler, and sessionId filters out replies from before a seek.
 */
package www.vscomm.net.vlink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.decoder.FFmpeg;
import www.vscomm.net.openes.VLink2DGLFrameRenderer;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class VLinkMediasPlay2DView extends GLSurfaceView  {

	private final String TAG = "VLinkMediasPlay2DView";
	public final static int MSG_ONDRAW = 184807071;
	public final static int MSG_NEED_IDR_FRAME = 184807093;
	public final static int MSG_MEDIA_READY = 14;
	public final static int MSG_MEDIA_EOF = 15;
	public final static int MSG_MEDIA_ERROR = 16;
	public final static int MSG_MEDIA_OK = 17;
	public final static int MSG_OPEN_FILE_FAIL = 1848070051;
	public final static int MSG_VIEW_SIZE_CHANGE = 1848070082;


	private final int MSG_PLAY = 10;
	private final int MSG_PAUSE = MSG_PLAY + 1;
	private final int MSG_SEEK = MSG_PLAY + 2;
	private final int MSG_READ = MSG_PLAY + 3;



	// State of the frame being assembled by OnByte; OnJson resets it at the start of each
	// successful read.
	public class AVIFrame {
		long date;			// 从哪个日期开始播放文件，一般是对着时间轴拖动进度条后会重新定义该日期
		int frameid;		// 当前帧号
		double fps;			// 帧率
		int fpos;			// 当前文件的指针偏移
		byte type;			// 当前帧号类型
		int lens;			// 当前帧大小
	}

	private FFmpeg videoDecoder;
	private SurfaceHolder holder;
	private VLinkFrameBuffer vFrame;

	private VLink2DGLFrameRenderer glRender;

	private VLinkAviFile vLinkAviFile;
	private VLinkFtp vLinkFtp;
	private VLinkFtp.OnEventCall vftpEvent = new VLinkFtp.OnEventCall() {

		// Each packet starts with a 4-byte session number that is stripped before parsing; a zero
		// there marks the end of a read and lets the decoder thread ask for more. Packets are
		// dropped unless the latest Read reply carried the current sessionId, so data sent before
		// a seek is ignored.
		@Override
		public void OnByte(int id, int last, byte[] buffer, int offset, int size) {
			int sessionID = JCType.byte2int(buffer, offset);
			size -= 4;
			offset += 4;
			if (sessionId_sync != sessionId) {
				return;
			}

			if (sessionID == 0) {
				readId++;
				readFramesOk = true;
			}

			if (id == 0) {
				// A header packet needs 8 bytes: 4 tag bytes, then a 4-byte length. The payload
				// starts at offset + 8.
				if (size < 8) {
					return;
				}

				// Header bytes choose the tag; only READY and EOF headers go on to store a frame,
				// while the other kinds only set the type, which also makes their continuation
				// packets be ignored.
				if (buffer[offset + 2] == 119) {
					aviFrame.type = MSG_MEDIA_OK;
					return;
				}

				if (buffer[offset + 3] == 98) {
					aviFrame.type = MSG_MEDIA_READY;
				}
				else if (buffer[offset + 3] == 99) {
					aviFrame.type = MSG_MEDIA_EOF;
				}
				else if (buffer[offset] == 74) {
					aviFrame.type = 0x12;
					return;
				}
				else {
					aviFrame.type = 0x00;
					return;
				}

				aviFrame.frameid++;
				aviFrame.lens = JCType.byte2int(buffer, offset + 4);


				// Millisecond stamp from the read's start date times 1000 plus the frame index at
				// a fixed 25 per second: date 100 and frameid 50 give 100000 + 2000 = 102000.
				long date = aviFrame.date * 1000 + aviFrame.frameid * 1000 / 25;
				vFrame.add(buffer, offset + 8, id, size - 8, aviFrame.type, last, aviFrame.frameid, date);
			}

			else if ((aviFrame.type == MSG_MEDIA_READY) || (aviFrame.type == MSG_MEDIA_EOF)) {

				// Continuation packets of a stored frame reuse the frame number and stamp set by
				// its header.
				long date = aviFrame.date * 1000 + aviFrame.frameid * 1000 / 25;
				vFrame.add(buffer, offset, id, size, aviFrame.type, last, aviFrame.frameid, date);
			}
		}

		@Override
		public void OnJson(JSONObject json) {
			try {
				Log.e("VLinkMediasPlay2DView",json.toString());

				// Only Read replies are handled; sessionId_sync is stored even for a stale reply
				// so OnByte drops the packets that follow it.
				if (json.getString("RES").equals("Read")) {
					sessionId_sync = json.getInt("SessionID");
					int errorcode = json.getInt("Errorcode");

					if (sessionId_sync != sessionId) {
						return;
					}

					Message msg = handler.obtainMessage();
					if (errorcode == 0) {
						// Set to -1 so the first header's increment numbers that frame 0.
						aviFrame.frameid = -1;
						aviFrame.date = json.getLong("Date");
						aviFrame.fps = json.getDouble("FPS");
						parentHandle.sendEmptyMessage(MSG_MEDIA_OK);
					}
					else if ((errorcode == 3) || (errorcode == 4)) {
						// Error codes 3 and 4 end the stream; both the EOF and the error path pass
						// the reply's date to the parent.
						msg.what = MSG_MEDIA_EOF;
						Bundle bundle = new Bundle();
						bundle.putLong("date", json.getLong("Date"));
						msg.setData(bundle);
						parentHandle.sendMessage(msg);
					}
					else {
						msg.what = MSG_MEDIA_ERROR;
						Bundle bundle = new Bundle();
						bundle.putLong("date", json.getLong("Date"));
						msg.setData(bundle);
						parentHandle.sendMessage(msg);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void OnEvent(int event) {
			if (event == VLinkFtp.EVENT_TOKENOPEN_SUCCESS) {
				Log.e(TAG, "VLinkFtp.EVENT_TOKENOPEN_SUCCESS");
				parentHandle.sendEmptyMessage(MSG_MEDIA_READY);
			} else if (event == VLinkFtp.EVENT_TOKENOPEN_ERROR) {
				parentHandle.sendEmptyMessage(MSG_OPEN_FILE_FAIL);
				Log.e(TAG, "VLinkFtp.MSG_OPEN_FILE_FAIL token");
			} else if (event == VLinkFtp.EVENT_TOKENOPEN_FILE_OPEN_ERROR) {
				Log.e(TAG, "VLinkFtp.MSG_OPEN_FILE_FAIL file");
				parentHandle.sendEmptyMessage(MSG_OPEN_FILE_FAIL);
			}
		}
	};


	private int screenWidth;
	private int screenHeight;
	private VLinkClient vLinkClient;

	private int sessionId_sync = 0;
	// Bumped by each seek; sessionId_sync holds the id from the latest Read reply.
	private int sessionId = 1;
	// True while no read is outstanding: cleared by each play request, set again when the
	// zero-session end marker arrives.
	private boolean readFramesOk = true;
	// readId counts finished reads; the decoder thread moves readSyncid toward it while the buffer
	// is empty and takes frames only while the two differ.
	private int readSyncid, readId;

	private Handler parentHandle;
	private VLinkAviRecord aviRecord = null;

    private Handler handler;
	// Either MSG_PLAY or MSG_PAUSE; the decoder thread idles while it is not MSG_PLAY.
	private volatile int operation = MSG_PLAY;
	// Set by a seek so the decoder thread drops every buffered frame before going on.
	private volatile boolean resetFrames = false;
	private boolean playPause = false;
	private volatile boolean isExit = false;
	// True until a frame decodes and again after the decoder returns -1; while set, EOF and error
	// frames are skipped and pacing is off.
	private boolean needKeyFrame = true;
	private boolean firstAdj = true;

	private int readAviFileSteps;
	private AVIFrame aviFrame = new AVIFrame();

	public VLinkMediasPlay2DView(Context context, Handler parentHandler, VLinkClient vlink_client,int width,int height) {
		super(context);
		this.parentHandle = parentHandler;
		vLinkClient = vlink_client;

		readSyncid = 0;
		readId = 0;

		vFrame = new VLinkFrameBuffer(1024, null);

		//初始化解码器
		setEGLContextClientVersion(2);

		// GLSurfaceView needs the client version set before init calls setRenderer.
		init(width,height);

		// Built before the decoder thread starts because that thread posts MSG_READ here; messages
		// run on the looper of the constructing thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				messageProcess(msg);
			}
		};

		//启动解码线程
		vlinkStartDecoder();

		//实例化ftp
		vLinkFtp = new VLinkFtp(vLinkClient);
		vLinkFtp.addEvent(vftpEvent);
	}

	// MSG_SEEK falls through into MSG_PLAY after bumping the session and flushing the buffer, so a
	// seek is a play at a new date under a new session id.
	void messageProcess(Message msg) {

		switch (msg.what) {
			case MSG_SEEK:{
				sessionId++;
				resetFrames = true;
			}
			case MSG_PLAY:{
				final long date = msg.getData().getLong("date");
				readFramesOk = false;
				operation = MSG_PLAY;

				// If the read request cannot be sent, the same date is retried through play(date)
				// one second later.
				if(!vLinkFtp.mediasRead(date, 75, sessionId)) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							play(date);
						}
					}, 1000);
				}
			}break;

			// Sent by the decoder thread when the buffer runs low; continues with date 0 under the
			// current session, with at most one read outstanding.
			case MSG_READ: {
				if (!readFramesOk) {
					break;
				}
				readFramesOk= false;
				Log.e("MSG_READ","MSG_READ now");
				play();
			}
			break;
			case MSG_PAUSE:
        default:
			return;
		}
	}

	// Only starts the token open; the outcome arrives through OnEvent as MSG_MEDIA_READY or
	// MSG_OPEN_FILE_FAIL to the parent.
	public boolean open() {
		if(!vLinkFtp.tokenOpen("MediasRead", "")) {
			return false;
		}
		return true;
	}

	public boolean play(long date) {
		Bundle bundle = new Bundle();
		bundle.putLong("date",date);
		Message msg = handler.obtainMessage();
		msg.what = MSG_PLAY;
		msg.setData(bundle);
		handler.sendMessage(msg);

		return true;
	}

	public boolean seek(long date) {
		Bundle bundle = new Bundle();
		bundle.putLong("date",date);
		Message msg = handler.obtainMessage();
		msg.what = MSG_SEEK;
		msg.setData(bundle);
		handler.sendMessage(msg);
		return true;
	}

    public boolean play() {
		return play(0);
    }

    // Only stops the decoder thread taking frames; buffered frames and the FTP session remain, and
    // play or seek resumes by issuing a new read.
    public void pause() {
		operation = MSG_PAUSE;
    }

	public boolean close() {
		if(vLinkFtp != null){
			vLinkFtp.tokenClose();
			vLinkFtp.destroy();
		}
		return true;
	}

	// Called once from the constructor; glRender.update receives the width and height the caller
	// passed.
	private void init(int width,int height) {
		screenWidth=width;
		screenHeight=height;

		videoDecoder = new FFmpeg(1920,1080);
		//设置渲染器
		glRender = new VLink2DGLFrameRenderer(this,videoDecoder.pobj);
		setRenderer(glRender);

		holder = getHolder();
		holder.addCallback(this);
		//初始化view
		glRender.update(screenWidth,screenHeight);
	}

	void delayms(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// The recorder is created lazily with an 8*1024 buffer and reused on later opens; once it
	// exists the decoder thread adds every decoded frame to it.
	public boolean recordOpen(String path) {
		if(aviRecord == null) {
			aviRecord = new VLinkAviRecord(8*1024);
		}
		return aviRecord.open(path);
	}

	// Returns false when no recording was ever opened.
	public boolean recordClose() {
		if(aviRecord != null) {
			return aviRecord.close();
		}
		return false;
	}

	/**
	 * 播浮窗口的启动与关闭
	 * @param enable
	 */
	public void setShowEnable(boolean enable) {
		glRender.showEnable = enable;
	}

	// Sole consumer of vFrame: each pass handles a pending reset, idles 40 ms while paused, empty
	// or in sync, requests more data, paces, decodes, then frees the entry. On exit the thread
	// itself destroys the decoder and recorder, so neither is used after the loop ends.
	private void vlinkStartDecoder() {
		new Thread() {
			@Override
			public void run() {
				long lastTime = 0;
				long i = 0;

				while (!isExit) {
					if (resetFrames) {
						resetFrames = false;
						vFrame.drop();
						i = 0;
						continue;
					}

					if (operation != MSG_PLAY) {
						delayms(40);
						continue;
					}
					VLinkFrameBuffer.Frame frame = vFrame.get();
					if (frame == null) {
						if (readSyncid != readId) {
							readSyncid++;
						}

						delayms(40);
						continue;
					}

					if(readId == readSyncid) {
						delayms(40);
						continue;
					}

					// With the 1024-slot buffer the threshold is 256; a read is requested only on
					// a frame that closes its packet and when none is pending.
					if (readFramesOk && (vFrame.count() < (vFrame.size() / 4)) && (frame.last == 1)) {
						handler.sendEmptyMessage(MSG_READ);
					}

					//按每帧40毫秒控制播放速度
					if ((!needKeyFrame) && (frame.id == 0)) {
						// Example: 25 ms after the last decode, a frame waits 15 ms and the pass
						// restarts; i counts frames taken but not decoded since then, widening the
						// window by 40 ms for each.
						long t0 = System.currentTimeMillis() - lastTime;
						long t1 = 40 * (i + 1);
						if (t0 < t1) {
							delayms(t1 - t0);
							continue;
						}
						i++;
					}

					// EOF and error frames are decoded like ready ones once a key frame has been
					// seen; before that they are skipped.
					switch (frame.tag) {
						case MSG_MEDIA_ERROR:
						case MSG_MEDIA_EOF:
							if (needKeyFrame) {
								//等待关键帧
								break;
							}
						case MSG_MEDIA_READY:
							if (frame.size > 0) {
								lastTime = System.currentTimeMillis();
								if (needKeyFrame) {
									needKeyFrame = false;
								}
								// frame.date already holds the frame's offset (see OnByte)
								long date = frame.date;
								//解码数据
								decoderFrameBuffer(frame.buffer, 0, frame.size, date);

								//录像
								if(aviRecord != null) {
									aviRecord.add(frame);
								}
								i = 0;
							}
							break;

						default:
							break;
					}

					// Every pass that reaches here frees the entry, including skipped tags.
					vFrame.free();
				}

				//退出解码器
				videoDecoder.destroy();

				// 关闭录像
				if(aviRecord != null) {
					aviRecord.destroy();
				}
			}
		}.start();
	}

	// Decoder result -1 asks the parent for a key frame, 2 reports a size change, and 1 means a
	// picture: the first one shows the view, and each sends MSG_ONDRAW; only 1 returns true.
	private boolean decoderFrameBuffer(byte []buffer,int start,int size,long date) {
		int result = videoDecoder.decoder3(buffer, start, size);
		if (result == -1) {
			//需要请求I帧
			needKeyFrame = true;
			if (parentHandle != null) {
				parentHandle.sendEmptyMessage(MSG_NEED_IDR_FRAME);
			}
		} else if (result == 2) {
			//改变宽高
			viewAdjust(videoDecoder.videow, videoDecoder.videoh);
		} else if (result == 1) {
			if(firstAdj) {
				firstAdj = false;
				viewAdjust(videoDecoder.videow, videoDecoder.videoh);
				setShowEnable(true);
			}
			if (parentHandle != null) {
				Message msg = parentHandle.obtainMessage();
				// The date is split into two 24-bit halves to fit the int args: 0x1234567 gives
				// arg1 0x234567 and arg2 0x1, and values below 2^48 rebuild as (arg2 << 24) |
				// arg1.
				msg.arg1 = (int) (date & 0xFFFFFF);
				msg.arg2 = (int) ((date >> 24) & 0xFFFFFF);
				msg.what = MSG_ONDRAW;
				parentHandle.sendMessage(msg);
			}
			return true;
		}
		return false;
	}

	public void screenSizeChangeed(int width,int height) {
		viewAdjust(width,height);
	}

	/**
	 * 视频位置自适应屏幕的大小
	 */

	private void viewAdjust(int width, int height) {

		// Sends the decoder's current video size, not the passed values, to the parent; nothing is
		// sent once the view is exiting.
		if(isExit) {
			return;
		}

		if (parentHandle != null) {
			Message msg = Message.obtain();
			msg.what = MSG_VIEW_SIZE_CHANGE;
			msg.arg1 = videoDecoder.videow;
			msg.arg2 = videoDecoder.videoh;
			parentHandle.sendMessage(msg);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("surfaceDestroyed", "surfaceDestroyed");
		glRender.showEnable = false;
		// The decoder and the FTP session go on: the surface comes back when the app returns to
		// the front.
		glRender.SurfaceDestroy();
		super.surfaceDestroyed(holder);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Once the GL thread has stopped drawing, isExit stops the decoder loop. The thread then
		// destroys the decoder and the recording, and the 100 ms sleep below gives it time before
		// the FTP session closes.
		super.onDetachedFromWindow();
		isExit  = true;

		//给解码线程退出留出0.1秒
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		close();
	}
}
