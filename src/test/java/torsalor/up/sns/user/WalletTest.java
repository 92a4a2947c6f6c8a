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

/** Jobs 5-8: wallet ledger and top-up, cash-out request, coupon delivery, coupons. */
@RunWith(HostRunner.class)
public class WalletTest {

	private static void openWalletMenu() throws Exception {
		SnsASteps.menu(R.string.me);
		SnsASteps.tap(R.string.myaccount);
		SnsASteps.tap(R.string.mymoney);
		assertTrue(SnsASteps.shows(R.string.nodetail));
		SnsASteps.tapImage(R.drawable.menu_dropdown);
	}

	@Test
	public void walletTopUpStartsThePayment() throws Exception {
		SnsASteps.registered();
		openWalletMenu();
		SnsASteps.tap(R.string.putmoney);
		SnsASteps.type("25.5");
		SnsASteps.tapImage(R.drawable.button_ok);
		SnsASteps.settle();
		final Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
	}

	@Test
	public void walletTopUpRefusesLessThanOneCent() throws Exception {
		SnsASteps.registered();
		openWalletMenu();
		SnsASteps.tap(R.string.putmoney);
		SnsASteps.type("0.001");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.shows(R.string.putmoney_input_min));
	}

	@Test
	public void cashOutAsksANonCoachToApplyFirst() throws Exception {
		SnsASteps.registered();
		openWalletMenu();
		SnsASteps.tap(R.string.getmoney);
		assertTrue(SnsASteps.shows(R.string.cash_refund_err_coach_1));
	}

	@Test
	public void deliveringNeedsBalanceAndAColumn() throws Exception {
		SnsASteps.registered();
		openWalletMenu();
		SnsASteps.tap(R.string.deliver_coupon);
		assertTrue(SnsASteps.shows(R.string.deliver_coupon_no_balance));
		SnsASteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		SnsASteps.tapImage(R.drawable.menu_dropdown);
		SnsASteps.tap(R.string.deliver_discount);
		assertTrue(SnsASteps.shows(R.string.deliver_discount_no_column));
	}
}
