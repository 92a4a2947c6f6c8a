/*
 * Shows a dialog for editing the options of a single-choice item, working directly on that item's
 * own options list. A missing item is replaced by a new one tied to the layout's user, and an
 * empty list gets three default options. refresh rebuilds one input row per option after each add
 * or remove. The OK action checks the list and hands the item to the callback.
 */
package torsalor.up.mix.choice;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.mix.Item;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.ImageButton;

public class ItemSingleChoiceEditor extends UpDialog {
	
	private final ItemSingleChoice choices;
	private final LinearLayout container;
	
	public ItemSingleChoiceEditor(final UpLayout upLayout, ItemSingleChoice choice, final Item.OnItemReady onReady) {
		super(upLayout, true);
		frame.title.setText(R.string.singlechoice);
		
		// Adds and removes change the passed item's list in place, so they persist even if the
		// dialog is closed without OK.
		choices = (choice == null ? new ItemSingleChoice(upLayout.user) : choice);
		if (choices.options.size() == 0) {
			choices.options.add(new Option(context, context.getString(R.string.option_supportme)));
			choices.options.add(new Option(context, context.getString(R.string.option_beatme)));
			choices.options.add(new Option(context, context.getString(R.string.option_tellme)));
		}
		final int padding = UpLayout.scale(20);
		container = new LinearLayout(context);
		container.setBackgroundColor(Skin.BG);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(padding, padding, padding, padding);
		
		final LinearLayout add = new LinearLayout(context);
		add.setBackgroundColor(Skin.BG);
		add.setPadding(0, 0, 0, padding);
		add.setGravity(Gravity.CENTER);
		add.addView(
			new ImageButton(getContext(), R.drawable.chat_attachment, new Runnable() {
				@Override
				public void run() {
					// Caps the list at MAX_OPTIONS (9), which matches the number of rows the view
					// builds in advance.
					if (choices.options.size() >= ItemSingleChoice.MAX_OPTIONS) {
						Alert.alert(context, R.string.hint_maxoptions);
					} else {
						choices.options.add(new Option());
						refresh();
					}
				}
			}), new LinearLayout.LayoutParams(UpLayout.scale(64), UpLayout.scale(64))
		);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER);
		frame.content.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
		frame.content.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setOk(new Runnable() {
			@Override
			public void run() {
				// With no callback, or with fewer than two options, OK only closes the dialog.
				// Only a list of two or more options, none of them blank, reaches onReady.
				if (onReady == null) {
					dismiss();
				} else if (choices.options.size() < 2) {
					dismiss();
				} else {
					for(int i = 0; i < choices.options.size(); i++) {
						final Option o = choices.options.get(i);
						// The first blank option ends the check with an alert and leaves the
						// dialog open for correction.
						if (o.text.trim().length() == 0) {
							Alert.alert(context, R.string.hint_blankoption);
							return;
						}
					}
					dismiss();
					onReady.run(choices);
				}
			}
		});
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(112));
		frame.surprise.setVisibility(View.GONE);
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				// Hides the soft keyboard tied to the container before the dialog goes away.
				Utils.hideSoftInput(container);
				dismiss();
			}
		});
		refresh();
	}
	
	private void refresh() {
		// Rebuilds every row from scratch so each row's position matches the list after an add or
		// remove.
		container.removeAllViews();
		for(int position = 0; position < choices.options.size(); position++) {
			final Option option = choices.options.get(position);
			// Rows 0 and 1 get no delete action, so from here the list cannot drop below two
			// options. Every other row removes its own Option object from the list and then
			// redraws.
			final Option.OptionInputer view = new Option.OptionInputer(upLayout, option, position, true, position == 0 || position == 1 ? null : new Runnable() {
				@Override
				public void run() {
					choices.options.remove(option);
					refresh();
				}
			});
			container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
