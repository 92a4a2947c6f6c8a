package torsalor.up.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import torsalor.up.standard.clazz.GifDecoder;
import torsalor.up.standard.layout.CartoonView;

public class GifView extends CartoonView {
	public GifView(final Context context) {
		super(context);
	}

	/**
	 * Errors and exceptions, both while setting up and inside each frame callback, are swallowed.
	 * A failing frame therefore just yields no units for that tick.
	 */
	public void setGif(final GifDecoder decoder) {
		try {
			destroy();
			this.add(new CartoonInterface() {
				@Override
				public ArrayList<CartoonUnit> getUnits(final CartoonView view) {
					final GifDecoder.GifFrame frame;
					try {
						if (decoder == null) {
							return null;
						}
						frame = decoder.next();
						// When next() returns no frame, nothing is drawn and the interval is set
						// to a fixed 100.
						if (frame == null) {
							setInterval(100);
							return null;
						}
						// Scale the frame to fit the view and center it
						final float scale = Math.min((float) view.getWidth() / (float) decoder.width, (float) view.getHeight() / (float) decoder.height);
						final int w = (int) (decoder.width * scale);
						final int h = (int) (decoder.height * scale);
						final int top = (view.getHeight() - h) / 2;
						final int left = (view.getWidth() - w) / 2;
						final Rect rect = new Rect(left, top, left + w, top + h);
						final Rect src = new Rect(0, 0, decoder.width, decoder.height);
						CartoonView.CartoonUnit unit = new CartoonView.CartoonUnit();
						unit.getter = new CartoonView.BitmapGetter() {
							@Override
							public Bitmap get() {
								return frame.getBitmap();
							}
						};
						unit.srcRect = src;
						unit.targetRect = rect;
						unit.autoRecycle = false;
						ArrayList<CartoonView.CartoonUnit> list = new ArrayList<CartoonView.CartoonUnit>();
						list.add(unit);
						setInterval(frame.delay);
						return list;
					} catch (final Error | Exception e) {
						return null;
					}
				}
			});
			play();
		} catch (final Error | Exception e) {
		}
	}

	public void setGif(final String gifPath) {
		try {
			if (gifPath == null) {
				Toast.makeText(getContext(), "Null path.", Toast.LENGTH_LONG).show();
				return;
			}
			final String check = gifPath.toLowerCase().trim();
			if (!check.endsWith(".gif") || !check.startsWith("file://")) {
				Toast.makeText(getContext(), "Invalid path.", Toast.LENGTH_LONG).show();
				return;
			}
			if (check.startsWith("file://")) {
				final File file = new File(Uri.parse(gifPath).getPath());
				if (!file.exists() || !file.isFile()) {
					Toast.makeText(getContext(), "Gif does not exist.", Toast.LENGTH_LONG).show();
					return;
				}
			}
			final GifDecoder decoder = new GifDecoder();
			decoder.parse(gifPath);
			setGif(decoder);
		} catch (final Error | Exception e) {
			if (e instanceof Error) {
				throw (Error) e;
			}
			throw new RuntimeException(e);
		}
	}

	public void destroy() {
		stop();
		clear();
	}
}
