/*
 * Shows a paged list dialog of purchase records fetched from the server. The records can be
 * filtered by a status code and by one of three things: a user (as buyer or as column owner), a
 * phase, or a column. The constructor picks the title and an optional action button from whichever
 * filter was given. loadItems builds the query with the same arguments and parses each returned
 * line into a PurchaseItem. Each row is a PurchaseItemView. Its set method fills the fields and
 * resolves user and column names asynchronously. refreshStatus then picks the status text and the
 * visible buttons from the item's cleared code and the viewer's role. Each button calls
 * changeStatus, which posts the new code and then re-runs refreshStatus for that row.
 */
package torsalor.noza.column.phase;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnViewer;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ResourceButton;
import torsalor.up.util.layout.TextButton;

public class PhasePurchase extends UpListDialog {
	public final static String SHORTCUT = "torsalor:phasepurchase";
	/**
	 * Status filter for the query; STATUS_NONE leaves the status parameter out of the request.
	 */
	private final int status;
	/**
	 * Used only as a "no filter" marker for the status field, never as a cleared value of an item.
	 */
	public final static int STATUS_NONE = 999;
	/**
	 * Cleared codes stored in PurchaseItem.cleared; refreshStatus treats 0 and any code not listed
	 * here as pending.
	 */
	public final static int STATUS_PENDING = 0;
	public final static int STATUS_CLEARED = 1;
	public final static int STATUS_COMPLAIN = -1;
	public final static int STATUS_MANAGER_FREEZE = -2;
	public final static int STATUS_RETURN = -3;
	public final static int STATUS_COMPLAIN_COACH_RETURN = -4;
	public final static int STATUS_COMPLAIN_MANAGER_RETURN = -5;
	public final static int STATUS_FREEZE_MANAGER_RETURN = -6;

	private final String userid;
	private final Column column;
	private final Phase phase;
	/**
	 * Only meaningful when userid is set: true sends userid as column_user (the owner's income),
	 * false sends it as user_id (the buyer's payments).
	 */
	private final boolean byColumnUser;

	public PhasePurchase(final UpLayout upLayout, final int status,
			final String userid, final boolean byColumnUser,
			final Column column, final Phase phase) {
		// Empty-list text is "no payment" only for a buyer's own list; column-owner, phase and
		// column lists all show "no income".
		super(upLayout, ((userid != null && !byColumnUser) ? R.string.nopayment
				: R.string.noincome), false, false, true);
		this.status = status;
		this.userid = userid;
		this.column = column;
		this.phase = phase;
		this.byColumnUser = byColumnUser;
		// Created before list.refreshData below, since getItemCount, getItemView and loadItems all
		// read it.
		items = new ArrayList<PurchaseItem>();

		// A complaint status filter overrides every other title. loadItems still adds the userid,
		// phase or column filters independently, so a complaint list can also be narrowed by user.
		if (status == STATUS_COMPLAIN) {
			frame.title.setText(context
					.getString(R.string.column_purchase_complained));
		} else if (userid != null) {
			if (byColumnUser) {
				if (userid.equals(upLayout.user.id)) {
					frame.title.setText(context
							.getString(R.string.my_coach_purchase_list));
					// Only a column owner viewing their own income gets this button; it closes
					// this dialog and opens PhaseList for the current user.
					setTextButton(R.string.request_liquidation,
							new Runnable() {
								@Override
								public void run() {
									dismiss();
									new PhaseList(upLayout, upLayout.user.id,
											null);
								}
							});
				} else
					frame.title.setText(context
							.getString(R.string.ta_coach_purchase_list));
			} else if (userid.equals(upLayout.user.id)) {
				frame.title.setText(context
						.getString(R.string.my_purchase_list));
			} else
				frame.title.setText(context.getString(R.string.ta_purchase_list));
		} else if (column != null && phase != null) {
			frame.title.setText(context
					.getString(R.string.phase_purchase_list)
					+ "("
					+ phase.getPeriodStr(context, false) + ")");

			// Coaches and assistants of the column can request liquidation of this phase. After
			// confirmation, the column and phase ids are sent to the server, and the list reloads
			// when the call succeeds.
			if (column.isCoachOrAssistant())
				setRectButton(new ResourceButton.ButtonResource(R.drawable.button_liquidation,
						R.drawable.button_liquidation_pressed),
						new Runnable() {
							@Override
							public void run() {
								Confirm.confirm(context, context
										.getString(R.string.cfm_liquidation),
										new Runnable() {
											@Override
											public void run() {
												String url = "https://follow.app.example/"
														+ "purchase_clear.php?"
														+ upLayout.user.getUrlArgu();
												url += "&column_id=" + column.id;
												url += "&phase_id=" + phase.id;
												Progress.show(context, context
														.getString(R.string.waiting));
												Network.exec(upLayout.user, url,
														new Runnable() {
															@Override
															public void run() {
																list.refreshData(-1);
															}
														});
											}
										}, null);
							}
						});

		} else if (column != null) {
			frame.title.setText(context.getString(R.string.column_purchase_list)
					+ "(" + column.name + ")");
		} else
			frame.title.setText("Invalid arguments.");

		// Logs an analytics event each time the dialog is built.
		MobclickAgent.onEvent(getContext(), "dialog_phase_purchase");
		// Rows make their own gaps through the top padding in PurchaseItemView, so no divider is
		// drawn.
		list.setDividerHeight(0);
		list.refreshData(150);
	}

