/*
 * Builds a labeled text field: a colored title cell, the edit field and an optional square button
 * sit in one horizontal row, with a hidden help text below it. The constructor assembles
 * everything, and the chainable setters afterwards only adjust the edit field, the button art or
 * the help text. When the runnable is null no button is created, so setButtonResource then does
 * nothing. getText returns the trimmed contents of the edit field.
 */
package torsalor.up.standard.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.layout.ResourceButton.ButtonResource;

@SuppressLint("ViewConstructor")
public class InputerWithOption extends LinearLayout {
	
	private final CnTextView title;
	public final Inputer edit;
	private final CnTextView hint;
	/**
	 * Null when the constructor got no runnable, which is why setButtonResource checks it before
	 * use.
	 */
	private final ResourceButton pick;
	
	public InputerWithOption(Context context, int titleId, String defaultText, Runnable runnable) {
		this(context, titleId, defaultText, runnable, true);
	}
	
	public InputerWithOption(Context context, int titleId, String defaultText, Runnable runnable, boolean visible) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(LinearLayout.VERTICAL);
		final int padding = Noza.scale(5);
		setPadding(padding, padding, padding, padding);
		
		final LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.setGravity(Gravity.BOTTOM);
		
		title = new CnTextView(context);
		title.setTextSize(13);
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Skin.COLORFUL);
		title.setPadding(padding, Noza.scale(7), padding, Noza.scale(7));
		title.setGravity(Gravity.CENTER);
		title.setText(titleId);
		
		edit = new Inputer(context);
		edit.setSingleLine(true);
		edit.setTextSize(15);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		edit.setHintTextColor(Skin.COLOR_DARK);
		edit.setHint(titleId);
		edit.setSelectAllOnFocus(false);
		// A null or whitespace-only default is skipped, so the field stays empty and shows the
		// title string as its hint rather than blank spaces.
		if (defaultText != null && defaultText.trim().length() > 0) edit.setText(defaultText);
		
		hint = new CnTextView(context);
		hint.setSingleLine(false);
		hint.setTextSize(11);
		hint.setTextColor(Skin.COLOR_DARK);
		hint.setVisibility(View.GONE);
		
		// The title column is a fixed 120 units wide, and the edit field gets weight 1 so it takes
		// all the width left after the title, the gap and the button.
		mainLayout.addView(title, new LinearLayout.LayoutParams(Noza.scale(120), LayoutParams.WRAP_CONTENT));
		mainLayout.addView(new Blank(context, Noza.scale(10), 10, 0));
		mainLayout.addView(edit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		// The help text's padding lines it up under the edit field: 130 is the 120 title plus its
		// 10 gap, and the right padding of 52 is the 42 button plus its 10 gap.
		if (runnable != null) {
			pick = new ResourceButton(context, new ButtonResource(R.drawable.button_bottom, R.drawable.button_bottom_pressed), runnable);
			mainLayout.addView(new Blank(context, Noza.scale(10), 10, 0));
			mainLayout.addView(pick, Noza.scale(42), Noza.scale(42));
			hint.setPadding(Noza.scale(130), Noza.scale(5), Noza.scale(52), 0);
		} else {
			pick = null;
			hint.setPadding(Noza.scale(135), Noza.scale(5), 0, 0);
		}
		
		this.addView(mainLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(hint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// With visible set to true the view starts INVISIBLE and appears after 300 ms; with false
		// it shows at once. new Handler() binds to the calling thread's Looper, so the constructor
		// must run on a thread that has one.
		if (visible == true) {
			setVisibility(View.INVISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.VISIBLE);
				}
			}, 300);
		}
	}
	
	public void setText(int textId) {
		edit.setText(textId);
	}
	
	public void setText(String text) {
		edit.setText(text);
	}
	
	/**
	 * Trimmed, so callers never see leading or trailing spaces and an all-space entry reads as
	 * empty.
	 */
	public String getText() {
		return edit.getText().toString().trim();
	}
	
	public InputerWithOption setButtonResource(ButtonResource resource) {
		if (pick != null) pick.setButtonResource(resource);
		return this;
	}
	
	public InputerWithOption setSingleLine(boolean singleLine) {
		edit.setSingleLine(singleLine);
		return this;
	}
	
	/**
	 * Only the edit field is disabled, so typing is blocked while the pick button stays usable.
	 */
	public InputerWithOption setSelectOnly() {
		edit.setEnabled(false);
		return this;
	}
	
	public InputerWithOption setInputType(int type) {
		edit.setInputType(type);
		return this;
	}
	
	public InputerWithOption setHintText(String text) {
		edit.setHint(text);
		return this;
	}
	
	/**
	 * The text is parsed as HTML, so markup renders and a literal '<' or '&' must be escaped. The
	 * help line starts GONE and is revealed here.
	 */
	@SuppressWarnings("deprecation")
	public InputerWithOption setHelp(String text) {
		hint.setText(Html.fromHtml(text));
		hint.setVisibility(View.VISIBLE);
		return this;
	}
	
}
