/*
 * Builds the edit dialog for a link entry: an image preview with buttons to pick, filter, apply
 * effects, crop and re-ratio the image, plus title and link fields. Every image tool reads the
 * shared picPath and, once it finishes, swaps picPath for the new file and reloads a 128-sized
 * thumbnail into the same preview. On confirm the image path and field texts are written into the
 * LinkInfo, the dialog is dismissed, and then the callback receives that info.
 */
package torsalor.up.media.mix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileManager.OnFilesSelected;
import torsalor.up.file.ImageSelector;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.media.finger.ImageCutter;
import torsalor.up.media.finger.ImageEffect;
import torsalor.up.media.finger.ImageFilter;
import torsalor.up.media.finger.ImageRatior;
import torsalor.up.media.finger.ImageUnit;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.InputerWithOption;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.ResourceButton.ButtonResource;

public class InputerOfLink extends UpDialog {
	
	/**
	 * Edited in place on confirm, so when the caller passes an existing LinkInfo, that same object
	 * is changed and handed back. A fresh one is used only when none is given.
	 */
	final MixItemLink.LinkInfo info;
	final InputerWithOption text, link;
	/**
	 * Path of the image in the preview. While it is null or blank, every tool button only shows a
	 * toast asking for an image.
	 */
	String picPath = null;
	
	public InputerOfLink(final NozaLayout upLayout, final MixItemLink.LinkInfo oriInfo, final MixItemLink.OLinkInfoReady onReady) {
		super(upLayout, true);
		this.info = (oriInfo == null) ? new MixItemLink.LinkInfo() : oriInfo;
		frame.title.setText(R.string.edit);
		
		final LinearLayout pickPic = new LinearLayout(context);
		pickPic.setOrientation(LinearLayout.HORIZONTAL);
		pickPic.setGravity(Gravity.BOTTOM);
		pickPic.setBackgroundColor(Color.TRANSPARENT);
		// Tapping the preview opens the full image only once a path exists. Until then the light
		// gray fill is shown.
		final ImageButton pic = new ImageButton(context, new ColorDrawable(Color.LTGRAY), new Runnable() { public void run() {
			if (picPath != null) {
				ImageViewer.view(upLayout, picPath);
			}
		}});
		pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A blank or whitespace-only icon counts as no icon, so picPath stays null and the gray
		// fill is shown.
		if (oriInfo != null && oriInfo.icon != null && oriInfo.icon.trim().length() > 0) {
			picPath = oriInfo.icon;
			final Bitmap bitmap = Drawables.createBitmapByOrientation(oriInfo.icon, 128);
			pic.setImageBitmap(bitmap);
		}
		else {
			this.picPath = null;
			pic.setImageDrawable(new ColorDrawable(Color.LTGRAY));
		}
		final ResourceButton pick = new ResourceButton(context, new ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed), new Runnable() { public void run() {
			// Only the first returned path is used. Any failure is swallowed; if it happens after
			// picPath is assigned, picPath is updated but the preview keeps the old thumbnail.
			new ImageSelector(upLayout, new OnFilesSelected() { public void run(ArrayList<String> files) {
				try {
					picPath = files.get(0);
					final Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
					pic.setImageBitmap(bitmap);
				} catch (Exception e) { }
			}}, context.getString(R.string.chooseimage), 1, 1, true);
		}});
		
		final ResourceButton goEffect = new ResourceButton(context, new ButtonResource(R.drawable.go_effect, R.drawable.go_effect_pressed), new Runnable() { public void run() {
			if (picPath == null || picPath.trim().length() == 0) {
				Alert.toast(upLayout.context, R.string.chooseimage);
			} else {
				// The filter runs on a unit loaded at up to 1024 by 1024. retrieve is called here
				// before the filter dialog opens and again inside the worker.
				final ImageUnit unit = new ImageUnit(picPath, 1024, 1024);
				unit.retrieve();
				new ImageFilter(upLayout, unit, new Runnable() { public void run() {
					Progress.show(context, context.getString(R.string.waiting));
					// Runs off the UI thread. The original is copied onto a new ARGB_8888 bitmap
					// of the same size, the chosen filter is painted over the whole rect, and the
					// result is saved as a JPEG in the user's cache dir. The name carries the
					// current time in milliseconds, so repeated runs don't overwrite each other.
					new Thread() { public void run() {
						final Bitmap ori = unit.retrieve();
						final Bitmap rtn = Bitmap.createBitmap(ori.getWidth(), ori.getHeight(), Bitmap.Config.ARGB_8888);
						final Canvas canvas = new Canvas(rtn);
						final Rect r = new Rect(0, 0, rtn.getWidth(), rtn.getHeight());
						canvas.drawBitmap(ori, r, r, null);
						unit.filter.draw(canvas, r);
						final String targetPath = Storage.getCacheDir(upLayout.user.id) + "/finger_effect_" + System.currentTimeMillis() + ".jpg";
						if (ImageViewer.saveBitmap(rtn, targetPath)) {
							ori.recycle();
							rtn.recycle();
							// picPath moves to the new file only after a successful save. The
							// thumbnail is decoded on the worker, and only setImageBitmap is
							// posted to the UI thread, because views must be changed there.
							picPath = targetPath;
							final Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
							Progress.hide(context);
							((Activity)context).runOnUiThread(new Runnable() { public void run() {
								pic.setImageBitmap(bitmap);
							}});
						} else {
							// On a failed save picPath still points to the previous image, and
							// only the new bitmap is recycled.
							Progress.hide(context);
							rtn.recycle();
							Alert.toast(upLayout.context, R.string.file_save_failed);
						}
					}}.start();
				}});
			}
		}});
		
