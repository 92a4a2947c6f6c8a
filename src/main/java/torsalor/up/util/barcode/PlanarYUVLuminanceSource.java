package torsalor.up.util.barcode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance of a crop of a camera preview frame in a YUV format whose first width x height bytes
 * are the Y plane (NV21, NV16, YUV420p). Only that plane is read.
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {
	
	private final byte[] yuvData;
	private final int dataWidth;
	private final int dataHeight;
	private final int left;
	private final int top;
	
	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height) {
		super(width, height);
		if (left + width > dataWidth || top + height > dataHeight) {
			throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
		}
		this.yuvData = yuvData;
		this.dataWidth = dataWidth;
		this.dataHeight = dataHeight;
		this.left = left;
		this.top = top;
	}
	
	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		final int width = getWidth();
		if (row == null || row.length < width) row = new byte[width];
		System.arraycopy(yuvData, (y + top) * dataWidth + left, row, 0, width);
		return row;
	}
	
	@Override
	public byte[] getMatrix() {
		final int width = getWidth();
		final int height = getHeight();
		// The whole frame needs no copy.
		if (width == dataWidth && height == dataHeight) return yuvData;
		final byte[] matrix = new byte[width * height];
		for (int y = 0; y < height; y++) {
			System.arraycopy(yuvData, (y + top) * dataWidth + left, matrix, y * width, width);
		}
		return matrix;
	}
	
	@Override
	public boolean isCropSupported() {
		return true;
	}
	
	@Override
	public LuminanceSource crop(int left, int top, int width, int height) {
		return new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, this.left + left, this.top + top, width, height);
	}
	
	/**
	 * The crop as a gray bitmap, to show what was scanned.
	 */
	public Bitmap renderCroppedGreyscaleBitmap() {
		final int width = getWidth();
		final int height = getHeight();
		final int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			final int offset = (y + top) * dataWidth + left;
			for (int x = 0; x < width; x++) {
				final int grey = yuvData[offset + x] & 0xff;
				pixels[y * width + x] = 0xff000000 | (grey * 0x00010101);
			}
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
