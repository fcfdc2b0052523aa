/*
 * Decodes video through the same native library as FFmpeg, but creates its native handle and an
 * ARGB_8888 bitmap at the caller's width and height rather than at a fixed size. Results use the
 * same packing: the low 24 bits hold the next unread offset and the top byte the status, with -1
 * meaning the decoder was reset.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpegBitmap {

    final public static int MSG_PICTURE_OK = 1;

    /**
     * Native handle from ffmpegNew; 0 after destroy.
     */
    public int pobj = 0;
    public Bitmap bitmap;

    public int videow;
    public int videoh;

    public byte[] y_frame;
    public byte[] u_frame;
    public byte[] v_frame;

    static {
        System.loadLibrary("ssudp");
    }

    public FFmpegBitmap(int w, int h) {
        videow = w;
        videoh = h;

        bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
        this.pobj = ffmpegNew(videow, videoh);

        // Plane buffers are sized for 1920x1080 regardless of w and h.
        y_frame = new byte[1920 * 1080];
        u_frame = new byte[1920 * 270];
        v_frame = new byte[1920 * 270];
    }

    @Override
    protected void finalize() {
        Log.i("ffmpeg", "destroy");
    }

    // 释放内存
    public void destroy() {
        // The bitmap reference is dropped only when the handle was still live and the bitmap is
        // not yet recycled; the bitmap itself is not recycled here.
        if (pobj != 0) {
            ffmpegFree(pobj);
            this.pobj = 0;
            if (null != bitmap)
                if (!bitmap.isRecycled()) { // 不为空并且未回收 才置空
                    bitmap = null;
                }
        }
    }

    // 返回值：后三个字节-已读取数据长度，后续开始未读起点
    public int decoder(byte[] buffer, int offset, int len) {

        int result;

        // len is an end index; each native call resumes at the returned offset, and statuses other
        // than the two below keep feeding.
        while (offset < len) {
            result = ffmpegDecoderFrameYUV(pobj,buffer, offset, len);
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
                // On a size change the bitmap is recycled and the new size recorded, then the flag
                // is returned with the offset, for example 0x02000400 for offset 0x400.
                bitmap.recycle();
                int size = ffmpegGetSize(pobj);
                videow = size >> 16; videoh = size & 0xFFFF;
                offset |= 0x02000000;
                break;
            }
        }

        return offset;
    }

    /**
     * Decodes from index 0 into bitmap, posting MSG_PICTURE_OK with the handle in arg1 for each
     * frame, and returns 0 once the buffer is consumed or -1 after a reset.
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
                // Status 0x02000000 rebuilds the bitmap at the size ffmpegGetSize reports, with
                // the width in the high 16 bits; 0x03000000 rebuilds it at the current size.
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

    private native int ffmpegNew(int w, int h);
    private native int ffmpegFree(int obj);

    private native int ffmpegDecoder(int obj, byte[] data, int pos, int len, Bitmap bitmap);
    private native int ffmpegDecoderFrameYUV(int obj, byte[] data, int pos, int len);
    private native int ffmpegDecoderYUV(int obj, byte[] data, int pos, int len, byte[] y, byte[] u, byte[] v);

    private native int ffmpegGetSize(int obj);
    private native int ffmpegReset(int obj, int w, int h);

}
