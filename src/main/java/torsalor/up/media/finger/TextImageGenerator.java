/*
 * Lets the user type text, style it and turn it into a PNG image, then hands the saved file's path
 * to onImageReady. Every text edit, and every style change from the button bar, updates one of the
 * style fields and calls showSample. showSample renders the text with genTextBitmap into the
 * preview ImageView. Tapping the preview saves a copy and opens it in the image viewer while the
 * dialog stays open. The confirm button saves, dismisses and calls onImageReady. Saving renders
 * and writes the bitmap on a background thread behind a progress indicator.
 */
package torsalor.up.media.finger;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.ImageViewer;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Inputer;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.ResourceButton.ButtonResource;

public class TextImageGenerator extends UpDialog {

	int messageTextSize = Noza.scale(20);
	int messageColor = Skin.COLOR;
	int messageBg = Color.TRANSPARENT;
	/**
	 * This value is unscaled. genTextBitmap passes it through Noza.scale, and PaddingPicker is
	 * given this raw value and returns one like it.
	 */
	int messagePadding = 20;
	int linePadding = Noza.scale(5);
	Align messageAlign = Align.LEFT;
	/**
	 * Shadow radius and offset in pixels; 0 draws no shadow.
	 */
	int messageShadow = 0;
	/**
	 * Set each time the padding picker opens, so the picker's callback can show the chosen value
	 * as a hint.
	 */
	PaddingPicker picker = null;
	
	final ImageView sample;
	final Inputer message;
	final Storage.StringRunnable onImageReady;

