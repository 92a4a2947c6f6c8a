/*
 * Shows a dialog for editing a link entry: a picture, a title and a URL. The chosen picture's file
 * path lives in `picPath`, seeded from the given info's icon. The pick, effect, magic, cut and
 * ratio buttons each replace `picPath` with the file their tool returns and redraw a thumbnail
 * loaded at size 128. Confirm writes `picPath`, the trimmed title and the link into `info` and
 * dismisses the dialog. It then hands `info` to `onReady`.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.legacy.FinderInfo;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.media.ImageSelector;
import torsalor.up.media.finger.ImageCutter;
import torsalor.up.media.finger.ImageEffect;
import torsalor.up.media.finger.ImageFilter;
import torsalor.up.media.finger.ImageRatior;
import torsalor.up.media.finger.ImageUnit;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.ResourceButton;

public class LinkInputer extends UpDialog {
	
	/**
	 * Either the caller's object, which confirm overwrites in place, or a fresh one when the
	 * caller passed null.
	 */
	final MixItemLink.LinkInfo info;
	final FinderInfo.InputLine text;
	final FinderInfo.InputLine link;
	
	/**
	 * Null means no picture: tapping the preview does nothing and every edit button refuses with a
	 * toast.
	 */
	String picPath = null;

	public LinkInputer(final NozaLayout upLayout, final MixItemLink.LinkInfo oriInfo, final MixItemLink.OLinkInfoReady onReady) {
		super(upLayout, true);
		
		info = (oriInfo == null) ? new MixItemLink.LinkInfo() : oriInfo;
		
		frame.title.setText(R.string.edit);
		
		//Pick Pic
		final LinearLayout pickPic = new LinearLayout(context);
		pickPic.setOrientation(LinearLayout.HORIZONTAL);
		pickPic.setGravity(Gravity.BOTTOM);
		pickPic.setBackgroundColor(Color.TRANSPARENT);
		
		//Image
		final ImageButton pic = new ImageButton(context, new ColorDrawable(Color.LTGRAY), new Runnable() {
		    		
	    	@Override
			public void run() {
	    		if (picPath != null)  ImageViewer.view(upLayout, picPath);
	    	}
	    		
	    });
		pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// An icon of only whitespace counts as no picture and shows the plain grey placeholder.
		if (oriInfo != null && oriInfo.icon != null && oriInfo.icon.trim().length() > 0) {
			picPath = oriInfo.icon;
			// The preview always loads at size 128, while the edit tools work from copies loaded
			// at 1024.
			Bitmap bitmap = Drawables.createBitmapByOrientation(oriInfo.icon, 128);
			pic.setImageBitmap(bitmap);
		} else {
			picPath = null;
			pic.setImageDrawable(new ColorDrawable(Color.LTGRAY));
		}
		
		//Buttons
		//pick
	    final ResourceButton pick = new ResourceButton(
	    		context, 
				new ResourceButton.ButtonResource(
						R.drawable.button_query,
						R.drawable.button_query_pressed
				),
				new Runnable() {
			
			@Override
			public void run() {
				new ImageSelector(upLayout, new FileManager.OnFilesSelected(){

					@Override
					public void run(ArrayList<String> files) {
						// Only the first selected file is used. If the list is empty, `get(0)`
						// throws before `picPath` changes and the exception is swallowed. If only
						// the thumbnail load fails, `picPath` is already updated.
						try {
							picPath = files.get(0);
							Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
							pic.setImageBitmap(bitmap);
						} catch (Exception e) {
						}
					}
					
				}, context.getString(R.string.chooseimage), 1 , 1, true);
			}
			
		});
	    //effect
	    final ResourceButton goEffect = new ResourceButton(
	    		context, 
				new ResourceButton.ButtonResource(
						R.drawable.go_effect,
						R.drawable.go_effect_pressed
				),
				new Runnable() {
			
			@Override
			public void run() {
				// The same non-blank path guard precedes each of the four edit tools.
				if (picPath == null || picPath.trim().length() == 0) {
					Alert.toast(upLayout.context, R.string.chooseimage);
					return;
				}
				// The unit is bounded to 1024 by 1024. `retrieve()` is called here before the
				// filter screen opens, and again on the worker thread to get the bitmap to draw.
				final ImageUnit unit = new ImageUnit(picPath, 1024, 1024);
				unit.retrieve();
				
				new ImageFilter(upLayout, unit, new Runnable() {

					@Override
					public void run() {
						Progress.show(context, context.getString(R.string.waiting));
						// Drawing and saving the full-size image run off the UI thread; a progress
						// dialog covers the wait.
						new Thread() {
	    						
							@Override
							public void run() {
								Bitmap ori = unit.retrieve();
			    					// Copies the source into a new ARGB_8888 bitmap of the same
			    					// size using the same rectangle for source and target, so it
			    					// is drawn 1:1, and then the chosen filter draws over it.
			    					Bitmap rtn = Bitmap.createBitmap(ori.getWidth(), ori.getHeight(), Bitmap.Config.ARGB_8888);
			    					Canvas canvas = new Canvas(rtn);
			    					Rect r = new Rect(0, 0, rtn.getWidth(), rtn.getHeight());
			    					canvas.drawBitmap(ori, r, r, null);
			    					unit.filter.draw(canvas, r);
		    					
			    					// The millisecond timestamp gives each saved effect its own
			    					// file in the user's cache directory.
			    					String targetPath = Storage.getCacheDir(upLayout.user.id) + "/finger_effect_" + System.currentTimeMillis() + ".jpg";
			    					if (ImageViewer.saveBitmap(rtn, targetPath)) {
			    						// `picPath` is reassigned on this worker thread, and the
			    						// thumbnail is decoded here before switching threads.
			    						ori.recycle(); rtn.recycle();
			    						picPath = targetPath;
			    						final Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
										// The view update is posted with `runOnUiThread`, which
										// requires the dialog's context to be an `Activity`.
										Progress.hide(context);
			    						((Activity)context).runOnUiThread(new Runnable() {
		    							
			    							@Override
										public void run() {
			    								pic.setImageBitmap(bitmap);
			    							}
			    							
			    						});
			    					} else {
			    						// On a failed save `picPath` keeps the previous image and
			    						// a toast reports the failure.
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
	    //magic
	    final ResourceButton goMagic = new ResourceButton(
	    		context, 
				new ResourceButton.ButtonResource(
						R.drawable.go_magic,
						R.drawable.go_magic_pressed
				),
				new Runnable() {
			
			@Override
			public void run() {
				if (picPath == null || picPath.trim().length() == 0) {
					Alert.toast(upLayout.context, R.string.chooseimage);
					return;
				}
				// Unlike cut and ratio, the magic tool receives a decoded 1024 bitmap rather than
				// a path, and returns the path of its result.
				Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 1024);
				new ImageEffect(upLayout, bitmap, new Storage.StringRunnable() {

					@Override
					public void run(String rtn) {
						try {
							picPath = rtn;
							Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
							pic.setImageBitmap(bitmap);
						} catch (Exception e) {
						}
					}
					
				});
			}
			
		});
	    //cut
	    final ResourceButton goCut = new ResourceButton(
	    		context, 
				new ResourceButton.ButtonResource(
						R.drawable.go_cut,
						R.drawable.go_cut_pressed
				),
				new Runnable() {
			
			@Override
			public void run() {
				if (picPath == null || picPath.trim().length() == 0) {
					Alert.toast(upLayout.context, R.string.chooseimage);
					return;
				}
				// Cut and ratio both take the current path and report the new file's path through
				// the same update-and-redraw callback.
				new ImageCutter(upLayout, picPath, new Storage.StringRunnable() {

					@Override
					public void run(String rtn) {
						try {
							picPath = rtn;
							Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
							pic.setImageBitmap(bitmap);
						} catch (Exception e) {
						}
					}
					
				});
			}
			
		});
	    //ratior
	    final ResourceButton goRatior = new ResourceButton(
	    		context, 
				new ResourceButton.ButtonResource(
						R.drawable.go_ratior,
						R.drawable.go_ratior_pressed
				),
				new Runnable() {
			
			@Override
			public void run() {
				if (picPath == null || picPath.trim().length() == 0) {
					Alert.toast(upLayout.context, R.string.chooseimage);
					return;
				}
				new ImageRatior(upLayout, picPath, new Storage.StringRunnable() {

					@Override
					public void run(String rtn) {
						try {
							picPath = rtn;
							Bitmap bitmap = Drawables.createBitmapByOrientation(picPath, 128);
							pic.setImageBitmap(bitmap);
						} catch (Exception e) {
						}
					}
					
				});
			}
			
		});
	    
	    // The row is a 128 preview followed by five 42 buttons, each preceded by a 10 gap, all
	    // aligned to the bottom edge.
	    pickPic.addView(pic, Noza.scale(128), Noza.scale(128));
	    int buttonSize = Noza.scale(42);
	    int interval = Noza.scale(10);
	    pickPic.addView(new Blank(context, interval, interval, 0));
	    pickPic.addView(pick, buttonSize, buttonSize);
	    pickPic.addView(new Blank(context, interval, interval, 0));
	    pickPic.addView(goEffect, buttonSize, buttonSize);
	    pickPic.addView(new Blank(context, interval, interval, 0));
	    pickPic.addView(goMagic, buttonSize, buttonSize);
	    pickPic.addView(new Blank(context, interval, interval, 0));
	    pickPic.addView(goCut, buttonSize, buttonSize);
	    pickPic.addView(new Blank(context, interval, interval, 0));
	    pickPic.addView(goRatior, buttonSize, buttonSize);
		
		//Texts
		text = new FinderInfo.InputLine(
				context,
				R.string.title, InputType.TYPE_CLASS_TEXT, R.string.hint_title,
				info.text, null, null
			);
		
		// The link field adds the URI input variation to plain text, so the keyboard suits web
		// addresses.
		link = new FinderInfo.InputLine(
				context,
				R.string.link, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
				R.string.hint_link,
				info.link, null, null
			);
		
		//Content
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    int padding = Noza.scale(20);
	    frame.content.setOrientation(LinearLayout.VERTICAL);
	    frame.content.setBackgroundColor(Skin.BG);
	    frame.content.setPadding(padding, padding, padding, padding);
	    
	    frame.content.addView(pickPic, param);
	    frame.content.addView(new Blank(context, padding));
		frame.content.addView(text, param);
		frame.content.addView(link, param);
		
		//Buttons
	    final ResourceButton confirm = new ResourceButton(
	    		context, 
				new ResourceButton.ButtonResource(
						R.drawable.button_confirm,
						R.drawable.button_confirm_pressed
				),
				new Runnable() {
			
			@Override
			public void run() {
				// No picture is stored as an empty string, not null.
				info.icon = (picPath == null) ? "" : picPath;
				info.text = text.edit.getText().toString().trim();
				info.link = link.edit.getText().toString().trim();
				if (info.link.length() > 0 && !info.link.contains(":")) {
					info.link = "http://" + info.link;
				}
				// The dialog closes before `onReady` runs, so the callback receives the already
				// updated `info`.
				dismiss();
				if (onReady != null) {
					onReady.run(info);
				}
			}
			
		});
		
	    frame.buttons.setBackgroundColor(Skin.TITLE_BG);
	    frame.buttons.setOrientation(LinearLayout.HORIZONTAL);
	    frame.buttons.setPadding(padding, padding, padding, padding);
	    frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    // Confirm is the only button in the bar, and the only path that writes results back into
	    // `info`.
	    frame.buttons.addView(confirm, new LinearLayout.LayoutParams(Noza.scale(54), Noza.scale(54)));
	}

}
