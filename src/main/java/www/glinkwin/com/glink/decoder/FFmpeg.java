/*
 * Wraps a native decoder from the ssudp library, addressed by the int handle pobj that every
 * native call takes. Most decode calls return a packed int: the low 24 bits give the next unread
 * offset and the top byte a status, 0x01000000 for a finished frame and 0x02000000 for a size
 * change that is read back through ffmpegGetSize. A -1 result resets the native decoder. A
 * hardware path through SYWMediaCodec runs when it is requested and built, and destroy frees the
 * handle.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpeg {

    final public static int MSG_PICTURE_OK = 1;

    /**
     * Native decoder handle; 0 means it was never created or has already been freed.
     */
    public int pobj = 0;
    public Bitmap bitmap;

    /**
     * True only when the hardware decoder was requested and its constructor did not throw.
     */
    boolean hwDecoderEnable = false;

    public int videow;
    public int videoh;

    /**
     * Plane buffers sized for 1920x1080 that decoder2yuvframe has the native side fill; only the
     * hardware-capable constructor allocates them.
     */
    public byte[] y_frame;
    public byte[] u_frame;
    public byte[] v_frame;

    private SYWMediaCodec mMediaCodec;

    static {
        System.loadLibrary("ssudp");
    }

    public int getYUVFrame(byte[] y, byte[] u, byte[] v) {
        return ffmpegGetYUV(pobj, y, u, v);
    }

    public int hwdecoder(byte[] buffer, int offset, int len) {
        int tout = 0;
        int result = 0;
        int ret;
        if (hwDecoderEnable) {
            // Retries until the hardware decoder reports a positive result; after more than 200
            // zero results it gives up with -1.
            while (result < 1) {
                result = mMediaCodec.decoderFrame(buffer, offset, len);
                if (0 == result) {
                    tout++;
                    if (tout > 200) {
                        Log.e("FFpeg", "decoder timeout");
                        return -1;
                    }
                }
            }
            // Only the top byte is tested: len 1000 with result 0x02000000 gives 0x020003E8, so
            // the codec size is taken and 0x020003E8 is returned; otherwise plain len comes back.
            ret = len | result;
            ret = ret & 0xFF000000;
            if (ret == 0x02000000) {
                this.videow = mMediaCodec.w;
                this.videoh = mMediaCodec.h;
                ret = len | result;
            } else {
                ret = len;
            }
        } else {
            ret = 0;
        }
        return ret;
    }

    public FFmpeg(int w, int h, boolean hwDecoder) {
        int cpu_num = Runtime.getRuntime().availableProcessors();

        // The native decoder always starts at 1920x1080; w and h reach only the hardware decoder,
        // and real sizes come from later size-change results.
        videow = 1920;
        videoh = 1080;
        this.pobj = ffmpegNew(videow, videoh, cpu_num);

        // U and V planes are each a quarter the size of Y: 1920*270 against 1920*1080.
        y_frame = new byte[1920 * 1080];
        u_frame = new byte[1920 * 270];
        v_frame = new byte[1920 * 270];
        try {
            if (hwDecoder) mMediaCodec = new SYWMediaCodec(w, h);
        } catch (java.io.IOException e) {
            Log.e("FFpeg", "no hardware decoder");
        }
        hwDecoderEnable = mMediaCodec != null;
    }


    public FFmpeg(int w, int h) {
        int cpu_num = Runtime.getRuntime().availableProcessors();

        videow = 1920; videoh = 1080;

        Log.e("cpus", "cpus:" + cpu_num);
        // Caps decoder threads at four; the other constructor passes every core.
        if (cpu_num > 4)
            cpu_num = 4;

        this.pobj = ffmpegNew(videow, videoh, cpu_num);
    }

    @Override
    protected void finalize() {
        Log.i("ffmpeg", "destroy");
    }

    /**
     * Frees the handle once and zeroes it so repeat calls do nothing; finalize only logs and frees
     * nothing.
     */
    public void destroy() {
        if (pobj != 0) {
            ffmpegFree(pobj);
            this.pobj = 0;
        }

    }

    /**
     * Makes one native call and folds it into 2 for a size change (flagged here by 0x01000000), 1
     * for any other positive result, 0 otherwise, or -1 after a reset.
     */
    public int decoder3(byte[] buffer, int offset, int len) {
        int result = ffmpegDecoderFrameYUV3(pobj,buffer, offset, len);
        int ret;

        if (result == -1) {
            ffmpegReset(pobj, videow, videoh);
            return - 1;
        }

        if ((result & 0xFF000000) == 0x01000000) {
            result = ffmpegGetSize(pobj);
            videow = result >> 16;
            videoh = result & 0xFFFF;
            ret = 2;
        } else if (result > 0){
            ret = 1;
        } else {
            ret = 0;
        }

        return ret;

    }

    // 返回值：后三个字节-已读取数据长度，后续开始未读起点
    public int decoder(byte[] buffer, int offset, int len) {

        int result;

        // len is an end index into buffer, not a count from offset; each call resumes where the
        // previous one stopped.
        while (offset < len) {
            result = ffmpegDecoderFrameYUV(pobj,buffer, offset, len);
            if (result == -1) {
                ffmpegReset(pobj, videow, videoh);
                return - 1;
            }
            offset = result & 0xFFFFFF;
            result = result & 0xFF000000;

            // A zero status, and any status other than the two below, keeps feeding; with a frame
            // ending at offset 0x1234 the method returns 0x01001234.
            if (result == 0) {
                continue;
            } else if (result == 0x01000000){
                result = offset | 0x01000000;
                return result;
            } else if (result == 0x02000000) {
                // The native size packs width above height: 0x050002D0 unpacks to 1280x720.
                int size = ffmpegGetSize(pobj);
                videow = size >> 16;
                videoh = size & 0xFFFF;
                offset = offset | 0x02000000;
                return offset;
            }
        }

        return offset;
    }

    // 返回值：后三个字节-已读取数据长度，后续开始未读起点
    public int decoder2yuvframe(byte[] buffer, int offset, int len) {

        int result;

        while (offset < len) {

            // Decoded planes are written into y_frame, u_frame and v_frame.
            result = ffmpegDecoderYUV(pobj,buffer, offset, len, y_frame, u_frame, v_frame);
            if (result == -1) {
                ffmpegReset(pobj, videow, videoh);
                return - 1;
            }
            offset = result & 0xFFFFFF;
            result = result & 0xFF000000;

            if(result == 0x01000000) {
                offset |= 0x01000000;
                break;
            } else if (result == 0x02000000) {
                int size = ffmpegGetSize(pobj);
                videow = size >> 16;
                videoh = size & 0xFFFF;
                offset |= 0x02000000;
                break;
            }
        }

        return offset;

    }

    /**
     * Decodes the whole buffer from index 0 into bitmap, posting MSG_PICTURE_OK with the handle in
     * arg1 for each finished frame; returns 0 when the data runs out, or -1 after a reset.
     */
    public int decoder(byte[] buffer, int len, Handler handler) {

        int result;
        int readed = 0;
        while (readed < len) {
            result = ffmpegDecoder(pobj,buffer, readed, len, bitmap);
            if (result == -1) {
                ffmpegReset(pobj, videow, videoh);
                return - 1;
            }
            readed = result & 0xFFFFFF;
            result = result & 0xFF000000;
            switch (result) {
                case 0:
                    break;
                case 0x01000000:
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_PICTURE_OK;
                        msg.arg1 = pobj;
                        handler.sendMessage(msg);
                    }
                    break;
                // A size change recycles the bitmap and makes a new one at the new size; status
                // 0x03000000 remakes it at the current size.
                case 0x02000000:
                    bitmap.recycle();
                    int size = ffmpegGetSize(pobj);
                    videow = size >> 16; videoh = size & 0xFFFF;
                    bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
                    break;
                case 0x03000000:
                    bitmap.recycle();
                    bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
                    break;
                default:
                    Log.i("ffmpeg", "unknow error");
                    break;
            }
        }

        return 0;
    }

    private native int ffmpegNew(int w, int h, int thread);
    private native int ffmpegFree(int obj);

    private native int ffmpegGetYUV(int obj, byte[] y, byte[] u, byte[] v);

    private native int ffmpegDecoder(int obj, byte[] data, int pos, int len, Bitmap bitmap);
    private native int ffmpegDecoderFrameYUV(int obj, byte[] data, int pos, int len);
    private native int ffmpegDecoderFrameYUV3(int obj, byte[] data, int pos, int len);
    private native int ffmpegDecoderYUV(int obj, byte[] data, int pos, int len, byte[] y, byte[] u, byte[] v);

    private native int ffmpegGetSize(int obj);
    private native int ffmpegReset(int obj, int w, int h);

}
