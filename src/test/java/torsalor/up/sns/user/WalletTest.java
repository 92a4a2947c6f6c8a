/*
 * Goes through the wallet menu, which openWalletMenu reaches from Me, account and money. It checks
 * the top-up, the minimum amount, cash-out for a user who is not a coach, and coupon and discount
 * delivery without balance or column. The top-up test checks the next started activity's component
 * rather than a payment result.
 */
package torsalor.up.sns.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;
import org.robolectric.RuntimeEnvironment;

import torsalor.noza.R;
import torsalor.noza.wxapi.WXPayEntryActivity;

/** The wallet's ledger and top-up, cash-out request, coupon delivery, coupons. */
@RunWith(HostRunner.class)
public class WalletTest {

	private static void openWalletMenu() throws Exception {
		DeviceSteps.menu(R.string.me);
		DeviceSteps.tap(R.string.myaccount);
		DeviceSteps.tap(R.string.mymoney);
		// A new account has no ledger entries, so the no-detail text shows before the dropdown
		// opens.
		assertTrue(DeviceSteps.shows(R.string.nodetail));
		DeviceSteps.tapImage(R.drawable.menu_dropdown);
	}

	@Test
	public void walletTopUpStartsThePayment() throws Exception {
		DeviceSteps.registered();
		openWalletMenu();
		DeviceSteps.tap(R.string.putmoney);
		DeviceSteps.type("25.5");
		DeviceSteps.tapImage(R.drawable.button_ok);
		// Settles so the started activity is recorded before it is read from the application's
		// shadow.
		DeviceSteps.settle();
		final Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
	}

	@Test
	public void walletTopUpRefusesLessThanOneCent() throws Exception {
		DeviceSteps.registered();
		openWalletMenu();
		DeviceSteps.tap(R.string.putmoney);
		// 0.001 is below one cent and is refused with the minimum-amount message.
		DeviceSteps.type("0.001");
		DeviceSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.shows(R.string.putmoney_input_min));
	}

	@Test
	public void cashOutAsksANonCoachToApplyFirst() throws Exception {
		DeviceSteps.registered();
		openWalletMenu();
		DeviceSteps.tap(R.string.getmoney);
		assertTrue(DeviceSteps.shows(R.string.cash_refund_err_coach_1));
	}

	@Test
	public void deliveringNeedsBalanceAndAColumn() throws Exception {
		DeviceSteps.registered();
		openWalletMenu();
		DeviceSteps.tap(R.string.deliver_coupon);
		// A new account has no balance, so coupon delivery is refused. OK closes the notice before
		// the dropdown opens again.
		assertTrue(DeviceSteps.shows(R.string.deliver_coupon_no_balance));
		DeviceSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		DeviceSteps.tapImage(R.drawable.menu_dropdown);
		DeviceSteps.tap(R.string.deliver_discount);
		// The account owns no column, so discount delivery is refused.
		assertTrue(DeviceSteps.shows(R.string.deliver_discount_no_column));
	}
}
