/*
 * Lets the user type multi-line text and turns it into a PNG image, with a live preview under the
 * input. Each text edit and each style choice from the button row (text color, background color,
 * alignment, shadow size, padding) updates the shared style fields and calls showSample, which
 * renders the whole text again through genTextBitmap. The confirm button saves the rendering on a
 * background thread into the user's cache directory and hands the file path to onImageReady on the
 * UI thread. Tapping the preview saves the same way but keeps the dialog open and opens the file
 * in ImageViewer.
 */
package torsalor.up.util.finger;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Inputer;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.ResourceButton;

public class TextImageGenerator extends UpDialog {

	int messageTextSize = UpLayout.scale(20);
	int messageColor = Skin.COLOR;
	int messageBg = Color.TRANSPARENT;
	/**
	 * Kept unscaled, in the units the padding picker reports, and scaled only while rendering;
	 * messageShadow, by contrast, is stored already scaled.
	 */
	int messagePadding = 20;
	int linePadding = UpLayout.scale(5);
	Paint.Align messageAlign = Paint.Align.LEFT;
	int messageShadow = 0;
	/**
	 * Holds the latest padding picker so its callback can show the chosen value on it; the null
	 * check covers a callback arriving before the first assignment.
	 */
	PaddingPicker picker = null;

	final Inputer message;
	final ImageView sample;
	final Utils.StringRunnable onImageReady;