		final ResourceButton goMagic = new ResourceButton(context, new ButtonResource(R.drawable.go_magic, R.drawable.go_magic_pressed), new Runnable() { public void run() {
			if (picPath == null || picPath.trim().length() == 0) {
				Alert.toast(upLayout.context, R.string.chooseimage);
			} else {
				// The effect editor gets a bitmap decoded at size 1024 and returns a saved path,
				// which becomes the new picPath.
				final Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 1024);
				new ImageEffect(upLayout, bitmap, new StringRunnable() { public void run(String path) {
					try {
						picPath = path;
						final Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
						pic.setImageBitmap(bitmap);
					} catch (Exception e) { }
				}});
			}
		}});
		
		final ResourceButton goCut = new ResourceButton(context, new ButtonResource(R.drawable.go_cut, R.drawable.go_cut_pressed), new Runnable() { public void run() {
			if (picPath == null || picPath.trim().length() == 0) {
				Alert.toast(upLayout.context, R.string.chooseimage);
			} else {
				// The cutter, and the ratio tool below, take the file path directly and, like the
				// effect tool, replace picPath with the path they return.
				new ImageCutter(upLayout, picPath, new StringRunnable() { public void run(String path) {
					try {
						picPath = path;
						final Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
						pic.setImageBitmap(bitmap);
					} catch (Exception e) { }
				}});
			}
		}});
		
		final ResourceButton goRatior = new ResourceButton(context, new ButtonResource(R.drawable.go_ratior, R.drawable.go_ratior_pressed), new Runnable() { public void run() {
			if (picPath == null || picPath.trim().length() == 0) {
				Alert.toast(upLayout.context, R.string.chooseimage);
			} else {
				new ImageRatior(upLayout, picPath, new StringRunnable() { public void run(String path) {
					try {
						picPath = path;
						final Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
						pic.setImageBitmap(bitmap);
					} catch (Exception e) { }
				}});
			}
		}});
		
		// Row order: the 128-scaled preview, then five 42-scaled buttons, each preceded by a
		// 10-scaled spacer.
		pickPic.addView(pic, Noza.scale(128), Noza.scale(128));
		
		final int iconSize = Noza.scale(42);
		final int iconPadding = Noza.scale(10);
		pickPic.addView(new Blank(context, iconPadding, iconPadding, 0));
		pickPic.addView(pick, iconSize, iconSize);
		pickPic.addView(new Blank(context, iconPadding, iconPadding, 0));
		pickPic.addView(goEffect, iconSize, iconSize);
		pickPic.addView(new Blank(context, iconPadding, iconPadding, 0));
		pickPic.addView(goMagic, iconSize, iconSize);
		pickPic.addView(new Blank(context, iconPadding, iconPadding, 0));
		pickPic.addView(goCut, iconSize, iconSize);
		pickPic.addView(new Blank(context, iconPadding, iconPadding, 0));
		pickPic.addView(goRatior, iconSize, iconSize);
		
		// Both fields start from the info's current values. The link field uses a URI input type
		// so the keyboard suits web addresses.
		text = new InputerWithOption(context, R.string.title, info.text, null).setHintText(context.getString(R.string.hint_title));
		link = new InputerWithOption(context, R.string.link, info.link, null).setHintText(context.getString(R.string.hint_link)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final int padding = Noza.scale(20);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(pickPic, param);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(text, param);
		frame.content.addView(link, param);
		
		setConfirm(new Runnable() { public void run() {
			// A missing image is stored as an empty string rather than null.
			info.icon = (picPath == null) ? "" : picPath;
			info.text = text.getText();
			info.link = link.getText();
			if (info.link.length() > 0 && (!info.link.contains(":"))) {
				info.link = "http://" + info.link;
			}
			// The dialog is dismissed before the callback runs, so the caller sees it already
			// closed.
			dismiss();
			if (onReady != null) onReady.run(info);
		}});
		
	}
	
}
