/*
 * Holds a native media-player handle and passes it to the native sample call for audio reads.
 */
package www.vscomm.net.vlink;

public class VLinkApi 
{
	private long obj;
	
	public VLinkApi(long obj)
	{
		this.obj = obj;
	}
	
	private native int mediaPlaysAudioGetSamples(long mediaPlayer, short [] buf, int count);
	
	public int getAudioSamples(short [] buf, int count)
	{
		return mediaPlaysAudioGetSamples(obj, buf, count);
	}
}
