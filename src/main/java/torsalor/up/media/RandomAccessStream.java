/*
 * Wraps an InputStream and tracks the absolute offset of the next byte, starting from startFrom,
 * so that a ZipParser.ByteFilter receives each chunk together with the offset where it sits in the
 * whole stream. StreamGetter is the contract for opening such a stream at a given position and for
 * giving its length and MIME type.
 */
package torsalor.up.media;

import java.io.IOException;
import java.io.InputStream;

import torsalor.noza.Storage;

public class RandomAccessStream {
	private final InputStream inputStream;
	private long currentPosition = 0;
	private final ZipParser.ByteFilter filter;
	private final Storage.OnLog logListener;
	
	public abstract static class StreamGetter {
		public abstract long getLength();
		public abstract String getMimeType();
		public abstract RandomAccessStream get(long pos);
	}
	
	/**
	 * logListener is called without a null check whenever read or close fails.
	 */
	public RandomAccessStream(final InputStream is, long startFrom, final ZipParser.ByteFilter f, final Storage.OnLog logListener) {
		filter = f;
		inputStream = is;
		this.logListener = logListener;
		currentPosition = startFrom;
	}
	
	public int read(final byte[] b, final int off, final int len) {
		int r = -1;
		if (inputStream == null) return r;
		try {
			r = inputStream.read(b, off, len);
			// The filter receives the chunk before currentPosition advances, so it gets the offset
			// of the chunk's first byte. Starting at 100, a 50-byte read is filtered at 100 and
			// the next one at 150.
			if (filter != null && r > 0) filter.run(b, currentPosition, off, r);
			if (r > 0) currentPosition += r;
		} catch (Exception e) {
			logListener.run(null, Storage.OnLog.LOG_TYPE_EXCEPTION, "RandomAccessStream.read:"+e.getLocalizedMessage() + "/" + b.length + "/" + off + "/" + len);
			r = -1;
		}
		return r;
	}
	
	public void close() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				logListener.run(null, Storage.OnLog.LOG_TYPE_EXCEPTION, "RandomAccessStream.close:"+e.getLocalizedMessage());
			}
		}
	}
}
