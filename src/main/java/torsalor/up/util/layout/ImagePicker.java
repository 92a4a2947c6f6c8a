package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.FileManager.OnFilesSelected;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.finger.ImageCutter;
import torsalor.up.util.finger.ImageEffect;
import torsalor.up.util.finger.ImageFilter;
import torsalor.up.util.finger.ImageRatior;
import torsalor.up.util.finger.ImageUnit;
import torsalor.up.util.layout.ResourceButton.ButtonResource;

public class ImagePicker extends LinearLayout{
	
	private final UpLayout upLayout;
	private final Context context;
	private final boolean editable;
	private final PreProcessor preProcessor;
	private final ImageButton pic;
	private final ResourceButton pick;
	private final ResourceButton goEffect;
	private final ResourceButton goMagic;
	private final ResourceButton goCut;
	private final ResourceButton goRatior;
	
	/**
	 * editable decides whether the four editing buttons appear once a usable image is set. A
	 * non-null preProcessor rewrites the path chosen in pick before it reaches setIcon.
	 */
	public ImagePicker(final UpLayout upLayout, boolean editable, final PreProcessor preProcessor) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.editable = editable;
		this.preProcessor = preProcessor;
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.BOTTOM);
		this.setBackgroundColor(Color.TRANSPARENT);
				
		// The light-gray ColorDrawable is the empty placeholder, and setIcon reuses it. A tap
		// opens the viewer only after a path has been stored.
		pic = new ImageButton(context, new ColorDrawable(Color.LTGRAY), new Runnable(){
			@Override
			public void run() {
				if (picPath != null) ImageViewer.view(upLayout, picPath);
			}
		});
		pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		pick = new ResourceButton(context, new ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed), new Runnable(){
			@Override
			public void run() {
				pick();
			}
		});
		
		goEffect = new ResourceButton(context, new ButtonResource(R.drawable.go_effect, R.drawable.go_effect_pressed), new Runnable(){
			@Override
			public void run() {
				if (getLocalPicPath() == null) {
					Alert.toast(upLayout.context, R.string.chooseimage);
					return;
				}
				// retrieve is called once here, before the filter dialog opens, and again on the
				// worker thread when the filter is applied.
				final ImageUnit unit = new ImageUnit(getLocalPicPath(), 1024, 1024);
				unit.retrieve();
				new ImageFilter(upLayout, unit, new Runnable(){
					@Override
					public void run() {
						// This callback runs after a filter has been chosen. Rendering and saving
						// happen on a background thread while the progress dialog is shown.
						Progress.show(context, context.getString(R.string.waiting));
						new Thread(){
							public void run() {
								final Bitmap ori = unit.retrieve();
								// The original is copied onto a new ARGB_8888 bitmap of the same
								// size, and the unit's filter then draws over the whole rectangle.
								// The saved result is therefore the original with the filter
								// layered on top.
								Bitmap rtn = Bitmap.createBitmap(ori.getWidth(), ori.getHeight(), Config.ARGB_8888);
								Canvas canvas = new Canvas(rtn);
								Rect r = new Rect(0, 0, rtn.getWidth(), rtn.getHeight());
								canvas.drawBitmap(ori, r, r, null);
								unit.filter.draw(canvas, r);
								// The current time in milliseconds makes each saved result a new
								// file in the user's cache directory, so earlier results are not
								// overwritten.
								final String targetPath = Utils.getCacheDir(upLayout.user.id) + "/finger_effect_" + System.currentTimeMillis() + ".jpg";
								if (ImageViewer.saveBitmap(rtn, targetPath)){
									ori.recycle();
									rtn.recycle();
									Progress.hide(context);
									((Activity)context).runOnUiThread(new Runnable(){
										public void run() {
											setIcon(targetPath);
										}
									});
								} else {
									Progress.hide(context);
									rtn.recycle();
									Alert.toast(upLayout.context, R.string.file_save_failed);
								}
							}
						}.start();
					}
				});
			}
		});
		
		goMagic = new ResourceButton(context, new ButtonResource(R.drawable.go_magic, R.drawable.go_magic_pressed), new Runnable(){
			@Override
			public void run() {
				if (getLocalPicPath() == null) {
					Alert.toast(upLayout.context, R.string.chooseimage);
					return;
				}
				// The magic editor takes a decoded bitmap rather than a path, with 1024 passed as
				// the size argument. It reports the path of its result, which becomes the new
				// icon.
				Bitmap bitmap = Drawables.createBitmapByOrientation(getLocalPicPath(), 1024);
				new ImageEffect(upLayout, bitmap, new StringRunnable(){
					@Override
					public void run(String rtn) {
						setIcon(rtn);
					}
				});
			}
		});
		
		goCut = new ResourceButton(context, new ButtonResource(R.drawable.go_cut, R.drawable.go_cut_pressed), new Runnable(){
			@Override
			public void run() {
				if (getLocalPicPath() == null) {
					Alert.toast(upLayout.context, R.string.chooseimage);
					return;
				}
				// The cutter and the ratio editor both take the local path and report a result
				// path through StringRunnable, which replaces the current icon.
				new ImageCutter(upLayout, getLocalPicPath(), new StringRunnable(){
					@Override
					public void run(String rtn) {
						setIcon(rtn);
					}
				});
			}
		});
		
		goRatior = new ResourceButton(context, new ButtonResource(R.drawable.go_ratior, R.drawable.go_ratior_pressed), new Runnable(){
			@Override
			public void run() {
				if (getLocalPicPath() == null) {
					Alert.toast(upLayout.context, R.string.chooseimage);
					return;
				}
				new ImageRatior(upLayout, getLocalPicPath(), new StringRunnable(){
					@Override
					public void run(String rtn) {
						setIcon(rtn);
					}
				});
			}
		});
		
		// Layout: a 128-unit square thumbnail, then 42-unit buttons, each preceded by a 10-unit
		// Blank spacer.
		this.addView(pic, UpLayout.scale(128), UpLayout.scale(128));
		final int iconSize = UpLayout.scale(42);
		final int iconPadding = UpLayout.scale(10);
		this.addView(new Blank(context, iconPadding, iconPadding, 0));
		this.addView(pick, iconSize, iconSize);
		this.addView(new Blank(context, iconPadding, iconPadding, 0));
		this.addView(goEffect, iconSize, iconSize);
		this.addView(new Blank(context, iconPadding, iconPadding, 0));
		this.addView(goMagic, iconSize, iconSize);
		this.addView(new Blank(context, iconPadding, iconPadding, 0));
		this.addView(goCut, iconSize, iconSize);
		this.addView(new Blank(context, iconPadding, iconPadding, 0));
		this.addView(goRatior, iconSize, iconSize);
	}
	
	/**
	 * Convenience form: the editing buttons are allowed and no preprocessing is applied.
	 */
	public ImagePicker(UpLayout upLayout) {this(upLayout, true, null);}
	
	private String picPath = null;
	private String getLocalPicPath() {
		if (picPath == null || picPath.trim().length() == 0) {
			return null;
		} else {
			final String check = picPath.trim().toLowerCase();
			if (check.startsWith("file://")) {
				return picPath;
			} else if (check.startsWith("http://") || check.startsWith("https://")) {
				return Utils.getCachePath(picPath, upLayout.user.id);
			} else {
				return null;
			}
		}
	}
	
	public void pick(){
		new ImageSelector(upLayout, new OnFilesSelected(){
			@Override
			public void run(ArrayList<String> files) {
				// The selector is opened with 1 and 1 as its count arguments, and only the first
				// returned entry is used.
				String path = files.get(0);
				if (preProcessor != null) path = preProcessor.run(path);
				setIcon(path);
			}
		}, context.getString(R.string.chooseimage), 1, 1, true);
	}
	
	public String getIcon(){return picPath;}
	
	public void setIcon(String iconPath){
		try {
			if (iconPath == null || iconPath.trim().length() == 0) {
				picPath = null;
				pic.setImageDrawable(new ColorDrawable(Color.LTGRAY));
				goEffect.setVisibility(View.GONE);
				goMagic.setVisibility(View.GONE);
				goCut.setVisibility(View.GONE);
				goRatior.setVisibility(View.GONE);
			} else {
				final String check = iconPath.trim().toLowerCase();
				if (check.startsWith("file://")) {
					picPath = iconPath;
					pic.setImageBitmap(Drawables.createBitmapByOrientation(iconPath, 128));
				} else if (check.startsWith("http://") || check.startsWith("https://")) {
					picPath = iconPath;
					pic.setImageDrawable(new ColorDrawable(Color.LTGRAY));
					Cacher.setRectIcon(upLayout.user, pic, iconPath);
				} else {
					picPath = null;
					pic.setImageDrawable(new ColorDrawable(Color.LTGRAY));
				}
				
				// The editing buttons become visible only for the three accepted schemes, and only
				// when the picker is editable.
				if (check.startsWith("file://") || check.startsWith("http://") || check.startsWith("https://")) {
					goEffect.setVisibility(editable ? View.VISIBLE : View.GONE);
					goMagic.setVisibility(editable ? View.VISIBLE : View.GONE);
					goCut.setVisibility(editable ? View.VISIBLE : View.GONE);
					goRatior.setVisibility(editable ? View.VISIBLE : View.GONE);
				} else {
					goEffect.setVisibility(View.GONE);
					goMagic.setVisibility(View.GONE);
					goCut.setVisibility(View.GONE);
					goRatior.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {Alert.toast(context, e.getLocalizedMessage());}
	}
	
	/**
	 * Hook that returns a replacement path for a picked image. A null or blank return clears the
	 * picker through setIcon.
	 */
	public static abstract class PreProcessor {
		abstract public String run(String picPath);
	}
	
}
