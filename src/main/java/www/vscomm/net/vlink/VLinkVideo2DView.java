/*
 * Shows a native video object, passed in as a long handle, on a GLSurfaceView. Drawing is handed
 * to a VLink2DGLFrameRenderer built in init(), and rotation, scale and the show flag are passed
 * straight to that renderer. When the surface is destroyed, display is turned off first and the
 * renderer is released before the base class finishes its teardown.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import www.vscomm.net.openes.VLink2DGLFrameRenderer;

public class VLinkVideo2DView extends GLSurfaceView{
	private SurfaceHolder holder;  
	private long mVideoObject;
	private VLink2DGLFrameRenderer glRender ;
	public static final int MSG_ONDRAW=16808001;
	public static final int MSG_VIEW_SIZE_CHANGE=16808002;
	public static final int MSG_NEED_IDR_FRAME=16808003;

	public VLinkVideo2DView(Context context, long videoObject) {
		super(context);
		mVideoObject=videoObject;
		// GLSurfaceView requires the client version to be set before setRenderer, which init()
		// calls next, so this line must stay ahead of init().
		setEGLContextClientVersion(2);

		init();
	}
	public void setRotate(int rotate){
		glRender.setRotate(rotate);
	}
	private void init() {
		glRender = new VLink2DGLFrameRenderer(this,mVideoObject);
		setRenderer(glRender);
		holder = getHolder();
		holder.addCallback(this);
	}
	
	void delayms(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the renderer's video_draw_sec field directly; this view stores no value of its own.
	 */
	public long getVideoUpdateSec(){
		return glRender.video_draw_sec;
	}
	public void setShowEnable(boolean showEnable){
		glRender.showEnable = showEnable;
	}
    public void setScale(float scaleX, float scaleY, float scaleZ){
    	glRender.setScale(scaleX, scaleY, scaleZ);
    }
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	public void surfaceDestroyed(SurfaceHolder holder){
		Log.e("surfaceDestroyed","surfaceDestroyed");
		// Turns display off and waits 50 ms before SurfaceDestroy, and both happen before
		// super.surfaceDestroyed tears down the GL surface.
		glRender.showEnable = false;
    	delayms(50);
		glRender.SurfaceDestroy();
		super.surfaceDestroyed(holder);
	}
}
