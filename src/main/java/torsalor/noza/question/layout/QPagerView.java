/*
 * Renders one question body as a page: a MixList when body.xml has non-blank content, otherwise an
 * IntegratedLayout inside a ScrollView, together with a QPagerItemOptions list of the options.
 * Without onAnswered the options are placed inline after the question content as read-only rows.
 * With onAnswered they go into a fixed-height overlay aligned to the bottom, and the content gets
 * extra bottom padding of that height so its end can scroll clear of the overlay. set calls
 * destroy first, releasing the previous MixList if there is one, so the same view can be set
 * again.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.GroupItem;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.dialog.QuestionMixDialog;
import torsalor.up.media.mix.MixItemView;
import torsalor.up.media.mix.MixList;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.IntegratedLayout;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class QPagerView extends FrameLayout {
	
	private final NozaLayout upLayout;
	private final Context context;
	
	public QPagerView(NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		context = upLayout.context;
	}
	
	/**
	 * Cleanup for the current page: destroys the MixList, and is null for ScrollView pages.
	 */
	private Runnable onDestroy = null;
	
	public void set(QuestionBody body, GroupItem groupItem, Storage.IntRunnable onAnswered) {
		// Releases the previous page's MixList before its views are removed.
		destroy();
		onDestroy = null;
		this.removeAllViews();
		
		QPagerItemOptions options = new QPagerItemOptions();
		options.set(body, groupItem, onAnswered);
		
		// Used both as the overlay's height and as the extra bottom padding of the content.
		int maxHeight = Noza.scale(320);
		
		View questionView;
		// Null, empty or whitespace-only xml falls through to the IntegratedLayout branch.
		if (body.xml != null && body.xml.trim().length() != 0) {
			LinearLayout blank = new LinearLayout(context);
			blank.setOrientation(LinearLayout.VERTICAL);
			blank.setBackgroundColor(Skin.BG);
			// Read-only: a separator line and the options go into the block passed to the MixList
			// together with the title view.
			if (onAnswered == null) {
				blank.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL);
				blank.addView(new Line(context));
				blank.addView(new Blank(context, MixItemView.PADDING_HORIZONTAL));
				blank.addView(options, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			} else {
				// Votable: the block only adds bottom space so that the content's end can be
				// scrolled out from under the overlay.
				blank.setPadding(0, 0, 0, MixItemView.PADDING_HORIZONTAL + maxHeight);
			}
			questionView = new MixList(upLayout,
					QuestionMixDialog.getTitleView(context, body), blank, false);
			final View view = questionView;
			((MixList) view).set(body.xml);
			onDestroy = new Runnable() {
				@Override
				public void run() {
					((MixList) view).destroy();
				}
			};
		} else {
			IntegratedLayout layout = new IntegratedLayout(upLayout, Skin.BG, Noza.scale(25));
			layout.set(body.title, body.content, body.pictures, body.links);
			if (onAnswered == null) {
				layout.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL);
				layout.addView(new Blank(context, MixItemView.PADDING_HORIZONTAL));
				layout.addView(new Line(context));
				layout.addView(new Blank(context, MixItemView.PADDING_HORIZONTAL));
				layout.addView(options, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			} else {
				// The bottom padding is the normal padding plus the overlay height, for the same
				// reason as in the MixList branch.
				layout.setPadding(MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL, MixItemView.PADDING_HORIZONTAL + maxHeight);
			}
			questionView = new ScrollView(context);
			questionView.setBackgroundColor(Color.TRANSPARENT);
			((ScrollView) questionView).addView(layout);
			onDestroy = null;
		}
		this.addView(questionView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		if (onAnswered != null) {
			// Options float over the bottom of the question view
			LinearLayout cover = new LinearLayout(context);
			cover.setOrientation(LinearLayout.VERTICAL);
			cover.setBackgroundColor(Color.TRANSPARENT);
			cover.setGravity(Gravity.BOTTOM);
			// Added after the question view, so the overlay draws over it and fills the whole
			// frame.
			this.addView(cover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			LinearLayout inner = new LinearLayout(context);
			inner.setOrientation(LinearLayout.VERTICAL);
			inner.setBackgroundColor(Color.TRANSPARENT);
			inner.setGravity(Gravity.BOTTOM);
			// The inner block is fixed at maxHeight and sits at the bottom of the cover; the
			// options scroll inside it when they are taller.
			cover.addView(inner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, maxHeight));
			ScrollView optionScroller = new ScrollView(context);
			// A translucent white background keeps the options readable over the content behind
			// them.
			optionScroller.setBackgroundColor(Skin.TRANSPARENT_WHITE);
			optionScroller.setPadding(0, Noza.scale(15), 0, 0);
			optionScroller.addView(options);
			inner.addView(new Line(context));
			inner.addView(optionScroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Runs the cleanup stored by the latest set; it does nothing for ScrollView pages or before
	 * any set.
	 */
	public void destroy() {
		if (onDestroy != null) {
			onDestroy.run();
		}
	}
	
	private class QPagerItemOptions extends LinearLayout {
		public QPagerItemOptions() {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
		}
		
		public void set(QuestionBody body, GroupItem groupItem, final Storage.IntRunnable onAnswered) {
			// A missing body or option list leaves this block empty.
			if (body == null || body.options == null) return;
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setPadding(Noza.scale(20), 0, Noza.scale(20), Noza.scale(15));
			int total = body.options.size();
			// With zero options, a votable page gets a start button, while a read-only page shows
			// nothing.
			if (total == 0) {
				if (onAnswered != null) {
					ResourceButton button = new ResourceButton(context,
						new ResourceButton.ButtonResource(R.drawable.button_start, R.drawable.button_start_pressed),
						new Runnable() {
							@Override
							public void run() {
								// Reports -1 because no option index exists.
								onAnswered.run(-1);
							}
						});
					LinearLayout buttonLayout = new LinearLayout(context);
					buttonLayout.setBackgroundColor(Color.TRANSPARENT);
					buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
					buttonLayout.setGravity(Gravity.CENTER);
					buttonLayout.addView(button, new LayoutParams(Noza.scale(150), Noza.scale(54)));
					this.addView(buttonLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			} else {
				for (int i = 0; i < total; i++) {
					QOption line = new QOption(context, i);
					// Example: four votable options get size 14; four read-only options, or three
					// votable ones, get size 15.
					line.setTextSize(onAnswered != null && total > 3 ? 14 : 15);
					final int optionIndex = i;
					if (onAnswered != null) {
						line.set(body.options.get(i), new Runnable() {
							@Override
							public void run() {
								onAnswered.run(optionIndex);
							}
						}, true);
					} else if (groupItem != null && groupItem.scores != null && groupItem.scores.containsKey(i)) {
						// Read-only rows with a score for this index show it in parentheses
						// followed by the minute_short text, for example a score of 5 gives the
						// option text, then "(5", the suffix and ")".
						String s = body.options.get(i);
						s += "(" + groupItem.scores.get(i) + context.getString(R.string.minute_short) + ")";
						line.set(s, null, false);
					} else {
						line.set(body.options.get(i), null, false);
					}
					this.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
		}
	}
	
}
