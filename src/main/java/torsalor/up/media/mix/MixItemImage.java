/*
 * Renders one image entry of a mixed-content list into a shared MixItemView and opens it on tap.
 * setLayout hides the other child views and calls the first setImage, which picks a source by the
 * icon prefix: a local file is decoded on a new thread, and a remote URL is fetched through
 * CachableImage into a per-user cache file and decoded from there. Both paths store the bitmap in
 * a soft-reference cache, resize params to fit the screen width, and post the second setImage to
 * the UI thread, which shows a blank, the bitmap or a GIF decoder. Editing through the menu clears
 * the cache and decoder so the next setLayout rebuilds them, and destroy releases them.
 */
package torsalor.up.media.mix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileListeners;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.GifDecoder;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.MenuList;

public class MixItemImage implements MixItem {

	public static final String TYPE = "image";
	
	/**
	 * Default size before any bitmap is decoded: full width and a scaled height of 240. calParams
	 * replaces it with the bitmap's fitted size.
	 */
	private LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Noza.scale(240));

	/**
	 * A soft reference lets the decoded bitmap be reclaimed under memory pressure. Every reader
	 * checks both the reference and get() for null, then decodes again or shows a blank.
	 */
	private SoftReference<Bitmap> cache = null;
	private GifDecoder decoder = null;

	private final MixItemLink.LinkInfo info;
	
	public MixItemImage(final MixItemLink.LinkInfo info) {
		this.info = info;
	}

	@Override
	public void setLayout(final NozaLayout upLayout, final MixItemView layout, final boolean isWaiting) {
		// Any Exception or Error thrown while binding, such as a failed decode, is swallowed, so
		// the view keeps whatever had already been set.
		try {
			
			setImage(upLayout, layout, isWaiting);
			
			layout.imageView.setHint(info);
			
			layout.linkView.setVisibility(View.GONE);
			layout.textView.setVisibility(View.GONE);
			layout.textLink.setVisibility(View.GONE);
			layout.imageView.setVisibility(View.VISIBLE);
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fits the bitmap to the screen width minus the horizontal padding on both sides, keeping the
	 * aspect ratio. Example: with 1000 px available, a 2000x1500 bitmap gives a scale of 2.0 and
	 * params of 998x748.
	 */
	private void calParams(final Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float scale = ((float)w)/(Noza.screenWidth - MixItemView.PADDING_HORIZONTAL*2);
		w = (int)(w/scale) - 2;
		h = (int)(h/scale) - 2;
		params = new LinearLayout.LayoutParams(w, h);
	}
	
	private void setImage(final NozaLayout upLayout, final MixItemView layout, final boolean isWaiting){
		// Icons that are not blank and use neither handled prefix fall through every branch and
		// leave the image view as it was.
		if (info.icon == null || info.icon.trim().length() == 0) {
			layout.imageView.setBlankImage(params);
			layout.setOnTouchListener(null);
		} else if (info.icon.toLowerCase().startsWith("file://")) {
			// The tag records which icon this layout is now bound to. The thread posts its result
			// only if the tag still matches, so a layout rebound to another item does not get this
			// image. The cache is filled either way.
			if(cache == null || cache.get() == null){
				layout.setTag(info.icon);
				new Thread(){
					public void run(){
						final Bitmap bitmap = Drawables.createBitmapByOrientation(info.icon, Noza.screenWidth);
						if(bitmap == null){
							return;
						}
						cache = new SoftReference<Bitmap>(bitmap);	
						calParams(bitmap);
						if(info.icon.equals(layout.getTag())){
							((Activity)upLayout.context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
									setImage(upLayout, layout, info.icon, isWaiting);
								}
							});
						}
					}
				}.start();	
			}else{
				setImage(upLayout, layout, info.icon, isWaiting);
			}
		}else if(info.icon.toLowerCase().startsWith("http://")){
			final String cachePath = Storage.getCachePath(info.icon, upLayout.user.id);
			if(cache == null || cache.get() == null){
				// While waiting, a download starts only if the cache file already exists.
				// Otherwise the second setImage runs with no bitmap and shows a blank.
				if(!isWaiting || Storage.isFileOk(cachePath)){
					if(!Storage.isFileOk(cachePath)){
						layout.imageView.setBlankImage(params);
						layout.setOnTouchListener(null);
					}
					layout.setTag(cachePath);
					new CachableImage(upLayout.context, upLayout.user.id).run(info.icon, cachePath, new Runnable(){
						public void run() {
							if(cachePath.equals(layout.getTag())){
								final Bitmap bitmap = Drawables.createBitmapByOrientation(cachePath, Noza.screenWidth);
								if(bitmap != null){
									cache = new SoftReference<Bitmap>(bitmap);
									calParams(bitmap);
									((Activity)upLayout.context).runOnUiThread(new Runnable(){
										@Override
										public void run() {
											setImage(upLayout, layout, cachePath, isWaiting);
										}
									});
								}else{
									// A cache file that cannot be decoded is deleted rather than
									// kept.
									Storage.removeFiles(cachePath);
								}
							}
						}
					});
				}else{
					setImage(upLayout, layout, cachePath, isWaiting);
				}
			}else{
				setImage(upLayout, layout, cachePath, isWaiting);
			}
		}
	}
	
	private void setImage(final NozaLayout upLayout, final MixItemView layout, final String cachePath, final boolean isWaiting){	
		// GIFs are chosen by the icon's extension. The decoder is parsed once from cachePath,
		// which is the icon itself for local files, and is reused on later binds. While waiting, a
		// blank is shown instead.
		if(info.icon.toLowerCase().endsWith(".gif")){
			if(isWaiting){
				layout.imageView.setBlankImage(params);
				layout.setOnTouchListener(null);
			}else{
				if(decoder == null){
					decoder = new GifDecoder();
					decoder.parse(cachePath);
					layout.imageView.setDecoder(decoder, params);
					layout.setOnTouchListener((new TouchListener(layout, new Runnable(){
						public void run() {
							open(upLayout);
						}
					}, null)).setBg(Skin.BG, Color.LTGRAY));
				}else{
					layout.imageView.setDecoder(decoder, params);
					layout.setOnTouchListener((new TouchListener(layout, new Runnable(){
						public void run() {
							open(upLayout);
						}
					}, null)).setBg(Skin.BG, Color.LTGRAY));
				}
			}
		}else{
			// For still images the bitmap must already be in the cache. If it was reclaimed, a
			// blank with no tap handler is shown.
			if(cache == null || cache.get() == null){
				layout.imageView.setBlankImage(params);
				layout.setOnTouchListener(null);
			}else{
				layout.imageView.setImage(cache.get(), params);
				layout.setOnTouchListener((new TouchListener(layout, new Runnable(){
					public void run() {
						open(upLayout);
					}
				}, null)).setBg(Skin.BG, Color.LTGRAY));
			}
		}
	}
	
	/**
	 * Opens the link if one is set, otherwise the image itself.
	 */
	public void open(NozaLayout upLayout){
		if(info.link != null && info.link.trim().length() > 0){
			FileListeners.popup(upLayout, info.link);
		}else{
			FileListeners.popup(upLayout, info.icon);
		}
	}
	
	public MenuList getMenuList(final NozaLayout upLayout, final Runnable onRefresh){
		final MenuList menu = new MenuList(upLayout.context);
		menu.addLine(R.string.edit, new Runnable(){
			public void run() {
				Menu.hide(upLayout.context);
				new InputerOfLink(upLayout, info, new MixItemLink.OLinkInfoReady(){
					@Override
					public void run(MixItemLink.LinkInfo rtn) {
						// Dropping the bitmap and GIF decoder makes the next setLayout decode the edited icon.
						cache = null;
						decoder = null;
						if(onRefresh != null){	
							onRefresh.run();	
						}
					}
				});
			}
		});
		return menu;
	}
	
	@Override
	public String toXML() {
		return info.toXML(TYPE);
	}
	
	@Override
	public String toText(){
		return "";
	}
	
	@Override
	public void attach(ArrayList<String> list){
		// Collects the icon and link paths this item references, skipping blank values and the
		// resource marker.
		if(info.icon != null && info.icon.trim().length() > 0 && !info.icon.equalsIgnoreCase("resource")){
			list.add(info.icon);
		}
		if(info.link != null && info.link.trim().length() > 0){
			list.add(info.link);
		}
	}
	
	public void upload(final NozaLayout upLayout){
		info.upload(upLayout);
	}
	
	@Override
	public void destroy() {
		// Only a bitmap that is still present and not yet recycled is recycled.
		if(cache != null && cache.get() != null && !cache.get().isRecycled()){
			cache.get().recycle();
			cache = null;
		}
		if(decoder != null){
			decoder.destroy();
		}
	}

}
