/*
 * Builds a select-only form row with a drop-down list of text options beneath it.
 * InputerWithOption lays out a coloured title, a text field and an optional square button, with a
 * help line below. DropDownOptions stacks one DropDownOptionLine per string, each followed by a
 * Line divider, and ticks the line whose text matches the selection. DropDownSelector joins them:
 * the button shows or hides the list and swaps the arrow drawable. Picking an option writes it
 * into the disabled field, passes it to the caller, closes the list and restores the down arrow.
 * Static helpers build common option lists from string resources.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.layout.ResourceButton.ButtonResource;

public class DropDownSelector extends LinearLayout {

	/**
	 * Labelled input row: a fixed-width coloured title, a weighted text field and, only when an
	 * option callback is given, a square button; the help line below stays GONE until setHelp is
	 * called.
	 */
	public static class InputerWithOption extends LinearLayout {
		private final CnTextView title;
		public final Inputer edit;
		private final CnTextView hint;
		private final torsalor.up.util.layout.ResourceButton pick;

		public InputerWithOption(Context context, int title, String value, Runnable optionClick) {
			this(context, title, value, optionClick, true);
		}

		/**
		 * The int title is a string resource id, used both as the label text and as the field's
		 * hint.
		 */
		public InputerWithOption(Context context, int title, String value, Runnable optionClick, boolean isDelay) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.VERTICAL);
			final int padding = UpLayout.scale(5);
			this.setPadding(padding, padding, padding, padding);

			final LinearLayout frame = new LinearLayout(context);
			frame.setBackgroundColor(Color.TRANSPARENT);
			frame.setOrientation(LinearLayout.HORIZONTAL);
			frame.setGravity(Gravity.BOTTOM);

			this.title = new CnTextView(context);
			this.title.setTextSize(13);
			this.title.setTextColor(Color.WHITE);
			this.title.setBackgroundColor(Skin.COLORFUL);
			this.title.setPadding(padding, UpLayout.scale(7), padding, UpLayout.scale(7));
			this.title.setGravity(Gravity.CENTER);
			this.title.setText(title);

			this.edit = new Inputer(context);
			this.edit.setSingleLine(true);
			this.edit.setTextSize(15);
			this.edit.setInputType(InputType.TYPE_CLASS_TEXT);
			this.edit.setHintTextColor(Skin.COLOR_DARK);
			this.edit.setHint(title);
			this.edit.setSelectAllOnFocus(false);
			// Null, blank or whitespace-only values are not written, so the field keeps showing
			// the title as its hint.
			if ((value != null) && (value.trim().length() > 0)) {
				this.edit.setText(value);
			}

			this.hint = new CnTextView(context);
			this.hint.setSingleLine(false);
			this.hint.setTextSize(11);
			this.hint.setTextColor(Skin.COLOR_DARK);
			this.hint.setVisibility(View.GONE);

			frame.addView(this.title, new LinearLayout.LayoutParams(UpLayout.scale(120), LayoutParams.WRAP_CONTENT));
			frame.addView(new Blank(context, UpLayout.scale(10), 10, 0));
			frame.addView(this.edit, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
					1));
			if (optionClick != null) {
				pick = new ResourceButton(context, new ButtonResource(R.drawable.button_bottom,
						R.drawable.button_bottom_pressed), optionClick);
				frame.addView(new Blank(context, UpLayout.scale(10), 10, 0));
				frame.addView(pick, UpLayout.scale(42), UpLayout.scale(42));
				// With a button, the help line's left inset of 130 is the 120-wide title plus the
				// 10-wide spacer, and the right inset of 52 is the 42-wide button plus its 10-wide
				// spacer; without a button the insets are 135 and 0.
				this.hint.setPadding(UpLayout.scale(130), UpLayout.scale(5), UpLayout.scale(52), 0);
			} else {
				pick = null;
				this.hint.setPadding(UpLayout.scale(135), UpLayout.scale(5), 0, 0);
			}

			this.addView(frame, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			this.addView(this.hint, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// Handler() binds to the calling thread's Looper, so the constructor must run on a
			// thread that has one. The row then starts INVISIBLE and is shown 300 ms later. The
			// shorter constructor always passes true.
			if (isDelay) {
				this.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						InputerWithOption.this.setVisibility(View.VISIBLE);
					}
				}, 300);
			}
		}

		public void setText(int value) {
			this.edit.setText(value);
		}

		public void setText(String value) {
			this.edit.setText(value);
		}

		/**
		 * Leading and trailing whitespace is trimmed, so a field holding only spaces reads back as
		 * an empty string.
		 */
		public String getText() {
			return this.edit.getText().toString().trim();
		}

		/**
		 * Does nothing when the row was built without an option callback, because pick is then
		 * null; returns this for chaining, like the other setters.
		 */
		public InputerWithOption setButtonResource(ButtonResource resource) {
			if (pick != null) {
				pick.setButtonResource(resource);
			}
			return this;
		}

		public InputerWithOption setSingleLine(boolean isSingleLine) {
			this.edit.setSingleLine(isSingleLine);
			return this;
		}

		/**
		 * Disabling the field leaves setText as the only way to change its text, which is how
		 * DropDownSelector fills it with picked options.
		 */
		public InputerWithOption setSelectOnly() {
			this.edit.setEnabled(false);
			return this;
		}

		public InputerWithOption setInputType(int inputType) {
			edit.setInputType(inputType);
			return this;
		}

		public InputerWithOption setHintText(String hint) {
			edit.setHint(hint);
			return this;
		}

		/**
		 * The help text is parsed as HTML, and the call makes the help line visible; no method
		 * here hides it again.
		 */
		public InputerWithOption setHelp(String help) {
			hint.setText(Html.fromHtml(help));
			hint.setVisibility(View.VISIBLE);
			return this;
		}

	}

	/**
	 * One tappable option: an icon that turns into a tick when checked, a single-line HTML value,
	 * and an optional hint line indented to sit under the value text.
	 */
	public static class DropDownOptionLine extends LinearLayout {
		public final ImageView actionIcon;
		public final CnTextView valueView;
		public final CnTextView hintView;
		boolean disabled = false;

		public DropDownOptionLine(Context context, String value, final Runnable onClick, int fontSize) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			// The right padding and the icon size both grow with fontSize. At 14, the icon is
			// scale(34) square and the right inset is scale(30).
			this.setPadding(UpLayout.scale(5), UpLayout.scale(10), UpLayout.scale(fontSize * 2 + 2),
					UpLayout.scale(10));

			final LinearLayout line = new LinearLayout(context);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setBackgroundColor(Color.TRANSPARENT);
			line.setGravity(Gravity.CENTER_VERTICAL);

			actionIcon = new ImageView(context);
			actionIcon.setImageResource(R.drawable.sign_blank);
			line.addView(actionIcon, new LinearLayout.LayoutParams(UpLayout.scale(fontSize * 2 + 6), UpLayout
					.scale(fontSize * 2 + 6)));

			valueView = new CnTextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(fontSize);
			valueView.setTextColor(Skin.COLOR);
			// The value is parsed as HTML, so valueView holds the rendered text.
			// DropDownOptions.setSelection compares against that rendered text, not the raw
			// string.
			valueView.setText(Html.fromHtml(value));
			valueView.setPadding(UpLayout.scale(5), 0, 0, 0);
			valueView.setSingleLine(true);
			line.addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			this.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			hintView = new CnTextView(context);
			hintView.setBackgroundColor(Color.TRANSPARENT);
			hintView.setGravity(Gravity.LEFT);
			hintView.setTextSize(12);
			hintView.setTextColor(Skin.COLOR_DARK);
			// The left inset equals valueView's left padding plus the icon width, so the hint
			// starts where the value text starts.
			hintView.setPadding(UpLayout.scale(5) + UpLayout.scale(fontSize * 2 + 6), UpLayout.scale(5), 0, 0);
			hintView.setVisibility(View.GONE);
			addView(hintView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			// The disabled flag is read at tap time, so disable() takes effect without a new
			// listener; setBg supplies the transparent and pressed background colours.
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					if (!disabled) {
						if (onClick != null) {
							onClick.run();
						}
					}
				}
			}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
		}

		public void setHint(String hint) {
			hintView.setText(Html.fromHtml(hint));
			hintView.setVisibility(View.VISIBLE);
		}

		/**
		 * A disabled line ignores taps and greys its text. Its icon is hidden with INVISIBLE,
		 * which keeps the icon's space so the text does not shift.
		 */
		public void disable(boolean isDisable) {
			this.disabled = isDisable;
			if (disabled) {
				valueView.setTextColor(Skin.COLOR_DARK);
				actionIcon.setVisibility(View.INVISIBLE);
			} else {
				valueView.setTextColor(Skin.COLOR);
				actionIcon.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Only swaps the drawable; any visibility set by disable() is left as it is.
		 */
		public void setCheck(boolean isCheck) {
			actionIcon.setImageResource(isCheck ? R.drawable.sign_ok : R.drawable.sign_blank);
		}
	}

	/**
	 * Vertical list of DropDownOptionLine rows at font size 14, each followed by a Line divider.
	 * The views list keeps the rows in list order, so its indexes match the source list.
	 */
	public static class DropDownOptions extends LinearLayout {

		private final ArrayList<DropDownOptionLine> views = new ArrayList<DropDownOptionLine>();

		public DropDownOptions(Context context, ArrayList<String> list, StringRunnable onItemClick) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setGravity(Gravity.CENTER_HORIZONTAL);
			this.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(15));

			this.setOptions(list, onItemClick);
		}

		/**
		 * Ticks every line whose rendered text equals value and unticks all others, so duplicate
		 * strings are all ticked. value must be non-null, since equals is called on it.
		 */
		public void setSelection(String value) {
			for (int i = 0; i < views.size(); i++) {
				views.get(i).setCheck(value.equals(views.get(i).valueView.getText().toString()));
			}
		}

		/**
		 * Rebuilds from scratch: old children and row references are dropped first, so repeated
		 * calls do not pile up rows. A null list leaves the options empty.
		 */
		public void setOptions(ArrayList<String> list, final StringRunnable onItemClick) {
			this.removeAllViews();
			views.clear();
			final Context context = this.getContext();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT);
					final String text = list.get(i);
					// Each row's callback first ticks its own line, then passes the raw string,
					// not the HTML-rendered one, to onItemClick.
					final DropDownOptionLine view = new DropDownOptionLine(context, text, new Runnable() {
						@Override
						public void run() {
							DropDownOptions.this.setSelection(text);
							if (onItemClick != null) {
								onItemClick.run(text);
							}
						}
					}, 14);
					views.add(view);
					addView(view, lp);
					addView(new Line(context));
				}
			}
		}

		/**
		 * index is a position in the list last passed to setOptions; an index outside it throws
		 * from ArrayList.get.
		 */
		public void setHint(int index, String hint) {
			views.get(index).setHint(hint);
		}
	}

	/**
	 * Option list shown below titleLine; it starts GONE and appears only when the button is
	 * tapped.
	 */
	private final DropDownOptions selector;

	private final InputerWithOption titleLine;

	/**
	 * The two anonymous callbacks use selector and titleLine, which are assigned later in this
	 * constructor. This works because the callbacks run only on user taps, after both fields are
	 * set.
	 */
	public DropDownSelector(Context context, int title, ArrayList<String> list, String value,
			final StringRunnable onItemClick) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);

		selector = new DropDownOptions(context, list, new StringRunnable() {
			@Override
			public void run(String text) {
				titleLine.setText(text);
				if (onItemClick != null) {
					onItemClick.run(text);
				}
				selector.setVisibility(View.GONE);
				titleLine.setButtonResource(new ButtonResource(R.drawable.button_bottom,
						R.drawable.button_bottom_pressed));
			}
		});
		// The left padding of 130 places the options past the 120-wide title and its 10-wide
		// spacer, near the start of the text field; the right padding keeps them clear of the
		// button column.
		selector.setPadding(UpLayout.scale(130), 0, UpLayout.scale(56), UpLayout.scale(25));
		// Ticks the initial value before the list is ever shown.
		selector.setSelection(value);
		selector.setVisibility(View.GONE);

		titleLine = new InputerWithOption(context, title, value, new Runnable() {
			@Override
			public void run() {
				// GONE means collapsed: the list expands and the up-arrow is shown. Otherwise the
				// list collapses and the down-arrow returns, matching the reset after a pick.
				if (selector.getVisibility() == View.GONE) {
					selector.setVisibility(View.VISIBLE);
					titleLine.setButtonResource(new ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed));
				} else {
					selector.setVisibility(View.GONE);
					titleLine.setButtonResource(new ButtonResource(R.drawable.button_bottom,
							R.drawable.button_bottom_pressed));
				}
			}
		}).setSelectOnly();

		this.addView(titleLine, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(selector, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Changes only the displayed text. The tick in the list stays where it was, so setSelection is
	 * needed to keep the two in step.
	 */
	public void setText(String text) {
		this.titleLine.setText(text);
	}

	public void setSelection(String text) {
		this.selector.setSelection(text);
	}

	/**
	 * Option lists come from string resources in a fixed order. Callers receive the chosen label
	 * text, not its index.
	 */
	public static ArrayList<String> getIsPrivateList(Context context) {
		final ArrayList<String> list = new ArrayList<String>();
		list.add(context.getString(R.string.scope_public));
		list.add(context.getString(R.string.scope_private));
		return list;
	}

	/**
	 * The no-limit entry comes last here and in getSimpleSexLimitationList, and both use the same
	 * limit_no resource.
	 */
	public static ArrayList<String> getLocationLimitationList(Context context) {
		final ArrayList<String> locationList = new ArrayList<String>();
		locationList.add(context.getString(R.string.province));
		locationList.add(context.getString(R.string.city));
		locationList.add(context.getString(R.string.limit_no));
		return locationList;
	}

	public static ArrayList<String> getSimpleSexLimitationList(Context context) {
		final ArrayList<String> sexSelections = new ArrayList<String>();
		sexSelections.add(context.getString(R.string.column_limitsex_male));
		sexSelections.add(context.getString(R.string.column_limitsex_female));
		sexSelections.add(context.getString(R.string.limit_no));
		return sexSelections;
	}

	public static ArrayList<String> getNeedApprovalList(Context context) {
		final ArrayList<String> needApprovalList = new ArrayList<String>();
		needApprovalList.add(context.getString(R.string.needapproval));
		needApprovalList.add(context.getString(R.string.needentapproval));
		return needApprovalList;
	}
}
