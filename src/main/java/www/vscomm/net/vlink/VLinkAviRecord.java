package www.vscomm.net.vlink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;

public class VLinkAviRecord {
	private byte[] framebuf;
	private int frameDataSize = 0;
	private int frameid = 0;
	public boolean fileValued = false;
	public boolean writeCached = false;
	VLinkFrameBuffer vframe;
	private RandomAccessFile file;
	private ByteArrayOutputStream idx1 = new ByteArrayOutputStream();

	public VLinkAviRecord(int cacheMs) {
		vframe = new VLinkFrameBuffer(cacheMs, null);
		framebuf = new byte[256 * 1024];
	}

	public boolean valued() {
		return fileValued;
	}

	public int add(VLinkFrameBuffer.Frame frame) {
		if (frame.tag == 0x0E && frame.id == 0) {
			vframe.drop();
		}
		vframe.add(frame);
		if (writeCached) {
			synchronized (this) {
				if (writeCached) {
					writeCached = false;
					if (fileValued) {
						for (long i = 0; i < vframe.count(); i++) {
							frame = vframe.get(i);
							if (frame == null)
								break;
							if( !write(frame) ) {
								close();
								break;
							}
						}
					}
				}
			}
		} else if (fileValued) {
			if( !write(frame) )
				close();
		}
		return 0;
	}

	public boolean open(String path) {
		close();
		if (openFile(path)) {
			writeCached = true;
			fileValued = true;
			return true;
		}
		return false;
	}

	private synchronized boolean write(VLinkFrameBuffer.Frame frame) {
		if (!fileValued)
			return false;
		if (frame.id == 0) {
			frameDataSize = 0;
		}

		// A frame larger than framebuf is left out whole: its later packets are skipped too, up to
		// the next frame's first packet, and recording goes on.
		if (frameDataSize + frame.size > framebuf.length) {
			frameDataSize = framebuf.length + 1;
			return true;
		}
		System.arraycopy(frame.buffer, 0, framebuf, frameDataSize, frame.size);
		frameDataSize += frame.size;
		if (frame.last != 0) {
			boolean ok = writeChunk(frame.tag == 0x0E);
			frameDataSize = 0;
			return ok;
		}
		return true;
	}

	/**
	 * Writes the frame in framebuf as a chunk ("00db" key frame, "00dc" other) and indexes it in
	 * idx1 at its file position. A key frame's entry follows a "JUNK" entry holding its time in ms
	 * from the start (40 ms a frame), which VLinkAviFile reads as the date of the frames after it.
	 */
	private boolean writeChunk(boolean key) {
		try {
			int pos = (int) file.getFilePointer();
			if (key)
				idx1.write(entry("JUNK", frameid * 40, pos, 0));
			idx1.write(entry(key ? "00db" : "00dc", key ? 0x10 : 0, pos, frameDataSize));
			file.write(entry(key ? "00db" : "00dc", frameDataSize), 0, 8);
			file.write(framebuf, 0, frameDataSize + (frameDataSize & 1));
			frameid++;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static byte[] entry(String id, int... values) {
		byte[] buf = new byte[16];
		put(buf, 0, id, values);
		return buf;
	}

	private static void put(byte[] buf, int offset, String id, int... values) {
		System.arraycopy(id.getBytes(), 0, buf, offset, id.length());
		for (int i = 0; i < values.length; i++)
			JCType.int2byte(values[i], buf, offset + id.length() + 4 * i);
	}

	/**
	 * The 512 bytes before the first chunk: RIFF, the hdrl list (one H.264 video stream at 25
	 * fps, frameid frames), JUNK up to 500, then the movi list, whose size puts idx1 at moviEnd.
	 */
	private byte[] header(int fileLens, int moviEnd) {
		byte[] h = new byte[512];
		put(h, 0, "RIFF", fileLens - 8);
		put(h, 8, "AVI LIST", 192);
		put(h, 20, "hdrlavih", 56, 40000, 0, 0, 0x10, frameid, 0, 1, framebuf.length);
		put(h, 88, "LIST", 116);
		put(h, 96, "strlstrh", 56);
		put(h, 108, "vidsH264", 0, 0, 0, 1, 25, 0, frameid, framebuf.length, -1);
		put(h, 164, "strf", 40, 40, 0, 0, 1 | 24 << 16);
		put(h, 188, "H264");
		put(h, 212, "JUNK", 280);
		put(h, 500, "LIST", moviEnd - 508);
		put(h, 508, "movi");
		return h;
	}

	public void destroy() {
		close();
	}

	public boolean close() {
		synchronized (this) {
			writeCached = false;
			if (fileValued) {
				fileValued = false;
				closeFile();
			}
		}
		return true;
	}

	private boolean closeFile() {
		try {
			int moviEnd = (int) file.getFilePointer();
			file.write(entry("idx1", idx1.size()), 0, 8);
			file.write(idx1.toByteArray());
			file.seek(0);
			file.write(header((int) file.length(), moviEnd));
			file.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean openFile(String path) {
		try {
			file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			frameid = 0;
			frameDataSize = 0;
			idx1.reset();
			file.write(header(512, 512));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
