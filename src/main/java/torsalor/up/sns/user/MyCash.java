/*
 * Shows the cash account rows for one user, loaded page by page from the server, under a colored
 * header that shows the latest balance. loadItems builds the request and parses each returned line
 * into a CashItem. It then either replaces or extends the shared items list, and getItemView draws
 * each row through a reused CashItemView. The first entry in items is read as the current balance
 * by both the header and the title-bar menu. That menu is installed only for the signed-in user's
 * own account; its deposit, withdrawal, coupon and discount actions each reload the list when they
 * finish.
 */
package torsalor.up.sns.user;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.CoachEditor;
import torsalor.noza.column.Column;
import torsalor.noza.wxapi.PayItem;
import torsalor.noza.wxapi.WXPayEntryActivity;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.LineVertical;

public class MyCash extends UpListDialog{
	
	public static final String SHORTCUT = "torsalor:cash";
	
	/**
	 * Account whose rows are listed; null or the signed-in user's id means the user's own account.
	 * It is sent to the server as the userid argument.
	 */
	private final String userid;
	/**
	 * Rows kept in the order the server returns them; index 0 supplies the current balance, and
	 * the id of the last entry is the paging cursor.
	 */
	private final ArrayList<CashItem> items;
	private final BalanceTitle balance;
	
