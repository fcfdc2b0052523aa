package www.vscomm.net.vlink;

import www.vscomm.net.common.VLinkFrameBuffer;

public class VLinkAviRecord {
	private byte[] framebuf;
	private int frameDataSize = 0;
	private int frameid = 0;
	public boolean fileValued = false;
	public boolean writeCached = false;
	VLinkFrameBuffer vframe;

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
		}

		if (fileValued) {
			if( !write(frame) )
				close();
		}
		return 0;
	}

	public boolean open(String path) {
		close();
		if (openFile()) {
			writeCached = true;
			fileValued = true;
			return true;
		}
		return false;
	}

	private boolean write(VLinkFrameBuffer.Frame frame) {
		if (!fileValued)
			return false;
		if (frame.id == 0) {
			frameDataSize = 0;
		}

		System.arraycopy(frame.buffer, 0, framebuf, frameDataSize, frame.size);
		frameDataSize += frame.size;
		if (frameDataSize > framebuf.length) {
			return true;
		}
		if (frame.last != 0) {
			frameDataSize = 0;
		}
		return true;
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
		return true;
	}

	private boolean openFile() {
		return true;
	}
}
