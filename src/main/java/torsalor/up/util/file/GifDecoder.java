package torsalor.up.util.file;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * GIF decoder. parse() reads the file and indexes its frames; next() decodes the following frame
 * onto the logical screen and hands it out, starting again after the last one.
 */
public class GifDecoder {
	
	/**
	 * One displayed frame: the whole logical screen as it looks after the frame is drawn, and how
	 * long it stays, in milliseconds.
	 */
	public static class GifFrame {
		private final Bitmap bitmap;
		public final int delay;
		GifFrame(Bitmap bitmap, int delay) {
			this.bitmap = bitmap;
			this.delay = delay;
		}
		public Bitmap getBitmap() {
			return bitmap;
		}
	}
	
	private static class FrameInfo {
		int x, y, w, h;
		boolean interlace;
		int[] colorTable;
		int lzwMinCodeSize;
		int dataOffset;
		int delay;
		int disposal;
		int transparentIndex = -1;
	}
	
	private static final int MAX_STACK_SIZE = 4096;
	
	public int width = 0;
	public int height = 0;
	
	private byte[] data = null;
	private int[] globalColorTable = null;
	private final ArrayList<FrameInfo> frames = new ArrayList<FrameInfo>();
	
	private int current = -1;
	private int[] screen = null;
	private int[] saved = null;
	private GifFrame single = null;
	
