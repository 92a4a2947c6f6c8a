package torsalor.up.sns.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.wxapi.PayItem;
import torsalor.noza.wxapi.WXPayEntryActivity;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/** Jobs 6-8: cash-out request, coupons delivered to members, my coupons (list, expired, selection). */
@RunWith(HostRunner.class)
public class AccountCTest {

	/** A coach's client delivers coupons of value to the user through coupon_delivery.php. */
	private static void deliver(String coachId, String userId, String type, float value, String expire, String limitation) throws Exception {
		final String reply = SnsCSteps.as(coachId, "http://user.service.example/pay/coupon_delivery.php?username=x&password="
				+ Encode.md5("secret1", true) + "&type=" + type + "&price=" + value + "&expire=" + Encode.encode(expire)
				+ "&consume_limitation=" + Encode.encode(limitation) + "&users=" + userId);
		assertTrue(reply, reply.startsWith("_OK_"));
	}

	private static String day(int fromToday) {
		return Utils.getStandardDate(System.currentTimeMillis() + fromToday * 24 * 3600 * 1000L);
	}

	private static void openCoupons() throws Exception {
		SnsASteps.menu(R.string.me);
		SnsCSteps.tap(R.string.myaccount);
		SnsCSteps.tap(R.string.mycoupon);
	}

