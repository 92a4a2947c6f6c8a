/*
 * Shows a random-chat dialog where the user ticks which of eight sex options they want to be
 * matched with, and asks the server for a partner. Each tick or untick edits the shared selections
 * list, rebuilds the profile's accept string from it and saves the user at once. The start button
 * checks the profile score before calling match(). match() sends the request, and on a usable
 * reply closes this dialog and opens a chat. Closing the dialog for any reason triggers a user
 * sync with empty callbacks.
 */
package torsalor.up.sns;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class Matcher extends UpDialog {
	
	/**
	 * Taken from the profile at construction and mutated in place by every CheckerLine callback.
	 * Its order is the order the accept string is written in.
	 */
	private final ArrayList<Integer> selections;
	
	public Matcher(final NozaLayout upLayout) {
		super(upLayout, true);
		
		frame.title.setText(R.string.randomchat);
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final int blank = Noza.scale(30);
		final int padding = Noza.scale(20);
		
		// The list's initial contents decide which CheckerLines start checked. Later toggles keep
		// it in step with what is shown.
		selections = upLayout.user.profile.getTargetSexList();
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		
		final LinearLayout helpFrame = new LinearLayout(context);
		helpFrame.setPadding(padding, padding, padding, 0);
		final BorderText textHelp = new BorderText(context);
		textHelp.setText(Html.fromHtml(context.getString(R.string.randomchat_hint)));
		helpFrame.addView(textHelp, params); 
		frame.content.addView(helpFrame, params);
		
		final LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setBackgroundColor(Color.TRANSPARENT);
		inner.setGravity(Gravity.CENTER_HORIZONTAL);
		inner.setPadding(0, blank, 0, blank);
		// one checkable line per sex option, separated by lines
		for (int i = 0; i < 8; i++) {
			// The value is boxed on purpose. selections.remove(in) then resolves to remove(Object)
			// and deletes the value i. With a plain int it would resolve to remove(int) and drop
			// the element at index i.
			final Integer in = new Integer(i);
			final CheckerLine line = new CheckerLine(
				context, Profile.getSexDrawable(in), Profile.getSexName(getContext(), in), new Storage.BooleanRunnable() {
					@Override
					public void run(boolean checked) {
						if (checked) {
							selections.add(in);
						} else {
							selections.remove(in);
						}
						// The accept string is rebuilt from scratch on every toggle by wrapping
						// each selection in brackets. For example, starting from [1] and checking
						// 3 gives "[1][3]", and then unchecking 1 gives "[3]".
						String newAccept = "";
						for (int i = 0; i < selections.size(); i++) {
							newAccept += "[" + selections.get(i) + "]";
						}
						upLayout.user.profile.accept = newAccept;
						upLayout.user.save();
					}
				}, selections.contains(i)
			);
			inner.addView(line, params);
			// Separators go only between rows, so 8 options get 7 lines and nothing follows the
			// last row.
			if (i < 7) inner.addView(new Line(context, Skin.TITLE_BG_PRESSED));
		}
		frame.content.addView(inner, Noza.scale(320), LayoutParams.WRAP_CONTENT);
		
		//BUTTON
		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		frame.buttons.addView(new ResourceButton(
			context, new ResourceButton.ButtonResource(R.drawable.button_start, R.drawable.button_start_pressed),
			new Runnable() {
				@Override
				public void run() {
					// Scores below 50 get an explanatory alert and no request, so match() is
					// reached only at 50 or above.
					if (upLayout.user.profile.score_access < 50) {
						Alert.alert(context, context.getString(R.string.randomchat_no_score_access));
						return;
					}
					match();
				}
			}
		), new LinearLayout.LayoutParams(Noza.scale(160), Noza.scale(60)));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		
		MobclickAgent.onEvent(getContext(), "feature_matcher");
		
		// On every dismissal, including the one match() performs before opening a chat, the edited
		// profile is synced. Both outcomes of the sync are ignored.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				upLayout.user.sync(new Runnable() {
					@Override
					public void run() { }
				}, new Storage.StringRunnable() {
					@Override
					public void run(String rtn) { }
				});
			}
		});
	}
	
	/**
	 * Refuses to start when the profile's target string is blank after trimming, meaning no option
	 * is ticked, and shows a hint instead. Otherwise it shows a progress dialog and requests a
	 * match with the user's URL arguments.
	 */
	public void match() {
		final String acceptString = upLayout.user.profile.getTargetSexString(context);
		if (acceptString.trim().equals("")) {
			Alert.alert(context, context.getString(R.string.randomchat_target_hint));
			return;
		}
		Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
		final String url = "http://user.sns-app.example/match.php?" + upLayout.user.getUrlArgu();
		upLayout.getResult(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				// Both callbacks hide the progress dialog first, so it never stays up whichever
				// path runs. This callback shows the returned text as an alert.
				Progress.hide(upLayout.getContext());
				Alert.alert(context, rtn);
			}
		}, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(upLayout.getContext());
				// A reply that yields no id only produces a toast and leaves this dialog open.
				// With an id, the dialog is dismissed before the chat starts, which also fires the
				// sync listener.
				final UserItem userItem = new UserItem(rtn);
				if (userItem.id == null) {
					Alert.toast(upLayout.getContext(), "Null user item.");
				} else {
					dismiss();
					ChatDialog.start(upLayout, userItem.id, userItem.domain, userItem.sex);
				}
			}
		});
	}
	
	/**
	 * A tappable row with an icon, a wrapping HTML label and a check mark. It owns its checked
	 * state and reports every change through the BooleanRunnable it was given.
	 */
	public static class CheckerLine extends LinearLayout {
		public boolean isChecked = false;
		public final ImageView iconView;
		public final TextView valueView;
		public final ImageView actionIcon;
		public CheckerLine(
				Context context, int icon, String text, final Storage.BooleanRunnable onChecked, boolean checked
		) {
			super(context);
			this.isChecked = checked;
			setOrientation(LinearLayout.HORIZONTAL);
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(Noza.scale(15), Noza.scale(10), Noza.scale(15), Noza.scale(10));
			iconView = new ImageView(context);
			iconView.setBackgroundColor(Color.TRANSPARENT);
			iconView.setImageResource(icon);
			addView(iconView, Noza.scale(48), Noza.scale(42));
			valueView = new TextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(15);
			valueView.setTextColor(Skin.COLOR);
			valueView.setText(Html.fromHtml(text));
			valueView.setPadding(Noza.scale(10), 0, Noza.scale(10), 0);
			valueView.setSingleLine(false);
			// Weight 1 lets the label take the space between the fixed-size icon and check mark.
			addView(valueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			actionIcon = new ImageView(context);
			actionIcon.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
			addView(actionIcon, new LinearLayout.LayoutParams(Noza.scale(36), Noza.scale(36)));
			setOnTouchListener(
				new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						// The state flips and the icon updates before the callback runs, so
						// onChecked always receives the new value.
						isChecked = !isChecked;
						actionIcon.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
						onChecked.run(isChecked);
					}
				}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED)
			);
		}
	}
	
}
