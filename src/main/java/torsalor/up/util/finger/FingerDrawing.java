/*
 * A dialog for finger drawing: a FingerDrawingView sits in a bordered container, with a SizeLayout
 * overlay on top of it for resizing the canvas. The button strip is a ViewAnimator with three
 * panels: the main tools at index 0, the tools for the selected image at index 1, and the
 * size-mode confirm at index 2. The drawing view's callback switches between panels 0 and 1 as
 * image selection changes, and the title menu enters size mode. The runnable passed to
 * setDismissRunnable steps back out in stages, and save() writes the canvas to a cached JPEG off
 * the UI thread.
 */
package torsalor.up.util.finger;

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
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.ResourceButton;
import torsalor.up.util.layout.ResourceButton.ButtonResource;

public class FingerDrawing extends UpDialog {
	
	/**
	 * Receives the cached JPEG path after the main confirm button's save succeeds; by then the
	 * dialog has already been dismissed.
	 */
	private final Utils.StringRunnable onImageReady;

	/**
	 * Handle image drawn at SizeLayout's bottom-right corner, which also sets the size of its
	 * touch target; it is recycled when the dialog is dismissed.
	 */
	private final Bitmap sizeBitmap;
	private final FrameLayout container;
	private final SizeLayout sizer;
	private final FingerDrawingView fingerDrawing;
	/**
	 * Child indices follow the addView order in the constructor (ButtonLayout, EditLayout,
	 * SizeButton), and every setDisplayedChild call depends on that order.
	 */
	private final ViewAnimator animator;
	public FingerDrawing(final UpLayout upLayout, final Utils.StringRunnable onImageReady) {
		super(upLayout, false);
		this.onImageReady = onImageReady;
		frame.title.setText(R.string.fingerdrawing);
		// The command list is rebuilt each time the menu opens, so all three entries act on the
		// dialog's current state.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_size, context.getString(R.string.size), new Runnable() {
					@Override
					public void run() {
						// Any selection is cleared before size mode starts. The size panel then
						// slides up from one panel height below while the old panel slides up and
						// out.
						if (fingerDrawing.images.hasSelectedImage()) fingerDrawing.clearSelectedImage();
						sizer.setVisibility(View.VISIBLE);
						animator.setInAnimation(getAnimation(1, 0));
						animator.setOutAnimation(getAnimation(0, -1));
						animator.setDisplayedChild(2);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_search, context.getString(R.string.preview), new Runnable() {
					@Override
					public void run() {
						// Preview clears the selection and saves to the cache without dismissing
						// (false), then opens the viewer on the resulting path.
						fingerDrawing.clearSelectedImage();
						save(new Utils.StringRunnable() {
							@Override
							public void run(String rtn) {
								ImageViewer.view(upLayout, rtn);
							}
						}, false);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.saveas), new Runnable() {
					@Override
					public void run() {
						fingerDrawing.clearSelectedImage();
						// The default name carries the current time in milliseconds, for example
						// finger_1700000000000.jpg, in the SD card root.
						final String defaultName = "finger_" + System.currentTimeMillis() + ".jpg";
						final String defaultPath = Utils.getSdCardRoot();
						new FileManager(upLayout, defaultPath, FileManager.MODE_SAVE_AS, null, defaultName, new FileManager.OnFilesSelected() {
							@Override
							public void run(final ArrayList<String> files) {
								// Only the first chosen entry is used; it is parsed as a URI and
								// reduced to a plain file path.
								final File target = new File(Uri.parse(files.get(0)).getPath());
								// The worker is only built here. It starts at once for a new file,
								// or only after the overwrite confirmation; if that confirmation
								// is declined, it never runs.
								final Thread thread = new Thread() {
									@Override
									public void run() {
										final String targetPath = "file://" + target.getAbsolutePath();
										if (ImageViewer.saveBitmap(fingerDrawing.getBitmap(), targetPath)) {
											Progress.hide(context);
											Utils.scanMediaStore(context, targetPath);
											Alert.toast(upLayout.context, R.string.file_save_succeed);
										} else {
											Progress.hide(context);
											Alert.toast(upLayout.context, R.string.file_save_failed);
										}
									}
								};
								if (target.exists()) {
									Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists), new Runnable() {
										@Override
										public void run() {
											Progress.show(context, context.getString(R.string.file_save_ongoing));
											thread.start();
										}
									}, null);
								} else {
									Progress.show(context, context.getString(R.string.file_save_ongoing));
									thread.start();
								}
							}
						});
					}
				}));
				// The dropdown is placed using the title bar's height.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		// The callback's value picks the panel; values other than 0 and 1 leave the strip
		// unchanged.
		fingerDrawing = new FingerDrawingView(context, new Utils.IntRunnable() {
			@Override
			public void run(int rating) {
				// 1 shows the image edit buttons, 0 the main buttons
				if (rating == 1) {
					animator.setInAnimation(getAnimation(1, 0));
					animator.setOutAnimation(getAnimation(0, -1));
					animator.setDisplayedChild(1);
				} else if (rating == 0) {
					animator.setInAnimation(getAnimation(-1, 0));
					animator.setOutAnimation(getAnimation(0, 1));
					animator.setDisplayedChild(0);
				}
			}
		});
		
		// The gray outline is drawn before the children. The 1-pixel padding keeps the children
		// inset, so the outline stays visible around them.
		container = new FrameLayout(context) {
			@Override
			protected void onDraw(android.graphics.Canvas canvas) {
				super.onDraw(canvas);
				final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(Color.GRAY);
				p.setStyle(Paint.Style.STROKE);
				canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), p);
			}
		};
		container.setBackgroundColor(Color.DKGRAY);
		container.setPadding(1, 1, 1, 1);
		container.addView(fingerDrawing, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Decoded once per dialog and shared by SizeLayout's drawing and hit testing.
		sizeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cut_rightbottom);
		sizer = new SizeLayout();
		container.addView(sizer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		final int padding = UpLayout.scale(15);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		final ButtonLayout buttonLayout = new ButtonLayout();
		final EditLayout editLayout = new EditLayout();
		final SizeButton sizeButton = new SizeButton();
		animator = new ViewAnimator(context);
		animator.addView(buttonLayout);
		animator.addView(editLayout);
		animator.addView(sizeButton);
		// The strip is 84 scaled units tall, enough for the 15-unit padding on both sides plus the
		// 54-unit confirm button.
		frame.buttons.addView(animator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UpLayout.scale(84)));
		
		// Each dismiss request undoes one level at a time: first size mode (returning to panel 0),
		// then an image selection, and only then the dialog itself.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (sizer.getVisibility() == View.VISIBLE) {
					sizer.setVisibility(View.GONE);
					animator.setInAnimation(getAnimation(-1, 0));
					animator.setOutAnimation(getAnimation(0, 1));
					animator.setDisplayedChild(0);
				} else if (fingerDrawing.images.hasSelectedImage()) {
					fingerDrawing.clearSelectedImage();
				} else {
					dismiss();
				}
			}
		});
		// Sends an analytics event once for each dialog constructed.
		MobclickAgent.onEvent(getContext(), "feature_fingerdrawing");
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The isRecycled check guards against recycling twice if the listener fires again.
				if (!sizeBitmap.isRecycled()) sizeBitmap.recycle();
    			System.gc();
			}
		});
		// The initial state is set last, after all views exist: overlay hidden and main panel
		// showing.
		sizer.setVisibility(View.GONE);
		animator.setDisplayedChild(0);
	}
	
	/**
	 * Builds a vertical slide in multiples of the panel's own height. For example, (1, 0) starts
	 * one full height below and ends in place, while (0, -1) leaves upward; it lasts 250 ms and
	 * plays once.
	 */
	private Animation getAnimation(float from, float to) {
		final Animation rtn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		rtn.setDuration(250);
		rtn.setRepeatCount(0);
		return rtn;
	}

	/**
	 * With a null callback nothing happens and no progress is shown. Otherwise the bitmap is taken
	 * on the calling thread, and a null bitmap ends the save with a toast. The file is written to
	 * the user's cache directory on a worker thread. On success the bitmap is recycled, the dialog
	 * is dismissed if asked, and the callback gets the path on the UI thread. On failure the
	 * callback is never called.
	 */
	private void save(final Utils.StringRunnable onReady, final boolean dismiss) {
		if (onReady == null) return;
		Progress.show(context, context.getString(R.string.file_save_ongoing));
		final Bitmap bitmap = fingerDrawing.getBitmap();
		if (bitmap == null) {
			Progress.hide(context);
			Alert.toast(upLayout.context, "Null bitmap.");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// The cache path is keyed by user id and the current milliseconds, for example
				// <cache>/finger_1700000000000.jpg.
				final String targetPath = Utils.getCacheDir(upLayout.user.id) + "/finger_" + System.currentTimeMillis() + ".jpg";
				if (ImageViewer.saveBitmap(bitmap, targetPath)) {
					bitmap.recycle();
					Progress.hide(context);
					if (dismiss) dismiss();
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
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
	
	/**
	 * Panel 0 of the strip: undo and redo, pen, background fill, image and text insertion, and the
	 * confirm button that saves and closes.
	 */
	private class ButtonLayout extends LinearLayout {
		public ButtonLayout() {
			super(context);
			final ResourceButton goBack = new ResourceButton(context, new ButtonResource(R.drawable.go_back, R.drawable.go_back_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		fingerDrawing.drawings.goBack();
	        	}
	        });
			final ResourceButton goForward = new ResourceButton(context, new ButtonResource(R.drawable.go_forward, R.drawable.go_forward_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		fingerDrawing.drawings.goForward();
	        	}
	        });
			final ResourceButton pencil = new ResourceButton(context, new ButtonResource(R.drawable.go_pencil, R.drawable.go_pencil_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		// The picker opens with the current line width cut to an int and the current
	        		// color, and applies each change through a separate callback.
	        		new PencilPicker(context, (int)fingerDrawing.drawings.getLineWidth(), fingerDrawing.drawings.getLineColor(), new Utils.IntRunnable() {
						@Override
						public void run(final int width) {
							fingerDrawing.drawings.setLineWidth(width);
						}
					}, new Utils.IntRunnable() {
						@Override
						public void run(final int color) {
							fingerDrawing.drawings.setLineColor(color);
						}
					});
	        	}
	        });
			final ResourceButton bg = new ResourceButton(context, new ButtonResource(R.drawable.go_fill, R.drawable.go_fill_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		new ColorPicker(context, new Utils.IntRunnable() {
						@Override
						public void run(final int color) {
							fingerDrawing.setBackgroundColor(color);
						}
					});
	        	}
	        });
			final ResourceButton image = new ResourceButton(context, new ButtonResource(R.drawable.go_image, R.drawable.go_image_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
	    				@Override
	    				public void run(final ArrayList<String> files) {
	    					// Only the first selected file is added to the canvas.
	    					fingerDrawing.images.addImage(files.get(0));
	    				}
	    			}, context.getString(R.string.chooseimage), 1, 1, true);
	        	}
	        });
			final ResourceButton text = new ResourceButton(context, new ButtonResource(R.drawable.go_text, R.drawable.go_text_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		new TextImageGenerator(upLayout, new Utils.StringRunnable() {
						@Override
						public void run(final String input) {
							// Blank or whitespace-only text is ignored; anything else goes to the
							// same addImage method used for file paths.
							if (input == null || input.trim().length() == 0) return;
							fingerDrawing.images.addImage(input);
						}
					});
	        	}
	        });
			final ResourceButton confirm = new ResourceButton(context, new ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		// Saves to the cache, dismisses the dialog, then passes the path to
	        		// onImageReady.
	        		save(onImageReady, true);
	        	}
	        });		
			
			// s1 sizes the square icon buttons and s2 the confirm button's height; the
			// MATCH_PARENT Blank fills the space between the icons and the confirm button.
			final int s1 = UpLayout.scale(45);
			final int s2 = UpLayout.scale(54);
			final int padding = UpLayout.scale(15);
	        this.setBackgroundColor(Skin.TITLE_BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(padding, padding, padding, padding);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.addView(goBack, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(goForward, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(pencil, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(bg, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(image, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(text, s1, s1);
			this.addView(new Blank(context, LayoutParams.MATCH_PARENT, 10, 1));
			this.addView(confirm, new LinearLayout.LayoutParams(UpLayout.scale(120), s2));
		}
	}
	
	/**
	 * Panel 1 of the strip, shown while an image on the canvas is selected: each button works on
	 * the selected image.
	 */
	private class EditLayout extends LinearLayout {
		public EditLayout() {
			super(context);
			final ResourceButton goDelete = new ResourceButton(context, new ButtonResource(R.drawable.go_recycle, R.drawable.go_recycle_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		fingerDrawing.removeSelectedImage();
	        	}
	        });
			final ResourceButton goOrder = new ResourceButton(context, new ButtonResource(R.drawable.go_order, R.drawable.go_order_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		fingerDrawing.images.order();
	        	}
	        });
			final ResourceButton goEffect = new ResourceButton(context, new ButtonResource(R.drawable.go_effect, R.drawable.go_effect_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		// Each image tool returns at once when nothing is selected.
	        		final ImageUnit unit = fingerDrawing.images.getSelectedImage();
	        		if (unit == null) return;
	        		// The filter changes the image unit directly, so only a redraw is requested
	        		// afterwards.
	        		new ImageFilter(upLayout, unit, new Runnable() {
						@Override
						public void run() {
							fingerDrawing.postInvalidate();
						}
	        		});
	        	}
	        });
			final ResourceButton goMagic = new ResourceButton(context, new ButtonResource(R.drawable.go_magic, R.drawable.go_magic_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		final ImageUnit unit = fingerDrawing.images.getSelectedImage();
	        		if (unit == null) return;
	        		// The effect works on the unit's bitmap. The result path replaces the unit's
	        		// image, and a failing setPath is reported with a toast.
	        		final Bitmap bitmap = unit.retrieve();
	        		if (bitmap == null) return;
	        		new ImageEffect(upLayout, bitmap, new Utils.StringRunnable() {
						@Override
						public void run(final String rtn) {
							try {
								unit.setPath(rtn);
								fingerDrawing.postInvalidate();
							} catch (Exception e) {
								Alert.toast(upLayout.context, "Image update failed.");
							}
						}
	        		});
	        	}
	        });
			final ResourceButton goCut = new ResourceButton(context, new ButtonResource(R.drawable.go_cut, R.drawable.go_cut_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		final ImageUnit unit = fingerDrawing.images.getSelectedImage();
	        		if (unit == null) return;
	        		// Cropping works on the unit's file path rather than its bitmap, and the new
	        		// path replaces it just as the effect result does.
	        		new ImageCutter(upLayout, unit.path, new Utils.StringRunnable() {
						@Override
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
	        });
			final ResourceButton goRatior = new ResourceButton(context, new ButtonResource(R.drawable.go_ratior, R.drawable.go_ratior_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		final ImageUnit unit = fingerDrawing.images.getSelectedImage();
	        		if (unit == null) return;
	        		// The ratio tool follows the same pattern: it reads from unit.path, and its
	        		// result path is written back with a redraw.
	        		new ImageRatior(upLayout, unit.path, new Utils.StringRunnable() {
						@Override
						public void run(final String rtn) {
							try {
								unit.setPath(rtn);
								fingerDrawing.postInvalidate();
							} catch (Exception e) {
								Alert.toast(upLayout.context, "Image update failed.");
							}
						}
	        		});
	        	}
	        });
			final ResourceButton finish = new ResourceButton(context, new ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		// Clearing the selection returns the panel through the drawing view's
	        		// callback.
	        		fingerDrawing.clearSelectedImage();
	        	}
	        });		
			
			final int s1 = UpLayout.scale(45);
			final int s2 = UpLayout.scale(54);
			final int padding = UpLayout.scale(15);
	        this.setBackgroundColor(Skin.TITLE_BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(padding, padding, padding, padding);
			this.setGravity(Gravity.CENTER);
			this.addView(goDelete, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(goOrder, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(goEffect, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(goMagic, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(goCut, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(goRatior, s1, s1);
			this.addView(new Blank(context, LayoutParams.MATCH_PARENT, 10, 1));
			// The finish button is square at s2 and sits at the right end, after the filling
			// Blank.
			this.addView(finish, new LinearLayout.LayoutParams(s2, s2));
		}
	}
	
	/**
	 * Panel 2 of the strip, shown in size mode: its single button leaves that mode.
	 */
	private class SizeButton extends LinearLayout {
		public SizeButton() {
			super(context);
			final ResourceButton finish = new ResourceButton(context, new ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), new Runnable() {
	        	@Override
				public void run() {
	        		// Hides the overlay and slides panel 0 back down from above while the size
	        		// panel leaves downward, matching the first branch of the dismiss runnable.
	        		sizer.setVisibility(View.GONE);
	        		animator.setInAnimation(FingerDrawing.this.getAnimation(-1, 0));
					animator.setOutAnimation(FingerDrawing.this.getAnimation(0, 1));
					animator.setDisplayedChild(0);
	        	}
	        });
			
			final int s2 = UpLayout.scale(54);
			final int padding = UpLayout.scale(15);
	        this.setBackgroundColor(Skin.TITLE_BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(padding, padding, padding, padding);
			this.setGravity(Gravity.CENTER);
			this.addView(finish, new LinearLayout.LayoutParams(s2, s2));
		}
	}
	
	// Overlay with a bottom-right handle; dragging it resizes the drawing area
	private class SizeLayout extends FrameLayout {
		/**
		 * start is the touch point of an ACTION_DOWN that landed on the handle, and startCorner is
		 * the overlay's size at that moment; while both are null, no resize drag is in progress.
		 */
		Point start = null;
		Point startCorner = null;
		public SizeLayout() {
			super(context);
			this.setBackgroundColor(Skin.TRANSPARENT_LIGHT);
			this.setClickable(true);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The handle's bottom-right corner is drawn flush with the overlay's bottom-right
			// corner.
			canvas.drawBitmap(sizeBitmap, this.getWidth() - sizeBitmap.getWidth(), this.getHeight() - sizeBitmap.getHeight(), null);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The hit rectangle is recomputed for every event from the current size, so it follows
			// the handle as the overlay shrinks or grows.
			final Rect rect = new Rect(this.getWidth() - sizeBitmap.getWidth(), this.getHeight() - sizeBitmap.getHeight(), this.getWidth(), this.getHeight());
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// A press outside the handle starts no drag, but it is still consumed because true
				// is returned below.
				if (rect.contains(x, y)) {
					start = new Point(x, y);
					startCorner = new Point(getWidth(), getHeight());
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (start == null || startCorner == null) return true;
				// The new size is the size at press time plus the finger's movement, clamped to at
				// least 100 and at most the container size minus 1. Example: with 600x800 at a
				// press at (590, 790), a move to (490, 700) gives 500x710, and a move to x = 0
				// gives 10, which is clamped to 100.
				int offsetX = startCorner.x + x - start.x;
				if (offsetX < 100) offsetX = 100;
				if (offsetX > container.getWidth() - 1) offsetX = container.getWidth() - 1;
				int offsetY = startCorner.y + y - start.y;
				if (offsetY < 100) offsetY = 100;
				if (offsetY > container.getHeight() - 1) offsetY = container.getHeight() - 1;
				// The overlay and the drawing view get the same fixed pixel size, replacing their
				// MATCH_PARENT layout, so the handle stays on the drawing's corner.
				this.setLayoutParams(new FrameLayout.LayoutParams(offsetX, offsetY));
				fingerDrawing.setLayoutParams(new FrameLayout.LayoutParams(offsetX, offsetY));
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Lifting or cancelling ends the drag; later moves are ignored until a new press
				// lands on the handle.
				start = null;
				startCorner = null;
			}
			// Every event is consumed, so while the overlay is visible no touch reaches the
			// drawing underneath.
			return true;
		}

	}
}
