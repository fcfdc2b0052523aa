/*
 * Keeps a fixed-capacity ring of frames and splits byte streams into packets, each led by a 5-byte
 * header carrying a tag, a 15-bit frame number with a last-packet bit, and a payload size. Writers
 * fill slots through the add overloads, most of which end in the six-argument copying add, while a
 * reader peeks with get, consumes with free, and can discard everything unread with drop. parse
 * instead describes packets in place in baseFrameArray without copying, and needs newParse to have
 * created that list first. An optional tag filter limits which packets the Frame and stream add
 * methods accept.
 */
package www.vscomm.net.common;

import android.util.Log;

import java.util.ArrayList;

public class VLinkFrameBuffer {

    /**
     * Read and write counters only grow between clears; a slot is counter modulo max_buf_cnt and
     * the fill level is widx - ridx. Example: capacity 8, widx 10, ridx 3 gives 7 frames queued
     * and the next write lands in slot 2.
     */
    long ridx=0;
    long widx=0;
    /**
     * Slots are created on their first write and then reused, keeping their byte arrays between
     * rounds.
     */
    Frame[] frameList = null;
    private long max_buf_cnt=0;
    private int packetCnt = 0;
    public ArrayList<Frame> baseFrameArray=null;
    /**
     * When null every tag is accepted; otherwise a packet is stored only if its tag byte equals
     * one of these entries.
     */
    private byte[] tagFilter = null;

    public VLinkFrameBuffer(int max_size, byte[] filter)
    {
        frameList = new Frame[max_size];
        ridx=0;
        widx=0;
        max_buf_cnt = max_size;
        tagFilter = filter;
    }
    
    /**
     * Peeks at the frame idx positions past the read counter without consuming it; null comes back
     * only when that position equals the write counter.
     */
    public Frame get(long idx) {
        if(widx != ridx +idx){
            return frameList[(int) ((ridx + idx) % max_buf_cnt)];
        }
        return null;
    }
    public Frame get() {
        if(widx != ridx){
            return frameList[(int) (ridx % max_buf_cnt)];
        }
        return null;
    }

    /**
     * Consumes the frame returned by get(); the slot and its buffer stay allocated for the next
     * write.
     */
    public void free()   {
        ridx++;
    }
    
    public long count() {
        return widx - ridx;
    }
    public long size() {
    	return max_buf_cnt;
    }
    /**
     * Unlike drop, this also releases every slot and its buffer, so later writes allocate fresh
     * frames.
     */
    public void clear() {
    	ridx = 0;
    	widx = 0;
    	for(int i=0;i<max_buf_cnt; i++)	{
    		if(frameList[i] != null){
    			frameList[i].size = 0;
    			frameList[i].buffer = null;
    			frameList[i] = null;
    		}
    	}
    }
    /**
     * Discards all queued frames at once by catching the reader up to the writer, keeping the slot
     * arrays.
     */
    public void drop() {
        ridx=widx;
    }

    /**
     * Written as offset <= length - len rather than offset + len <= length so the sum cannot
     * overflow for large ints.
     */
    private static boolean inBounds(byte[] buffer, int offset, int len) {
        return buffer != null && offset >= 0 && len >= 0 && offset <= buffer.length - len;
    }
    

	    /**
	     * Must run before parse, which reads baseFrameArray without creating it.
	     */
	    public boolean newParse(){
        baseFrameArray = new ArrayList<Frame>();
        return true;
    }
    
    
    /**********************************************************************
    	根据buffer中5字节的头信息解析出frame帧的列表，放到baseFrameArray数组中
    	************************************************************************/
    public int parse(byte[] buffer, int nLen){    	
    	// Frames in baseFrameArray are reused across calls and point into the caller's buffer, so
    	// they stay valid only while that buffer is unchanged; the list may hold more entries than
    	// the returned count, and only the first packetCnt are current. Example: 210 bytes holding
    	// two packets with 100-byte payloads give offsets 5 and 110 and return 2.
    	int ret = 0;
    	int idx = 0;
    	int packetStart = 0;
    	packetCnt = 0;
        while(packetStart < nLen) {
            // The list grows one frame at a time, only when this packet index has no entry yet.
            if(baseFrameArray.size() < idx+1){
            	baseFrameArray.add(new Frame());
            }
            
            Frame frame = baseFrameArray.get(idx);
            // Parsing stops at the first header or payload that would run past nLen or the array,
            // so a truncated tail packet is ignored.
            if(!inBounds(buffer, packetStart, 5) || packetStart + 5 > nLen)
                break;
            int last_packet_flag = (buffer[packetStart+2] & 0x80);
            int packet_size = JCType.byte2short(buffer, packetStart+3);
            ret = packet_size + 5;
            if(!inBounds(buffer, packetStart + 5, packet_size) || packet_size > nLen - packetStart - 5)
                break;
            short frame_no = JCType.byte15bit2short(buffer, packetStart+1);

            // Normalised to 1 so frame.last is 0 or 1.
            if(last_packet_flag > 0)
                last_packet_flag = 1;
            
            frame.offset = packetStart + 5;
            frame.buffer = buffer;
            frame.size = packet_size;
            frame.tag = buffer[packetStart];
            frame.id = frame_no;
            frame.last = last_packet_flag;
            frame.droped = false;
            // The next header begins right after this payload: 5 header bytes plus packet_size.
            packetStart += ret;
            packetCnt++;
            idx++;
        }   
        return packetCnt;
    }

