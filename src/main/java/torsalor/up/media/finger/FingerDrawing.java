/*
 * Hosts a finger-drawing canvas in a dialog, where the user draws, adds images or text, resizes
 * the canvas and saves the result as a JPEG. A FingerDrawingView sits in a bordered container with
 * the SizeLayout overlay above it. A ViewAnimator in the button bar holds three toolbars: drawing
 * tools at child 0, image-editing tools at child 1 and the resize confirm bar at child 2. The
 * view's int callback switches between children 0 and 1, while the title menu, the resize bar and
 * back handling move into and out of resize mode. Saving renders the view's bitmap on a worker
 * thread, either into the user's cache directory for a callback or to a path chosen through
 * save-as.
 */
package torsalor.up.media.finger;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageSelector;
import torsalor.up.file.ImageViewer;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ResourceButton;

public class FingerDrawing extends UpDialog {
	
	/**
	 * Receives the cache path of the saved JPEG when the confirm button is pressed; if it is null,
	 * confirm does nothing.
	 */
	private final Storage.StringRunnable onImageReady;
	private final FingerDrawingView fingerDrawing;
	private final FrameLayout container;
	/**
	 * Corner handle that SizeLayout draws and hit-tests; it is decoded once and recycled when the
	 * dialog is dismissed.
	 */
	private final Bitmap sizeBitmap;
	private final SizeLayout sizer;
	private final ViewAnimator animator;
	
