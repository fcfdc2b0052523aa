/*
 * Wraps the same native decoder as FFmpeg but sized from the constructor arguments, holding an
 * ARGB_8888 bitmap of that size. decoder with a Handler renders into that bitmap and recreates it
 * on size changes, while decoder with an offset returns a packed position and status code. destroy
 * releases the native handle; finalize only logs.
 */
package www.vscomm.net.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpegBitmap {
	
	public static final int MSG_PICTURE_OK = 1;
	
	public int videow,videoh;
	
	public Bitmap bitmap;
	
	public int pobj = 0;
	public byte[] y_frame,u_frame,v_frame;
	
	/**
	 * The native decoder and bitmap use w and h, whereas the YUV planes are fixed at 1920x1080:
	 * 2,073,600 bytes for Y and 518,400 each for U and V.
	 */
	public FFmpegBitmap(int w,int h){
		videow = w;
		videoh = h;
		bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
		pobj = ffmpegNew(videow, videoh);
		y_frame = new byte[1920*1080];
		u_frame = new byte[1920*1080/4];
		v_frame = new byte[1920*1080/4];
    }
	
	protected void finalize(){
		Log.i("ffmpeg", "destroy");
	}
		
	/**
	 * Drops the bitmap reference without recycling it, and only when the native handle was still
	 * live.
	 */
	public void destroy()
	{
		if(pobj != 0){
			ffmpegFree(pobj);
			pobj=0;
			if(bitmap != null){
				if(bitmap.isRecycled() == false){
					bitmap = null;
				}
			}
		}
	}
	
	/**
	 * Each native call returns the next position in its low 24 bits; the loop ends when that
	 * reaches pkt_length, or on -1 after the decoder is reset.
	 */
	public int decoder(byte[] buff,int pkt_length,Handler handler){
		int ret = 0,sum = 0;
		while(sum<pkt_length){
			
			ret = ffmpegDecoder(pobj,buff,sum,pkt_length,bitmap);
			
			if(ret == -1)
			{
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			
			sum = ret & 0x00FFFFFF;
			ret = ret&0xFF000000;
			
			switch(ret){
			case 0x00000000:
				break;
			case 0x01000000: //get picture
				if(handler != null){
            		Message msg = handler.obtainMessage();
            		msg.what= MSG_PICTURE_OK;
            		msg.arg1 = pobj;
            		handler.sendMessage(msg);
            	}
				break;
			case 0x02000000: //pix change;
				bitmap.recycle();
				int packedSize = ffmpegGetSize(pobj);
				videow = packedSize>>16;
				videoh = packedSize&0xFFFF;
				bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
				break;
			case 0x3000000:
				bitmap.recycle();
				bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
				break;
			default:{
				Log.i("ffmpeg", "unknow error");
				break;
			}
			}			
		}
		return 0;
	}
	
	/**
	 * Returns on the first picture or size change with the status ORed into the position; on a
	 * size change the bitmap is recycled and the new dimensions are read from the packed size.
	 */
	public int decoder(byte[] buff,int offset,int pkt_length){
		int ret=0,sum=offset;
		
		while(sum<pkt_length){
			
			ret = ffmpegDecoderFrameYUV(pobj, buff, sum, pkt_length);
			
			if(ret == -1)
			{
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			sum = ret & 0x00FFFFFF;		     
			ret = ret&0xFF000000;
			
			switch(ret){
			case 0x01000000:
				sum|= 0x01000000;	
				return sum;
			case 0x02000000: //pix change;
				bitmap.recycle();
				int packedSize = ffmpegGetSize(pobj);
				videow = packedSize>>16;
				videoh = packedSize&0xFFFF;
				sum|= 0x02000000;	
				return sum;
			default:{	}
			}
			
		}
		
		return sum;
	}
	
    private native int  ffmpegDecoderYUV(int handle,byte[] data, int offset, int length, byte[] y_frame,byte[] u_frame,byte[] v_frame);
    private native int  ffmpegDecoderFrameYUV(int handle,byte[] data, int offset, int length);
    private native int  ffmpegDecoder(int handle,byte[] data, int offset, int length,Bitmap bitmap);
    private native int  ffmpegNew(int width,int height);
    private native int  ffmpegFree(int pointer);
    private native int  ffmpegReset(int pointer,int width,int height);
    
    private native int  ffmpegGetSize(int pointer);
    
    static{    	
    	System.loadLibrary("ssudp");
    }
    
}
