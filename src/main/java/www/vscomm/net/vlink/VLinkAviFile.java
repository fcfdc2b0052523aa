/*
 * Reads an AVI frame index and serves its video frames in order or by time. The index must be
 * loaded in this order: headerInit finds where it starts, getIdxLens sizes the buffer,
 * addIdxFrameBuffer fills it, and frameIdxInit parses it into frameIdxArrayList and the frame
 * counts. getFrame and seekFramesByDate then read that list. Time is counted at 40 ms a video
 * frame.
 */
package www.vscomm.net.vlink;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import www.vscomm.net.common.JCType;

public class VLinkAviFile {
	/**
	 * One index entry. type is 16 for a video frame, 14 for a key frame, or FRAME_AUDIO or
	 * FRAME_JUNK. date is the time in ms from the latest time entry at or before it. pos and lens
	 * hold the entry's position and length fields.
	 */
	public class FrameIdx {
		byte type;
		long date;
		long pos;
		short id;
		long lens;
	}
	private HashMap<Long, FrameIdx> frameIdxHashMap=new HashMap<Long,FrameIdx>();
	private ArrayList<FrameIdx>  frameIdxArrayList=new ArrayList<FrameIdx>();
	public static int i_RIFF = 0;
	public static int i_AVI = i_RIFF + 8;
	public static int i_LIST = i_AVI + 4;

	public static int i_HDRL = i_LIST + 0x128;

	public static int i_FPS = i_HDRL + 4 + 4 + 4;
	public static int i_IDX = 0x1f8;
	
	public static int FRAME_AUDIO = 0x0; // 音频
	public static int FRAME_VIDEO = 0x1; // 视频
	public static int FRAME_VIDEO_KEY = 0x2; // 关键帧
	public static int FRAME_JUNK = 0x3; // 其他
	public String fileName;
	public long durationMs = 0;
	public long fposData;
	public long fposDataLens;
	public long fposRead;
	public long fposReadLens;
	public int totalFrames = 0;
	public int fps = 0;
	public int width;
	public int height;
	public int videoFrames = 0;
	public int audioFrames = 0;
	public short frameId;
	public byte frameType;
	public int idxPos;
	public int idxLens;
	
	private byte[] frameBuffer;
	private int fameBufferLens;
	public int currentFrames;
	private byte[] idxFrameBuffer;
	private int idxFrameBufferLens;
	
	public long currDurationMs;
	
	/**
	 * Returns the index of the last key frame at or before the first frame whose date reaches
	 * dateMs. The key check runs first, so a key frame that itself reaches dateMs is returned.
	 * Returns 0 when no frame reaches dateMs.
	 */
	public int seekFramesByDate(long dateMs){
		int keyindex = 0;
		for (int i = 0; i < frameIdxArrayList.size(); i++) {
			// 14 为关键帧
			if( frameIdxArrayList.get(i).type == 14 )
				keyindex = i;
			if (frameIdxArrayList.get(i).date>=dateMs) {
				Log.e("seek", "date="+frameIdxArrayList.get(i).date+" date="+dateMs);
				return keyindex;
			}
		}
		return 0;
	}
	
	/**
	 * Sequential read: returns the frame at the cursor currentFrames and advances the cursor, or
	 * returns null once all videoFrames have been read.
	 */
	public FrameIdx getFrame(){
		if (currentFrames >= videoFrames) 
			return null;
		return frameIdxArrayList.get(currentFrames++);
	}
	public FrameIdx getFrame(int frame) {
		if (frame >= videoFrames)
			return null;
		return frameIdxArrayList.get(frame);
	}
	public boolean headerInit(byte[] buf, int offset) {
		// idxPos lies the stored number of bytes beyond the 4-byte field at i_IDX. For example,
		// 0x1000 stored there gives 0x1f8 + 0x1000 + 4.
		idxPos = i_IDX + JCType.byte2int(buf, offset + i_IDX) + 4;
		return true;
	}

	public boolean getIdxLens(byte[] buf, int offset) {
		// A negative length leaves no buffer, so every later addIdxFrameBuffer call returns false.
		idxLens = JCType.byte2int(buf, offset + 4);
		idxFrameBufferLens = 0;
		if (idxLens < 0) {
			idxLens = 0;
			idxFrameBuffer = null;
			return false;
		}
		idxFrameBuffer = new byte[idxLens];
		return true;
	}
	public boolean addIdxFrameBuffer(byte[] buf, int offset, int size) {
		// A chunk that lies outside buf, or would overflow the space left in idxFrameBuffer, is
		// rejected without copying anything.
		if (idxFrameBuffer == null || buf == null || offset < 0 || size < 0
				|| offset > buf.length - size
				|| size > idxFrameBuffer.length - idxFrameBufferLens) {
			return false;
		}
		System.arraycopy(buf, offset, idxFrameBuffer, idxFrameBufferLens, size);
		idxFrameBufferLens += size;
		return true;
	}
	public int frameIdxInit(){
		byte[] buf = idxFrameBuffer;
		int len = idxFrameBufferLens;
		if (buf == null) {
			return totalFrames;
		}
		if (len > buf.length) {
			len = buf.length;
		}
		long lastdate = 0;
		// 每个索引条目16字节：0~3字节为类型标识，4~7为时间（仅时间条目），8~11为位置，12~15为长度
		for (int offset = 0; offset <= len - 16; offset += 16) {
			FrameIdx idx = new FrameIdx();
			// The first marker byte that matches, in this order, decides the entry's kind. An
			// entry matching none is skipped and is not counted in totalFrames.
			if (buf[offset + 2] == 0x77) {
				idx.type = (byte) FRAME_AUDIO;
				idx.date = lastdate;
				audioFrames++;
			}else if (buf[offset + 3] == 0x63) {
				idx.type = 16; // 视频帧
				idx.date = lastdate;
				videoFrames++;
			}else if (buf[offset + 3] == 0x62) {
				idx.type = 14; // 关键帧
				idx.date = lastdate;
				videoFrames++;
			}else if(buf[offset+3] == 0x4b){
				idx.type = (byte) FRAME_JUNK;

				// A time entry sets the date given to every later entry until the next time entry.
				lastdate = JCType.byte2ulong(buf, offset+4);
				idx.date= lastdate;
			}else{
				continue;
			}
			idx.pos = JCType.byte2ulong(buf, offset + 8);
			idx.lens = JCType.byte2ulong(buf, offset + 12);
			// Only video and key frames are listed, so list indexes count video frames, as
			// getFrame's videoFrames bound assumes. Audio and time entries still count in
			// totalFrames.
			if ((idx.type==16) || (idx.type==14) ) {
				frameIdxArrayList.add(idx);
			}

			totalFrames++;
		}
		// For example, 250 video frames give 10000 ms.
		durationMs = videoFrames * 40;
		return totalFrames;
	}
	public boolean cacheFile( byte[] buf, int len){
		return true;
	}
	public long getTimeByFrames(int frames) {
		return frames*40;
	}
}
