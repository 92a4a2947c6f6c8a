/*
 * Shows a dialog list of phases for one user, one column, or every column when neither is given.
 * The constructor sets the title and, for managers, coaches or assistants, extra actions, then
 * starts the first load. loadItems builds the query from the two filters and fetches text lines.
 * Each line is parsed into a Phase and kept in items, which feeds getItemCount and getItemView.
 * Each row is a recycled PhaseItemView that receives two callbacks: one redraws the list and one
 * reloads it from the server. When no column was given, a row looks up its phase's column on its
 * own and drops the answer if the view has since been rebound.
 */
package torsalor.noza.column.phase;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnViewer;
import torsalor.up.util.Cacher;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.AnimActionView;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.SignTextView;

public class PhaseList extends UpListDialog {

	private final String userid;
	private final Column column;
	private final ArrayList<Phase> items = new ArrayList<Phase>();
	
	public PhaseList(final UpLayout upLayout, final String userid, final Column column) {
		// The last flag is true only when neither a user nor a column filter is set.
		super(upLayout, R.string.nophase, false, false, userid == null && column == null);
		
		this.userid = userid;
		this.column = column;
		if (userid == null) {
			frame.title.setText(column == null ? R.string.all_phase : R.string.phase);
		} else {
			// The id comparison ignores case, so an id that differs from the signed-in user's only
			// in letter case still gets the "my phases" title.
			frame.title.setText(userid.equalsIgnoreCase(upLayout.user.id) ? R.string.my_phase : R.string.ta_phase);
		}
		
		// The purchase-list button needs a column, plus either the manage right or a coach or
		// assistant role.
		if (column != null && (upLayout.user.canManage || column.isCoachOrAssistant())) {
			this.setTextButton(R.string.column_purchase_list, new Runnable() {
				@Override
				public void run() {
					new PhasePurchase(upLayout, 999, null, false, column, null);
				}
			});
		}
		
		// Only coaches and assistants get the add header; the manage right alone is not enough
		// here.
		if (column != null && column.isCoachOrAssistant()) {
			list.addHeaderView(new AnimActionView(upLayout, R.drawable.add_phase, R.string.add_phase, R.string.add_phase_hint, new Runnable() {
				@Override
				public void run() {
					new PhaseEditor(upLayout, column, null, new Runnable() {
						@Override
						public void run() {
							// Once the editor finishes, the list is reloaded from the server so
							// the new phase appears.
							list.refreshData(-1);
						}
					});
				}
			}));
		}
		
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_phase_list");
	}

