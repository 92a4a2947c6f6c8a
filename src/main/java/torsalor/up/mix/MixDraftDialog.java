/*
 * Shows the current user's saved mix drafts in a list dialog, with a tag filter button in the
 * title bar. loadItems rereads the draft index and then refreshes the list on the UI thread.
 * getItemView binds each visible row to the entry at that position in the filtered list. Tapping a
 * row opens the draft and hands it to onSelected. The row's other handler opens a menu to add,
 * edit or remove the tag or to delete the draft, and each change goes through MixDraft before the
 * list is refreshed. Changing the filter only refilters the entries already in memory.
 */
package torsalor.up.mix;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.TextButton;

public class MixDraftDialog extends UpListDialog {

	private final MixDraft mixDraft;
	private final Mix.OnMixReady onSelected;
	
	private final TextButton filter;
	public MixDraftDialog(final UpLayout upLayout, final Mix.OnMixReady onSelected) {
		super(upLayout, R.string.nodraft, false, false, false);
		this.onSelected = onSelected;
		frame.title.setText(R.string.draftbox);
		
		// The dropdown is rebuilt on each press from the current tags, with a check mark on the
		// active choice; mixDraft is assigned later in the constructor, but it is only read when
		// the button is pressed.
		filter = new TextButton(context, context.getString(R.string.all), 13, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(!mixDraft.hasFilter() ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.all), new Runnable() {
					@Override
					public void run() {
						if (mixDraft.hasFilter()) setFilter(null);
					}
				}));
				final ArrayList<String> tags = mixDraft.getTags();
				final String cTag = mixDraft.getFilterTag();
				for (int i = 0; i < tags.size(); i++) {
					final String tag = tags.get(i);
					commands.add(new Dropdown.Command(tag.equals(cTag) ? R.drawable.sign_ok : R.drawable.sign_blank, tag, new Runnable() {
						@Override
						public void run() {
							// cTag is captured when the dropdown is built, so picking the tag
							// already in effect does nothing.
							if (!tag.equals(cTag)) setFilter(tag);
						}
					}));
				}
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		final int padding = UpLayout.scale(12);
		filter.setPadding(padding, padding, padding * 2, padding);
		frame.titleLayout.addView(filter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		
		mixDraft = new MixDraft(upLayout.user);
				
		// While a filter is active, a dismiss first clears it back to all drafts; only a second
		// dismiss closes the dialog.
		this.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (mixDraft.hasFilter()) {
					setFilter(null);
				} else {
					dismiss();
				}
			}
		});
		this.list.refreshData(-1);
		
		// For a forbidden user the dialog is closed right after construction.
		if (upLayout.user.isForbidden()) dismiss();
	}
	
	@Override
	public int getItemCount() {
		return mixDraft.size();
	}
	
	/**
	 * Row view: a 64-scaled icon, then the title above a footer that holds the save date and an
	 * optional tag label.
	 */
	public class HistoryItemView extends LinearLayout {
	
		private final ImageView icon;
		private final CnTextView title;
		private final CnTextView date;
		private final CnTextView tag;
		
		
		public HistoryItemView() {
			super(context);
			
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			final int padding = UpLayout.scale(10);
			this.setPadding(padding, padding, padding, padding);
		
			icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			icon.setImageResource(R.drawable.file_txt);
		
			final LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setPadding(padding, 0, 0, 0);
			
			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(15f);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine(false);
			title.setText(R.string.waiting);
			
			date = new CnTextView(context);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(12f);
			date.setTextColor(Skin.COLOR_DARK);
			date.setSingleLine(false);
			date.setText("");
			
			tag = new CnTextView(context);
			tag.setBackgroundColor(Color.TRANSPARENT);
			tag.setTextSize(12f);
			tag.setTextColor(Skin.COLORFUL);
			tag.setSingleLine(false);
			tag.setText("");
			tag.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
			
			final LinearLayout footer = new LinearLayout(context);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setGravity(Gravity.CENTER_VERTICAL);
			
			footer.addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			footer.addView(tag, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			this.addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(64), UpLayout.scale(64)));
			this.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			this.setClickable(true);
		}
	
		/**
		 * Rebinds the row to an entry and replaces its touch handlers each time, since getItemView
		 * reuses rows.
		 */
		public void set(final MixDraft.MixDraftItem item) {
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					final Mix mix = item.getMix(upLayout.user);
					// A missing file, a failed parse or a mix whose size is zero shows an error
					// and keeps the dialog open.
					if (mix == null || mix.size() <= 0) {
						Alert.alert(upLayout.context, R.string.open_draft_error);
						return;
					}
					dismiss();
					onSelected.run(mix);
				}
			}, new Utils.OnMotionEvent(){
				@Override
				public void run(MotionEvent event) {
					final MenuList menu = new MenuList(context);
					menu.addLine((item.tag == null || item.tag.trim().equals("")) ? R.string.label_add : R.string.label_edit, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							new Prompt(context, context.getString(R.string.label_input_hint), null, item.tag, InputType.TYPE_CLASS_TEXT, true, false, new Utils.StringRunnable() {
								@Override
								public void run(String text) {
									// Blank input is ignored, so a tag can only be cleared through
									// the delete-tag entry, which passes null.
									if (text.trim().length() != 0) {
										mixDraft.setTag(item.title, text);
										list.refreshData(-1);
									}
								}
							});
						}
					});
					// Delete-tag is offered only when the entry has a non-blank tag.
					if (item.tag != null && item.tag.trim().length() > 0) {
						menu.addLine(R.string.label_delete, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								Confirm.confirm(context, context.getString(R.string.label_delete_cfm), new Runnable() {
									@Override
									public void run() {
										mixDraft.setTag(item.title, null);
										list.refreshData(-1);
									}
								}, null);
							}
						});
					}
					menu.addLine(R.string.delete, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
								@Override
								public void run() {
									mixDraft.remove(item.title);
									list.refreshData(-1);
								}
							}, null);
						}
					});
					Menu.show(menu);
				}
			}).setBg(Color.TRANSPARENT, Color.LTGRAY));
			
			title.setText(item.title);
			// The date is built from the entry's millisecond save time; an entry whose index line
			// had no valid timestamp holds 0.
			date.setText(Utils.string2Before(context, Utils.getStandardTime(item.timestamp)));
			if (item.tag != null && item.tag.trim().length() != 0) {
				tag.setText(item.tag);
				// Tapping the tag label filters the list to that tag.
				tag.setOnTouchListener(new TouchListener(tag, new Runnable() {
					@Override
					public void run() {
						setFilter(item.tag);
					}
				}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
				tag.setVisibility(View.VISIBLE);
			} else {
				tag.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused; any binding error is shown as a toast and the view is
		// returned as it is.
		if (convertView == null) convertView = new HistoryItemView();
		try {
			((HistoryItemView)convertView).set(mixDraft.get(position));
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}	
		return convertView;
	}
	
	@Override
	protected final void loadItems(final int loadMode) {
		mixDraft.read();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				list.setHeaderLastUpdate();
				list.refreshList();
			}
		});
	}
	
	/**
	 * A null or blank tag labels the button with the all text; the list is redrawn from the
	 * in-memory entries without rereading the index.
	 */
	private void setFilter(String tag) {
		filter.setText((tag == null || tag.trim().length() == 0) ? context.getString(R.string.all) : tag);
		mixDraft.setFilterTag(tag);
		list.setHeaderLastUpdate();
		list.refreshList();
	}
}