	@Test
	public void couponDeliveredByACoachShowsInMyCoupons() throws Exception {
		final String coachName = SnsASteps.fresh("Coach ");
		final String coach = SnsCSteps.other(coachName);
		final NozaLayout layout = SnsASteps.registered();
		final String column = SnsASteps.fresh("Spin ");
		final String cid = torsalor.noza.column.ColumnSteps.columnOf(coach, column, null);
		deliver(coach, layout.user.id, "coupon", 12.5f, day(30), "[coach:" + coach + "]");
		deliver(coach, layout.user.id, "discount", 2, day(30), "[column:" + cid + "]");
		openCoupons();
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(coachName));
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(SnsASteps.noza.getString(R.string.coupon_limitation_coach).replace("{coach}", coachName)));
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(SnsASteps.noza.getString(R.string.coupon_limitation_column).replace("{column}", column)));
		assertTrue(SnsCSteps.shows(SnsASteps.noza.getString(R.string.valid_period)));
	}

	@Test
	public void expiredCouponsShowOnlyInTheExpiredList() throws Exception {
		final String current = SnsASteps.fresh("Now "), old = SnsASteps.fresh("Old ");
		final String coachNow = SnsCSteps.other(current), coachOld = SnsCSteps.other(old);
		final NozaLayout layout = SnsASteps.registered();
		deliver(coachNow, layout.user.id, "coupon", 5, day(10), "");
		deliver(coachOld, layout.user.id, "coupon", 5, day(-10), "");
		openCoupons();
		assertTrue(SnsCSteps.shows(current));
		assertFalse(SnsASteps.texts().contains(old));
		SnsCSteps.tap(R.string.expiredcoupon);
		assertTrue(SnsCSteps.shows(old));
		assertFalse(SnsASteps.texts() + "", SnsASteps.texts().contains(current));
	}

	/** The pay screen for a column phase, as PayItem.getIntent starts it: price 10, coupons limited to the coach's column. */
	private static WXPayEntryActivity payScreen(String coach, float discountLimit) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class);
		intent.putExtra(PayItem.EXTRA_TRADE_NUMBER, "t" + System.nanoTime());
		intent.putExtra(PayItem.EXTRA_TITLE, "Phase");
		intent.putExtra(PayItem.EXTRA_MESSAGE, "<B>this month</B>");
		intent.putExtra(PayItem.EXTRA_DETAIL, "-");
		intent.putExtra(PayItem.EXTRA_MIX, "");
		intent.putExtra(PayItem.EXTRA_PRICE, 10f);
		intent.putExtra(PayItem.EXTRA_DISCOUNT_LIMIT, discountLimit);
		intent.putExtra(PayItem.EXTRA_USER_COUPON, true);
		intent.putExtra(PayItem.EXTRA_COUPON_LIMITATION, "[coach:" + coach + "][column:7]");
		return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
	}

	@Test
	public void couponSelectionForAPhaseOffersTheCoachsCouponsAndSums() throws Exception {
		final String coachName = SnsASteps.fresh("Coach "), strangerName = SnsASteps.fresh("Else ");
		final String coach = SnsCSteps.other(coachName), stranger = SnsCSteps.other(strangerName);
		final NozaLayout layout = SnsASteps.registered();
		deliver(coach, layout.user.id, "discount", 4, day(30), "[coach:" + coach + "]");
		deliver(stranger, layout.user.id, "coupon", 3, day(30), "[coach:" + stranger + "]");
		final WXPayEntryActivity pay = payScreen(coach, -1);
		Host.tap(Host.text(pay.getWindow().getDecorView(), pay.getString(R.string.pay_coupon)));
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(coachName));
		assertFalse(SnsASteps.texts().contains(strangerName));
		SnsASteps.tapView(Host.text(SnsASteps.top(), coachName));
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(pay.getString(R.string.after_discount) + "6.0"));
	}

	@Test
	public void couponSelectionRefusesNoneAndDiscountWhereNoneIsAllowed() throws Exception {
		final String coachName = SnsASteps.fresh("Coach ");
		final String coach = SnsCSteps.other(coachName);
		final NozaLayout layout = SnsASteps.registered();
		deliver(coach, layout.user.id, "discount", 4, day(30), "");
		final WXPayEntryActivity pay = payScreen(coach, 0);
		Host.tap(Host.text(pay.getWindow().getDecorView(), pay.getString(R.string.pay_coupon)));
		assertTrue(SnsCSteps.shows(coachName));
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsCSteps.shows(R.string.coupon_hint));
		SnsCSteps.tap(pay.getString(android.R.string.ok));
		SnsASteps.tapView(Host.text(SnsASteps.top(), coachName));
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsCSteps.shows(R.string.discount_limit_all_hint));
	}

	private static void walletMenu(int entry) throws Exception {
		SnsASteps.menu(R.string.me);
		SnsCSteps.tap(R.string.myaccount);
		SnsCSteps.tap(R.string.mymoney);
		assertTrue(SnsCSteps.shows(R.string.nodetail));
		SnsCSteps.tapImage(R.drawable.menu_dropdown);
		SnsCSteps.tap(entry);
	}

	@Test
	public void cashOutByAnApprovedCoachShowsTheCardAndChecksPasswordAndBalance() throws Exception {
		SnsCSteps.approvedCoach(SnsASteps.fresh("c"));
		walletMenu(R.string.getmoney);
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows("6222000011112222"));
		SnsASteps.type("5", "SECRET1");
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsCSteps.shows(R.string.error_password));
		SnsCSteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		SnsASteps.type("5", "secret1");
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsCSteps.shows(R.string.cash_refund_err_not_enough));
	}

	@Test
	public void discountDeliveredByACoachReachesTheChosenMember() throws Exception {
		final String device = SnsCSteps.approvedCoach(SnsASteps.fresh("c"));
		final String coach = SnsASteps.layout().user.id, column = SnsASteps.fresh("Yoga ");
		final String memberName = SnsASteps.fresh("Member "), member = SnsCSteps.other(memberName);
		final String cid = torsalor.noza.column.ColumnSteps.columnOf(coach, column, null);
		SnsCSteps.as(member, "http://follow.app.example/add.php?column_id=" + cid);
		final NozaLayout layout = SnsCSteps.phone(device, null);
		// the board's own sync brings the coach's column into the column cache
		assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(cid) != null, 30000));
		walletMenu(R.string.deliver_discount);
		SnsCSteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		assertTrue(SnsCSteps.shows(R.string.deliver_discount));
		SnsASteps.type("7.5");
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsCSteps.shows(R.string.chooseuser_hint));
		SnsCSteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		SnsCSteps.tap(R.string.chooseuser);
		SnsCSteps.tap(column);
		SnsCSteps.tap(memberName);
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(memberName));
		SnsCSteps.tapImage(R.drawable.button_ok);
		final String couponsUrl = "https://user.shop.example/pay/coupons.php?userid=" + member;
		assertTrue(Host.waitFor(() -> { try { return SnsCSteps.as(member, couponsUrl).contains("type=discount"); } catch (Exception e) { return false; } }, 30000));
		assertTrue(Host.waitFor(() -> !SnsASteps.texts().contains(SnsASteps.noza.getString(R.string.deliver_discount)), 8000));
		final String coupons = SnsCSteps.as(member, couponsUrl);
		final java.util.HashMap<String, String> got = SnsCSteps.record(coupons);
		assertEquals(coupons, "discount", got.get("type"));
		assertEquals(7.5f, Float.parseFloat(got.get("price")), 0.001f);
		assertEquals("[coach:" + coach + "]", Encode.decode(got.get("consume_limitation")));
	}

	@Test
	public void cashCouponRefundLeavesTheListAndQueuesTheRequest() throws Exception {
		// The shop (billing, not rebuilt) issues cash coupons for payments; here it delivers one as its client would.
		final String shopName = SnsASteps.fresh("Shop ");
		final String shop = SnsCSteps.other(shopName);
		final NozaLayout layout = SnsASteps.registered();
		deliver(shop, layout.user.id, "cash", 20, day(30), "");
		openCoupons();
		assertTrue(SnsCSteps.shows(shopName));
		SnsCSteps.longPress(shopName);
		SnsCSteps.tapAway(SnsASteps.noza.getString(R.string.payment_refund));
		SnsCSteps.tapAway(SnsASteps.noza.getString(android.R.string.ok));
		final String mine = "user_id=" + layout.user.id + ";", queueUrl = "https://user.service.example/pay/coupon_refund_queue.php?finished=false";
		assertTrue(Host.waitFor(() -> { try { return SnsCSteps.as("1", queueUrl).contains(mine); } catch (Exception e) { return false; } }, 30000));
		assertTrue(Host.waitFor(() -> !SnsASteps.texts().contains(shopName), 8000));
		final String queue = SnsCSteps.as("1", queueUrl);
		// A manager grants the refund (the queue's own request); the coupon is spent and no longer offered.
		String refund = null;
		for (String line : queue.split("\r\n")) if (line.contains("user_id=" + layout.user.id + ";")) refund = SnsCSteps.record(line).get("id");
		SnsCSteps.as("1", "https://user.service.example/pay/coupon_refund_status.php?refund_id=" + refund + "&finished=1");
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (dialog instanceof MyCoupon) dialog.dismiss();
		final String laterName = SnsASteps.fresh("Later ");
		deliver(SnsCSteps.other(laterName), layout.user.id, "coupon", 1, day(30), "");
		SnsCSteps.tap(R.string.mycoupon);
		assertTrue(SnsCSteps.shows(laterName));
		assertFalse(SnsASteps.texts() + "", SnsASteps.texts().contains(shopName));
	}

	@Test
	public void cashOutRefusesAPendingThenADeniedCoach() throws Exception {
		final String device = SnsCSteps.deviceId("snsC-");
		final String id = SnsCSteps.phone(device, SnsASteps.fresh("p")).user.id;
		SnsCSteps.as(id, "http://user.fitness.example/coachedit.php?coach_name=" + Encode.encode(SnsASteps.fresh("Coach ")));
		SnsCSteps.phone(device, null);
		walletMenu(R.string.getmoney);
		assertTrue(SnsCSteps.shows(R.string.cash_refund_err_coach_2));
		SnsCSteps.as("1", "http://user.fitness.example/coachapprove.php?userid=" + id + "&action=deny&reason=" + Encode.encode("No photo"));
		SnsCSteps.phone(device, null);
		walletMenu(R.string.getmoney);
		assertTrue(SnsCSteps.shows(R.string.cash_refund_err_coach_3));
	}
}
