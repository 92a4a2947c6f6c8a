/*
 * A dialog that edits an ItemButtons in place: it lists the item's options as editable rows, adds
 * options up to MAX_OPTIONS, removes any beyond the first two, and sets or clears the alarm time
 * from a header row. refresh rebuilds the rows and the alarm text from the item's current state
 * after every change. The first refresh is posted 150 ms after construction, and the content stays
 * invisible until then. OK hands the item to the callback only when there are at least two options
 * and none is blank.
 */
package torsalor.up.mix.buttons;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.mix.Item;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Alarm;
import torsalor.up.util.alarm.AlarmEditor;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ResourceButton;

public class ItemButtonsEditor extends UpDialog {
		
	private final ItemButtons buttons;
	/**
	 * Header row showing the alarm state. Edit opens an AlarmEditor on the same item and refreshes
	 * when it reports back, and delete clears the time.
	 */
	private class AddAlarm extends LinearLayout {
		private final CnTextView desc = new CnTextView(context);
		private final ResourceButton edit = new ResourceButton(context, 
				new ResourceButton.ButtonResource(R.drawable.button_edit, R.drawable.button_edit_pressed), new Runnable() {
			public void run() {
				new AlarmEditor(upLayout, buttons, false, showDayOnSetAlarm, new Alarm.OnAlarmReady() {
					public void run(Alarm alarm) {
						refresh();
					}
				});
			}
		});
		private final ResourceButton delete = new ResourceButton(context, 
				new ResourceButton.ButtonResource(R.drawable.button_delete, R.drawable.button_delete_pressed), new Runnable() {
			public void run() {
				// An empty time means no alarm, so refresh shows the add hint and hides this
				// delete button.
				buttons.setTime("");
				refresh();
			}
		});
		public AddAlarm() {
			super(context);
			desc.setTextSize(15.0F);
			desc.setTextColor(Skin.COLOR);
			desc.setBackgroundColor(Color.TRANSPARENT);
			setOrientation(HORIZONTAL);
			setBackgroundColor(Color.WHITE);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(UpLayout.scale(20.0F), UpLayout.scale(15.0F), UpLayout.scale(20.0F), UpLayout.scale(15.0F));
			addView(desc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			int size = UpLayout.scale(42.0F);
			addView(delete, size, size);
			addView(edit, size, size);
		}
	}
	private final AddAlarm addAlarm;
	
	private final LinearLayout container = new LinearLayout(context);
	
	private final boolean showDayOnSetAlarm;
	
	public ItemButtonsEditor(UpLayout upLayout, ItemButtons preload, boolean showDayOnSetAlarm, final Item.OnItemReady onItemReady) {
		this(upLayout, upLayout.context.getString(R.string.task), preload, showDayOnSetAlarm, onItemReady);
	}
	
	public ItemButtonsEditor(UpLayout upLayout, String title, ItemButtons preload, boolean showDayOnSetAlarm, final Item.OnItemReady onItemReady) {
		super(upLayout, true);
		this.showDayOnSetAlarm = showDayOnSetAlarm;
		frame.title.setText(title);
		// A preloaded item is changed directly, so option edits stay on it even if the dialog is
		// closed without OK.
		buttons = (preload == null) ? new ItemButtons(upLayout.user) : preload;
		// An empty item is seeded with two placeholder options, the minimum that OK accepts.
		if (buttons.options.size() == 0) {
			buttons.options.add(new Option(context, context.getString(R.string.hint_button_option_1)));
			buttons.options.add(new Option(context, context.getString(R.string.hint_button_option_2)));
		}
		
		addAlarm = new AddAlarm();
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(addAlarm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.header.addView(new Line(context));
		
		container.setBackgroundColor(Skin.BG);
		container.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout add = new LinearLayout(context);
		add.setBackgroundColor(Skin.BG);
		add.setOrientation(LinearLayout.VERTICAL);
		int buttonSize = UpLayout.scale(64.0F);
		add.setGravity(Gravity.CENTER);
		ImageButton addOption = new ImageButton(getContext(), R.drawable.chat_attachment, new Runnable() {
			public void run() {
				// With the list at nine options, an alert is shown instead of adding a blank
				// option.
				if (buttons.options.size() >= ItemButtons.MAX_OPTIONS) {
					Alert.alert(context, R.string.hint_maxoptions);
				} else {
					buttons.options.add(new Option());
					refresh();
				}
			}
		});
		add.addView(addOption, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		
		final int paddingSize = UpLayout.scale(40.0F);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER);	
		frame.content.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, paddingSize));		
		frame.content.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, paddingSize));
		// Kept invisible until the delayed first refresh fills the rows.
		frame.content.setVisibility(View.INVISIBLE);
				
		setOk(new Runnable() {
			public void run() {
				// Without a callback, OK just closes the dialog.
				if (onItemReady == null) { dismiss(); return; }
				if (buttons.options.size() >= 2) {
					for (int i = 0; i < buttons.options.size(); i ++) {
						Option option = buttons.options.get(i);
						// A whitespace-only option text keeps the dialog open with an alert.
						if (option.text.trim().length() == 0) {
							Alert.alert(context, R.string.hint_blankoption);
							return;
						}
					}
					dismiss();
					onItemReady.run(buttons);
				} else {
					// Fewer than two options closes the dialog without handing the item back.
					dismiss();
				}
			}
		});
		
		int surpriseBottomPadding = UpLayout.scale(112.0F);
		frame.surprise.setPadding(paddingSize, 0, paddingSize, surpriseBottomPadding);
		frame.surprise.setVisibility(View.GONE);
		
		setDismissRunnable(new Runnable() {
			public void run() {
				// Hides the soft keyboard before dismissing.
				Utils.hideSoftInput(container);
				dismiss();
			}
		});
		
		new Handler().postDelayed(new Runnable() {
			public void run() {
				refresh();
				frame.content.setVisibility(View.VISIBLE);
			}
		}, 150);
	}
	
	/**
	 * Clears and rebuilds every row, so the row indices renumber after a removal. Rows 0 and 1 get
	 * no remove action and cannot be deleted. A removal drops the option by object reference and
	 * then rebuilds the rows.
	 */
	private void refresh() {
		container.removeAllViews();		
		for (int i = 0; i < buttons.options.size(); i ++) {
			final Option thisOption = buttons.options.get(i);
			Option.OptionInputer optionInputer = new Option.OptionInputer(upLayout, thisOption, i, 
					i > 0, ((i == 0) || (i == 1)) ? null : new Runnable() {
				public void run() {
					buttons.options.remove(thisOption);
					refresh();
				}
			});
			container.addView(optionInputer, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (buttons.getTime().trim().equals("")) {
			addAlarm.desc.setText(R.string.hint_buttons_add_alarm);
			addAlarm.delete.setVisibility(View.GONE);
		} else {
			String alarmDesc = (buttons.getTime());
			// With days hidden, only the second space-separated token of the time is shown. For
			// example, "D 08:30" shows "08:30".
			if (!showDayOnSetAlarm && alarmDesc.contains(" ")) alarmDesc = alarmDesc.split(" ")[1];
			addAlarm.desc.setText(context.getString(R.string.hint_buttons_show_alarm) + alarmDesc);
			addAlarm.delete.setVisibility(View.VISIBLE);
		}
	}	
}