    /**
     * Copies a parsed frame's payload into the ring when its tag passes the filter, and sets
     * droped on the source frame once it has been stored.
     */
    public boolean add(Frame frame)
    {
        if((widx-ridx) >= max_buf_cnt)
        {
        	Log.e("full", "full:"+(widx-ridx));
            return false;
        }

        boolean add = false;

        if(tagFilter != null){
            for(int i=0;i<tagFilter.length;i++){
                // Only the first matching filter entry is tried; the loop ends there whether or
                // not the copy succeeded.
                if(tagFilter[i] == frame.tag){
                    if(add(frame.buffer, frame.offset, (short)frame.id, (short)frame.size, frame.tag, frame.last))
                        add = true;
                    break;
                }
            }
        }
        else{
            if(add(frame.buffer, frame.offset, (short)frame.id, (short)frame.size, frame.tag, frame.last))
                add = true;
        }

        if(add){
            frame.droped = true;
        }

        return add;    	
    }
    
    /**
     * Walks the same 5-byte headers as parse but copies each accepted packet into the ring;
     * returns true if at least one packet was stored, and packets that find the ring full are
     * skipped while the walk continues.
     */
    public boolean add(byte[] buffer, int nLen){
        if((widx-ridx) >= max_buf_cnt)
        {
        	Log.e("full", "full:"+(widx-ridx));
            return false;
        }
        
    	int ret = 0;
        boolean add = false;
        int packet_start = 0;       
        while(packet_start < nLen) {
            if(!inBounds(buffer, packet_start, 5) || packet_start + 5 > nLen)
                break;
            // Passed on unnormalised, so frames stored by this method hold 0 or 0x80 in last
            // rather than 0 or 1.
            int last_packet_flag = (buffer[packet_start+2] & 0x80);
            int packet_size = JCType.byte2short(buffer, packet_start+3);
            ret = packet_size + 5;
            if(!inBounds(buffer, packet_start + 5, packet_size) || packet_size > nLen - packet_start - 5)
                break;
            
            if(tagFilter != null){
                for(int i=0;i<tagFilter.length;i++){
                    if(tagFilter[i] == buffer[packet_start]){
                        if(add(buffer, packet_start+5, JCType.byte15bit2short(buffer, packet_start+1), (short)packet_size, buffer[packet_start], last_packet_flag))
                            add = true;
                        break;
                    }
                }
            }
            else{
                if(add(buffer, packet_start+5, JCType.byte15bit2short(buffer, packet_start+1), (short)packet_size, buffer[packet_start], last_packet_flag))
                    add = true;
            }
            
            packet_start += ret;
        }
        return add;
    }
    /**
     * Stores a raw block as one complete frame: tag 0, frame number 0, last flag 1.
     */
    public boolean add(byte[] buffer, int offset, int nLen){
        if((widx-ridx) >= max_buf_cnt)
        {
        	Log.e("full", "full:"+(widx-ridx));
            return false;
        }
		return add(buffer, offset, (short)0, (short)nLen, (byte)0, 1);	    	
    }
    