	/**
	 * One row of the list. getItemView reuses it across items, so every child view is created once
	 * here and refilled by set.
	 */
	private class PurchaseItemView extends FrameLayout {
		final Block block = new Block(context);
		final CnTextView userView = getTextView(context);
		final CnTextView columnView;
		final CnTextView phase;
		final CnTextView value;
		final CnTextView discount;
		final CnTextView date;
		final CnTextView status;
		final TextButton button1;
		final TextButton button2;
		final LinearLayout buttons;

		public PurchaseItemView() {
			super(context);
			userView.setTextColor(Skin.COLORFUL);
			columnView = getTextView(context);
			columnView.setTextColor(Skin.COLORFUL);
			phase = getTextView(context);
			phase.setTextColor(Skin.COLORFUL);
			value = getTextView(context);
			discount = getTextView(context);
			date = getTextView(context);
			status = getTextView(context);
			status.setTextSize(11);

			// Placeholder click actions; refreshStatus sets the real runnable and label before
			// making a button visible.
			button1 = new TextButton(context, "", 13, Skin.COLORFUL, Color.TRANSPARENT, Color.LTGRAY, new Runnable() {
				@Override
				public void run() {
				}
			});
			button1.setPadding(UpLayout.scale(10), UpLayout.scale(5),
					UpLayout.scale(10), UpLayout.scale(5));
			button2 = new TextButton(context, "", 13, Skin.COLORFUL, Color.TRANSPARENT, Color.LTGRAY, new Runnable() {
				@Override
				public void run() {
				}
			});
			button2.setPadding(UpLayout.scale(10), UpLayout.scale(5),
					UpLayout.scale(10), UpLayout.scale(5));
			buttons = new LinearLayout(context);
			buttons.setBackgroundColor(Color.TRANSPARENT);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			// Both buttons sit in one horizontal row aligned to the right.
			buttons.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			buttons.setPadding(UpLayout.scale(10), 0, UpLayout.scale(10), 0);
			buttons.addView(button1, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			buttons.addView(button2, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			block.inner.setOrientation(LinearLayout.VERTICAL);
			block.inner.addView(userView);
			block.inner.addView(columnView);
			block.inner.addView(phase);
			block.inner.addView(value);
			block.inner.addView(discount);
			block.inner.addView(date);
			block.inner.addView(status);
			block.inner.addView(buttons);

			setBackgroundColor(Skin.BG);
			// Padding on the left, top and right only, so stacked rows are separated by exactly
			// one top gap.
			setPadding(UpLayout.scale(10), UpLayout.scale(10),
					UpLayout.scale(10), 0);
			addView(block, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Fills the plain text fields first, then resolves the user and the column asynchronously,
		 * and finally sets the status line and buttons.
		 */
		private void set(final PurchaseItem item) {
			date.setText(context.getString(R.string.time_) + item.purchase_date);
			phase.setText(context.getString(R.string.phase_)
					+ item.getPeriodStr(context));
			value.setText(context.getString(R.string.price_)
					+ Utils.getPrice(context, item.phase_price));

			discount.setText(context.getString(R.string.discount_)
					+ Utils.getPrice(context, item.coupon_discount));

			// If the lookup returns null, the raw user_id is shown and tapping does nothing; a
			// resolved user opens their profile.
			UserItem.retrieve(upLayout.user, item.user_id, new UserItem.OnUserItemReady() {
				@Override
				public void run(final UserItem userItem) {
					userView.setText(context.getString(R.string.user_)
							+ (userItem == null ? item.user_id
									: userItem.profile.username));
					userView.setOnTouchListener(new TouchListener(userView,
							new Runnable() {
								@Override
								public void run() {
									if (userItem != null)UserProfile.open(upLayout,
											userItem, false, false, null);
								}
							}, null));
				}
			});

			// When the column resolves, its text opens the column viewer. The phase text fetches
			// the phase and then opens its preview.
			Column.retrieve(upLayout.user, item.column_id,
					new Column.OnColumnReady() {
						@Override
						public void run(final Column column) {
							columnView.setText(context
									.getString(R.string.column_)
									+ (column == null ? item.column_id
											: column.name));
							if (column != null) {
								columnView.setOnTouchListener(new TouchListener(
										columnView, new Runnable() {
											@Override
											public void run() {
												ColumnViewer.open(upLayout,
														column, null);
											}
										}, null));
								phase.setOnTouchListener(new TouchListener(
										phase, new Runnable() {
											@Override
											public void run() {
												Phase.retrieve(upLayout.user,
														item.phase_id,
														new Phase.OnPhaseReady() {
															@Override
															public void run(final Phase phase) {
																new PhasePreview(
																		upLayout,
																		column,
																		phase,
																		null);
															}
														});
											}
										}, null));
							} else {
								// Clears listeners explicitly because a reused view may still hold
								// touch handlers from the item it showed before.
								columnView.setOnTouchListener(null);
								phase.setOnTouchListener(null);
								columnView.setClickable(false);
								phase.setClickable(false);
							}
						}
					});

			// refreshStatus is called here and again after every successful status change, so the
			// row updates without reloading the whole list.
			refreshStatus(item);
		}

		/**
		 * Picks the text and buttons from the cleared code. Within each code, the checks run in
		 * order: manager (canManage), then column owner, then buyer, so a manager who also owns
		 * the column gets the manager actions. Example: with cleared = -1, a manager gets "cancel
		 * complaint" (back to 0) and "return" (-5); the owner gets only "return" (-4); the buyer
		 * gets only "cancel complaint"; anyone else sees no buttons.
		 */
		private void refreshStatus(final PurchaseItem item) {
			// Separates the status label from the reason or the liquidation id in the same text
			// line.
			String splitter = " ## ";
			if (item.cleared == STATUS_COMPLAIN) {
				status.setText(context.getString(R.string.pay_cleared_compain)
						+ splitter + context.getString(R.string.reason_)
						+ item.clear_deny_reason);
				// Managers get two actions here, so both buttons are shown; the return action asks
				// for confirmation first.
				if (upLayout.user.canManage) {
					button1.setText(R.string.complain_cancel);
					button1.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							item.changeStatus(upLayout.user, STATUS_PENDING,
									null, new Runnable() {
										@Override
										public void run() {
											refreshStatus(item);
										}
									});
						}
					});
					button2.setText(R.string.return_to_user);
					button2.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							Confirm.confirm(context, context
									.getString(R.string.pay_cleared_return_cfm),
									new Runnable() {
										@Override
										public void run() {
											item.changeStatus(upLayout.user,
													STATUS_COMPLAIN_MANAGER_RETURN, null,
													new Runnable() {
														@Override
														public void run() {
															refreshStatus(item);
														}
													});
										}
									}, null);
						}
					});
					button1.setVisibility(View.VISIBLE);
					button2.setVisibility(View.VISIBLE);
					buttons.setVisibility(View.VISIBLE);
				} else if (upLayout.user.id.equals(item.column_user)) {
					button2.setText(R.string.return_to_user);
					button2.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							Confirm.confirm(context, context
									.getString(R.string.pay_cleared_return_cfm),
									new Runnable() {
										@Override
										public void run() {
											item.changeStatus(upLayout.user,
													STATUS_COMPLAIN_COACH_RETURN, null,
													new Runnable() {
														@Override
														public void run() {
															refreshStatus(item);
														}
													});
										}
									}, null);
						}
					});
					// Only one action is available, so button1 is hidden; its earlier runnable
					// stays attached but cannot be tapped.
					button1.setVisibility(View.GONE);
					button2.setVisibility(View.VISIBLE);
					buttons.setVisibility(View.VISIBLE);
				} else if (upLayout.user.id.equals(item.user_id)) {
					button2.setText(R.string.complain_cancel);
					button2.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							item.changeStatus(upLayout.user, STATUS_PENDING,
									null, new Runnable() {
										@Override
										public void run() {
											refreshStatus(item);
										}
									});
						}
					});
					button1.setVisibility(View.GONE);
					button2.setVisibility(View.VISIBLE);
					buttons.setVisibility(View.VISIBLE);
				} else
					buttons.setVisibility(View.GONE);
			} else if (item.cleared == STATUS_MANAGER_FREEZE) {
				status.setText(context.getString(R.string.pay_cleared_freeze)
						+ splitter + context.getString(R.string.reason_)
						+ item.clear_deny_reason);
				if (upLayout.user.canManage) {
					button1.setText(R.string.freeze_cancel);
					button1.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							item.changeStatus(upLayout.user, STATUS_PENDING,
									null, new Runnable() {
										@Override
										public void run() {
											refreshStatus(item);
										}
									});
						}
					});
					button2.setText(R.string.return_to_user);
					button2.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							Confirm.confirm(context, context
									.getString(R.string.pay_cleared_return_cfm),
									new Runnable() {
										@Override
										public void run() {
											item.changeStatus(upLayout.user,
													STATUS_FREEZE_MANAGER_RETURN, null,
													new Runnable() {
														@Override
														public void run() {
															refreshStatus(item);
														}
													});
										}
									}, null);
						}
					});
					button1.setVisibility(View.VISIBLE);
					button2.setVisibility(View.VISIBLE);
					buttons.setVisibility(View.VISIBLE);
				} else
					buttons.setVisibility(View.GONE);
			} else if (item.cleared == STATUS_RETURN) {
				status.setText(context.getString(R.string.pay_cleared_return));
				buttons.setVisibility(View.GONE);
			} else if (item.cleared == STATUS_COMPLAIN_COACH_RETURN) {
				status.setText(context
						.getString(R.string.pay_cleared_complain_coach_return)
						+ splitter
						+ context.getString(R.string.reason_)
						+ item.clear_deny_reason);
				buttons.setVisibility(View.GONE);
			} else if (item.cleared == STATUS_COMPLAIN_MANAGER_RETURN) {
				status.setText(context
						.getString(R.string.pay_cleared_complain_manager_return)
						+ splitter
						+ context.getString(R.string.reason_)
						+ item.clear_deny_reason);
				buttons.setVisibility(View.GONE);
			} else if (item.cleared == STATUS_FREEZE_MANAGER_RETURN) {
				status.setText(context
						.getString(R.string.pay_cleared_freeze_manager_return)
						+ splitter
						+ context.getString(R.string.reason_)
						+ item.clear_deny_reason);
				buttons.setVisibility(View.GONE);
			} else if (item.cleared == STATUS_CLEARED) {
				status.setText(context.getString(R.string.pay_cleared_finished)
						+ splitter
						+ context.getString(R.string.liquidation_id)
						+ item.clear_cash_id);
				buttons.setVisibility(View.GONE);
			} else {
				status.setText(context.getString(R.string.pay_cleared_pending));
				if (upLayout.user.canManage) {
					button2.setText(R.string.freeze);
					button2.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							// The text typed in the prompt is sent as the freeze reason; on
							// success, changeStatus stores it as clear_deny_reason, which the
							// frozen-status text then shows.
							new Prompt(context, context
									.getString(R.string.hint_freeze), null, "",
									new Utils.StringRunnable() {
										@Override
										public void run(final String rtn) {
											item.changeStatus(upLayout.user,
													STATUS_MANAGER_FREEZE, rtn,
													new Runnable() {
														@Override
														public void run() {
															refreshStatus(item);
														}
													});
										}
									});
						}
					});
					button1.setVisibility(View.GONE);
					button2.setVisibility(View.VISIBLE);
					buttons.setVisibility(View.VISIBLE);
				} else if (upLayout.user.id.equals(item.column_user)) {
					// The column owner can return a pending payment directly with code -3, after
					// confirmation.
					button2.setText(R.string.return_to_user);
					button2.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							Confirm.confirm(context, context
									.getString(R.string.pay_cleared_return_cfm),
									new Runnable() {
										@Override
										public void run() {
											item.changeStatus(upLayout.user,
													STATUS_RETURN, null,
													new Runnable() {
														@Override
														public void run() {
															refreshStatus(item);
														}
													});
										}
									}, null);
						}
					});
					button1.setVisibility(View.GONE);
					button2.setVisibility(View.VISIBLE);
					buttons.setVisibility(View.VISIBLE);
				} else if (upLayout.user.id.equals(item.user_id)) {
					// The buyer can complain; their text becomes the reason shown under the
					// complained status.
					button2.setText(R.string.complain_);
					button2.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							new Prompt(context, context
									.getString(R.string.hint_complain_),
									context.getString(R.string.hint_complain_message), "",
									new Utils.StringRunnable() {
										@Override
										public void run(final String rtn) {
											item.changeStatus(upLayout.user,
													STATUS_COMPLAIN, rtn,
													new Runnable() {
														@Override
														public void run() {
															refreshStatus(item);
														}
													});
										}
									});
						}
					});
					button1.setVisibility(View.GONE);
					button2.setVisibility(View.VISIBLE);
					buttons.setVisibility(View.VISIBLE);
				} else
					buttons.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Kept in server order; the id of the last element is the paging cursor for the next load.
	 */
	private final ArrayList<PurchaseItem> items;

	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Builds a new row view only when the list has none to recycle.
		if (convertView == null)
			convertView = new PurchaseItemView();
		PurchaseItem item = items.get(position);
		((PurchaseItemView) convertView).set(item);
		return convertView;
	}

	@Override
	protected final void loadItems(final int loadMode) {
		// true means the list is replaced with the newest page; false means the next page is
		// appended after the current items.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "https://follow.app.example/" + "purchase_list.php?"
				+ upLayout.user.getUrlArgu();
		if (status != STATUS_NONE)
			url += "&status=" + status;

		// Same filter order as the title: userid first, then phase, then column. The phase filter
		// is sent without the column id.
		if (userid != null) {
			if (byColumnUser)
				url += "&column_user=" + userid;
			else
				url += "&user_id=" + userid;
		} else if (column != null && phase != null) {
			url += "&phase_id=" + phase.id;
		} else if (column != null) {
			url += "&column_id=" + column.id;
		}
		// Paging: continue after the last loaded item
		if (!getNewest && items.size() > 0)
			url += "&lastid=" + items.get(items.size() - 1).id;

		// On failure, the error text is shown in the list and the loaded items are left as they
		// were.
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(final String rtn) {
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(final ArrayList<String> lines) {
				try {
					// Cleared only inside the success handler, so a failed refresh keeps the rows
					// already shown.
					if (getNewest)
						items.clear();
					for (int i = 0; i < lines.size(); i++) {
						final PurchaseItem item = new PurchaseItem(lines.get(i));
						// Lines that yield no id, such as blank or unparsable lines, are skipped.
						if (item.id != null)
							items.add(item);
					}
					list.refreshList();
					// Only a fresh load updates the header time and scrolls back to the top;
					// appended pages keep the scroll position.
					if (getNewest) {
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
				} catch (final Exception e) {
				} catch (final Error e) {
				}
			}
		});
	}

	/**
	 * Shared row text style; callers override the color or size where needed.
	 */
	public static CnTextView getTextView(final Context context) {
		final CnTextView rtn = new CnTextView(context);
		rtn.setPadding(0, UpLayout.scale(3), 0, UpLayout.scale(3));
		rtn.setBackgroundColor(Color.TRANSPARENT);
		rtn.setTextColor(Skin.COLOR);
		rtn.setTextSize(13);
		return rtn;
	}

	/**
	 * One purchase parsed from a line of key=value pairs separated by ';'. A missing key keeps its
	 * default: null for strings, 0 for numbers, and so 0 (pending) for cleared.
	 */
	public static class PurchaseItem {
		public String id = null;
		public String user_id = null;
		public String column_id = null;
		public String column_user = null;
		public String phase_id = null;
		public String phase_start = null;
		public String phase_end = null;
		public String purchase_date = null;
		public float phase_price = 0;
		public int cleared = 0;
		public String clear_cash_id = null;
		public String clear_request_date = null;
		public String clear_request_user = null;
		public String clear_deny_reason = null;
		public String transaction_src = null;
		public float transaction_value = 0;
		public float coupon_value = 0;
		public float coupon_discount = 0;

		public PurchaseItem(final String line) {
			final HashMap<String, String> map = Utils.string2map(line, ";",
					"=", false);
			// A null map leaves id null, and loadItems then drops the item.
			if (map != null) {
				if (map.containsKey("id"))
					id = map.get("id");
				if (map.containsKey("user_id"))
					user_id = map.get("user_id");
				if (map.containsKey("column_id"))
					column_id = map.get("column_id");
				if (map.containsKey("column_user"))
					column_user = map.get("column_user");
				if (map.containsKey("phase_id"))
					phase_id = map.get("phase_id");
				// Dates and free-text fields go through Encode.decode, while ids are taken as
				// sent.
				if (map.containsKey("phase_start"))
					phase_start = Encode.decode(map.get("phase_start"));
				if (map.containsKey("phase_end"))
					phase_end = Encode.decode(map.get("phase_end"));
				if (map.containsKey("purchase_date"))
					purchase_date = Encode.decode(map.get("purchase_date"));
				// Numbers are parsed with 0 passed as the fallback value.
				if (map.containsKey("phase_price"))
					phase_price = Utils.getFloat(map.get("phase_price"), 0);
				if (map.containsKey("cleared"))
					cleared = Utils.getInt(map.get("cleared"), 0);
				if (map.containsKey("clear_cash_id"))
					clear_cash_id = Encode.decode(map.get("clear_cash_id"));
				if (map.containsKey("clear_request_date"))
					clear_request_date = Encode.decode(map
							.get("clear_request_date"));
				if (map.containsKey("clear_request_user"))
					clear_request_user = Encode.decode(map
							.get("clear_request_user"));
				if (map.containsKey("clear_deny_reason"))
					clear_deny_reason = Encode.decode(map
							.get("clear_deny_reason"));
				if (map.containsKey("transaction_src"))
					transaction_src = Encode.decode(map.get("transaction_src"));
				if (map.containsKey("transaction_value"))
					transaction_value = Utils.getFloat(
							map.get("transaction_value"), 0);
				if (map.containsKey("coupon_value"))
					coupon_value = Utils.getFloat(map.get("coupon_value"), 0);
				if (map.containsKey("coupon_discount"))
					coupon_discount = Utils.getFloat(map.get("coupon_discount"),
							0);
			}
		}

		/**
		 * Appends midnight to the start and end dates, turns each into a timestamp, and joins
		 * their month-and-day forms with "~".
		 */
		public String getPeriodStr(final Context context) {
			return Utils.getChineseMonthAndDay(context,
					Utils.string2Timestamp(phase_start + " 00:00:00"))
					+ "~"
					+ Utils.getChineseMonthAndDay(context,
							Utils.string2Timestamp(phase_end + " 00:00:00"));
		}

		/**
		 * Shows a progress dialog, then resolves the column so its name can go into the request
		 * with the purchase id, the new code and the optional encoded extra. The local fields
		 * change only in the success callback, so a failed request leaves the item unchanged.
		 */
		public void changeStatus(final User user, final int cleared,
				final String extra, final Runnable onReady) {
			Progress.show(user.context, user.context.getString(R.string.waiting));
			Column.retrieve(user, column_id, new Column.OnColumnReady() {
				@Override
				public void run(final Column column) {
					String url = "https://follow.app.example/"
							+ "purchase_status.php?" + user.getUrlArgu();
					url += "&purchase_id=" + id;
					url += "&column_name=" + Encode.encode(column.name);
					url += "&cleared=" + cleared;
					if (extra != null)
						url += "&extra=" + Encode.encode(extra);
					Network.exec(user, url, new Runnable() {
						@Override
						public void run() {
							PurchaseItem.this.cleared = cleared;
							// A null extra keeps the previous reason; for example, cancelling a
							// complaint back to pending keeps the old complaint text, which the
							// pending status line does not display.
							if (extra != null)
								PurchaseItem.this.clear_deny_reason = extra;
							if (onReady != null)
								onReady.run();
						}
					});
				}
			});
		}
	}
}
