/*
 * Declares the native entry points of a rendering library: surface lifecycle, per-frame drawing,
 * scale and rotation, and frame sources given as an int player handle or a long video object.
 */
package www.vscomm.net.openes;

public class VLink2DGLES {

	public static native void SurfaceCreated(int workmod) ;
	public static native void SurfaceChanged(int x, int y, int width, int height);
	public static native void DrawFrame(int framecount);
	public static native void SurfaceDestroy();
	public static native void setScale(float x, float y, float z);
	public static native void setRotate(float rotate_x, float rotate_y,float rotate_z, float ingle);
	
	public static native void SetYuvFrame(int native_player);
	
	public static native void VideoObjectDrawFrame(long mVideoObject);

}
