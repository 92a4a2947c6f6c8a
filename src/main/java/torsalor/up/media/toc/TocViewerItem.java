/*
 * Builds one row of a table-of-contents list and fills it from a Toi entry. The constructor lays
 * out a square icon button on the left and, to its right, a column holding a title line (title
 * text plus a RatingView), a description and a footer. set(Toi) shows or hides each part depending
 * on whether the entry supplies it, and loads the icon image from a cache in the background. Taps
 * and long presses go to a TouchListener that calls whatever callbacks setRunnable last stored, so
 * the callbacks can be set or replaced after the row is built.
 */
package torsalor.up.media.toc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.media.CachableImage;
import torsalor.up.media.Drawables;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.RatingView;

public class TocViewerItem extends LinearLayout {

	/**
	 * Kept only for its user id, which set uses both to build the icon's cache path and to create
	 * the CachableImage loader.
	 */
	private final NozaLayout upLayout;

	public final ImageButton icon;
	public final TextView title;
	public final RatingView star;
	public final TextView description;
	public final TextView footer;
	public final LinearLayout titleLine;

	public TocViewerItem(final NozaLayout upLayout) {
		super(upLayout.getContext());
		this.upLayout = upLayout;
		final Context context = upLayout.getContext();

		// Noza.scale(12) is the row's left and right padding, scale(9) its top and bottom padding
		// and the column's side padding, and scale(3) the small gap after the title, doubled as
		// the column's bottom padding.
		final int padding = Noza.scale(12);
		final int padding1 = Noza.scale(9);
		final int padding2 = Noza.scale(3);

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(padding, padding1, padding, padding1);
		this.setBackgroundColor(Color.WHITE);

		icon = new ImageButton(context, context.getResources().getDrawable(R.drawable.file_video), null);
		icon.setRoundRect(Noza.scale(10));
		this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(96), Noza.scale(96)));

		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding1, 0, padding1, padding2 * 2);
		{
			titleLine = new LinearLayout(context);
			titleLine.setBackgroundColor(Color.TRANSPARENT);
			titleLine.setOrientation(LinearLayout.HORIZONTAL);
			titleLine.setGravity(Gravity.CENTER_VERTICAL);
			{
				title = new TextView(context);
				title.setTextColor(Color.DKGRAY);
				title.setBackgroundColor(Color.TRANSPARENT);
				title.setTextSize(16);
				title.setPadding(0, 0, padding2, 0);
				// Weight 1 makes the title take all the width the rating does not need, which
				// pushes the RatingView to the right end of the title line.
				titleLine.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				star = new RatingView(context, 0, 24, false, null);
				titleLine.addView(star, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			layout.addView(titleLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			description = new TextView(context);
			description.setTextColor(Color.GRAY);
			description.setBackgroundColor(Color.TRANSPARENT);
			description.setTextSize(13);
			layout.addView(description, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			footer = new TextView(context);
			footer.setTextColor(Color.GRAY);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(12);
			footer.setPadding(0, 0, padding1, 0);
			layout.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// Weight 1 gives the text column all the width left after the fixed 96-unit icon and the
		// row padding.
		this.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// The callbacks are read from the fields each time an event fires, not captured here, so a
		// later setRunnable call takes effect without rebuilding the listener; with no callback
		// set, a tap or long press does nothing.
		this.setOnTouchListener(new TouchListener(this, new Runnable() {
			@Override
			public void run() {
				if (runnable != null) {
					runnable.run();
				}
			}
		}, new Storage.OnMotionEvent() {
			@Override
			public void run(MotionEvent event) {
				if (onLongPress != null) {
					onLongPress.run(event);
				}
			}
		}).setBg(Color.WHITE, Color.parseColor("#3FA5D6")));
	}

	/**
	 * Fills the row from an entry. Each of icon, title, description and footer is hidden when its
	 * string is null or only whitespace, so the column shrinks to the parts present. Any exception
	 * is swallowed, and the parts after the failing step keep their earlier state.
	 */
	public void set(final Toi t) {
		try {
			if ((t.icon == null) || t.icon.trim().equals("")) {
				icon.setVisibility(GONE);
			} else {
				// The favicon stays as a placeholder until the cached image is ready; the icon
				// becomes visible straight away rather than after the load.
				icon.setImageResource(R.drawable.favicon);
				// The cache path depends on both the icon URL and the user id, so the same URL
				// gets a separate cache file for each user.
				final String cachePath = Storage.getCachePath(t.icon, upLayout.user.id);
				new CachableImage(getContext(), upLayout.user.id).run(t.icon, cachePath, new Runnable() {
					@Override
					public void run() {
						// The bitmap is decoded within Profile.PHOTO_BOUNDS. The view update is
						// posted through runOnUiThread, so it happens on the UI thread whichever
						// thread runs this callback. This cast requires the row's context to be an
						// Activity.
						final Bitmap b = Drawables.getBoundedBitmap(cachePath, Profile.PHOTO_BOUNDS);
						if (b != null) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									icon.setImageBitmap(Drawables.getBoundedBitmap(cachePath, Profile.PHOTO_BOUNDS));
								}
							});
						}
					}
				});
				icon.setVisibility(VISIBLE);
			}

			if ((t.title == null) || t.title.trim().equals("")) {
				title.setVisibility(GONE);
			} else {
				title.setText(Html.fromHtml(t.title));
				title.setVisibility(VISIBLE);
			}

			// Only a negative star value hides the rating; zero still shows an empty rating.
			if (t.star < 0) {
				star.setVisibility(GONE);
			} else {
				star.setRating(t.star);
				star.setVisibility(VISIBLE);
			}

			if ((t.description == null) || t.description.trim().equals("")) {
				description.setVisibility(GONE);
			} else {
				description.setText(Html.fromHtml(t.description));
				description.setVisibility(VISIBLE);
			}

			if ((t.footer == null) || t.footer.trim().equals("")) {
				footer.setVisibility(GONE);
			} else {
				footer.setText(Html.fromHtml(t.footer));
				footer.setVisibility(VISIBLE);
			}
		} catch (final Exception e) {}
	}

	/**
	 * Both callbacks start null and are set together by setRunnable; passing null for either one
	 * turns that gesture into a no-op.
	 */
	private Runnable runnable = null;
	private Storage.OnMotionEvent onLongPress = null;

	public void setRunnable(Runnable runnable, Storage.OnMotionEvent onLongPress) {
		this.runnable = runnable;
		this.onLongPress = onLongPress;
	}
}
