/*
 * Builds an account dialog of tappable rows, in groups split by spacers. The rows open the current
 * user's cash, coupons, phases, coach purchase list and own purchase list. Each handler passes
 * upLayout.user.id to the screen it opens. Dismissal runs the caller's optional callback and then
 * requests garbage collection, and construction logs an analytics event.
 */
package torsalor.up.sns.user;

import android.content.DialogInterface;
import android.view.Gravity;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.noza.column.phase.PhaseList;
import torsalor.noza.column.phase.PhasePurchase;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ListLine;

public class MyAccount extends UpDialog {
	
	public static void open(UpLayout layout, Runnable onDismiss) {
		new MyAccount(layout, onDismiss);
	}
	
	private MyAccount(final UpLayout layout, final Runnable onDismiss) {
		super(layout, true);
		
		frame.title.setText(R.string.myaccount);
		
		final int margin = UpLayout.scale(20);
		
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		
		frame.content.addView(new Blank(context, margin));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_money, R.string.mymoney, new Runnable() {
			@Override
			public void run() {
				// Each row builds its screen on every tap, so repeated taps open fresh instances.
				new MyCash(upLayout, upLayout.user.id);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new ListLine(context, R.drawable.icon_coupon, R.string.mycoupon, new Runnable() {
			@Override
			public void run() {
				new MyCoupon(upLayout, upLayout.user.id, false, null);
			}
		}));
		frame.content.addView(new Line(context));

		frame.content.addView(new Blank(context, margin));

		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_phase, R.string.my_phase, new Runnable() {
			@Override
			public void run() {
				new PhaseList(upLayout, upLayout.user.id, null);
			}
		}));
		frame.content.addView(new Line(context));

		// The coach purchase list and the user's own purchase list open the same PhasePurchase
		// screen with the same 999 and user id. Only the boolean differs: true here, false for the
		// purchase row below.
		frame.content.addView(new ListLine(context, R.drawable.icon_income, R.string.my_coach_purchase_list, new Runnable() {
			@Override
			public void run() {
				new PhasePurchase(upLayout, 999, upLayout.user.id, true, null, null);
			}
		}));
		frame.content.addView(new Line(context));

		frame.content.addView(new Blank(context, margin));

		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_payment, R.string.my_purchase_list, new Runnable() {
			@Override
			public void run() {
				new PhasePurchase(upLayout, 999, upLayout.user.id, false, null, null);
			}
		}));

		frame.content.addView(new Line(context));
		// Two spacers end the list, leaving a double gap after the last divider.
		frame.content.addView(new Blank(context, margin));

		frame.content.addView(new Blank(context, margin));

		// A null callback is skipped, but garbage collection is still requested.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog_) {
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});

		MobclickAgent.onEvent(getContext(), "feature_my_account");
	}
}
