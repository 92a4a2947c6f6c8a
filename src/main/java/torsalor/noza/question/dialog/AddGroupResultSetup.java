/*
 * Edits one GroupResult, a score range picked on two numeric wheels plus a description typed in an
 * emoji-capable input. The constructor seeds the wheels and text from result.from, result.to and
 * result.desc. The confirm button writes the chosen values back into that same result object and
 * passes it to onDismiss. The emoji selector lives in frame.buttons. The smiley button toggles it,
 * and back closes it before dismissing the dialog.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.GroupResult;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.EmojiInputer;
import torsalor.up.standard.layout.EmojiSelectorLayout;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.WheelView;

public class AddGroupResultSetup extends UpDialog {
	
	final WheelView start;
	final WheelView end;
	final EmojiInputer message;
	final EmojiSelectorLayout emojiSelector;
	
	/**
	 * range holds the lowest and highest score in range[0] and range[1]. result is changed in
	 * place, and only when confirm is pressed.
	 */
	public AddGroupResultSetup(NozaLayout upLayout, final int[] range, final GroupResult result, final GroupResult.OnGroupResultReady onDismiss) {
		super(upLayout, false);
		
		frame.title.setText(R.string.question_group_setresult);
		
		start = new WheelView(context, 18);
		// The start wheel lists range[0] up to range[1].
		start.setAdapter(new WheelView.NumericWheelAdapter(range[0], range[1]));
		start.setCyclic(true);
		// The wheel index is the score minus range[0], clamped at 0. With range [10, 100], a from
		// of 20 selects index 10, and a from of 5 selects index 0, which shows 10.
		start.setCurrentItem(Math.max(0, result.from - range[0]));
		// The listener is attached after setCurrentItem, so that call cannot invoke it while end
		// is still unassigned.
		start.addChangingListener(new WheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue is an index, so the end wheel is rebuilt from the chosen score upward.
				// With range [10, 100] and start at index 5, the end wheel lists 15 to 100.
				end.setAdapter(new WheelView.NumericWheelAdapter(newValue + range[0], range[1]));
			}
		});
		
		end = new WheelView(context, 18);
		end.setAdapter(new WheelView.NumericWheelAdapter(range[0], range[1]));
		end.setCyclic(true);
		end.setCurrentItem(Math.max(0, result.to - range[0]));
		end.addChangingListener(new WheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {}
		});		
		
		ImageView from = new ImageView(context);
		from.setImageResource(R.drawable.go_back);
		ImageView to = new ImageView(context);
		to.setImageResource(R.drawable.go_forward);
		
		CnTextView hint = new CnTextView(context);
		hint.setTextSize(14);
		hint.setTextColor(Skin.COLOR);
		hint.setGravity(Gravity.CENTER);
		hint.setText(R.string.question_group_result_score);
		
		LinearLayout score = new LinearLayout(context);
		score.setBackgroundColor(Color.TRANSPARENT);
		score.setOrientation(LinearLayout.HORIZONTAL);
		score.setGravity(Gravity.CENTER_VERTICAL);
		// Start wheel, back arrow, weighted hint filling the remaining width, forward arrow, end
		// wheel.
		score.addView(start, new LinearLayout.LayoutParams(Noza.scale(90), LinearLayout.LayoutParams.WRAP_CONTENT));
		score.addView(from, new LinearLayout.LayoutParams(Noza.scale(56), Noza.scale(56)));
		score.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		score.addView(to, new LinearLayout.LayoutParams(Noza.scale(56), Noza.scale(56)));
		score.addView(end, new LinearLayout.LayoutParams(Noza.scale(90), LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The first runnable hides the emoji panel and shows the closed smiley. The second toggles
		// the panel: when hidden, it focuses the input, hides the keyboard and reveals the panel
		// 150 ms later; when shown, it hides it.
		message = new EmojiInputer(context, null, new Runnable() {
			@Override
			public void run() {
				frame.buttons.setVisibility(View.GONE);
				message.smiley.setImageResource(R.drawable.chat_smiley_close);
				message.paint.setColor(Skin.COLORFUL);
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (frame.buttons.getVisibility() == View.GONE) {
					message.requestFocus();				
    				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    		    	imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
    		    	new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							frame.buttons.setVisibility(View.VISIBLE);
							message.smiley.setImageResource(R.drawable.chat_smiley_open);
							message.paint.setColor(Skin.SMILEY_LINE);
						}
					}, 150);
				} else {
					frame.buttons.setVisibility(View.GONE);
					message.smiley.setImageResource(R.drawable.chat_smiley_close);
					message.paint.setColor(Skin.COLORFUL);
				}				
			}
		});
		
		message.paint.setColor(Skin.COLORFUL);
		message.input.setHint(R.string.hint_content);
		message.input.setSingleLine(false);
		message.input.setMaxLines(10000);
		message.input.setLineSpacing(Noza.scale(8), 1);
		message.input.setSelectAllOnFocus(false);
		// The input starts invisible and appears 150 ms after construction.
		message.setVisibility(View.INVISIBLE);
		message.input.setText(result.desc);
		
		final int padding = Noza.scale(30);
		
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(score, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(new Line(context));
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		setRectButtonInFooter(new ResourceButton.ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
		    	
				// The dialog is dismissed first; the result fields are then filled, and onDismiss
				// receives the updated object.
				dismiss();
				result.desc = message.input.getText().toString();
				// Scores are read from the wheels' displayed text, not their indices. After the
				// start wheel rebuilds the end wheel, end index 0 may show 15 rather than
				// range[0].
				result.from = Utilities.getInt(start.getCurrentItemText(), range[0]);
				result.to = Utilities.getInt(end.getCurrentItemText(), range[1]);
				if (onDismiss != null) onDismiss.run(result);
			}
		});
		
		emojiSelector = new EmojiSelectorLayout(upLayout, new Storage.StringRunnable() {
			@Override
			public void run(String smiley) {
				try {
					// The emoji is inserted at the cursor and the cursor moves past it; a cursor
					// at 4 and a two-character smiley leave it at 6.
					int start = message.input.getSelectionStart();
					Editable editable = message.input.getText();
					editable.insert(start, smiley);
					message.input.setText(editable);
					message.input.setSelection(start + smiley.length());
				} catch (Exception e) {}
			}
		});
		frame.buttons.addView(emojiSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The emoji panel starts hidden.
		frame.buttons.setVisibility(View.GONE);
		
		this.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				// With the panel open, back only closes it; a second back dismisses the dialog.
				if (frame.buttons.getVisibility() == View.VISIBLE) {
					frame.buttons.setVisibility(View.GONE);
					message.smiley.setImageResource(R.drawable.chat_smiley_close);
					message.paint.setColor(Skin.COLORFUL);
				} else {
					dismiss();
				}
			}
		});
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				message.setVisibility(View.VISIBLE);
			}
		}, 150);
	}
}
