/*
 * Describes one purchase passed to the WeChat payment screen and later matched against the payment
 * server's reply. An item is built from a column phase, from a column's current phase, from a
 * plain top-up amount, or from an Intent. getIntent writes every field under an EXTRA_* key and
 * the Intent constructor reads them back, so the item can travel to WXPayEntryActivity. The public
 * transaction and coupon fields start empty and are filled once payment proceeds: WXCheck sets the
 * source and id, and compares the server's fee with getTransactionValue.
 */
package torsalor.noza.wxapi;

import android.content.Context;
import android.content.Intent;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.phase.Phase;
import torsalor.up.sns.user.User;
import torsalor.up.util.Utils;

public class PayItem {
	
	/**
	 * These keys are shared by getIntent and the Intent constructor; changing a key on one side
	 * only makes that field fall back to its read default after the round trip.
	 */
	public static final String EXTRA_TRADE_NUMBER = "pay_extra_trade_number";
	public static final String EXTRA_TRADE_ATTACH = "pay_extra_attach";
	public static final String EXTRA_TITLE = "pay_extra_title";
	public static final String EXTRA_MESSAGE = "pay_extra_message";
	public static final String EXTRA_DETAIL = "pay_extra_detail";
	public static final String EXTRA_MIX = "pay_extra_mix";
	public static final String EXTRA_PRICE = "pay_extra_price";
	public static final String EXTRA_PREVIEW = "pay_extra_preview";
	public static final String EXTRA_USER_COUPON = "pay_extra_user_coupon";
	public static final String EXTRA_DISCOUNT_LIMIT = "pay_extra_discount_limit";
	public static final String EXTRA_COUPON_LIMITATION = "pay_extra_coupon_limitation";
	
	/**
	 * out_trade_no is "userId_millis"; attach extends it to "userId_millis_column_phase_simId",
	 * and WXCheck requires the server to echo attach back unchanged.
	 */
	public final String out_trade_no, attach;
	public final String title, message, detail, mix;
	public final float price;
	/**
	 * A fraction of the price: below 0 or at least 1 means the whole price may be discounted,
	 * exactly 0 means no discount (see getMaxDiscount).
	 */
	private final float discount_limit;
	public final boolean preview, use_coupon;
	public final String coupon_limitation;
	
	/**
	 * Defaults for missing extras are price 0, discount_limit -1 (the whole price may be
	 * discounted), preview false and use_coupon true.
	 */
	public PayItem(Intent intent) {
		this.out_trade_no = intent.getStringExtra(EXTRA_TRADE_NUMBER);
		this.attach = intent.getStringExtra(EXTRA_TRADE_ATTACH);
		this.title = intent.getStringExtra(EXTRA_TITLE);
		this.message = intent.getStringExtra(EXTRA_MESSAGE);
		this.detail = intent.getStringExtra(EXTRA_DETAIL);
		this.mix = intent.getStringExtra(EXTRA_MIX);
		this.price = intent.getFloatExtra(EXTRA_PRICE, 0f);
		this.discount_limit = intent.getFloatExtra(EXTRA_DISCOUNT_LIMIT, -1);
		this.preview = intent.getBooleanExtra(EXTRA_PREVIEW, false);
		this.use_coupon = intent.getBooleanExtra(EXTRA_USER_COUPON, true);
		this.coupon_limitation = intent.getStringExtra(EXTRA_COUPON_LIMITATION);
	}
	
