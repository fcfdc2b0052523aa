/*
 * Bridges GLSurfaceView rendering callbacks to the native VLink2DGLES library. Surface creation
 * and resizing are forwarded unchanged, and each frame draws the native video object in
 * mVideoObject, but only while showEnable is true. SurfaceDestroy clears that flag before
 * releasing the native surface, so frames requested afterwards draw nothing.
 */
package www.vscomm.net.openes;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VLink2DGLFrameRenderer implements GLSurfaceView.Renderer {
	private GLSurfaceView mTargetSurface;
	
	/**
	 * Native handle passed to VideoObjectDrawFrame; the first constructor leaves it at 0.
	 */
	private  long mVideoObject;
	
	public VLink2DGLFrameRenderer(GLSurfaceView surface, int width, int height, int format) {
		mTargetSurface = surface; 
	}
	
	public VLink2DGLFrameRenderer(GLSurfaceView surface, long videoObject) {
		mTargetSurface = surface; 
		mVideoObject = videoObject;
	}
	
	  float x = 0.0f;   
	  float y = 0.0f;   
	  float width;
	  float height;
	  private double scale= 1;
	  private boolean scaleUpdate = false;;
	  public boolean showEnable;
	  
	  public long video_draw_sec =0;
	  
	  public void setScale(float scale_x, float scale_y, float scale_z)
	  {
		  VLink2DGLES.setScale(scale_x, scale_y,scale_z);
	  }
	  
	  public void setRotate(float angle)
	  {
		  // The single angle goes into the rotate_x parameter and the other three arguments are 0.
		  VLink2DGLES.setRotate(angle, 0, 0, 0);
	  }
	  
	  public void SurfaceDestroy()
	  {
		  showEnable = false;
		  VLink2DGLES.SurfaceDestroy();
	  }

	  @Override  
	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {  
	  
	    	VLink2DGLES.SurfaceCreated(0);
	    }  
	  
	    @Override  
	    public void onSurfaceChanged(GL10 gl, int width, int height) { 
	    	 // The size is kept readable on the Java side, and the native viewport is told it
	    	 // starts at 0,0.
	    	 this.height = height;
	    	 this.width = width;
	    	 VLink2DGLES.SurfaceChanged(0,0, width, height);
	    	
	    } 
	  
	    @Override  
	    public void onDrawFrame(GL10 gl) {  
	    	
	    	if(showEnable == false) return ;
	    	
	    	if(scaleUpdate == true)
	    	{
	    		scaleUpdate = false;
	    	}

	    	{
	    		VLink2DGLES.VideoObjectDrawFrame(mVideoObject);
	    	}
	    }
	    
	    /**
	     * The plane arrays are not read; the call only asks the surface for another onDrawFrame.
	     */
	    public void update(byte[] yData, byte[] uData, byte[] vData) {
	        mTargetSurface.requestRender();
	    }
	    
	    public void update(final int x, final int y) {
	    }
	    
	    public void updateState(final int p_state) {
	    }

}