	public MyCash(final UpLayout upLayout, final String userid) {
		super(upLayout, R.string.nodetail, false, false, true);
		this.userid = userid;
		items = new ArrayList<CashItem>();
		balance = new BalanceTitle();
		// The same own-account test picks the title string here and decides below whether the
		// action menu is installed.
		frame.title.setText((userid == null || userid.equals(upLayout.user.id)) ? R.string.mymoney : R.string.tamoney);
		if (userid == null || userid.equals(upLayout.user.id)) {
			frame.titleLayout.setMenu(new Runnable() {
				public void run() {
					// The command list is rebuilt on every menu tap, so the balance and column
					// checks inside it read the data as it is at that moment.
					final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
					commands.add(new Dropdown.Command(R.drawable.web_money, context.getString(R.string.putmoney), new Runnable() {
						public void run() {
							new Prompt(context, context.getString(R.string.putmoney_input_hint), context.getString(R.string.putmoney_hint), "100", InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL, true, false, new Utils.StringRunnable() {
								public void run(String rtn) {
									// Rounds to two decimals: 12.345 becomes Math.round(1234.5) =
									// 1235, then 1235 / 100 = 12.35; input that cannot be parsed
									// falls back to the 0 passed here and fails the minimum check.
									float value = Utils.getFloat(rtn, 0);
									value = (float) (Math.round(value * 100) / (float) 100);
									if (value < 0.01f) {
										Alert.alert(context,R.string.putmoney_input_min);
									}
									else {
										final PayItem payItem = new PayItem(upLayout.user, value);
										WXPayEntryActivity.start(upLayout.context, payItem, new PayItem.OnPayItemReady() {
											@Override
											public void run(PayItem rtn) {
												// A null result sends nothing to the server and
												// leaves the list as it is.
												if (rtn != null) {
													// Reports the finished payment's source, ids and
													// price to the server, then reloads the list so the
													// deposit and new balance appear.
													String url = "http://app-server.example/pay/cash_deposite.php?"+upLayout.user.getUrlArgu();
													url += "&password="+upLayout.user.profile.userpassword;
													url += "&transaction_src="+rtn.transactionSrc;
													url += "&transaction_id="+rtn.transactionId;
													url += "&out_trade_no="+rtn.out_trade_no;
													url += "&price="+rtn.price;
													Progress.show(context, context.getString(R.string.waiting));
													Network.exec(upLayout.user, url, new Runnable() {
														public void run() {list.refreshData(-1);}
													});
												}
											}
										});
									}
								}
							});
						}
					}));
					commands.add(new Dropdown.Command(R.drawable.web_money, context.getString(R.string.getmoney), new Runnable() {
						public void run() {
							// Only is_coach equal to 2 reaches the refund request; 1 only shows an
							// alert, while -1 and any other value ask for confirmation before
							// opening CoachEditor.
							if (upLayout.user.profile.is_coach == 1) {
								Alert.alert(context, context.getString(R.string.cash_refund_err_coach_2));
							}
							else if (upLayout.user.profile.is_coach == -1) {
								Confirm.confirm(context, context.getString(R.string.cash_refund_err_coach_3), new Runnable() {
									public void run() {
										new CoachEditor(upLayout, null);
									}
								} , null);
							}
							else if (upLayout.user.profile.is_coach != 2) {
								Confirm.confirm(context, context.getString(R.string.cash_refund_err_coach_1), new Runnable() {
									public void run() {
										new CoachEditor(upLayout, null);
									}
								} , null);
							}
							else {
								// With no rows loaded the refund request receives a balance of 0.
								final float balance = (items.size() > 0) ? items.get(0).balance : 0;
								new MyCashRefundRequest(upLayout, balance, new Runnable() {
									public void run() {list.refreshData(0);}
								});
							}
						}
					}));
					commands.add(new Dropdown.Command(R.drawable.web_coupon, context.getString(R.string.deliver_coupon), new Runnable() {
						public void run() {
							// Needs a nonzero balance and at least one cached column where the
							// user is coach or assistant; the whole balance is then handed to
							// CouponDeliver with mode 1.
							final float balance = (items.size() > 0) ? items.get(0).balance : 0;
							if (balance != 0) {
								int myColumnTotal = 0;
								for (int i = 0; i < upLayout.user.columnCache.size(); i++) {
									final Column column = upLayout.user.columnCache.get(i);
									if (column.isCoachOrAssistant()) myColumnTotal ++;
								}
								if (myColumnTotal == 0) {
									Alert.alert(context, R.string.deliver_coupon_no_column);
									return;
								}
								final float amount = balance;
								Confirm.confirm(context, context.getString(R.string.deliver_coupon_cfm), new Runnable() {
									public void run() {
										new CouponDeliver(upLayout, 1, amount, new Runnable() {
											public void run() {list.refreshData(-1);}
										});
									}
								}, null);
							}
							else {
								Alert.alert(context, R.string.deliver_coupon_no_balance);
							}
						}
					}));
					commands.add(new Dropdown.Command(R.drawable.web_coupon, context.getString(R.string.deliver_discount), new Runnable() {
						public void run() {
							// Unlike the coupon action there is no balance check; CouponDeliver
							// gets mode 2 and the current balance, or 0 when no rows exist.
							int myColumnTotal = 0;
							for (int i = 0; i < upLayout.user.columnCache.size(); i++) {
								final Column column = upLayout.user.columnCache.get(i);
								if (column.isCoachOrAssistant()) myColumnTotal ++;
							}
							if (myColumnTotal == 0) {
								Alert.alert(context, R.string.deliver_discount_no_column);
							}
							else {
								Confirm.confirm(context, context.getString(R.string.deliver_discount_cfm), new Runnable() {
									public void run() {
										new CouponDeliver(upLayout, 2, (items.size() > 0) ? items.get(0).balance : 0, new Runnable() {
											public void run() {list.refreshData(-1);}
										});
									}
								}, null);
							}
						}
					}));
					// The title bar height is passed so the dropdown can be placed relative to the
					// bar.
					new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
				}
			});
		}
		frame.content.addView(new Line(context));
		// The balance header is added as a list header, so it scrolls with the rows and is in
		// place before the first load.
		list.addHeaderView(balance);
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "feature_my_cash");
	}
	
	@Override
	protected int getItemCount() {return items.size();}
	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = new CashItemView();
		final CashItem item = items.get(position);
		((CashItemView) convertView).set(item);
		return convertView;
	}
	@Override
	protected void loadItems(final int loadMode) {
		// loadMode decides between a fresh load, which replaces all rows, and paging, which
		// appends to them.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://app-server.example/pay/cash.php?"+upLayout.user.getUrlArgu();
		url += "&userid="+userid;
		// When paging, the server receives the id of the last row held so that it can return the
		// rows that follow it.
		if (!getNewest && items.size() > 0) {
			url += "&lastid="+items.get(items.size() - 1).id;
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			public void run(String rtn) {list.showError(rtn);}
		}, new Utils.StringListRunnable(){
			public void run(ArrayList<String> lines) {
				try {
					// Clearing happens in the reply callback rather than before the request, so
					// the old rows stay visible until new data arrives.
					if (getNewest) items.clear();
					for (int i = 0; i < lines.size(); i++) {
						final CashItem item = new CashItem(lines.get(i));
						// A line that yields no id, including one that cannot be parsed into a
						// map, is skipped.
						if (item.id != null) items.add(item);
					}
					list.refreshList();
					if (getNewest) {
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
					// -1 tells the header that no rows exist.
					balance.setBalance((items.size() > 0) ? items.get(0).balance : -1);
				}catch (Error e) {}catch (Exception e) {}
			}
		});
	}
	
	private class BalanceTitle extends LinearLayout {
		private final CnTextView title = new CnTextView(context);
		private final ImageView money;
		
		public BalanceTitle() {
			super(context);
			title.setTextSize(15);
			title.setTextColor(Color.WHITE);
			title.setBold(true);
			title.setLineSpacing(0, 1.25f);
			money = new ImageView(context);
			
			setBackgroundColor(Skin.COLORFUL);
			setGravity(Gravity.CENTER);
			setPadding(UpLayout.scale(60), UpLayout.scale(60), UpLayout.scale(60), UpLayout.scale(100));
			setOrientation(LinearLayout.VERTICAL);
			addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(money, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UpLayout.scale(120)));
		}
		
		/**
		 * -1 is a marker for no data: the help text is shown and the image hidden; any other value
		 * shows the label with the amount drawn as a bitmap by Drawables.getFloatBitmap.
		 */
		public void setBalance(float balance) {
			if (balance == -1) {
				title.setPadding(0, UpLayout.scale(40), 0, 0);
				title.setText(R.string.cash_help);
				money.setVisibility(View.GONE);
			}else {
				title.setPadding(0, 0, 0, UpLayout.scale(20));
				title.setText(R.string.currentmoney);
				money.setImageBitmap(Drawables.getFloatBitmap(context, balance));
				money.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public static class CashItem {
		public String id = null;
		public String user_id = null;
		public float value = 0;
		public float balance = 0;
		public String debt_src = null;
		public String debt_src_id = null;
		public String debt_src_extra = null;
		public String create_date = null;
		public String title = null;
		/**
		 * Reads a line of key=value pairs separated by ';'. A missing key keeps the default above,
		 * and a null map leaves every field at its default, so id stays null and loadItems skips
		 * the row. debt_src and title are passed through Encode.decode.
		 */
		public CashItem(String line) {
			final HashMap<String,String> map = Utils.string2map(line, ";", "=", false);
			if (map != null) {
				if (map.containsKey("id")) id = map.get("id");
				if (map.containsKey("user_id")) user_id = map.get("user_id");
				if (map.containsKey("debt_src")) debt_src = Encode.decode(map.get("debt_src"));
				if (map.containsKey("debt_src_id")) debt_src_id = map.get("debt_src_id");
				if (map.containsKey("debt_src_extra")) debt_src_extra = map.get("debt_src_extra");
				if (map.containsKey("create_date")) create_date = map.get("create_date");
				if (map.containsKey("value")) value = Utils.getFloat(map.get("value"), 0);
				if (map.containsKey("balance")) balance = Utils.getFloat(map.get("balance"), 0);
				if (map.containsKey("title")) title = Encode.decode(map.get("title"));
			}
		}
		
	}
	
	/**
	 * One row made of date, divider, amount, divider and balance; the amount and balance both have
	 * weight 1 and split the width left after the date.
	 */
	private class CashItemView extends LinearLayout {
		private final CnTextView date = getTextView();
		private final CnTextView value;
		private final CnTextView balance;
		
		public CashItemView() {
			super(context);
			date.setTextSize(12);
			value = getTextView();
			value.setGravity(Gravity.RIGHT);
			balance = getTextView();
			balance.setBold(true);
			balance.setGravity(Gravity.RIGHT);
			
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(new LineVertical(context));
			addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			addView(new LineVertical(context));
			addView(balance, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		
		private CnTextView getTextView() {
			final CnTextView textView = new CnTextView(context);
			textView.setPadding(UpLayout.scale(10), UpLayout.scale(5), UpLayout.scale(10), UpLayout.scale(5));
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextColor(Skin.COLOR);
			textView.setTextSize(13);
			return textView;
		}
		
		/**
		 * Views are recycled by getItemView, so every text, color and listener is set again on
		 * each call.
		 */
		private void set(final CashItem item) {
			date.setText(item.create_date);
			
			String v = String.valueOf(item.value);
			// Zero counts as incoming and gets the up arrow and red. A negative amount has its
			// minus sign removed by substring(1), gets the down arrow and turns green: -2.5
			// becomes "↓ 2.5".
			if (item.value >= 0) {
				v = "↑ "+v;
				date.setTextColor(Skin.SIGN_RED);
				value.setTextColor(Skin.SIGN_RED);
				balance.setTextColor(Skin.SIGN_RED);
			}else {
				v = "↓ "+v.substring(1);
				date.setTextColor(Skin.SIGN_GREEN);
				value.setTextColor(Skin.SIGN_GREEN);
				balance.setTextColor(Skin.SIGN_GREEN);
			}
			// Pads the text to two decimals: "3.0" becomes "3.00" and "↓ 2.5" becomes "↓ 2.50",
			// while a fraction that already has two digits is left unchanged.
			if (!v.contains(".")) {v += ".00";}
			if (v.endsWith(".0")) {v += "0";}
			if (v.substring(v.lastIndexOf(".") + 1).length() == 1) {v += "0";}
			value.setText(v);
			
			v = String.valueOf(item.balance);
			if (!v.contains(".")) {v += ".00";}
			if (v.endsWith(".0")) {v += "0";}
			if (v.substring(v.lastIndexOf(".") + 1).length() == 1) {v += "0";}
			// The balance uses the same padding and is prefixed with the R.string.yuan string.
			balance.setText(context.getString(R.string.yuan)+v);
			
			// The listener is replaced on every bind, so a tap shows the title of the row
			// currently shown in the view, with a pressed background given by Skin.BG_PRESSED.
			setOnTouchListener(new TouchListener( this, new Runnable() {
				public void run() {Alert.alert(context, item.title);}
			},null ).setBg(Skin.BG, Skin.BG_PRESSED));
		}
		
	}
	
}