	public FingerDrawing(NozaLayout upLayout, Storage.StringRunnable onImageReady) {
		super(upLayout, false);
		this.onImageReady = onImageReady;
		
		frame.title.setText(R.string.fingerdrawing);
		frame.titleLayout.setMenu(new Runnable() {
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(
						R.drawable.web_size,
						context.getString(R.string.size),
						new Runnable() {
							public void run() {
								// Deselects any image so no image edit is pending, then shows the
								// overlay and slides the resize bar (child 2) up into place.
								if (fingerDrawing.images.hasSelectedImage()) fingerDrawing.clearSelectedImage();
								sizer.setVisibility(View.VISIBLE);
								animator.setInAnimation(getAnimation(1,0));
								animator.setOutAnimation(getAnimation(0,-1));
								animator.setDisplayedChild(2);
							}
						}
				));
				commands.add(new Dropdown.Command(
						R.drawable.web_search,
						context.getString(R.string.preview),
						new Runnable() {
							public void run() {
								// Preview clears the selection so it is not part of the rendering,
								// then saves to the cache without dismissing and opens the file in
								// ImageViewer.
								fingerDrawing.clearSelectedImage();
								save(new Storage.StringRunnable() {
									public void run(String rtn) {
										ImageViewer.view(upLayout, rtn);
									}
								}, false);
							}
						}
				));
				commands.add(new Dropdown.Command(
						R.drawable.web_saveas,
						context.getString(R.string.saveas),
						new Runnable() {
							public void run() {
								fingerDrawing.clearSelectedImage();
								final String defaultName = "finger_" + System.currentTimeMillis() + ".jpg";
								final String defaultPath = Storage.getSdCardRoot();
								new FileManager(upLayout, defaultPath, FileManager.MODE_SAVE_AS, null, defaultName, new FileManager.OnFilesSelected(){
									public void run(final ArrayList<String> files) {
										final File target = new File(Uri.parse(files.get(0)).getPath());
										// The worker is built first but only started once the path
										// is confirmed: directly for a new file, or from the
										// overwrite prompt's runnable when the file exists.
										final Thread thread = new Thread(){
											public void run(){
												final String targetPath = "file://" + target.getAbsolutePath();
												if (ImageViewer.saveBitmap(fingerDrawing.getBitmap(), targetPath)) {
													Progress.hide(context);
													// A media scan is requested only after a successful
													// write, so the saved file can be picked up by the
													// media store.
													Utilities.scanMediaStore(context, targetPath);
													Alert.toast(upLayout.context, R.string.file_save_succeed);
												} else {
													Progress.hide(context);
													Alert.toast(upLayout.context, R.string.file_save_failed);
												}
											}
										};
										if (target.exists()) { // Overwrite
											Progress.show(context, context.getString(R.string.cfm_copyfile_exists), new Runnable(){
												public void run() {
													Progress.show(context, context.getString(R.string.file_save_ongoing));
													thread.start();
												}
											});
										} else {
											Progress.show(context, context.getString(R.string.file_save_ongoing));
											thread.start();
										}
									}
								});
							}
						}
				));
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		
		
		// The view reports an int: 1 slides the edit toolbar (child 1) up from below, 0 slides the
		// drawing toolbar (child 0) back down, and any other value leaves the toolbar as it is.
		fingerDrawing = new FingerDrawingView(context, new Storage.IntRunnable(){
			public void run(int rating) {
				if (rating == 1) {
					animator.setInAnimation(getAnimation(1,0));
					animator.setOutAnimation(getAnimation(0,-1));
					animator.setDisplayedChild(1);
				} else if (rating == 0) {
					animator.setInAnimation(getAnimation(-1,0));
					animator.setOutAnimation(getAnimation(0,1));
					animator.setDisplayedChild(0);
				}
			}
		});
		
		// Draws a one-pixel gray outline around the canvas area; the one-pixel padding set below
		// keeps the children inside that outline.
		container = new FrameLayout(context) {
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(Color.GRAY);
				p.setStyle(Paint.Style.STROKE);
				canvas.drawRect(new Rect(0,0,getWidth(),getHeight()), p);
			}
		};
		container.setBackgroundColor(Color.DKGRAY);
		container.setPadding(1, 1, 1, 1);
		container.addView(fingerDrawing,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		sizeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cut_rightbottom);
		sizer = new SizeLayout();
		// Added after the drawing view, so the overlay lies on top; while visible it is clickable
		// and consumes every touch, so no drawing happens during resizing.
		container.addView(sizer,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		
		final int padding = Noza.scale(15);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		
		
		// The order of the addView calls below fixes the child indices 0, 1 and 2 that every
		// setDisplayedChild call in this class relies on.
		final ButtonLayout buttonLayout = new ButtonLayout();
		final EditLayout editLayout = new EditLayout();
		final SizeButton sizeButton = new SizeButton();
		
		animator = new ViewAnimator(context);
		animator.addView(buttonLayout);
		animator.addView(editLayout);
		animator.addView(sizeButton);
		frame.buttons.addView(animator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Noza.scale(84)));
		
		// Back goes one step at a time: first it leaves resize mode, then it deselects a selected
		// image, and only when neither applies does it close the dialog.
		setDismissRunnable(new Runnable() {
			public void run() {
				if (sizer.getVisibility() == View.VISIBLE) {
					sizer.setVisibility(View.GONE);
					animator.setInAnimation(getAnimation(-1,0));
					animator.setOutAnimation(getAnimation(0,1));
					animator.setDisplayedChild(0);
				} else if (fingerDrawing.images.hasSelectedImage()) {
					fingerDrawing.clearSelectedImage();
				} else {
					dismiss();
				}
			}
		});
		MobclickAgent.onEvent(getContext(), "feature_fingerdrawing");
		setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				// The isRecycled check keeps a second dismiss from recycling the handle bitmap
				// twice.
				if (!sizeBitmap.isRecycled()) sizeBitmap.recycle();
				System.gc();
			}
		});
		
		// Starts with the overlay hidden and the drawing toolbar showing; setDisplayedChild is
		// used here before any in or out animation has been set.
		sizer.setVisibility(View.GONE);
		animator.setDisplayedChild(0);
	}
	
	/**
	 * Builds a vertical slide whose deltas are fractions of the view's own height over 250 ms. For
	 * example, (1,0) slides in from one full height below, and (0,-1) slides out one height
	 * upward.
	 */
	private Animation getAnimation(float fromYDelta, float toYDelta) {
		Animation rtn = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, fromYDelta, TranslateAnimation.RELATIVE_TO_SELF, toYDelta);
		rtn.setDuration(250);
		rtn.setRepeatCount(0);
		return rtn;
	}
	
	/**
	 * Does nothing when onReady is null. The bitmap is taken on the calling thread, and the JPEG
	 * is written on a new thread to the user's cache directory under a millisecond-stamped name.
	 * After a successful write the bitmap is recycled, the dialog is optionally dismissed, and
	 * onReady is posted to the UI thread with the path. On failure only a toast is shown.
	 */
	private void save(Storage.StringRunnable onReady, final boolean dismiss) {
		if (onReady!=null) {
			Progress.show(context, context.getString(R.string.file_save_ongoing));
			final Bitmap bitmap = fingerDrawing.getBitmap();
			// A null bitmap hides the progress at once and never starts the worker thread.
			if (bitmap==null) {
				Progress.hide(context);
				Alert.toast(upLayout.context, "Null bitmap.");
			} else {
				new Thread(){
					public void run(){
						final String targetPath = Storage.getCacheDir(upLayout.user.id) + "/finger_" + System.currentTimeMillis() + ".jpg";
						if (ImageViewer.saveBitmap(bitmap, targetPath)) {
							bitmap.recycle();
							Progress.hide(context);
							if (dismiss) dismiss();
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									onReady.run(targetPath);
								}							
							});
						} else {
							Progress.hide(context);
							Alert.toast(upLayout.context, R.string.file_save_failed);
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * Semi-transparent overlay for resizing the canvas. Only a drag that starts on the corner
	 * handle changes the size, and the new size is applied to this overlay and to the drawing view
	 * alike.
	 */
	private class SizeLayout extends FrameLayout {
		/**
		 * Touch-down point and layout size at that moment; both stay null unless the touch began
		 * inside the handle, and both are cleared on up or cancel.
		 */
		Point start = null;
		Point startCorner = null;
		
		public SizeLayout() {
			super(context);
			this.setBackgroundColor(Skin.TRANSPARENT_LIGHT);
			this.setClickable(true);
		}
		
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(sizeBitmap, getWidth()-sizeBitmap.getWidth(), getHeight()-sizeBitmap.getHeight(), null);
		}
		
		public boolean onTouchEvent(MotionEvent ev) {
			// The hit box is the handle bitmap's area at the bottom-right corner, recomputed on
			// each event because the overlay's own size changes during the drag.
			final Rect rect = new Rect(getWidth()-sizeBitmap.getWidth(),getHeight()-sizeBitmap.getHeight(),getWidth(),getHeight());
			final int x = (int)ev.getX();
			final int y = (int)ev.getY();
			final int action = ev.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (rect.contains(x, y)) {
					start = new Point(x,y);
					startCorner = new Point(getWidth(),getHeight());
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (start != null && startCorner != null) {
					// The new size is the starting size plus the drag distance, clamped to at
					// least 100 and at most one pixel less than the container. For example, a
					// 600x400 layout dragged from (580,380) to (500,350) becomes 520x370. The
					// maximum is checked last, so it wins when the container is smaller than 101.
					int parameterX = startCorner.x + x - start.x;
					if (parameterX < 100) parameterX = 100;
					if (parameterX > container.getWidth()-1) parameterX = container.getWidth()-1;
					int parameterY = startCorner.y + y - start.y;
					if (parameterY < 100) parameterY = 100;
					if (parameterY > container.getHeight()-1) parameterY = container.getHeight()-1;
					// The new params carry no gravity, so both views keep their top-left corner
					// while the bottom-right corner follows the finger.
					this.setLayoutParams(new FrameLayout.LayoutParams(parameterX, parameterY));
					fingerDrawing.setLayoutParams(new FrameLayout.LayoutParams(parameterX, parameterY));
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				start = null;
				startCorner = null;
			}
			// Returning true for every action keeps all touches in resize mode on this overlay,
			// including those outside the handle.
			return true;
		}		
	}
	
	/**
	 * Toolbar at child 2 with a single confirm button that hides the overlay and slides the
	 * drawing toolbar back down.
	 */
	private class SizeButton extends LinearLayout {
		
		public SizeButton(){
			super(context);
			final ResourceButton finish = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_confirm,R.drawable.button_confirm_pressed), new Runnable(){
				public void run() {
					sizer.setVisibility(View.GONE);
					animator.setInAnimation(getAnimation(-1,0));
					animator.setOutAnimation(getAnimation(0,1));
					animator.setDisplayedChild(0);
				}
			});
			final int s2 = Noza.scale(54);
			final int padding = Noza.scale(15);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(padding, padding, padding, padding);
			this.setGravity(Gravity.CENTER);
			this.addView(finish, new LinearLayout.LayoutParams(s2,s2));
		}
	}
	
	/**
	 * Toolbar at child 1 for the selected image. Filter, effect, cut and ratio first read the
	 * selection and do nothing when it is null. The last three replace the image's file with the
	 * path returned by their editor and then redraw the canvas.
	 */
	private class EditLayout extends LinearLayout {
		
		public EditLayout() {
			super(context);
			final ResourceButton goDelete = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_recycle,R.drawable.go_recycle_pressed), new Runnable(){
				public void run() {
					fingerDrawing.removeSelectedImage();
				}
			});
			final ResourceButton goOrder = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_order,R.drawable.go_order_pressed), new Runnable(){
				public void run() {
					fingerDrawing.images.order();
				}
			});
			final ResourceButton goEffect = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_effect,R.drawable.go_effect_pressed), new Runnable(){
				public void run() {
					final ImageUnit unit = fingerDrawing.images.getSelectedImage();
					if (unit != null) {
						// The filter is given the unit itself, so the only follow-up needed here
						// is a redraw.
						new ImageFilter(upLayout, unit, new Runnable(){
							@Override
							public void run() {
								fingerDrawing.postInvalidate();
							}
						});
					}
				}
			});
			final ResourceButton goMagic = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_magic,R.drawable.go_magic_pressed), new Runnable(){
				public void run() {
					final ImageUnit unit = fingerDrawing.images.getSelectedImage();
					if (unit != null) {
						// A null bitmap from retrieve skips the effect editor entirely.
						final Bitmap bitmap = unit.retrieve();
						if (bitmap!=null) {
							new ImageEffect(upLayout, bitmap, new Storage.StringRunnable(){
								public void run(String rtn) {
									// A failure in setPath is toasted, and the canvas is
									// then not redrawn.
									try {
										unit.setPath(rtn);
										fingerDrawing.postInvalidate();
									} catch (Exception e) {
										Alert.toast(upLayout.context, "Image update failed.");
									}
								}
							});
						}
					}
				}
			});
			final ResourceButton goCut = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_cut,R.drawable.go_cut_pressed), new Runnable(){
				public void run() {
					final ImageUnit unit = fingerDrawing.images.getSelectedImage();
					if (unit != null) {
						new ImageCutter(upLayout, unit.path, new Storage.StringRunnable(){
							public void run(String rtn) {
								try {
									unit.setPath(rtn);
									fingerDrawing.postInvalidate();
								} catch (Exception e) {
									Alert.toast(upLayout.context, "Image update failed.");
								}
							}
						});
					}
				}
			});
			final ResourceButton goRatior = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_ratior,R.drawable.go_ratior_pressed), new Runnable(){
				public void run() {
					final ImageUnit unit = fingerDrawing.images.getSelectedImage();
					if (unit != null) {
						new ImageRatior(upLayout, unit.path, new Storage.StringRunnable(){
							public void run(String rtn) {
								try {
									unit.setPath(rtn);
									fingerDrawing.postInvalidate();
								} catch (Exception e) {
									Alert.toast(upLayout.context, "Image update failed.");
								}
							}
						});
					}
				}
			});
			// Confirm on this bar only clears the selection; the return to the drawing toolbar is
			// left to the view's callback.
			final ResourceButton finish = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_confirm,R.drawable.button_confirm_pressed), new Runnable(){
				public void run() {
					fingerDrawing.clearSelectedImage();
				}
			});
			
			final int s1 = Noza.scale(45);
			final int s2 = Noza.scale(54);
			final int padding = Noza.scale(15);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(padding, padding, padding, padding);
			this.setGravity(Gravity.CENTER);
			this.addView(goDelete,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(goOrder,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(goEffect,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(goMagic,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(goCut,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(goRatior,s1,s1);
			this.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
			this.addView(finish,new LayoutParams(s2,s2));
		}
		
	}
	
	/**
	 * Toolbar at child 0 for drawing: stroke history, pencil and background settings, adding
	 * images or text, and final confirm.
	 */
	private class ButtonLayout extends LinearLayout {
		
		public ButtonLayout() {
			super(context);
			final ResourceButton goBack = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_back,R.drawable.go_back_pressed), new Runnable(){
				public void run() {
					fingerDrawing.drawings.goBack();
				}
			});
			final ResourceButton goForward = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_forward,R.drawable.go_forward_pressed), new Runnable(){
				public void run() {
					fingerDrawing.drawings.goForward();
				}
			});
			final ResourceButton pencil = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_pencil,R.drawable.go_pencil_pressed), new Runnable(){
				public void run() {
					// The picker opens on the current line width, cut to an int, and the current
					// color; each choice is applied through its own callback.
					new PencilPicker(context, (int)fingerDrawing.drawings.getLineWidth(), fingerDrawing.drawings.getLineColor(), new Storage.IntRunnable(){
						public void run(int width) {
							fingerDrawing.drawings.setLineWidth(width);
						}
					}, new Storage.IntRunnable(){
						public void run(int color) {
							fingerDrawing.drawings.setLineColor(color);
						}
					});
				}
			});
			final ResourceButton bg = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_fill,R.drawable.go_fill_pressed), new Runnable(){
				public void run() {
					new ColorPicker(context, new Storage.IntRunnable(){
						public void run(int color) {
							fingerDrawing.setBackgroundColor(color);
						}
					});
				}
			});
			final ResourceButton image = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_image,R.drawable.go_image_pressed), new Runnable(){
				public void run() {
					new ImageSelector(upLayout, new FileManager.OnFilesSelected(){
						public void run(ArrayList<String> files) {
							// The selector is asked for a single image, so only the first returned
							// path is added.
							fingerDrawing.images.addImage(files.get(0));
						}
					}, context.getString(R.string.chooseimage), 1, 1, true);
				}
			});
			final ResourceButton text = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_text,R.drawable.go_text_pressed), new Runnable(){
				public void run() {
					new TextImageGenerator(upLayout, new Storage.StringRunnable(){
						public void run(String input) {
							// Null or blank text from the generator is ignored; any other string
							// goes to addImage just like an image path.
							if (input!=null && input.trim().length()!=0) fingerDrawing.images.addImage(input);
						}
					});
				}
			});
			final ResourceButton confirm = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok,R.drawable.button_ok_pressed), new Runnable(){
				public void run() {
					// Saves to the cache, dismisses after a successful write and passes the path
					// to the caller's callback.
					save(onImageReady, true);
				}
			});
			
			final int s1 = Noza.scale(45);
			final int s2 = Noza.scale(54);
			final int padding = Noza.scale(15);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(padding, padding, padding, padding);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.addView(goBack,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(goForward,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(pencil,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(bg,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(image,s1,s1);
			this.addView(new Blank(context, Noza.scale(10), 10, 0));
			this.addView(text,s1,s1);
			this.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
			this.addView(confirm,new LinearLayout.LayoutParams(Noza.scale(120),s2));
		}
	}
}