	/**
	 * Accepts a plain path or a file:// URL. A file that is missing or not a GIF leaves the
	 * decoder empty, so next() returns null.
	 */
	public void parse(String path) {
		frames.clear();
		current = -1;
		single = null;
		try {
			if (path == null) return;
			final File file = path.toLowerCase().startsWith("file://") ? new File(Uri.parse(path).getPath()) : new File(path);
			if (!file.isFile()) return;
			final byte[] bytes = new byte[(int) file.length()];
			final FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < bytes.length) {
					final int n = in.read(bytes, read, bytes.length - read);
					if (n < 0) break;
					read += n;
				}
			} finally {
				in.close();
			}
			data = bytes;
			readStructure();
			if (frames.size() > 0) screen = new int[width * height];
		} catch (Exception e) {
			frames.clear();
		} catch (Error e) {
			frames.clear();
		}
	}
	
	public int getFrameCount() {
		return frames.size();
	}
	
	/**
	 * Returns null while nothing is parsed or when decoding fails.
	 */
	public synchronized GifFrame next() {
		if (frames.size() == 0 || screen == null) return null;
		if (single != null) return single;
		try {
			final int previous = current;
			current = (current + 1) % frames.size();
			if (current == 0) {
				java.util.Arrays.fill(screen, 0);
			} else {
				dispose(frames.get(previous));
			}
			final FrameInfo info = frames.get(current);
			if (info.disposal == 3) saved = screen.clone();
			draw(info);
			final Bitmap bitmap = Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
			// Browsers show delays under 20 ms as 100 ms, and so does this.
			final GifFrame frame = new GifFrame(bitmap, info.delay < 20 ? 100 : info.delay);
			if (frames.size() == 1) single = frame;
			return frame;
		} catch (Exception e) {
			return null;
		} catch (Error e) {
			return null;
		}
	}
	
	public synchronized void destroy() {
		if (single != null && single.bitmap != null && !single.bitmap.isRecycled()) single.bitmap.recycle();
		single = null;
		frames.clear();
		data = null;
		screen = null;
		saved = null;
		current = -1;
	}
	
	//////////////////////////////////////// Structure
	
	private int pos = 0;
	
	private int readByte() {
		return data[pos++] & 0xff;
	}
	
	private int readShort() {
		final int lo = readByte();
		return lo | (readByte() << 8);
	}
	
	private int[] readColorTable(int size) {
		final int[] table = new int[256];
		for (int i = 0; i < size; i++) {
			final int r = readByte();
			final int g = readByte();
			final int b = readByte();
			table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}
	
	private void skipSubBlocks() {
		int size;
		while ((size = readByte()) > 0) pos += size;
	}
	
	private void readStructure() {
		pos = 0;
		final String id = new String(data, 0, 6);
		if (!id.startsWith("GIF")) return;
		pos = 6;
		width = readShort();
		height = readShort();
		final int packed = readByte();
		pos += 2; // background colour index and pixel aspect ratio
		if ((packed & 0x80) != 0) globalColorTable = readColorTable(2 << (packed & 7));
		int delay = 0;
		int disposal = 0;
		int transparentIndex = -1;
		while (pos < data.length) {
			final int code = readByte();
			if (code == 0x21) {
				final int label = readByte();
				if (label == 0xf9) {
					readByte(); // block size, always 4
					final int p = readByte();
					disposal = (p >> 2) & 7;
					delay = readShort() * 10;
					final int t = readByte();
					transparentIndex = (p & 1) != 0 ? t : -1;
					skipSubBlocks();
				} else {
					skipSubBlocks();
				}
			} else if (code == 0x2c) {
				final FrameInfo info = new FrameInfo();
				info.x = readShort();
				info.y = readShort();
				info.w = readShort();
				info.h = readShort();
				final int p = readByte();
				info.interlace = (p & 0x40) != 0;
				info.colorTable = (p & 0x80) != 0 ? readColorTable(2 << (p & 7)) : globalColorTable;
				info.lzwMinCodeSize = readByte();
				info.dataOffset = pos;
				skipSubBlocks();
				info.delay = delay;
				info.disposal = disposal;
				info.transparentIndex = transparentIndex;
				if (info.colorTable != null) frames.add(info);
				// A graphic control extension applies to the next image only.
				delay = 0;
				disposal = 0;
				transparentIndex = -1;
			} else {
				// 0x3b is the trailer. Anything else is not valid here, so reading stops too.
				break;
			}
		}
	}
	
	//////////////////////////////////////// Drawing
	
	private void dispose(FrameInfo info) {
		if (info.disposal == 2) {
			// Restore to background: the frame's area becomes transparent.
			for (int y = info.y; y < info.y + info.h && y < height; y++) {
				for (int x = info.x; x < info.x + info.w && x < width; x++) {
					screen[y * width + x] = 0;
				}
			}
		} else if (info.disposal == 3 && saved != null) {
			// Restore to previous: the screen as it was before the frame was drawn.
			System.arraycopy(saved, 0, screen, 0, screen.length);
		}
	}
	
	private void draw(FrameInfo info) {
		final byte[] pixels = decodePixels(info);
		int pass = 1;
		int step = 8;
		int line = 0;
		for (int i = 0; i < info.h; i++) {
			int row = i;
			if (info.interlace) {
				// Rows arrive in four passes: every 8th from 0, every 8th from 4, every 4th from
				// 2, every 2nd from 1.
				while (line >= info.h && pass < 4) {
					pass++;
					switch (pass) {
						case 2: line = 4; break;
						case 3: line = 2; step = 4; break;
						case 4: line = 1; step = 2; break;
					}
				}
				row = line;
				line += step;
			}
			final int y = info.y + row;
			if (y >= height) continue;
			for (int j = 0; j < info.w; j++) {
				final int x = info.x + j;
				if (x >= width) break;
				final int index = pixels[i * info.w + j] & 0xff;
				if (index == info.transparentIndex) continue;
				screen[y * width + x] = info.colorTable[index];
			}
		}
	}
	
	/**
	 * LZW-decodes one image's colour indexes. Data that ends early leaves the rest at index 0.
	 */
	private byte[] decodePixels(FrameInfo info) {
		final int count = info.w * info.h;
		final byte[] pixels = new byte[count];
		final short[] prefix = new short[MAX_STACK_SIZE];
		final byte[] suffix = new byte[MAX_STACK_SIZE];
		final byte[] stack = new byte[MAX_STACK_SIZE + 1];
		
		final int dataSize = info.lzwMinCodeSize;
		final int clear = 1 << dataSize;
		final int endOfInformation = clear + 1;
		int available = clear + 2;
		int oldCode = -1;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		for (int code = 0; code < clear; code++) {
			prefix[code] = 0;
			suffix[code] = (byte) code;
		}
		
		int p = info.dataOffset;
		int blockLeft = 0;
		int datum = 0;
		int bits = 0;
		int first = 0;
		int top = 0;
		int i = 0;
		while (i < count) {
			if (top == 0) {
				if (bits < codeSize) {
					// Fetch the next byte, moving on to the next sub-block when needed.
					if (blockLeft == 0) {
						if (p >= data.length) break;
						blockLeft = data[p++] & 0xff;
						if (blockLeft == 0) break;
					}
					if (p >= data.length) break;
					datum += (data[p++] & 0xff) << bits;
					bits += 8;
					blockLeft--;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				if (code > available || code == endOfInformation) break;
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				final int inCode = code;
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				stack[top++] = (byte) first;
				if (available < MAX_STACK_SIZE) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}
			top--;
			pixels[i++] = stack[top];
		}
		return pixels;
	}
}