    public boolean add(byte tag, byte[] buffer, int offset, int nLen){
        if((widx-ridx) >= max_buf_cnt)
        {
        	Log.e("full", "full:"+(widx-ridx));
            return false;
        }
	    return add(buffer, offset, (short)0, (short)nLen, tag, 1);	    	
    }
    /**
     * Fills the slot at widx and advances widx only after the data and fields are set, so the
     * frame becomes visible to get only once complete. Because the slot array may be longer than
     * the payload, readers must use frame.size and start at index 0; frame.offset is not updated
     * here.
     */
    public boolean add(byte[] buffer, int offset, short frame_no, short size, byte tag, int last_packet_flag){
        if((widx-ridx) >= max_buf_cnt)
        {
        	Log.e("full", "full:"+(widx-ridx));
            return false;
        }
        int packet_size = size;
        if(!inBounds(buffer, offset, packet_size))
        {
        	Log.e("size", "==>"+packet_size);
            return false;
        }
        Frame frame = frameList[(int)(widx % max_buf_cnt)];
        if(frame== null){
        	frame = new Frame();
        	frameList[(int)(widx % max_buf_cnt)] = frame;
        }
        try{
            // Arrays only grow: a 100-byte slot receiving a 60-byte payload keeps its 100 bytes.
            if(frame.buffer == null || frame.buffer.length < packet_size ){
            	frame.buffer = null;
				frame.buffer = new byte[packet_size];
            }
        }
        catch(Exception e)
        {
        	Log.e("size", "==>"+packet_size);
        }
        System.arraycopy(buffer, offset, frame.buffer, 0, packet_size);
        frame.size = packet_size;
        frame.tag = tag;
        frame.id = frame_no;
        frame.last = last_packet_flag;
        widx++;			        			            		
        return true;
    }

    /**
     * Same copy as the six-argument add, additionally recording frameNum and tokenId.
     */
    public boolean add(byte[] buffer, int offset, int frame_no, int size, byte tag, int last_packet_flag, int frameNum, int tokenId){
        if((widx-ridx) >= max_buf_cnt)
        {
        	Log.e("full", "full:"+(widx-ridx));
            return false;
        }
        int packet_size = size;
        if(!inBounds(buffer, offset, packet_size))
        {
        	Log.e("size", "==>"+packet_size);
            return false;
        }
        Frame frame = frameList[(int)(widx % max_buf_cnt)];
        if(frame== null){
        	frame = new Frame();
        	frameList[(int)(widx % max_buf_cnt)] = frame;
        }
        try{
            if(frame.buffer == null || frame.buffer.length < packet_size ){
            	frame.buffer = null;
				frame.buffer = new byte[packet_size];
            }
        }
        catch(Exception e)
        {
        	Log.e("size", "==>"+packet_size);
        }
        System.arraycopy(buffer, offset, frame.buffer, 0, packet_size);
        frame.size = packet_size;
        frame.tag = tag;
        frame.id = frame_no;
        frame.last = last_packet_flag;
        frame.frameNum = frameNum;
        frame.tokenid = tokenId;
        widx++;
        return true;
    }

    /**
     * Same copy again, recording frameNum and date instead of the token.
     */
    public boolean add(byte[] buffer, int offset, int frame_no, int size, byte tag, int last_packet_flag, int frameNum, long date){
        if((widx-ridx) >= max_buf_cnt)
        {
        	Log.e("full", "full:"+(widx-ridx));
            return false;
        }
        int packet_size = size;
        if(!inBounds(buffer, offset, packet_size))
        {
        	Log.e("size", "==>"+packet_size);
            return false;
        }
        Frame frame = frameList[(int)(widx % max_buf_cnt)];
        if(frame== null){
        	frame = new Frame();
        	frameList[(int)(widx % max_buf_cnt)] = frame;
        }
        try{
            if(frame.buffer == null || frame.buffer.length < packet_size ){
            	frame.buffer = null;
				frame.buffer = new byte[packet_size];
            }
        }
        catch(Exception e)
        {
        	Log.e("size", "==>"+packet_size);
        }
        System.arraycopy(buffer, offset, frame.buffer, 0, packet_size);
        frame.size = packet_size;
        frame.tag = tag;
        frame.id = frame_no;
        frame.last = last_packet_flag;
        frame.frameNum = frameNum;
        frame.date = date;
        widx++;
        return true;
    }
    /**
     * Either a view into a parsed buffer starting at offset or, for ring slots, a copy starting at
     * 0; size is the payload length in both cases.
     */
    public class Frame {        
        public int offset;
        public byte[] buffer;
        public int size=0;
        public int id;
        public byte tag;
        public int frameNum;
        public int last;    
        public boolean droped;
        public int tokenid;
        public long date;
    }



}
