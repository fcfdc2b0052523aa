/*
 * Hosts a VLinkVideo2DView inside a RelativeLayout supplied by the caller and keeps that layout
 * placed at a frame given in pixels. The constructor stores the video handle and the frame, then
 * uiinit adds the video view at child index 0, sizes both layouts through adjFrame and enables
 * showing. setFrame, setScale and setDisplay adjust the view later, and destroy disables showing
 * and removes the view from the layout.
 */
package www.VlinkApp;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.vlink.VLinkVideo2DView;

public class VLinkVideoDraw extends View {
	private Context mCtx;
	/**
	 * Handle passed straight to the VLinkVideo2DView constructor; nothing else in this class reads
	 * it.
	 */
	private long mVideoObject;
	private RelativeLayout layoutVideoView;
	private VLinkVideo2DView videoView;

	private boolean fullScreen = false;

	private int videoWidth;
	private int videoHeight;
	
	/**
	 * The frame origin becomes the outer layout's left and top margins, and the frame size is
	 * applied to both the outer layout and the video view.
	 */
	private int frameX,frameY,frameW,frameH;
	
	public VLinkVideoDraw(Context context,RelativeLayout layoutVideoView,
			long nObj,int x,int y,int w,int h) {
		super(context);
		this.mCtx = context;
		this.layoutVideoView = layoutVideoView;
		this.mVideoObject = nObj;
		this.frameX = x;
		this.frameY = y;
		this.frameW = w;
		this.frameH = h;

		uiinit();
	}

	private void close()
	{
		this.videoView.setShowEnable(false);
		this.layoutVideoView.removeView(this.videoView);
		
		releaseSleep();
	}

	public void setScale(float scale,float x,float y) {
		videoView.setScale(scale, x, y);
	}
	
	/**
	 * Called only from the constructor. It creates videoView before adjFrame runs, because
	 * adjFrame and every public method use that view.
	 */
	void uiinit() {
		hideStatusBar();
		CloseSleep();
		
		videoView = new VLinkVideo2DView(this.mCtx,this.mVideoObject);
		this.layoutVideoView.addView(videoView, 0);

		adjFrame();
		
		videoView.setShowEnable(true);
	}
	
	void messageProcess(Message msg)
	{
	    msg.getData();

	    switch(msg.what)
	    {
	    case VLinkVideo2DView.MSG_ONDRAW:
	    	break;
	    }
	}

	private void adjFrame() {
		
		// Example: a frame of x=10, y=20, w=640, h=360 makes the outer layout 640x360 with left
		// and top margins of 10 and 20, and places the 640x360 video view at that layout's origin.
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(frameW, frameH);
    	layoutParams.setMargins(frameX, frameY, 0, 0);
		RelativeLayout.LayoutParams videoLayoutParams=new RelativeLayout.LayoutParams(frameW, frameH);
    	videoLayoutParams.setMargins(0, 0, 0, 0);

    	this.layoutVideoView.setLayoutParams(layoutParams);
    	this.videoView.setLayoutParams(videoLayoutParams);
	}
	
	public void setFrame(JSONObject obj) {

		try {
			// Each value is read as a double and truncated, so 12.9 becomes 12. A missing key
			// throws part-way through, which leaves the fields already set changed and skips
			// adjFrame.
			frameX = (int) obj.getDouble("x");
			frameY = (int) obj.getDouble("y");
			frameW = (int) obj.getDouble("w");
			frameH = (int) obj.getDouble("h");
			adjFrame();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public void savePhoto(String filename) {
	}
	
	public void setDisplay(int enable)
	{
		// Zero hides the video and any other value shows it.
		if(enable == 0)
			videoView.setShowEnable(false);
		else
			videoView.setShowEnable(true);
	}
	
	private void hideStatusBar()
	{
	}

	private void CloseSleep()
	{
	}

	private void releaseSleep()
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}


	public void destroy()
	{
		close();
	}
}
