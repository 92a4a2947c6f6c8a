/*
 * Shows a paged list of coupon refund requests fetched from a server, in one of two modes: pending
 * requests that a manager can approve or deny, or finished requests with their outcome. loadItems
 * builds the request URL, parses each returned line into a CouponRefundItem and refreshes the
 * list, while getItemView recycles CouponRefundItemView rows and binds an item to each. In pending
 * mode, approving or denying calls changeStatus on the item. When that server call completes, the
 * item is removed from the shared items list and the list is redrawn. The finished flag, fixed at
 * construction, decides both the URL and which controls every row builds.
 */
package torsalor.noza.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.phase.PhasePurchase;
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
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.CnTextView;

public class CouponRefundQueue extends UpListDialog {

	public static final String SHORTCUT = "torsalor:couponrefundqueue";

	/**
	 * Fixed for the dialog's lifetime, so a recycled row always has the controls that set expects
	 * for this mode.
	 */
	private final boolean finished;
	/**
	 * Kept in server order. It is shared by the loader, the adapter methods and the row click
	 * handlers, which remove entries after a status change.
	 */
	private final ArrayList<CouponRefundItem> items;

	public CouponRefundQueue(UpLayout upLayout, boolean finished) {
		super(upLayout, R.string.nocouponrefundrequest, false, false, true);
		this.finished = finished;
		items = new ArrayList<CouponRefundItem>();
		frame.title.setText(finished ? R.string.coupon_refund_queue_finished
				: R.string.coupon_refund_queue);
		list.setDividerHeight(0);
		list.refreshData(150);
	}

	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// A reused row is simply rebound through set, which rewrites its fields and click handlers
		// for the new item.
		if (convertView == null) {
			convertView = new CouponRefundItemView();
		}
		final CouponRefundItem item = items.get(position);
		((CouponRefundItemView) convertView).set(item);
		return convertView;
	}

	@Override
	protected final void loadItems(int loadMode) {
		// True means a refresh from the top: on success the list is cleared and scrolled to the
		// start. False means the next page is appended.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "https://user.service.example/pay/coupon_refund_queue.php?"
				+ upLayout.user.getUrlArgu();
		if (finished)
			url += "&finished=true";
		// When loading older entries, continue after the last loaded request
		if (!getNewest && items.size() > 0) {
			// For example, with loaded ids 30, 29 and 28, the request carries lastid=28. With an
			// empty list no lastid is sent, so the first page is fetched.
			url += "&lastid=" + items.get(items.size() - 1).id;
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(final String rtn) {
				// On failure the error text is shown and the already loaded items stay as they
				// were.
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				try {
					// Clearing happens only inside the success callback, so a failed refresh never
					// empties the list.
					if (getNewest)
						items.clear();
					for (int i = 0; i < lines.size(); i++) {
						final CouponRefundItem item = new CouponRefundItem(
								lines.get(i));
						// Lines whose map has no id are dropped; this includes lines where
						// string2map returned null.
						if (item.id != null)
							items.add(item);
					}
					list.refreshList();
					if (getNewest) {
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * One refund request. Any key absent from the server line leaves its field at the default of
	 * null or 0.
	 */
	public static class CouponRefundItem {
		public String id = null;
		public String coupon_id = null;
		public String user_id = null;
		public String transaction_src = null;
		public float transaction_value = 0;
		public String transaction_id = null;
		public String out_trade_no = null;
		public String request_date = null;
		public int finished = 0;
		public String finish_date = null;
		public String finish_manager = null;
		public String deny_reason = null;

		/**
		 * For example, "id=12;user_id=5;finished=0" gives id "12", user_id "5" and finished 0,
		 * with the rest left at their defaults. The free-text fields pass through Encode.decode,
		 * while the ids are taken as they arrive.
		 */
		public CouponRefundItem(String line) {
			final HashMap<String, String> map = Utils.string2map(line, ";",
					"=", false);
			if (map == null)
				return;
			if (map.containsKey("id"))
				id = map.get("id");
			if (map.containsKey("coupon_id"))
				coupon_id = map.get("coupon_id");
			if (map.containsKey("user_id"))
				user_id = map.get("user_id");
			if (map.containsKey("transaction_src"))
				transaction_src = Encode.decode(map.get("transaction_src"));
			if (map.containsKey("transaction_value"))
				transaction_value = Utils.getFloat(map.get("transaction_value"),
						0);
			if (map.containsKey("transaction_id"))
				transaction_id = map.get("transaction_id");
			if (map.containsKey("out_trade_no"))
				out_trade_no = Encode.decode(map.get("out_trade_no"));
			if (map.containsKey("request_date"))
				request_date = Encode.decode(map.get("request_date"));
			// set shows 1 as a completed refund and -1 as a denial; any other value is shown as an
			// error line.
			if (map.containsKey("finished"))
				finished = Utils.getInt(map.get("finished"), 0);
			if (map.containsKey("finish_date"))
				finish_date = Encode.decode(map.get("finish_date"));
			if (map.containsKey("finish_manager"))
				finish_manager = Encode.decode(map.get("finish_manager"));
			if (map.containsKey("deny_reason"))
				deny_reason = Encode.decode(map.get("deny_reason"));
		}

		/**
		 * Sends the new status for this request's id. The local fields change only in the callback
		 * after Network.exec, so the row keeps its old state until the server call completes.
		 */
		public void changeStatus(User manager, final int finished,
				final String extra, final Runnable onReady) {
			String url = "https://user.service.example/pay/coupon_refund_status.php?"
					+ manager.getUrlArgu();
			url += "&refund_id=" + id;
			url += "&finished=" + finished;
			// An empty string is not null, so approving with "" still sends an empty extra.
			if (extra != null)
				url += "&extra=" + Encode.encode(extra);
			Progress.show(manager.context, manager.context.getString(R.string.waiting));
			Network.exec(manager, url, new Runnable() {
				@Override
				public void run() {
					// The qualified name is needed because the parameter finished shadows the
					// field.
					CouponRefundItem.this.finished = finished;
					if (extra != null)
						deny_reason = extra;
					if (onReady != null)
						onReady.run();
				}
			});
		}
	}

	/**
	 * One list row. Which result widget it builds depends on the dialog's finished flag.
	 */
	private class CouponRefundItemView extends FrameLayout {
		final Block block = new Block(context);
		final CnTextView id = PhasePurchase.getTextView(context);
		final CnTextView user = PhasePurchase.getTextView(context);
		final CnTextView date;
		final CnTextView value;
		final CnTextView transactionId;
		final CnTextView outTradeNo;
		final CnTextView couponId;
		final UserProfile.YesNoLight process;
		final CnTextView finish;
		/**
		 * The item from the latest call to set. The asynchronous user lookup compares against it.
		 */
		private CouponRefundItem boundItem;

		public CouponRefundItemView() {
			super(CouponRefundQueue.this.context);
			user.setTextColor(Skin.COLORFUL);
			date = PhasePurchase.getTextView(CouponRefundQueue.this.context);
			value = PhasePurchase.getTextView(CouponRefundQueue.this.context);
			transactionId = PhasePurchase
					.getTextView(CouponRefundQueue.this.context);
			transactionId.setBold(true);
			outTradeNo = PhasePurchase
					.getTextView(CouponRefundQueue.this.context);
			outTradeNo.setBold(true);
			couponId = PhasePurchase
					.getTextView(CouponRefundQueue.this.context);
			block.inner.setOrientation(LinearLayout.VERTICAL);
			block.inner.addView(user);
			block.inner.addView(id);
			block.inner.addView(couponId);
			block.inner.addView(date);
			block.inner.addView(value);
			block.inner.addView(transactionId);
			block.inner.addView(outTradeNo);
			// Exactly one of finish and process is created. set checks the same flag, so it only
			// touches the one that exists.
			if (finished) {
				process = null;
				finish = new CnTextView(CouponRefundQueue.this.context);
				finish.setBackgroundColor(Skin.BG_LIGHT);
				finish.setPadding(UpLayout.scale(10), UpLayout.scale(10),
						UpLayout.scale(10), UpLayout.scale(10));
				finish.setTextColor(Skin.COLOR);
				finish.setTextSize(15);
				finish.setBold(true);
				block.addView(new Blank(CouponRefundQueue.this.context,
						UpLayout.scale(8)));
				block.addView(finish, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			} else {
				finish = null;
				// The runnables passed here do nothing; set attaches the real per-item handlers
				// through setClickRunnable.
				process = new UserProfile.YesNoLight(
						CouponRefundQueue.this.context,
						CouponRefundQueue.this.context.getString(R.string.refunded),
						new Runnable() {
							@Override
							public void run() {
							}
						}, CouponRefundQueue.this.context.getString(R.string.refund_deny),
						new Runnable() {
							@Override
							public void run() {
							}
						});
				block.addView(new Blank(CouponRefundQueue.this.context,
						UpLayout.scale(8)));
				block.addView(process, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			setBackgroundColor(Skin.BG);
			// Bottom padding is 0, and the list's divider height is also 0, so rows are separated
			// only by this top padding.
			setPadding(UpLayout.scale(10), UpLayout.scale(10),
					UpLayout.scale(10), 0);
			addView(block, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		public void set(final CouponRefundItem item) {
			id.setText(CouponRefundQueue.this.context
					.getString(R.string.request_id) + item.id);
			date.setText(CouponRefundQueue.this.context
					.getString(R.string.request_date) + item.request_date);
			value.setText(CouponRefundQueue.this.context
					.getString(R.string.couponrefund_value)
					+ item.transaction_value);
			transactionId.setText(CouponRefundQueue.this.context
					.getString(R.string.transaction_id) + item.transaction_id);
			outTradeNo.setText(CouponRefundQueue.this.context
					.getString(R.string.out_trade_no) + item.out_trade_no);
			couponId.setText(CouponRefundQueue.this.context
					.getString(R.string.coupon_id) + item.coupon_id);
			boundItem = item;
			// The lookup may complete after this row has been rebound to another item.
			UserItem.retrieve(upLayout.user, item.user_id,
					new UserItem.OnUserItemReady() {
						@Override
						public void run(final UserItem userItem) {
							// If a row is bound to request A and then recycled for B before A's
							// lookup returns, boundItem is B, so A's result is ignored.
							if (boundItem != item)
								return;
							user.setText(CouponRefundQueue.this.context
									.getString(R.string.request_user)
									+ (userItem == null ? item.user_id
											: userItem.profile.username));
							user.setOnTouchListener(new TouchListener(user,
									new Runnable() {
										@Override
										public void run() {
											if (userItem != null)
												UserProfile.open(
														CouponRefundQueue.this.upLayout,
														userItem, false, false,
														null);
										}
									}, null).setBg(Skin.BG_LIGHT,
									Skin.BG_PRESSED));
						}
					});
			if (finished) {
				if (item.finished == 1) {
					finish.setTextColor(Skin.COLOR);
					finish.setText(CouponRefundQueue.this.context
							.getString(R.string.refund_date) + item.finish_date);
				} else if (item.finished == -1) {
					finish.setTextColor(Skin.SIGN_RED);
					finish.setText(CouponRefundQueue.this.context
							.getString(R.string.refund_deny_date)
							+ item.finish_date + "\r\n" + item.deny_reason);
				} else {
					finish.setTextColor(Skin.SIGN_RED);
					finish.setText("Error occured.");
				}
			} else {
				// The handlers are replaced on every bind, so a recycled row acts on its current
				// item.
				process.confirm.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						Confirm.confirm(context,
								CouponRefundQueue.this.context.getString(R.string.refund_queue_cfm),
								new Runnable() {
									@Override
									public void run() {
										// Approving sends status 1 with an empty extra, and only
										// after the confirmation dialog is accepted.
										item.changeStatus(upLayout.user, 1, "",
												new Runnable() {
													@Override
													public void run() {
														// Removing the item after the server call succeeds
														// makes its row leave the pending list.
														items.remove(item);
														list.refreshList();
													}
												});
									}
								}, null);
					}
				});
				process.cancel.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						new Prompt(CouponRefundQueue.this.context,
								CouponRefundQueue.this.context.getString(R.string.hint_inputdenyreason),
								null, "", new Utils.StringRunnable() {
									@Override
									public void run(String rtn) {
										// Denying sends status -1 with the prompt text as extra,
										// which also becomes the item's deny_reason.
										item.changeStatus(upLayout.user, -1,
												rtn, new Runnable() {
													@Override
													public void run() {
														items.remove(item);
														list.refreshList();
													}
												});
									}
								});
					}
				});
			}
		}
	}

}