	public TextImageGenerator(final UpLayout upLayout, final Utils.StringRunnable onImageReady) {
		super(upLayout, true);
		this.onImageReady = onImageReady;
		this.frame.title.setText(R.string.hint_content);
		final int padding = UpLayout.scale(10);
		// The Input
		message = new Inputer(context);
		message.paint.setColor(Skin.COLORFUL);
		message.setHint(R.string.hint_content);
		message.setSingleLine(false);
		// The preview is rebuilt on the UI thread after every change to the text, so the render
		// cost grows with the text's length.
		message.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showSample();
			}
		});
		// Sample
		sample = new ImageView(context);
		sample.setBackgroundColor(Color.TRANSPARENT);
		frame.content.setPadding(padding * 3, padding * 3, padding * 3, padding * 3);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, padding * 3));
		frame.content.addView(sample, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Buttons
		final ButtonLayout buttonLayout = new ButtonLayout();
		frame.buttons.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UpLayout.scale(84)));
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(112));
		// showSample replaces preview bitmaps without recycling them, leaving unreferenced ones to
		// the collector; a collection is requested when the dialog closes.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				System.gc();
			}
		});
		// Renders a first preview; with empty text it is a blank image the size of the padding, or
		// the gray placeholder if rendering fails.
		showSample();
	}

	private class ButtonLayout extends LinearLayout {

		public ButtonLayout() {
			super(context);
			final ResourceButton pencil = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_pencil, R.drawable.go_pencil_pressed), new Runnable() {
				@Override
				public void run() {
					new ColorPicker(context, new Utils.IntRunnable() {
						@Override
						public void run(int input) {
							messageColor = input;
							showSample();
						}
					});
				}
			});
			final ResourceButton bg = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_fill, R.drawable.go_fill_pressed), new Runnable() {
				@Override
				public void run() {
					new ColorPicker(context, new Utils.IntRunnable() {
						@Override
						public void run(int input) {
							messageBg = input;
							showSample();
						}
					});
				}
			});
			final ResourceButton align = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_align, R.drawable.go_align_pressed), new Runnable() {
				@Override
				public void run() {
					MenuList menu = new MenuList(context);
					menu.addLine(R.string.align_left, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							messageAlign = Paint.Align.LEFT;
							showSample();
						}
					});
					menu.addLine(R.string.align_center, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							messageAlign = Paint.Align.CENTER;
							showSample();
						}
					});
					menu.addLine(R.string.align_right, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							messageAlign = Paint.Align.RIGHT;
							showSample();
						}
					});
					Menu.show(menu);
				}
			});
			final ResourceButton shadow = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_shadow, R.drawable.go_shadow_pressed), new Runnable() {
				@Override
				public void run() {
					MenuList menu = new MenuList(context);
					menu.addLine(R.string.shadow_none, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							messageShadow = 0;
							showSample();
						}
					});
					menu.addLine(R.string.shadow_small, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							messageShadow = UpLayout.scale(2);
							showSample();
						}
					});
					menu.addLine(R.string.shadow_middle, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							messageShadow = UpLayout.scale(4);
							showSample();
						}
					});
					menu.addLine(R.string.shadow_big, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							messageShadow = UpLayout.scale(6);
							showSample();
						}
					});
					Menu.show(menu);
				}
			});
			final ResourceButton mpadding = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.go_padding, R.drawable.go_padding_pressed), new Runnable() {
				@Override
				public void run() {
					// Each tap builds a new picker seeded with the current padding; its callback
					// re-renders the preview and shows the value as a hint on that picker.
					picker = new PaddingPicker(context, messagePadding, new Utils.IntRunnable() {
						@Override
						public void run(int input) {
							messagePadding = input;
							showSample();
							if (picker != null) picker.showHint(String.valueOf(input));
						}
					});
				}
			});
			final ResourceButton confirm = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable() {
				@Override
				public void run() {
					save(onImageReady, true);
				}
			});
			final int s1 = UpLayout.scale(45);
			final int s2 = UpLayout.scale(54);
			final int padding = UpLayout.scale(15);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(padding, padding, padding, padding);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.addView(pencil, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(bg, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(align, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(shadow, s1, s1);
			this.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			this.addView(mpadding, s1, s1);
			this.addView(new Blank(context, LayoutParams.FILL_PARENT, 10, 1));
			this.addView(confirm, new LinearLayout.LayoutParams(UpLayout.scale(120), s2));
		}
	}

	/**
	 * Does nothing when onSaved is null. Otherwise it renders the image again off the UI thread,
	 * so the file matches the current style, and names it from the user's cache directory and the
	 * current time in milliseconds, so each save creates a new file. onSaved runs on the UI thread
	 * only after the file was written. A failed render just hides the progress; a failed write
	 * also shows a toast.
	 */
	private void save(final Utils.StringRunnable onSaved, final boolean dismiss) {
		if (onSaved != null) {
			Progress.show(context, context.getString(R.string.file_save_ongoing));
			new Thread() {
				@Override
				public void run() {
					Bitmap b = genTextBitmap();
					if (b == null) { Progress.hide(context); return; }
					final String file = Utils.getCacheDir(upLayout.user.id) + "/fingerText_" + System.currentTimeMillis() + ".png";
					if (ImageViewer.saveBitmap(b, file)) {
						b.recycle();
						Progress.hide(context);
						if (dismiss) TextImageGenerator.this.dismiss();
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onSaved.run(file);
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

	/**
	 * A null result, for example from an exception while rendering, shows a light gray box and
	 * removes the click handler, so a failed preview cannot be saved.
	 */
	private void showSample() {
		Bitmap b = genTextBitmap();
		if (b == null) {
			sample.setImageDrawable(new ColorDrawable(Color.LTGRAY));
			sample.setOnClickListener(null);
		} else {
			sample.setImageBitmap(b);
			sample.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					save(new Utils.StringRunnable() {
						@Override
						public void run(String input) {
							ImageViewer.view(upLayout, input);
						}
					}, false);
				}
			});
		}
	}

	private Bitmap genTextBitmap() {
		try {
			final String text = message.getText().toString();
			// split drops trailing empty strings, so trailing line breaks add no height, while
			// empty text still yields one empty line.
			final String[] texts = text.split("\n");
			final Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(messageColor);
			p.setTextSize(messageTextSize);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			// The image width is the widest line as measured with the same bold paint that draws
			// it.
			float width = 0;
			for (int i = 0; i < texts.length; i++) {
				String s = texts[i];
				float f = p.measureText(s);
				if (f > width) width = f;
			}
			// Each line takes text size plus line padding. Example: two lines, text size 20, line
			// padding 5 and scaled padding 20 give a height of 25 * 2 + 40 = 90 px.
			float height = (this.messageTextSize + this.linePadding) * texts.length;
			int padding = UpLayout.scale(messagePadding);
			width += padding * 2;
			height += padding * 2;
			// A zero width or height makes createBitmap throw, for example empty text with zero
			// padding; the catch below turns that into null.
			final Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(this.messageBg);
			p.setTextAlign(this.messageAlign);
			if (messageShadow > 0) {
				// Blur radius and both offsets use the same value, so a bigger shadow is also
				// shifted further down and to the right.
				p.setShadowLayer(this.messageShadow, this.messageShadow, this.messageShadow, Skin.TRANSPARENT_SUPERDARK);
			}
			// Text is drawn by baseline: the first sits one text size below the top padding, and
			// each later one is a line height lower.
			int y = padding + this.messageTextSize;
			final int x;
			// With the paint's alignment set, x is the anchor point: the right end of each line
			// for RIGHT, its middle for CENTER, its left end for LEFT, so every line lines up on
			// the same edge inside the padding.
			if (this.messageAlign.equals(Paint.Align.RIGHT)) x = (int) (width - padding);
			else if (this.messageAlign.equals(Paint.Align.CENTER)) x = (int) (width / 2);
			else x = padding;
			for (int i = 0; i < texts.length; i++) {
				String s = texts[i];
				canvas.drawText(s, x, y, p);
				y += (this.messageTextSize + this.linePadding);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

}