	public TextImageGenerator(NozaLayout upLayout, final Storage.StringRunnable onImageReady) {
		super(upLayout, true);
		this.onImageReady = onImageReady;
		frame.title.setText(R.string.hint_content);

		final int padding = Noza.scale(10);
		message = new Inputer(context);
		message.paint.setColor(Skin.COLORFUL);
		message.setHint(R.string.hint_content);
		message.setSingleLine(false);
		message.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The whole preview bitmap is rebuilt on each change to the text.
				showSample();
			}
		});
		sample = new ImageView(context);
		sample.setBackgroundColor(Color.TRANSPARENT);
		frame.content.setPadding(padding * 3, padding * 3, padding * 3, padding * 3);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(message, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, padding * 3));
		frame.content.addView(sample, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		final ButtonLayout buttonLayout = new ButtonLayout();
		frame.buttons.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Noza.scale(84)));
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(112));
		
		MobclickAgent.onEvent(getContext(), "feature_fingerdrawing_text");

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				System.gc();
			}
		});
		// Renders the first preview before any text is typed.
		showSample();
	}

	/**
	 * Does nothing when onSaved is null. Otherwise it renders a fresh bitmap off the UI thread and
	 * writes it as fingerText_ plus the current milliseconds plus .png in the user's cache
	 * directory. It then calls onSaved with that path on the UI thread, and when dismiss is set it
	 * closes the dialog first. If the render returns null, it only hides the progress indicator;
	 * if the write fails, it hides it and shows a toast.
	 */
	private void save(final Storage.StringRunnable onSaved, final boolean dismiss) {
		if (onSaved != null) {
			Progress.show(context, context.getString(R.string.file_save_ongoing));
			new Thread() {
				public void run() {
					final Bitmap bitmap = genTextBitmap();
					if (bitmap != null) {
						final String targetPath = Storage.getCacheDir(upLayout.user.id) + "/fingerText_" + System.currentTimeMillis() + ".png";
						if (ImageViewer.saveBitmap(bitmap, targetPath)) {
							// The bitmap is recycled once written, since only the file path is
							// passed on.
							bitmap.recycle();
							Progress.hide(context);
							if (dismiss) dismiss();
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									onSaved.run(targetPath);
								}
							});
						} else {
							Progress.hide(context);
							Alert.toast(upLayout.context, R.string.file_save_failed);
						}
					} else {
						Progress.hide(context);
					}
				}
			}.start();
		}
	}
	
	/**
	 * A null render, from any exception in genTextBitmap, shows a light gray placeholder. It also
	 * removes the tap handler, so nothing can be saved from the placeholder.
	 */
	private void showSample() {
		Bitmap bitmap = genTextBitmap();
		if (bitmap == null) {
			sample.setImageDrawable(new ColorDrawable(Color.LTGRAY));
			sample.setOnClickListener(null);
		} else {
			sample.setImageBitmap(bitmap);
			sample.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					save(new Storage.StringRunnable() {
						public void run(String input) {
							ImageViewer.view(upLayout, input);
						}
					}, false);
				}
			});
		}
	}
	
	/**
	 * Measures the widest line and stacks the lines at a fixed pitch of text size plus line
	 * padding, then adds the scaled padding on every side. For example, with a text size of 20,
	 * line padding of 5 and padding of 20 px, two lines give a height of 2 * 25 + 40 = 90 and
	 * baselines at y = 40 and 65. Any exception, such as createBitmap rejecting a zero width or
	 * height, yields null.
	 */
	private Bitmap genTextBitmap() {
		Bitmap bitmap = null;
		try {
			String text = message.getText().toString();
			// String.split drops trailing empty strings, so trailing newlines add no rows.
			String[] lines = text.split("\n");
			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(messageColor);
			textPaint.setTextSize(messageTextSize);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			float width = 0;
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				float w = textPaint.measureText(line);
				if (w > width) width = w;
			}
			float height =  (messageTextSize + linePadding) * lines.length;
			int padding = Noza.scale(messagePadding);
			width += padding * 2;
			height += padding * 2;
			bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(messageBg);
			textPaint.setTextAlign(messageAlign);
			if (messageShadow > 0) textPaint.setShadowLayer(messageShadow, messageShadow, messageShadow, Skin.TRANSPARENT_SUPERDARK);
			// y is a baseline, so the first line sits one text size below the top padding.
			int y = padding + messageTextSize;
			int x = padding;
			// With the paint's alignment, x is each line's left edge, center or right end. So it
			// sits at the left padding, the middle of the bitmap or the right padding.
			if (messageAlign.equals(Align.RIGHT)) {
				x = (int)(width - padding);
			} else if (messageAlign.equals(Align.CENTER)) {
				x = (int)(width / 2);
			}
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				canvas.drawText(line, x, y, textPaint);
				y += messageTextSize + linePadding;
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}
	
	private class ButtonLayout extends LinearLayout {

		public ButtonLayout() {
			super(context);
			final ResourceButton pencil = new ResourceButton(context, new ButtonResource(R.drawable.go_pencil, R.drawable.go_pencil_pressed), new Runnable() {
				// Each style button changes one field and redraws the preview; this one sets the
				// text color and the next sets the background.
				public void run() {
					new ColorPicker(context, new Storage.IntRunnable() {
						public void run(int color) {
							messageColor = color;
							showSample();
						}
					});
				}
			});
			final ResourceButton bg = new ResourceButton(context, new ButtonResource(R.drawable.go_fill, R.drawable.go_fill_pressed), new Runnable() {
				public void run() {
					new ColorPicker(context, new Storage.IntRunnable() {
						public void run(int color) {
							messageBg = color;
							showSample();
						}
					});
				}
			});
			final ResourceButton align = new ResourceButton(context, new ButtonResource(R.drawable.go_align, R.drawable.go_align_pressed), new Runnable() {
				public void run() {
					final MenuList menu = new MenuList(context);
					// Each alignment item closes the menu before applying the new alignment and
					// redrawing.
					menu.addLine(R.string.align_left, new Runnable() {
						public void run() {
							Menu.hide(context);
							messageAlign = Align.LEFT;
							showSample();
						}

					});
					menu.addLine(R.string.align_center, new Runnable() {
						public void run() {
							Menu.hide(context);
							messageAlign = Align.CENTER;
							showSample();
						}

					});
					menu.addLine(R.string.align_right, new Runnable() {
						public void run() {
							Menu.hide(context);
							messageAlign = Align.RIGHT;
							showSample();
						}

					});
					Menu.show(menu);
				}
			});
			final ResourceButton shadow = new ResourceButton(context, new ButtonResource(R.drawable.go_shadow, R.drawable.go_shadow_pressed), new Runnable() {
				public void run() {
					final MenuList menu = new MenuList(context);
					// Shadow sizes are the scaled values 2, 4 and 6. None resets the size to 0, so
					// genTextBitmap skips the shadow layer.
					menu.addLine(R.string.shadow_none, new Runnable() {
						public void run() {
							Menu.hide(context);
							messageShadow = 0;
							showSample();
						}
					});
					menu.addLine(R.string.shadow_small, new Runnable() {
						public void run() {
							Menu.hide(context);
							messageShadow = Noza.scale(2);
							showSample();
						}
					});
					menu.addLine(R.string.shadow_middle, new Runnable() {
						public void run() {
							Menu.hide(context);
							messageShadow = Noza.scale(4);
							showSample();
						}
					});
					menu.addLine(R.string.shadow_big, new Runnable() {
						public void run() {
							Menu.hide(context);
							messageShadow = Noza.scale(6);
							showSample();
						}
					});
					Menu.show(menu);
				}
			});
			final ResourceButton mpadding = new ResourceButton(context, new ButtonResource(R.drawable.go_padding, R.drawable.go_padding_pressed), new Runnable() {
				public void run() {
					// The picker field is assigned only after the PaddingPicker constructor
					// returns, and the null check covers a callback made before then. Each pick
					// stores the raw padding value, redraws, and shows the value as the picker's
					// hint.
					picker = new PaddingPicker(context, messagePadding, new Storage.IntRunnable() {
						public void run(int color) {
							messagePadding = color;
							showSample();
							if (picker != null) picker.showHint(String.valueOf(color));
						}
					});
				}
			});
			final ResourceButton confirm = new ResourceButton(context, new ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
				public void run() {
					// Saves, dismisses and passes the saved path to onImageReady; with a null
					// onImageReady, save does nothing.
					save(onImageReady, true);
				}
			});
			
			// Five square buttons of size s1, with fixed spacers between them, form the left
			// group. The confirm button is wider and taller, at 120 by s2.
			final int s1 = Noza.scale(45), s2 = Noza.scale(54);
			final int padding = Noza.scale(15);
			setBackgroundColor(Skin.TITLE_BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setPadding(padding, padding, padding, padding);
			setGravity(Gravity.CENTER_VERTICAL);
			addView(pencil, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(bg, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(align, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(shadow, s1, s1);
			addView(new Blank(context, Noza.scale(10), 10, 0));
			addView(mpadding, s1, s1);
			addView(new Blank(context, LayoutParams.FILL_PARENT, 10, 1));
			addView(confirm, new LinearLayout.LayoutParams(Noza.scale(120), s2));
		}

	}
}
