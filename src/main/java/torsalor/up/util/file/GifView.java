/*
 * Plays an animated GIF inside a CartoonView. It registers a CartoonInterface that, on each call,
 * takes the next frame from a GifDecoder, fits it centred into the view and sets the view's
 * interval to that frame's delay. setGif(String) checks the path and parses it into a decoder.
 * setGif(GifDecoder) calls destroy() to stop and clear any earlier playback before adding the new
 * source and starting it.
 */
package torsalor.up.util.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import torsalor.up.util.layout.CartoonView;

public class GifView extends CartoonView {

	public GifView(Context context) {super(context);}
	
	/**
	 * Any Error or Exception during setup is swallowed, which can leave the view stopped and empty
	 * after destroy() has run.
	 */
	public void setGif(GifDecoder decoder) {
		try {
			destroy();
			final GifDecoder _decoder = decoder;
			CartoonInterface proxy = new CartoonInterface() {			
				@Override
				public ArrayList<CartoonUnit> getUnits(CartoonView view) {
					try {					
						if (_decoder == null) {return null;}
						final GifDecoder.GifFrame frame = _decoder.next();
						// When no frame is available, no units are returned and the next poll
						// comes after an interval of 100.
						if (frame == null) {
							GifView.this.setInterval(100);
							return null;
						}
						
						// A uniform scale fits the whole frame: a 200x100 GIF in a 400x400 view
						// gets min(2, 4) = 2 and is drawn at 400x200 with top 100 and left 0.
						float scaleRate = Math.min((float)(view.getWidth()) / (float)(_decoder.width), (float)(view.getHeight()) / (float)(_decoder.height));
						int targetWidth = (int)((float)_decoder.width * scaleRate);
						int targetHeight = (int)((float)_decoder.height * scaleRate);
						
						int top = (view.getHeight() - targetHeight) / 2;
						int left = (view.getWidth() - targetWidth) / 2;
						
						Rect targetRect = new Rect(left, top, left + targetWidth, top + targetHeight);
						Rect srcRect = new Rect(0, 0, _decoder.width, _decoder.height);		
						
						CartoonUnit unit = new CartoonUnit();
						unit.getter = new BitmapGetter() {							
							@Override
							public Bitmap get() {
								return frame.getBitmap();
							}
						};
						unit.srcRect = srcRect;
						unit.targetRect = targetRect;
						unit.autoRecycle = false;
						ArrayList<CartoonUnit> list = new ArrayList<CartoonView.CartoonUnit>();
						list.add(unit);
						
						// Each frame sets the wait before the next poll, so playback follows the
						// GIF's own per-frame timing.
						GifView.this.setInterval(frame.delay);
						
						return list;
					} catch (Error e) {
						return null;
					} catch (Exception e) {
						return null;
					}
				}		
			};
			add(proxy);
			play();
		} catch (Error e) {
			//Do nothing when Error.
		} catch (Exception e) {
			//Do nothing.
		}
	}	
	public void setGif(String pathToGif) {
		try {
			if (pathToGif == null) {
				Toast.makeText(getContext(), "Null path.", Toast.LENGTH_LONG).show();
				return;
			}
			String _url = pathToGif.toLowerCase().trim();
			
			boolean isGif = _url.endsWith(".gif");
			boolean isFile = _url.startsWith("file://");
			boolean isOk = isGif && isFile;
			
			if (!isOk) {				
				Toast.makeText(getContext(), "Invalid path.", Toast.LENGTH_LONG).show();
				return;
			}
			
			if (isFile) {
				File file = new File(Uri.parse(pathToGif).getPath());
				if (!file.exists() || !file.isFile()) {
					Toast.makeText(getContext(), "Gif does not exist.", Toast.LENGTH_LONG).show();
					return;
				}
			}
			final GifDecoder decoder = new GifDecoder();		
			decoder.parse(pathToGif);		
			setGif(decoder);
		} catch (Error e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Stops playback and clears the added sources; setGif(GifDecoder) calls it first so that only
	 * one decoder drives the view.
	 */
	public void destroy() {
		stop();
		clear();
	}
}
