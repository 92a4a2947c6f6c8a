/*
 * Shows one entry of a mixed-content list: a padded FrameLayout that stacks a selectable text
 * view, a link-coloured text view, a link card (MixLinkView) and an image box (MixImageView), with
 * a hidden row of delete and edit buttons over them. Nothing in this class hides any of the four
 * content views, so whatever code fills the public child fields decides what appears. setEdit
 * shows each button only when a callback is given. MixImageView swaps between a static bitmap or
 * loading placeholder and an animated GIF, with an optional caption under the image.
 */
package torsalor.up.media.mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.GifView;
import torsalor.up.media.mix.MixItemLink.LinkInfo;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.GifDecoder;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ResourceButton;

public class MixItemView extends FrameLayout {
	
	/**
	 * Inner horizontal padding of each row, scaled through Noza.scale from a base of 35.
	 */
	public static final int PADDING_HORIZONTAL = Noza.scale(35);
	
	public final CnTextView textView;
	public final MixLinkView linkView;
	public final MixImageView imageView;
	public final CnTextView textLink;

	private final ResourceButton edit;
	private final ResourceButton remove;
	private final LinearLayout buttons;
	
	public MixItemView(NozaLayout upLayout) {
		super(upLayout.context);
		final Context context = upLayout.context;
		setBackgroundColor(Skin.BG);
		// Vertical padding is a scaled 10 above and below the content.
		setPadding(PADDING_HORIZONTAL, Noza.scale(10), PADDING_HORIZONTAL, Noza.scale(10));
		
		textView = new CnTextView(context);
		textView.setTextSelectable(true);
		linkView = new MixLinkView(context);
		imageView = new MixImageView(context);
		textLink = new CnTextView(context);
		
		textLink.setBackgroundColor(Color.TRANSPARENT);
		textLink.setTextSize(15);
		textLink.setTextColor(Skin.COLORFUL_TEXT);
		textLink.setLineSpacing(Noza.scale(8), 1);
		textLink.setPadding(0, 0, 0, 0);
		textLink.setGravity(Gravity.LEFT);
		
		// A FrameLayout turns these LinearLayout params into its own params, keeping width and
		// height, so every child starts at the top left and overlaps the others.
		addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(textLink, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(linkView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
				
		// Both buttons start with no click action; setEdit supplies it later.
		edit = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_edit, R.drawable.button_edit_pressed), null);
		remove = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_delete, R.drawable.button_delete_pressed), null);
		buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.RIGHT | Gravity.TOP);
		final int buttonSize = Noza.scale(36);
		// Remove is added before edit, so with right gravity it sits to the left of edit.
		buttons.addView(remove, buttonSize, buttonSize);
		buttons.addView(edit, buttonSize, buttonSize);
		// The button row stays hidden until setEdit receives at least one callback.
		buttons.setVisibility(View.GONE);
		addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Each button is visible only when its callback is non-null, and the whole row hides when both
	 * are null, so setEdit(null, null) puts the row back to how the constructor built it. Any
	 * Error or Exception raised here is swallowed.
	 */
	public void setEdit(Runnable onEdit, Runnable onDelete) {
		try {
			edit.setClickRunnable(onEdit);
			edit.setVisibility(onEdit == null ? View.GONE : View.VISIBLE);
			remove.setClickRunnable(onDelete);
			remove.setVisibility(onDelete == null ? View.GONE : View.VISIBLE);
			buttons.setVisibility(onEdit == null && onDelete == null ? View.GONE : View.VISIBLE);
		} catch (Error e) { } catch (Exception e) { }
	}
	
	/**
	 * Link card: a bordered horizontal row with a square icon of scaled size 72, cropped to fill,
	 * and at most two lines of text beside it.
	 */
	public static class MixLinkView extends Border {
		ImageView iconView;
		CnTextView textView;
		public MixLinkView(Context context) {
			super(context, Skin.COLORFUL_TEXT, Noza.scale(7));
			final int padding = Noza.scale(10);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(Color.WHITE);
			setPadding(padding, padding, padding, padding);
			
			iconView = new ImageView(context);
			iconView.setBackgroundColor(Color.LTGRAY);
			iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(iconView, Noza.scale(72),  Noza.scale(72));

			final LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(padding, 0, 0, 0);
			textView = new CnTextView(context);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextSize(14);
			textView.setTextColor(Skin.COLOR);
			textView.setMaxLines(2);
			layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
			// Weight 1 lets the text column take whatever width the icon and padding leave.
			addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
	
	/**
	 * Image box with a thin border: a static image view and a GIF view take turns in the same
	 * slot, and a centred bold caption sits under them.
	 */
	public static class MixImageView extends Border {
		private final ImageView imageView;
		final GifView gifView;
		private final CnTextView hint;
		public MixImageView(Context context) {
			super(context, Skin.LINE);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.WHITE);
			setPadding(1, 1, 1, 1);
			
			imageView = new ImageView(context);
			imageView.setBackgroundColor(Skin.BG);
			imageView.setImageResource(R.drawable.loading);
			// Shows the loading drawable at a fixed scaled height of 240 until setImage,
			// setBlankImage or setDecoder pass new params.
			addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Noza.scale(240)));
			
			gifView = new GifView(context);
			gifView.setBackgroundColor(Color.TRANSPARENT);
			// The GIF view stays hidden until setDecoder is called.
			gifView.setVisibility(View.GONE);
			addView(gifView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Noza.scale(240)));
			
			hint = new CnTextView(context);
			hint.setBackgroundColor(Color.TRANSPARENT);
			hint.setTextSize(14);
			hint.setPadding(Noza.scale(40), Noza.scale(20), Noza.scale(40), Noza.scale(25));
			hint.setGravity(Gravity.CENTER);
			hint.setBold(true);
			addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		/**
		 * A non-blank text makes the caption visible: it is underlined, italic and link-coloured
		 * when a non-blank link exists, and plain otherwise. Blank or null text hides the caption.
		 * A null info throws, and the catch below swallows it.
		 */
		public void setHint(LinkInfo info) {
			try {
				if (info.text != null && info.text.trim().length() > 0) {
					if (info.link != null && info.link.trim().length() > 0) {
						hint.setTextColor(Skin.COLORFUL_TEXT);
						hint.setText(Html.fromHtml("<U><I>" + info.text + "</I></U>"));
					} else {
						hint.setTextColor(Skin.COLOR);
						hint.setText(info.text);
					}
					hint.setVisibility(View.VISIBLE);
					// paint comes from Border; LINE draws a visible frame, while the else branch
					// sets frame and background to BG so the box blends into the row.
					paint.setColor(Skin.LINE);
					setBackgroundColor(Color.WHITE);
				} else {
					hint.setVisibility(View.GONE);
					paint.setColor(Skin.BG);
					setBackgroundColor(Skin.BG);
				}
			} catch (Error e) { } catch (Exception e) { }
		}
		/**
		 * Hides the static image and shows the GIF view with the given params; the decoder is
		 * attached 150 ms later.
		 */
		public void setDecoder(final GifDecoder decoder, LinearLayout.LayoutParams params) {
			try {
				imageView.setVisibility(View.GONE);
				gifView.setLayoutParams(params);
				gifView.setVisibility(View.VISIBLE);
				// new Handler() binds to the calling thread's Looper, so this must run on a thread
				// that has one, such as the UI thread. Otherwise the constructor throws, the catch
				// swallows it, and the GIF view stays visible with no decoder.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						gifView.setGif(decoder);
					}
				}, 150);
			} catch (Error e) { } catch (Exception e) { }
		}
		public void setImage(Bitmap bitmap, LinearLayout.LayoutParams params) {
			try {
				// The GIF view is destroyed and hidden first, so a row recycled from a GIF entry
				// shows only the bitmap.
				gifView.destroy();
				gifView.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
				imageView.setLayoutParams(params);
				imageView.setVisibility(View.VISIBLE);
			} catch (Error e) { } catch (Exception e) { }
		}
		/**
		 * Same steps as setImage, but shows the loading drawable instead of a bitmap.
		 */
		public void setBlankImage(LinearLayout.LayoutParams params) {
			try {
				gifView.destroy();
				gifView.setVisibility(View.GONE);
				imageView.setImageResource(R.drawable.loading);
				imageView.setLayoutParams(params);
				imageView.setVisibility(View.VISIBLE);
			} catch (Error e) { } catch (Exception e) { }
		}
	}
}
