/*
 * Plays an AVI file stored on a remote device inside a GLSurfaceView. After open(), VLinkFtp
 * callbacks drive a read state machine held in readAviFileSteps. It reads a 512-byte header, then
 * the 8 bytes at the index position, then the index itself, and reports MSG_OPEN_FILE_SUCCESS to
 * the owner's handler. A Handler built in the constructor runs the play loop, which requests
 * frames from the file one at a time into a VLinkFrameBuffer. A separate decoder thread takes
 * those frames, paces them at 40 ms each, decodes them with FFmpeg and passes them to the recorder
 * when one is open. The handler side and the decoder thread share the volatile fields operation,
 * resetFrames, frameTokenid and readAviFileSteps.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import org.json.JSONObject;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.decoder.FFmpeg;
import www.vscomm.net.openes.VLink2DGLFrameRenderer;

public class VLinkRemoteVideo2DView extends GLSurfaceView {

    /**
     * Owner's handler; it gets the public status codes below, with the frame number in arg1 for
     * MSG_ONDRAW and the video width and height in arg1 and arg2 for MSG_VIEW_SIZE_CHANGE.
     */
    private Handler parentHandle = null;
    private VLinkClient vLinkClient = null;
    private VLink2DGLFrameRenderer glRender = null;
    private FFmpeg videoDecoder = null;
    private SurfaceHolder holder = null;
    private int screenWidth;
    private int screenHeight;

    private VLinkAviFile vLinkAviFile = null;
    /**
     * Current read stage: one of the MSG_AVI_GET_ values or MSG_FILE_EOF. OnByte uses it to decide
     * what incoming bytes mean, and play() and seek() refuse until it reaches MSG_AVI_GET_FRAMES.
     */
    private volatile int readAviFileSteps=0;
    /**
     * These private codes serve both as handler message types and as values of readAviFileSteps.
     */
    private final int MSG_AVI_GET_IDX1 = 0;
    private final int MSG_AVI_GET_IDX2 = 1;
    private final int MSG_AVI_GET_IDX_OK = 2;
    private final int MSG_AVI_GET_HEADER = 3;
    private final int MSG_AVI_GET_HEADER_OK = 4;
    private final int MSG_AVI_GET_FRAMES = 5;
    private final int MSG_AVI_GET_FRAMES_OK = 6;
    private final int MSG_AVI_GET_PAUSE = 7;
    private final int MSG_AVI_READ = 8;
    private final int MSG_AVI_READ_OK = 9;
    private final int MSG_PLAY = 10;
    private final int MSG_PAUSE = 11;
    private final int MSG_SEEK = 12;
    private final int MSG_PLAY_LOOP = 13;

    private VLinkFrameBuffer vFrame = null;
    private Handler handler = null;
    private VLinkFtp vLinkFtp = null;
    private VLinkFtp.OnEventCall vftpEvent = new VLinkFtp.OnEventCall(){

        @Override
        public void OnEvent(int event) {
            // 2: token opened, 1: token open failed, 3: file open failed
            if(event == VLinkFtp.EVENT_TOKENOPEN_SUCCESS){
                // The first request is 512 bytes at file offset 0, which OnByte treats as the
                // header.
                vLinkAviFile.fposReadLens = 512;
                vLinkAviFile.fposRead = 0;
                readAviFileSteps = MSG_AVI_GET_HEADER;
                handler.sendEmptyMessage(MSG_AVI_READ);
                Log.e("onevent", "VLinkFtp.EVENT_TOKENOPEN_SUCCESS");
            }else if(event == VLinkFtp.EVENT_TOKENOPEN_ERROR){
                // Both open failures are reported to the owner as the same MSG_OPEN_FILE_FAIL.
                parentHandle.sendEmptyMessage(MSG_OPEN_FILE_FAIL);
                Log.e("onevent", "VLinkFtp.MSG_OPEN_FILE_FAIL token");
            }else if(event == VLinkFtp.EVENT_TOKENOPEN_FILE_OPEN_ERROR){
                Log.e("onevent", "VLinkFtp.MSG_OPEN_FILE_FAIL file");
                parentHandle.sendEmptyMessage(MSG_OPEN_FILE_FAIL);
            }
        }

        @Override
        public void OnJson(JSONObject json) {

        }

        @Override
        public void OnByte(int id, int last, byte[] buffer, int offset, int size) {

            // Each chunk begins with a 4-byte file offset. A chunk whose offset is not the
            // position expected next is ignored. Example: a 516-byte chunk tagged 0, answering the
            // 512-byte header request, leaves size 512, fposRead 512 and fposReadLens 0.
            int poffset = JCType.byte2int(buffer, offset); offset += 4;
            size -= 4;
            if(poffset != vLinkAviFile.fposRead) return ;

            // fposReadLens counts the bytes still owed on the current request: zero completes it,
            // and below zero means more arrived than was asked.
            vLinkAviFile.fposRead+=size;
            vLinkAviFile.fposReadLens-=size;
            if(readAviFileSteps==MSG_AVI_GET_HEADER){
                if(vLinkAviFile.fposReadLens == 0){
                    vLinkAviFile.headerInit(buffer, offset);
                    // The header gives the index position; the next request is the 8 bytes found
                    // there.
                    vLinkAviFile.fposRead = vLinkAviFile.idxPos;
                    vLinkAviFile.fposReadLens = 8;
                    readAviFileSteps = MSG_AVI_GET_IDX1;
                    handler.sendEmptyMessage(MSG_AVI_READ);
                }else if(vLinkAviFile.fposReadLens<0){
                    parentHandle.sendEmptyMessage(MSG_UNKNOW_ERROR);
                }
            }else if(readAviFileSteps==MSG_AVI_GET_IDX1){
                if(vLinkAviFile.fposReadLens==0){
                    readAviFileSteps = MSG_AVI_GET_IDX2;
                    // The index length is read from those 8 bytes and becomes the next request,
                    // which continues from just past them.
                    vLinkAviFile.getIdxLens(buffer, offset);
                    vLinkAviFile.fposReadLens = vLinkAviFile.idxLens;
                    handler.sendEmptyMessage(MSG_AVI_READ);
                    Log.e("idx", "MSG_AVI_GET_IDX1");
                }
                else if(vLinkAviFile.fposReadLens<0){
                    parentHandle.sendEmptyMessage(MSG_UNKNOW_ERROR);
                }
            }
            else if(readAviFileSteps==MSG_AVI_GET_IDX2){
                // Index bytes are appended chunk by chunk, and frameIdxInit runs once all idxLens
                // bytes are in.
                vLinkAviFile.addIdxFrameBuffer(buffer, offset, size);
                if(vLinkAviFile.fposReadLens==0){
                    vLinkAviFile.frameIdxInit();
                    // readComplete lets the first play-loop pass issue a frame read.
                    readComplete = true;
                    readAviFileSteps = MSG_AVI_GET_FRAMES;
                    parentHandle.sendEmptyMessage(MSG_OPEN_FILE_SUCCESS);
                }
                else if(vLinkAviFile.fposReadLens<0){
                    parentHandle.sendEmptyMessage(MSG_UNKNOW_ERROR);
                }
            }else if(readAviFileSteps==MSG_AVI_GET_FRAMES){
                // The first chunk of a frame, where curFrame.id is 0, has its first 8 bytes
                // dropped, matching the extra 8 requested in setCurrentFrame. For a frame of lens
                // 1000, 1008 bytes are requested and 1000 reach the buffer. curFrame.id only
                // detects that first chunk; the chunk id stored is the callback's id.
                if(curFrame.id==0){
                    // playFrameIndex was post-incremented when this read was issued, so the frame
                    // being read is one before it. frameTokenid tags the data with the current
                    // seek generation.
                    vFrame.add(buffer, offset+8, id, size-8, curFrame.type, last, playFrameIndex - 1, frameTokenid);
                }else {
                    vFrame.add(buffer, offset, id, size, curFrame.type, last, playFrameIndex - 1, frameTokenid);
                }

                curFrame.id++;
                // MSG_AVI_READ_OK sets readComplete again and resumes the play loop.
                if(vLinkAviFile.fposReadLens==0){
                    //读取下一帧
                    handler.sendEmptyMessage(MSG_AVI_READ_OK);
                }else if(vLinkAviFile.fposReadLens<0){
                    parentHandle.sendEmptyMessage(MSG_UNKNOW_ERROR);
                }
            }
        }
    };

    public static final int MSG_ONDRAW = 18480071;
    public static final int MSG_VIEW_SIZE_CHANGE = 18480082;
    public static final int MSG_PAUSE_SUCCESS = 18480052;
    public static final int MSG_OPEN_SUCCESS = 18480060;
    public static final int MSG_OPEN_FILE_SUCCESS = 18480050;
    public static final int MSG_UNKNOW_ERROR = 18480053;
    public static final int MSG_OPEN_FILE_FAIL= 18480051;
    public static final int MSG_FILE_EOF= 18480054;
    public static final int MSG_NEED_IDR_FRAME= 18480093;
    public static final int MSG_LOAD_FRAMES= 18480094;

    /**
     * Set in onDetachedFromWindow; the decoder thread ends its loop when it sees it.
     */
    private volatile boolean isExit = false;
    private int frameLens = 0;
    /**
     * Index of the next frame the play loop reads; a seek overwrites it.
     */
    private int playFrameIndex = 0;
    /**
     * Seek generation stamped on each buffered chunk; the decoder thread frees chunks from an
     * older generation without decoding them.
     */
    private volatile int frameTokenid=0;
    private VLinkAviFile.FrameIdx curFrame;
    private VLinkAviRecord aviRecord = null;

    /**
     * MSG_PLAY, MSG_PAUSE or MSG_SEEK. The decoder thread decodes only under MSG_PLAY, and reading
     * goes on in every state.
     */
    private volatile int operation = MSG_PLAY;
    /**
     * True when no frame read is outstanding, so the play loop may issue the next one.
     */
    private boolean readComplete = false;
    /**
     * Set by the handler on a seek and cleared by the decoder thread once it has dropped the
     * buffer.
     */
    private volatile boolean resetFrames = false;

    private boolean playPause = false;
    /**
     * Starts true and is set again whenever decoding returns -1; until a tag-14 frame is decoded,
     * tags 15 and 16 are skipped and pacing is off.
     */
    private boolean needKeyFrame = true;
    private boolean firstAdj=true;

    public  VLinkRemoteVideo2DView(Context context, Handler parentHandle, VLinkClient vLinkClient, int w, int h) {
        super(context);

        this.parentHandle = parentHandle;
        this.vLinkClient = vLinkClient;
        // Frame buffer of 1024 entries, shared between the OnByte callback and the decoder thread.
        vFrame = new VLinkFrameBuffer(1024, null);
        // Must come before setRenderer, which init() calls.
        this.setEGLContextClientVersion(2);
        init(w, h);
        vlinkStartDecoder();

        vLinkAviFile = new VLinkAviFile();
        vLinkFtp = new VLinkFtp(this.vLinkClient);
        // The no-argument Handler binds to the constructing thread's Looper, so this view must be
        // built on a thread that has one.
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                messageProcess(msg);
            }
        };
        vLinkFtp.addEvent(this.vftpEvent);
    }

    /**
     * Runs on the handler's thread. It is the only place that issues read requests and moves
     * playFrameIndex.
     */
    private void messageProcess(Message msg){
        msg.getData();
        switch (msg.what){
            case MSG_AVI_READ:
                // If the read request is not accepted, it is retried every 500 ms. From the play
                // loop's request on, readComplete stays false until the frame has fully arrived,
                // so the play loop issues only one frame read at a time.
                if(!vLinkFtp.readFile((int)vLinkAviFile.fposRead, (int) vLinkAviFile.fposReadLens)){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(MSG_AVI_READ);
                        }
                    }, 500);
                }else {
                    readComplete = false;
                }
                break;
            case MSG_PLAY:
                // Falls through on purpose into the loop case. A seek not yet taken up stays, so
                // the loop below still takes it.
                if(operation != MSG_SEEK) operation = MSG_PLAY;
            case MSG_PLAY_LOOP:
                if(operation == MSG_SEEK){
                    frameTokenid++;
                    resetFrames = true;
                    operation = MSG_PLAY;
                }
                // Reading pauses while the buffer is more than 7/8 full. With a size of 1024 that
                // is 1024 - 128 = 896 frames. After a seek it waits until the decoder thread has
                // dropped the buffered frames, so that no frame read for the seek is dropped.
                if(readComplete && !resetFrames && vFrame.count() < vFrame.size() - vFrame.size()/8){
                    if(setCurrentFrame(playFrameIndex++)){
                        readComplete = false;
                        handler.sendEmptyMessage(MSG_AVI_READ);
                    }else if(readAviFileSteps != MSG_FILE_EOF){
                        // MSG_FILE_EOF is also used as a read state, so seek() can still be called
                        // after the end of the file. Another pending loop that finds the end
                        // again reports nothing.
                        readAviFileSteps = MSG_FILE_EOF;
                        parentHandle.sendEmptyMessage(MSG_FILE_EOF);
                    }
                }else {
                    // Every pass that does not reach the end either issues a read or schedules
                    // itself again. The loop therefore keeps running while paused, throttled only
                    // by the buffer threshold.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(MSG_PLAY_LOOP);
                        }
                    }, 500);
                }
                break;
            case MSG_PAUSE:
                // Only the decoder thread stops; buffering continues until the 7/8 threshold.
                operation = MSG_PAUSE;

                break;
            case MSG_AVI_READ_OK:
                readComplete = true;
                handler.sendEmptyMessage(MSG_PLAY_LOOP);
                break;
            case MSG_SEEK:
                // arg1 holds the frame index found by seekFramesByDate; the next play-loop pass
                // applies it.
                playFrameIndex = msg.arg1;
                operation = MSG_SEEK;
                // After the end of the file the play loop has stopped: a seek starts it again.
                if(readAviFileSteps == MSG_FILE_EOF){
                    readAviFileSteps = MSG_AVI_GET_FRAMES;
                    handler.sendEmptyMessage(MSG_PLAY_LOOP);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets read positions and the frame counter, then opens the remote file. A true result means
     * only that the request was sent; success or failure arrives later through OnEvent and reaches
     * the owner as MSG_OPEN_FILE_SUCCESS or MSG_OPEN_FILE_FAIL.
     */
    public boolean open(String path, String fileName){
        playFrameIndex = 0;
        vLinkAviFile.fposData = 0;
        vLinkAviFile.fposDataLens = 0;
        vLinkAviFile.fposRead = 0;
        vLinkAviFile.fposReadLens = 0;
        vLinkAviFile.currentFrames = 0;
        vLinkAviFile.fileName = fileName;
        if(!vLinkFtp.tokenOpen(path, fileName)) return false;
        return true;
    }

    /**
     * Points the pending read at one frame from the index. It returns false when getFrame has no
     * such frame, which the play loop treats as the end of the file.
     */
    private boolean setCurrentFrame(int frame){

        curFrame = vLinkAviFile.getFrame(frame);
        if(curFrame == null) return false;
        curFrame.id = 0;
        vLinkAviFile.fposRead = curFrame.pos;
        // Eight bytes beyond the frame length are requested; OnByte drops them from the first
        // chunk.
        vLinkAviFile.fposReadLens = curFrame.lens + 8;

        return true;
    }

    /**
     * Sends the request to the handler thread and returns at once; false only while the header or
     * index is still loading.
     */
    public boolean play(){

        // Playback can start only once the header and the index are loaded. After the end of the
        // file has been read, play goes on with the frames still buffered.
        if(readAviFileSteps == MSG_AVI_GET_FRAMES || readAviFileSteps == MSG_FILE_EOF){
            handler.sendEmptyMessage(MSG_PLAY);
        }else {
            return false;
        }
        return true;
    }

    /**
     * Asynchronous and returns true in every case.
     */
    public boolean pause(){
        handler.sendEmptyMessage(MSG_PAUSE);

        return true;
    }

    /**
     * Returns tokenClose's result; destroy runs whatever it returns.
     */
    public boolean close(){
        boolean isOK = vLinkFtp.tokenClose();
        vLinkFtp.destroy();
        return isOK;
    }

    /**
     * The time is turned into a frame index here, on the caller's thread; the handler applies it.
     * Returns false before the index has loaded.
     */
    public boolean seek(long times){
        if(readAviFileSteps != MSG_AVI_GET_FRAMES && readAviFileSteps != MSG_FILE_EOF) return false;
        int seek = vLinkAviFile.seekFramesByDate(times);
        Message message = handler.obtainMessage();
        message.what = MSG_SEEK;
        message.arg1 = seek;
        handler.sendMessage(message);

        return true;
    }

    /**
     * Duration taken from the parsed header.
     */
    public long getDuration(){
        return vLinkAviFile.durationMs;
    }

    /**
     * Accepts a frame number such as arg1 of MSG_ONDRAW.
     */
    public long getCurrentTimes(int frame){
        return vLinkAviFile.getTimeByFrames(frame);
    }

    private void init(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        // The renderer is handed the decoder's pobj, so each frame FFmpeg decodes is drawn by
        // glRender.
        videoDecoder = new FFmpeg(1920, 1080);
        glRender = new VLink2DGLFrameRenderer(this, videoDecoder.pobj);
        this.setRenderer(glRender);
        holder = getHolder();// 获得句柄
        holder.addCallback(this);// 添加回调函数，一共有3个函数，会自动执行的
        glRender.update(w, h);
    }

    /**
     * An interrupt is logged and ends the sleep early.
     */
    void delayms(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the recorder on first use with 8192 and reuses it afterwards. While it exists, the
     * decoder thread passes it every frame it decodes.
     */
    public boolean recordOpen(String filePath) {

        if (aviRecord == null) {
            aviRecord = new VLinkAviRecord(8192);
        }
        return aviRecord.open(filePath);
    }

    /**
     * Returns false when recording was never opened.
     */
    public boolean recordClose() {
        boolean isOK = false;
        if (aviRecord != null) {
            isOK = aviRecord.close();
        }
        return isOK;
    }

    public void setShowEnable(boolean showEnable){
        glRender.showEnable = showEnable;
    }

    /**
     * Each pass runs in this order: drop on seek, idle unless playing, wait for the buffer to
     * fill, take a frame, discard old-generation frames, pace, decode, free. The thread owns the
     * decoder and the recorder and destroys them when it exits.
     */
    private void vlinkStartDecoder() {
        Thread decoderThread = new Thread() {
            public void run() {
                long videoStartTime = 0;
                long videoThenTime = 0;
                boolean wait = true;
                while (isExit == false) {
                    {
                        if(resetFrames) {
                            resetFrames = false;
                            // Drops buffered frames and loops without decoding, so nothing read
                            // before the seek is shown.
                            vFrame.drop();
                            continue;
                        }
                        if(operation != MSG_PLAY){
                            // the pacing clock starts again when playback resumes
                            videoStartTime = System.currentTimeMillis();
                            videoThenTime = 0;
                            delayms(40);
                            continue;
                        }
                        if(wait){
                            // Playback does not start, or restart after the buffer runs dry, until
                            // the buffer is at least half full: 512 of 1024 frames, or the rest
                            // of the file is read. The pacing clock starts again then.
                            if(vFrame.count() >= vFrame.size()/2 || (readAviFileSteps == MSG_FILE_EOF && vFrame.count() > 0)){
                                wait = false;
                                videoStartTime = System.currentTimeMillis();
                                videoThenTime = 0;
                            }else{
                                delayms(20);
                                continue;
                            }
                        }

                        VLinkFrameBuffer.Frame frame = vFrame.get();

                        if (frame == null) {
                            // Tells the owner the buffer ran dry.
                            parentHandle.sendEmptyMessage(MSG_LOAD_FRAMES);
                            delayms(40);
                            // buffer ran empty, wait until it is half full again
                            wait = true;
                            continue;
                        }
                        if(frameTokenid != frame.tokenid){
                            // A chunk from before the latest seek is released and skipped.
                            vFrame.free();
                            continue;
                        }
                        //控制帧延迟
                        if (!needKeyFrame && frame.last == 1) {
                            long videoThisTime = System.currentTimeMillis();
                            long videoUseTime = videoStartTime + videoThenTime * 40;
                            if (videoThisTime < videoUseTime) {
                                delayms(videoUseTime - videoThisTime);
                                continue;
                            } else {
                                videoThenTime++;
                            }
                        }

                        switch (frame.tag) {
                            case 15:
                            case 16:
                                // non-key frames are skipped until a key frame arrives
                                if(needKeyFrame) {
                                    break;
                                }
                            // Tag 14 is decoded even while a key frame is awaited. It clears
                            // needKeyFrame and restarts the pacing clock.
                            case 14:
                                if (frame.size > 0) {
                                    if(needKeyFrame) {
                                        needKeyFrame = false;
                                        videoStartTime = System.currentTimeMillis();
                                        videoThenTime = 0;
                                    }
                                    decoderFrameBuffer(frame.buffer, 0, frame.size, frame.frameNum);
                                    if (aviRecord != null) {
                                        aviRecord.add(frame);
                                    }

                                }
                                break;
                            default:
                                break;
                        }
                        // Releases the chunk after decoding, and also after a skipped tag.
                        vFrame.free();

                    }

                }
                // The thread releases its resources here after leaving the loop.
                videoDecoder.destroy();
                if(aviRecord!=null){aviRecord.destroy();}
            }
        };
        decoderThread.start();
    }

    /**
     * Decodes one buffer. -1 marks a key frame as needed and notifies the owner; 2 reports a size
     * change; 1 means a picture was produced. Only 1 returns true: it reports the size once, then
     * posts MSG_ONDRAW with frameNum.
     */
    private boolean decoderFrameBuffer(byte[] frame, int offset, int lens, int frameNum) {
        int code = videoDecoder.decoder3(frame, offset, lens);
        if (code == -1) {
            //需要关键帧
            needKeyFrame = true;
            if(parentHandle != null)parentHandle.sendEmptyMessage(MSG_NEED_IDR_FRAME);

        } else if (code == 2){
            viewAdjust(videoDecoder.videow, videoDecoder.videoh);
        }
        else if (code == 1) {
            if(firstAdj){
                firstAdj = false;
                viewAdjust(videoDecoder.videow, videoDecoder.videoh);
            }
            if(parentHandle != null) {
                Message msg = parentHandle.obtainMessage();
                msg.arg1 = frameNum;
                msg.what = MSG_ONDRAW;
                parentHandle.sendMessage(msg);
            }
            return true;
        }

        return false;
    }

    /**
     * Whatever w and h are, the message sent carries the decoder's current video size.
     */
    public void screenSizeChangeed(int w, int h){
        viewAdjust(w, h);
    }
    private void viewAdjust(int w, int h) {
        // Once exit has started, no size message is sent.
        if (isExit) return;
        if(parentHandle != null) {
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
        // The decoder goes on: the surface comes back when the app returns to the front.
        glRender.SurfaceDestroy();
        super.surfaceDestroyed(holder);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Once the GL thread has stopped drawing, isExit ends the decoder thread, which then
        // destroys the decoder and the recorder. The 100 ms sleep gives it time to leave its loop.
        super.onDetachedFromWindow();
        isExit = true;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