	/**
	 * NEW_TASK lets this start from a non-Activity context; CLEAR_TOP brings an existing
	 * WXPayEntryActivity in the task forward instead of stacking a second one.
	 */
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, WXPayEntryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_TRADE_NUMBER, this.out_trade_no);
		intent.putExtra(EXTRA_TRADE_ATTACH, this.attach);
		intent.putExtra(EXTRA_TITLE, this.title);
		intent.putExtra(EXTRA_MESSAGE, this.message);
		intent.putExtra(EXTRA_DETAIL, this.detail);
		// A null mix is sent as "", so an item rebuilt from this Intent has "" rather than null.
		intent.putExtra(EXTRA_MIX, this.mix == null ? "" : this.mix);
		intent.putExtra(EXTRA_PRICE, this.price);
		intent.putExtra(EXTRA_DISCOUNT_LIMIT, this.discount_limit);
		intent.putExtra(EXTRA_PREVIEW, this.preview);
		intent.putExtra(EXTRA_USER_COUPON, this.use_coupon);
		intent.putExtra(EXTRA_COUPON_LIMITATION, this.coupon_limitation);
		return intent;
	}
	
	/**
	 * Buys a specific phase; preview is true here, and coupons are limited to this column and
	 * phase.
	 */
	public PayItem(Column column, Phase phase) {
		this.out_trade_no = column.user.id + "_" + System.currentTimeMillis();
		this.attach = this.out_trade_no + "_" + column.id + "_" + phase.id + "_" + column.user.sim_id;
		this.title = column.user.context.getString(R.string.phase) + "(" + column.name + ")";
		// The end shown is the day after phase.end: the date is parsed at 00:00:00 and
		// 24*3600*1000 ms (one day) is added before formatting month and day.
		this.message = "<B>" + phase.getPeriodStr(column.user.context, false) + "</B>" + column.user.context.getString(R.string.pay_phase_message).replace("{end}", Utils.getChineseMonthAndDay(column.user.context, Utils.string2Timestamp(phase.end + " 00:00:00") + 24 * 3600 * 1000));
		this.detail = phase.intro == null ? "-" : phase.intro;
		this.mix = phase.mix == null ? "" : phase.mix;
		this.price = phase.price;
		this.discount_limit = phase.discount_limit;
		this.use_coupon = true;
		this.preview = true;
		this.coupon_limitation = "[column:" + column.id + "][phase:" + phase.id + "]";
	}
	
	/**
	 * Same as the phase constructor but reads the column's current_phase_* fields, sets preview
	 * false and limits coupons by coach and column instead of by phase.
	 */
	public PayItem(Column column) {
		this.out_trade_no = column.user.id + "_" + System.currentTimeMillis();
		this.attach = this.out_trade_no + "_" + column.id + "_" + column.current_phase_id + "_" + column.user.sim_id;
		this.title = column.user.context.getString(R.string.phase) + "(" + column.name + ")";
		this.message = "<B>" + column.getPhasePeriodStr(false) + "</B>" + column.user.context.getString(R.string.pay_phase_message).replace("{end}", Utils.getChineseMonthAndDay(column.user.context, Utils.string2Timestamp(column.current_phase_end + " 00:00:00") + 24 * 3600 * 1000));
		this.detail = column.current_phase_intro == null ? "-" : column.current_phase_intro;
		this.mix = column.current_phase_mix == null ? "" : column.current_phase_mix;
		this.price = column.current_phase_price;
		this.discount_limit = column.current_phase_discount_limit;
		this.use_coupon = true;
		this.preview = false;
		this.coupon_limitation = "[coach:" + column.getUserId() + "][column:" + column.id + "]";
	}

	public PayItem(User user, float price) {
		this.out_trade_no = user.id + "_" + System.currentTimeMillis();
		// "nothing" fills the column and phase slots so a top-up attach keeps the same
		// underscore-separated layout as a phase purchase.
		this.attach = this.out_trade_no + "_nothing_nothing_" + user.sim_id;
		this.title = user.context.getString(R.string.putmoney);
		this.message = user.context.getString(R.string.putmoney_hint);
		this.detail = "-";
		this.mix = null;
		this.price = price;
		this.discount_limit = 0;
		this.use_coupon = false;
		this.coupon_limitation = "";
		this.preview = false;
	}
	
	/**
	 * Rounds to two decimals: price 10 with limit 0.333 gives Math.round(333.0) = 333, returned as
	 * 3.33; the -1 default returns 10 and a top-up's 0 returns 0.
	 */
	public float getMaxDiscount() {
		if (discount_limit < 0 || discount_limit >= 1) return price;
		else if (discount_limit == 0) return 0;
		else return Math.round(price * discount_limit * 100) / 100f;
	}
	
	public String getPriceStr(Context context) {
		return Utils.getPrice(context, price);
	}
	
	/**
	 * Mutable payment results, empty until filled after construction; WXCheck sets transactionSrc
	 * and transactionId on success.
	 */
	public String transactionSrc = null;
	public String transactionId = null;
	public float transactionValue = 0;
	public String couponIds = null;
	public int couponNumber = 0;
	public float couponValue = 0;
	public float couponDiscount = 0;
	
	/**
	 * Converts to hundredths and truncates toward zero, e.g. 12.5 becomes 1250; WXCheck compares
	 * this with the server's total_fee.
	 */
	public int getTransactionValue() {
		return (int)(transactionValue * 100);
	}
	
	/**
	 * Callback given the finished item; WXCheck runs it only after every check on the server reply
	 * passes.
	 */
	public static abstract class OnPayItemReady {
		public abstract void run(PayItem item);
	}
	
}
