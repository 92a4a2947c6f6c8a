/*
 * Shows one mix as a compact summary: a bold title, the summary text, and then either one bordered
 * image or a thumbnail table, with any empty part hidden. The constructor builds the four children
 * once, in a fixed vertical order. setMix rebinds all of them on each call, so one view can be
 * reused for different mixes. Decoded images are shared through the caller's softCache, keyed by
 * local cache path. Any Error or Exception in setMix is swallowed, so a failed bind can leave the
 * view partly updated.
 */
package torsalor.up.mix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageTable;

public class MixSummaryView extends LinearLayout {
	
	private final UpLayout upLayout;
	/**
	 * Background colour behind all image content: it fills the blank placeholder and is passed to
	 * both image widgets and to thumbnail decoding, so empty image areas match the surroundings.
	 */
	private final int bg;
	/**
	 * One placeholder instance, shown whenever no bitmap is ready for the single image.
	 */
	private final Drawable blank;
	private final CnTextView titleView, textView;
	private final ImageTable.BorderImage singleImage;
	private final ImageTable pictures;
	
	/**
	 * titlePadding becomes the title's bottom padding exactly as given, without going through
	 * UpLayout.scale.
	 */
	public MixSummaryView(final UpLayout upLayout,final int bg,final int titlePadding) {
		super(upLayout.context);
		
		this.upLayout = upLayout;
		this.bg = bg;
		this.blank = new ColorDrawable(bg);
				
		final Context context = upLayout.context;
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		
		titleView = new CnTextView(context);
		titleView.setTextColor(Skin.COLOR);
		titleView.setBackgroundColor(Color.TRANSPARENT);
		titleView.setTextSize(17);
		titleView.setLineSpacing(UpLayout.scale(8), 1);
		titleView.setBold(true);
		titleView.setPadding(0, 0, 0, titlePadding);
		textView = new CnTextView(context);
		textView.setTextColor(Skin.COLOR);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setTextSize(17);
		textView.setLineSpacing(UpLayout.scale(8), 1);
		singleImage = new ImageTable.BorderImage(context, 200, bg);
		singleImage.setVisibility(View.GONE);
		int imagePadding = UpLayout.scale(6); 
		singleImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
		singleImage.setBackgroundColor(Color.TRANSPARENT);
		pictures = new ImageTable(upLayout.user, -1, UpLayout.scale(118), bg);

		this.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The single image is laid out at 240 by 240 scaled units, while its bitmap is decoded at
		// 200 by 200.
		this.addView(singleImage, UpLayout.scale(240), UpLayout.scale(240));
		this.addView(pictures);
	}
	
