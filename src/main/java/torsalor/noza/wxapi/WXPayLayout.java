/*
 * Builds the payment screen: a fixed title bar that runs onBack, then a scrolling column with the
 * PayItem's intro block and one or two payment buttons. The coupon button appears only when
 * payItem.use_coupon is set. It opens MyCoupon, copies the chosen coupon summary into payItem and
 * then runs onPay. The WeChat button runs onPay directly, leaving payItem's coupon fields as they
 * were. The UpLayout sync and refresh hooks are empty, so the screen is built once in the
 * constructor.
 */
package torsalor.noza.wxapi;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.noza.R;
import torsalor.up.sns.user.MyCoupon;
import torsalor.up.sns.user.User;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.TextButton;

/**
 * The screen of WXPayEntryActivity: what is bought, and paying with coupons (the rest by WeChat)
 * or with WeChat alone. onPay runs once the coupon fields of the PayItem are final.
 */
public class WXPayLayout extends UpLayout {
	
	public WXPayLayout(User user, final PayItem payItem, final Runnable onBack, final Runnable onPay) {
		super(user);
		final UpDialog.TitleLayout title = new UpDialog.TitleLayout(context);
		title.back.icon.setImageResource(R.drawable.menu_back);
		title.setBack(onBack);
		title.title.setText(payItem.title);
		
		final int padding = scale(20);
		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		content.addView(new IntroLayout(context, payItem), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Without use_coupon, neither the coupon button nor the gap before it is added, so the
		// intro is followed only by a gap and the WeChat button.
		if (payItem.use_coupon) {
			content.addView(new Blank(context, padding));
			content.addView(new TextButton(context, context.getString(R.string.pay_coupon), 16, Color.WHITE, Skin.COLORFUL, Skin.TITLE_BG_PRESSED, new Runnable() {
				@Override
				public void run() {
					// MyCoupon reads the price, the largest discount and the limitation through
					// these getters, which read payItem when called, not when the callback is
					// made.
					new MyCoupon(WXPayLayout.this, WXPayLayout.this.user.id, false, new MyCoupon.OnCouponSelected() {
						@Override
						public void run(MyCoupon.CouponSummary summary) {
							// All four coupon fields are written before onPay runs, so onPay finds
							// a complete selection, and payment goes on straight after choosing
							// with no tap on the WeChat button.
							payItem.couponIds = summary.ids;
							payItem.couponNumber = summary.couponNumber;
							payItem.couponValue = summary.couponValue;
							payItem.couponDiscount = summary.discount;
							onPay.run();
						}
						@Override
						public float getPrice() {
							return payItem.price;
						}
						@Override
						public float getMaxDiscount() {
							return payItem.getMaxDiscount();
						}
						@Override
						public String getLimitation() {
							return payItem.coupon_limitation;
						}
					});
				}
			}), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(80)));
		}
		content.addView(new Blank(context, padding));
		// Here onPay runs with whatever coupon fields payItem already holds.
		content.addView(new TextButton(context, context.getString(R.string.pay_wx), 16, Color.WHITE, Skin.COLORFUL, Skin.TITLE_BG_PRESSED, onPay),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(80)));
		
		final ScrollView scroll = new ScrollView(context);
		scroll.addView(content);
		final LinearLayout frame = new LinearLayout(context);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(72)));
		// A height of 0 with weight 1 gives the scroll view all the height left below the 72-unit
		// title, so a long intro scrolls while the title stays put.
		frame.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		addView(frame);
	}
	
	@Override
	public void sync() {
	}
	
	@Override
	public void refreshPending() {
	}
	
	@Override
	public void refreshMain() {
	}
	
	@Override
	public void refreshSign() {
	}
	
	/**
	 * Title, message (html), detail, price and order number of a PayItem.
	 */
	public static class IntroLayout extends LinearLayout {
		
		public IntroLayout(Context context, PayItem payItem) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Skin.BG);
			final int padding = UpLayout.scale(15);
			setPadding(padding, padding, padding, padding);
			
			// The preview hint, when present, comes before the title line.
			if (payItem.preview) addLine(context.getString(R.string.pay_preview_hint), 12, Skin.COLOR_DARK, false);
			addLine(payItem.title, 16, Skin.COLOR, true);
			// The message line starts with empty text and is then given payItem.message through
			// setHtml, not setText.
			final CnTextView message = addLine("", 14, Skin.COLOR, false);
			message.setHtml(payItem.message);
			addLine(payItem.detail, 13, Skin.COLOR_DARK, false);
			addLine(context.getString(R.string.payment_price) + ": " + payItem.getPriceStr(context), 16, Skin.COLORFUL, true);
			addLine(context.getString(R.string.payment_out_trade_no) + ": " + payItem.out_trade_no, 11, Skin.COLOR_DARK, false);
		}
		
		/**
		 * Each line spans the full width, with 5 scaled units above and below. The view is
		 * returned so a caller can set its content further, as the message line does.
		 */
		private CnTextView addLine(String text, int size, int color, boolean bold) {
			final CnTextView line = new CnTextView(getContext());
			line.setBackgroundColor(Color.TRANSPARENT);
			line.setTextSize(size);
			line.setTextColor(color);
			line.setBold(bold);
			line.setText(text);
			line.setPadding(0, UpLayout.scale(5), 0, UpLayout.scale(5));
			addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			return line;
		}
		
	}
	
}
