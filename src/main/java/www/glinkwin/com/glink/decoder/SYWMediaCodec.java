package www.glinkwin.com.glink.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Hardware H.264 decoder over MediaCodec, answering as FFmpeg.hwdecoder reads it: 0 when the
 * codec could not take the packet yet (try again), 0x02000000 when the picture size changed (w
 * and h hold the new one), 1 when the packet was taken.
 */
public class SYWMediaCodec {
	private static final long TIMEOUT_US = 10000;
	public int w, h;
	private MediaCodec codec;
	private long pts = 0;

	public SYWMediaCodec(int w, int h) throws java.io.IOException {
		this.w = w;
		this.h = h;
		codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h), null, null, 0);
		codec.start();
	}

	public int decoderFrame(byte[] buffer, int offset, int len) {
		int in = codec.dequeueInputBuffer(TIMEOUT_US);
		if (in < 0)
			return 0;
		ByteBuffer input = codec.getInputBuffer(in);
		input.clear();
		input.put(buffer, offset, len);
		codec.queueInputBuffer(in, 0, len, pts, 0);
		pts += 40000;

		int result = 1;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int out;
		while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = codec.getOutputFormat();
				w = format.getInteger(MediaFormat.KEY_WIDTH);
				h = format.getInteger(MediaFormat.KEY_HEIGHT);
				result = 0x02000000;
			} else if (out >= 0) {
				codec.releaseOutputBuffer(out, false);
			}
		}
		return result;
	}
}