	@Override
	protected int getItemCount() {
		return items.size();
	}
	
	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so set must reset every property it changes.
		if (convertView == null) { convertView = new PhaseItemView(); }
		((PhaseItemView) convertView).set(column, items.get(position), new Runnable() {
			@Override
			public void run() {
				// First callback: redraw rows from the current items without fetching.
				list.refreshList();
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Second callback: fetch again, used after a phase is deleted.
				list.refreshData(-1);
			}
		}
		);
		return convertView;
	}

	@Override
	protected final void loadItems(int loadMode) {
		// getNewest means the load starts over rather than continuing after the last item.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://column.example/phase/list.php?" + upLayout.user.getUrlArgu();
		if (userid != null) { url += "&user_id=" + userid; }
		if (column != null) { url += "&column_id=" + column.id; }
		// Only the unfiltered list is paged, continuing after the last loaded item
		if (userid == null && column == null && !getNewest && items.size() > 0) { url += "&lastid=" + items.get(items.size() - 1).id; }
		
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				// On failure the returned text is shown as the list's error.
				list.showError(rtn);
			}
		},
		new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				try {
					// A further page is appended; everything else replaces the list
					if (userid == null && column == null && getNewest == false && items.size() > 0) { } else { items.clear(); }
					Phase item;
					for (int i = 0; i < lines.size(); i++) {
						item = new Phase(lines.get(i));
						// A line that parses to a null id, such as a malformed one, is skipped
						// rather than shown.
						if (item.id != null) { items.add(item); }
					}
					list.refreshList();
					list.setHeaderLastUpdate();
					
					// The view jumps to the top only when the list was replaced, so appending a
					// page keeps the scroll position.
					if (userid == null && column == null && getNewest == false && items.size() > 0) { } else { list.setSelection(0); }
				} catch (Error e) { } catch (Exception e) { }
			}
		});
	}
	
	private class PhaseItemView extends LinearLayout {
		public final ImageButton icon;
		public final SignTextView period;
		public final CnTextView price;
		public final CnTextView intro;
		public final CnTextView status;
		/**
		 * Records which phase this recycled view now shows, so a late column lookup for an earlier
		 * phase can be ignored.
		 */
		private Phase boundPhase;
		
		public PhaseItemView() {
			super(PhaseList.this.context);
			final int padding = UpLayout.scale(10);
			
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(padding, padding, padding, padding);
			
			icon = new ImageButton(PhaseList.this.context, R.drawable.sign_blank, null);
			
			period = new SignTextView(PhaseList.this.context);
			period.setTextColor(Skin.COLOR);
			period.setBackgroundColor(Color.TRANSPARENT);
			period.setTextSize(16);
			period.setBold(true);
			
			price = new CnTextView(PhaseList.this.context);
			price.setTextColor(Skin.COLOR);
			price.setBackgroundColor(Color.TRANSPARENT);
			price.setTextSize(16);
			price.setBold(true);
			
			final LinearLayout titleLayout = new LinearLayout(PhaseList.this.context);
			titleLayout.setOrientation(HORIZONTAL);
			titleLayout.setGravity(Gravity.CENTER_VERTICAL);
			titleLayout.addView(period, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			titleLayout.addView(price, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			intro = new CnTextView(PhaseList.this.context);
			intro.setTextColor(Skin.COLOR);
			intro.setBackgroundColor(Color.TRANSPARENT);
			intro.setTextSize(13);
			
			status = new CnTextView(PhaseList.this.context);
			status.setBackgroundColor(Color.TRANSPARENT);
			status.setPadding(0, UpLayout.scale(5), 0, 0);
			status.setTextSize(11);
			
			final LinearLayout layout = new LinearLayout(PhaseList.this.context);
			layout.setOrientation(VERTICAL);
			layout.setPadding(UpLayout.scale(10), 0, 0, 0);
			layout.addView(titleLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layout.addView(intro, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layout.addView(status, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			this.addView(icon, UpLayout.scale(96), UpLayout.scale(96));
			this.addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		private void set(final Column column, final Phase phase, final Runnable onRefreshList, final Runnable onRefreshData) {
			boundPhase = phase;
			final long current = System.currentTimeMillis();
			// A phase counts as started from midnight of its start day and as finished only after
			// 23:59:59 of its end day, so a phase ending today is still running until the day's
			// last second.
			final boolean started = Utils.string2Timestamp(phase.start + " 00:00:00") < current;
			final boolean finished = Utils.string2Timestamp(phase.end + " 23:59:59") < current;
			
			// Both branches set bold and colour, because a recycled view may still carry the
			// previous row's styling.
			if (finished) {
				period.setBold(false);
				price.setBold(false);
				period.setTextColor(Skin.COLOR_DARK);
				price.setTextColor(Skin.COLOR_DARK);
				intro.setTextColor(Skin.COLOR_DARK);
			} else {
				period.setBold(true);
				price.setBold(true);
				period.setTextColor(Skin.COLOR);
				price.setTextColor(Skin.COLOR);
				intro.setTextColor(Skin.COLOR);
			}
			
			period.setText(phase.getPeriodStr(PhaseList.this.context, true));
			intro.setText(phase.intro);
			price.setText(phase.getPriceStr(PhaseList.this.context));
			
			if (column != null) {
				setColumn(column, phase, onRefreshList, onRefreshData);
				setStatus(column, phase, started, finished);
			} else {
				Column.retrieve(PhaseList.this.upLayout.user, phase.column_id, new Column.OnColumnReady() {
					@Override
					public void run(Column c) {
						// The lookup finishes later; if the view has been rebound to another
						// phase, applying this column would show the wrong icon and actions.
						if (boundPhase != phase) { return; }
						setColumn(c, phase, onRefreshList, onRefreshData);
						setStatus(c, phase, started, finished);
					}
				});
			}
		}
		
		private void setStatus(final Column column, final Phase phase, final boolean started, final boolean finished) {
			// For managers, coaches and assistants, uncleared purchases take priority over the
			// time-based status; the {n} placeholder becomes the pending count, e.g. 3.
			if ((PhaseList.this.upLayout.user.canManage || column.isCoachOrAssistant()) && phase.pending_clear > 0) {
				status.setTextColor(Skin.SIGN_RED);
				status.setBold(true);
				status.setText(getContext().getString(R.string.purchase_not_cleared).replace("{n}", phase.pending_clear + ""));
			} else {
				// Checks run in order: not started, then finished, otherwise running in bold.
				if (!started) {
					status.setTextColor(Skin.COLOR);
					status.setBold(false);
					status.setText(R.string.task_status_early);
				} else if (finished) {
					status.setTextColor(Skin.COLOR_DARK);
					status.setBold(false);
					status.setText(R.string.task_status_finished);
				} else {
					status.setTextColor(Skin.COLOR);
					status.setBold(true);
					status.setText(R.string.task_status_normal);
				}
			}
		}
		
		private void setColumn(final Column column, final Phase phase, final Runnable onRefreshList, final Runnable onRefreshData) {
			// The icon shows the column's image and opens that column when tapped.
			Cacher.setRectIcon(PhaseList.this.upLayout.user, icon, column.icon);
			icon.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					ColumnViewer.open(upLayout, column, null);
				}
			});
			
			// A tap opens the phase preview; the second handler opens a menu with a delete entry.
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					new PhasePreview(upLayout, column, phase, onRefreshList);
				}
			}, new Utils.OnMotionEvent() {
				@Override
				public void run(MotionEvent event) {
					final MenuList menu = new MenuList(context);
					menu.addLine(R.string.delete, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							// Deletion runs only after confirmation; the request sends both column
							// id and phase id, then onRefreshData reloads the list.
							Confirm.confirm(context, R.string.cfm_delete, new Runnable() {
								@Override
								public void run() {
									String url = "http://column.example/phase/remove.php?" + upLayout.user.getUrlArgu();
									url += "&column_id=" + column.id;
									url += "&phaseid=" + phase.id;
									Network.exec(upLayout.user, url, onRefreshData);
								}
							}, null);
						}
					});
					Menu.show(menu);
				}
			}).setBg(Skin.BG, Skin.BG_PRESSED));
		}
	}
}