	/**
	 * softCache may be null, in which case no bitmaps are cached or reused. isWaiting stops a
	 * single image that is not yet on disk from being downloaded, and it is passed on to the table
	 * for multiple images.
	 */
	public void setMix(Mix mix,boolean isWaiting,HashMap<String,SoftReference<Bitmap>> softCache){
		String titleStr = mix.getTitle();
		String summary = mix.getSummary();
		final ArrayList<ItemImage> imageItems = mix.getImages();
		try{
			if(titleStr!=null && !titleStr.trim().equals("")){
				titleView.setEmojiText(titleStr);
				titleView.setVisibility(View.VISIBLE);
			}else{
				titleView.setVisibility(View.GONE);
			}
			if(summary!=null && !summary.trim().equals("")){
				textView.setEmojiText(summary);
				textView.setVisibility(View.VISIBLE);
			}else{
				textView.setVisibility(View.GONE);
			}
			// There are three layouts, chosen by image count. Each branch resets the parts it does
			// not use, because the view may still hold content from a previous mix.
			if(imageItems==null || imageItems.size()==0){
				singleImage.view.setImageDrawable(blank);
				pictures.clear();
				singleImage.setVisibility(View.GONE);
				pictures.setVisibility(View.GONE);
			}else if(imageItems.size()==1){
				// Removes the previous mix's click action, so the image is not clickable until a
				// bitmap is shown.
				singleImage.setRunnable(null);
				final ItemImage item = imageItems.get(0);
				final String thumbnail = Url.getThumbnailPath(upLayout.user, item.icon);
	        	final String cache = Utils.getCachePath(thumbnail, upLayout.user.id);
	        	// The tag records which cache path this view currently expects. The download
	        	// callback compares against it and drops results for a mix this view no longer
	        	// shows.
	        	singleImage.setTag(cache);
	        	// A hit needs the key present and a soft reference the collector has not cleared.
	        	// Only then is the bitmap shown and the click action set at once.
	        	if(softCache!=null && softCache.containsKey(cache) && 
	        			softCache.get(cache)!=null && softCache.get(cache).get()!=null){
	        		singleImage.view.setImageBitmap(softCache.get(cache).get());
	        		singleImage.setRunnable(new Runnable(){
						@Override
						public void run() {
		        			// A non-blank link takes priority, and the image's own icon URL is
		        			// opened otherwise.
		        			if(item.link!=null && item.link.trim().length()>0){
		        				Url.open(upLayout, item.link);
		        			}else{
		        				Url.open(upLayout, item.icon);
		        			}
						}
	        		});
	        	}else{
	        		// While waiting, a missing file starts no download, and any stale cache entry
	        		// is dropped.
	        		if(isWaiting && !FileInfo.isFileOk(cache)){
	        			if(softCache!=null) softCache.remove(cache);
	        			singleImage.view.setImageDrawable(blank);
	        		}else{
	        			if(softCache!=null) softCache.remove(cache);
		        		// If the file already exists, the current drawable stays until the
		        		// callback replaces it.
		        		if(!FileInfo.isFileOk(cache)) singleImage.view.setImageDrawable(blank);
			        	singleImage.setTag(cache);
			        	
			        	Cacher imageCacher = new Cacher(getContext());
						imageCacher.run(thumbnail, cache, new Runnable(){
							@Override
							public void run() {
		        				if(cache.equals(singleImage.getTag())){
		        					// The bitmap is bounded to 200 pixels, then made into a 200 by
		        					// 200 thumbnail on bg. View changes are posted to the UI
		        					// thread.
		        					final Bitmap b = Drawables.getThumbBitmap(Drawables.getBoundedBitmap(cache, 200),200,200,bg,true);
					    			if(b!=null){
					    				((Activity)getContext()).runOnUiThread(new Runnable(){
											@Override
											public void run() {
												// Storing the bitmap lets the next bind of this path
												// use the cache-hit branch.
												if(softCache!=null) softCache.put(cache, new SoftReference<Bitmap>(b));
												// Fades the new bitmap in over 150.
												ImageSelector.setEmergingImage(singleImage.view,new BitmapDrawable(getResources(),b),150);
							                	singleImage.setRunnable(new Runnable(){
													@Override
													public void run() {
										    			if(item.link!=null && item.link.trim().length()>0){
										    				Url.open(upLayout, item.link);
										    			}else{
										    				Url.open(upLayout, item.icon);
										    			}
													}
							                	});
											}
					    				});
					    			}else{
					    				// A file that decodes to null is deleted, so it is not
					    				// reused on a later bind.
					    				Utils.removeFiles(cache);
					    			}
		        				}
							}
						});
	        		}
	        	}
	        	singleImage.setVisibility(View.VISIBLE);
	        	pictures.clear();
				pictures.setVisibility(View.GONE);
			}else{
				// Both hold the same icon values in item order: the array feeds the table, and the
				// list feeds the image viewer.
				ArrayList<String> pics = new ArrayList<String>();
				String[] array = new String[imageItems.size()];
				for(int i=0;i<imageItems.size();i++){
					String pic = imageItems.get(i).icon;
					pics.add(pic);
					array[i] = pic;
				}
				singleImage.view.setImageDrawable(blank);
				singleImage.setVisibility(View.GONE);
				final ArrayList<String> picsFinal = pics;
				// A count hint exists only for more than 9 images, and 9 is the limit passed to
				// the table. For 12 images, "{n}" in the resource string is replaced by "12".
				String s = imageItems.size()>9 ? upLayout.context.getString(R.string.hint_imagetable_pic).replace("{n}", String.valueOf(imageItems.size())) : null;
				pictures.set(array, new ImageTable.ObjectGetter(){
					@Override
					public Object run(int index, String input) {
						// Table cells load thumbnails requested at size 96.
						return Url.getThumbnailPath(upLayout.user, input, 96);
					}
				}, new ImageTable.ObjectGetter(){
					@Override
					public Object run(int index, String input) {
						final int idx = index;
						final String picture = input;
						return new Runnable(){
							public void run() {
								// The index maps back into imageItems because the array was filled
								// in the same order.
								ItemImage item = imageItems.get(idx);
								if(item.link!=null && item.link.trim().length()>0){
			        				Url.open(upLayout, item.link);
			        			}else{
									// A non-blank link wins. GIFs are opened by URL, and other
									// images open the viewer over the full list starting at this
									// index.
									if(picture.toLowerCase().trim().endsWith(".gif")){
										Url.open(upLayout, picture);
									}else{
										ImageViewer.view(upLayout, picsFinal, idx);
									}
			        			}
							}
						};
					}
				}, null, 9, s, isWaiting, softCache);
				pictures.setVisibility(View.VISIBLE);
			}
		}catch (Error e) { 
		}catch(Exception e){
		}
	}

}
