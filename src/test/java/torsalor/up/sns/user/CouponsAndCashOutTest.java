/*
 * Drives the app's coupon and wallet screens against server requests sent on behalf of other
 * users, then checks what the screens show or what the server returns. Each test registers a fresh
 * device user and sets up other parties (coaches, a shop, a manager). Those parties deliver
 * coupons, follow columns or rule on coach applications before the screens are opened. Coupon
 * tests open either the My Coupons list or a pay screen built from an intent. Wallet tests go
 * through the money screen's dropdown. Results that the app sends to the server are polled,
 * because they arrive asynchronously.
 */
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

/** Cash-out requests, coupons delivered to members, my coupons (list, expired, selection). */
@RunWith(HostRunner.class)
public class CouponsAndCashOutTest {

	/** A coach's client delivers coupons of value to the user through coupon_delivery.php. */
	private static void deliver(String coachId, String userId, String type, float value, String expire, String limitation) throws Exception {
		// The password travels as an MD5 of the same secret that DeviceSteps.registered uses.
		// Expiry and limitation are URL-encoded because limitations carry brackets and colons.
		final String reply = OtherUserSteps.as(coachId, "http://user.service.example/pay/coupon_delivery.php?username=x&password="
				+ Encode.md5("secret1", true) + "&type=" + type + "&price=" + value + "&expire=" + Encode.encode(expire)
				+ "&consume_limitation=" + Encode.encode(limitation) + "&users=" + userId);
		// The reply is the failure message, so a rejected delivery shows the server's text.
		assertTrue(reply, reply.startsWith("_OK_"));
	}

	private static String day(int fromToday) {
		// The day count is multiplied as an int before widening, so 30 gives 2,592,000 and then
		// 2,592,000,000 ms. An int overflow would occur only past about 24,855 days.
		return Utils.getStandardDate(System.currentTimeMillis() + fromToday * 24 * 3600 * 1000L);
	}

	/**
	 * Reaches My Coupons through the board's "me" menu and the account screen, in that tap order.
	 */
	private static void openCoupons() throws Exception {
		DeviceSteps.menu(R.string.me);
		OtherUserSteps.tap(R.string.myaccount);
		OtherUserSteps.tap(R.string.mycoupon);
	}

	@Test
	public void couponDeliveredByACoachShowsInMyCoupons() throws Exception {
		final String coachName = DeviceSteps.fresh("Coach ");
		final String coach = OtherUserSteps.other(coachName);
		final NozaLayout layout = DeviceSteps.registered();
		final String column = DeviceSteps.fresh("Spin ");
		final String cid = torsalor.noza.column.ColumnSteps.columnOf(coach, column, null);
		// A coach-limited coupon and a column-limited discount, so both limitation texts must
		// appear with their placeholders filled.
		deliver(coach, layout.user.id, "coupon", 12.5f, day(30), "[coach:" + coach + "]");
		deliver(coach, layout.user.id, "discount", 2, day(30), "[column:" + cid + "]");
		openCoupons();
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(coachName));
		// The string resource's {coach} placeholder is replaced with the coach's display name, not
		// the id, matching what the list is expected to render.
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(DeviceSteps.noza.getString(R.string.coupon_limitation_coach).replace("{coach}", coachName)));
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(DeviceSteps.noza.getString(R.string.coupon_limitation_column).replace("{column}", column)));
		assertTrue(OtherUserSteps.shows(DeviceSteps.noza.getString(R.string.valid_period)));
	}

	@Test
	public void expiredCouponsShowOnlyInTheExpiredList() throws Exception {
		final String current = DeviceSteps.fresh("Now "), old = DeviceSteps.fresh("Old ");
		final String coachNow = OtherUserSteps.other(current), coachOld = OtherUserSteps.other(old);
		final NozaLayout layout = DeviceSteps.registered();
		deliver(coachNow, layout.user.id, "coupon", 5, day(10), "");
		// The second coupon expires ten days ago. It must be absent from the default list and
		// present only under the expired tab.
		deliver(coachOld, layout.user.id, "coupon", 5, day(-10), "");
		openCoupons();
		assertTrue(OtherUserSteps.shows(current));
		// A plain contains check instead of a wait, because the current coupon's appearance has
		// already shown that the list is loaded.
		assertFalse(DeviceSteps.texts().contains(old));
		OtherUserSteps.tap(R.string.expiredcoupon);
		assertTrue(OtherUserSteps.shows(old));
		assertFalse(DeviceSteps.texts() + "", DeviceSteps.texts().contains(current));
	}

	/** The pay screen for a column phase, as PayItem.getIntent starts it: price 10, coupons limited to the coach's column. */
	private static WXPayEntryActivity payScreen(String coach, float discountLimit) {
		// Builds the intent by hand with every extra the pay screen reads, then sets up the
		// activity directly instead of navigating to it.
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class);
		intent.putExtra(PayItem.EXTRA_TRADE_NUMBER, "t" + System.nanoTime());
		intent.putExtra(PayItem.EXTRA_TITLE, "Phase");
		intent.putExtra(PayItem.EXTRA_MESSAGE, "<B>this month</B>");
		intent.putExtra(PayItem.EXTRA_DETAIL, "-");
		intent.putExtra(PayItem.EXTRA_MIX, "");
		// With a price of 10 and a discount of 4, the expected total is 6.0.
		intent.putExtra(PayItem.EXTRA_PRICE, 10f);
		intent.putExtra(PayItem.EXTRA_DISCOUNT_LIMIT, discountLimit);
		intent.putExtra(PayItem.EXTRA_USER_COUPON, true);
		// The limitation admits the given coach's coupons, so another coach's coach-limited coupon
		// is filtered out of the selection.
		intent.putExtra(PayItem.EXTRA_COUPON_LIMITATION, "[coach:" + coach + "][column:7]");
		return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
	}

	@Test
	public void couponSelectionForAPhaseOffersTheCoachsCouponsAndSums() throws Exception {
		final String coachName = DeviceSteps.fresh("Coach "), strangerName = DeviceSteps.fresh("Else ");
		final String coach = OtherUserSteps.other(coachName), stranger = OtherUserSteps.other(strangerName);
		final NozaLayout layout = DeviceSteps.registered();
		deliver(coach, layout.user.id, "discount", 4, day(30), "[coach:" + coach + "]");
		deliver(stranger, layout.user.id, "coupon", 3, day(30), "[coach:" + stranger + "]");
		// Passes a discount limit of -1, whereas the refusal test passes 0, which makes the
		// discount coupon refused.
		final WXPayEntryActivity pay = payScreen(coach, -1);
		Host.tap(Host.text(pay.getWindow().getDecorView(), pay.getString(R.string.pay_coupon)));
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(coachName));
		assertFalse(DeviceSteps.texts().contains(strangerName));
		DeviceSteps.tapView(Host.text(DeviceSteps.top(), coachName));
		OtherUserSteps.tapImage(R.drawable.button_ok);
		// After picking the coach's discount of 4 and confirming, the pay screen shows 10 - 4 =
		// "6.0" after the discount label.
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(pay.getString(R.string.after_discount) + "6.0"));
	}

	@Test
	public void couponSelectionRefusesNoneAndDiscountWhereNoneIsAllowed() throws Exception {
		final String coachName = DeviceSteps.fresh("Coach ");
		final String coach = OtherUserSteps.other(coachName);
		final NozaLayout layout = DeviceSteps.registered();
		deliver(coach, layout.user.id, "discount", 4, day(30), "");
		// A limit of 0 makes two separate refusals: confirming with nothing chosen gives
		// coupon_hint, and choosing the discount gives discount_limit_all_hint.
		final WXPayEntryActivity pay = payScreen(coach, 0);
		Host.tap(Host.text(pay.getWindow().getDecorView(), pay.getString(R.string.pay_coupon)));
		assertTrue(OtherUserSteps.shows(coachName));
		OtherUserSteps.tapImage(R.drawable.button_ok);
		assertTrue(OtherUserSteps.shows(R.string.coupon_hint));
		// The hint dialog must be dismissed before the coupon row can be tapped.
		OtherUserSteps.tap(pay.getString(android.R.string.ok));
		DeviceSteps.tapView(Host.text(DeviceSteps.top(), coachName));
		OtherUserSteps.tapImage(R.drawable.button_ok);
		assertTrue(OtherUserSteps.shows(R.string.discount_limit_all_hint));
	}

	private static void walletMenu(int entry) throws Exception {
		DeviceSteps.menu(R.string.me);
		OtherUserSteps.tap(R.string.myaccount);
		OtherUserSteps.tap(R.string.mymoney);
		// A new wallet must first show the no-detail text. The cash-out test relies on this empty
		// balance.
		assertTrue(OtherUserSteps.shows(R.string.nodetail));
		OtherUserSteps.tapImage(R.drawable.menu_dropdown);
		OtherUserSteps.tap(entry);
	}

	@Test
	public void cashOutByAnApprovedCoachShowsTheCardAndChecksPasswordAndBalance() throws Exception {
		OtherUserSteps.approvedCoach(DeviceSteps.fresh("c"));
		walletMenu(R.string.getmoney);
		// The card number is expected to come from the approved coach's setup.
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows("6222000011112222"));
		// Amount 5 with the password in the wrong case must fail the password check before any
		// balance check.
		DeviceSteps.type("5", "SECRET1");
		OtherUserSteps.tapImage(R.drawable.button_ok);
		assertTrue(OtherUserSteps.shows(R.string.error_password));
		OtherUserSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		// With the right password, the same amount fails because the wallet holds nothing.
		DeviceSteps.type("5", "secret1");
		OtherUserSteps.tapImage(R.drawable.button_ok);
		assertTrue(OtherUserSteps.shows(R.string.cash_refund_err_not_enough));
	}

	@Test
	public void discountDeliveredByACoachReachesTheChosenMember() throws Exception {
		final String device = OtherUserSteps.approvedCoach(DeviceSteps.fresh("c"));
		final String coach = DeviceSteps.layout().user.id, column = DeviceSteps.fresh("Yoga ");
		final String memberName = DeviceSteps.fresh("Member "), member = OtherUserSteps.other(memberName);
		final String cid = torsalor.noza.column.ColumnSteps.columnOf(coach, column, null);
		// The member follows the coach's column, so the member can later be chosen under that
		// column.
		OtherUserSteps.as(member, "http://follow.app.example/add.php?column_id=" + cid);
		final NozaLayout layout = OtherUserSteps.phone(device, null);
		// the board's own sync brings the coach's column into the column cache
		assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(cid) != null, 30000));
		walletMenu(R.string.deliver_discount);
		OtherUserSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		assertTrue(OtherUserSteps.shows(R.string.deliver_discount));
		DeviceSteps.type("7.5");
		OtherUserSteps.tapImage(R.drawable.button_ok);
		// Confirming an amount with no member chosen shows the choose-user hint. The hint is
		// dismissed before the member is chosen through column, then name.
		assertTrue(OtherUserSteps.shows(R.string.chooseuser_hint));
		OtherUserSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		OtherUserSteps.tap(R.string.chooseuser);
		OtherUserSteps.tap(column);
		OtherUserSteps.tap(memberName);
		OtherUserSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(memberName));
		// The second confirm sends the delivery after the member's name has been shown for review.
		OtherUserSteps.tapImage(R.drawable.button_ok);
		final String couponsUrl = "https://user.shop.example/pay/coupons.php?userid=" + member;
		// Polls the member's coupon list and treats request errors as not yet delivered. This is
		// why the lambda catches exceptions.
		assertTrue(Host.waitFor(() -> { try { return OtherUserSteps.as(member, couponsUrl).contains("type=discount"); } catch (Exception e) { return false; } }, 30000));
		// The delivery screen closing confirms that the app handled the server's reply as success.
		assertTrue(Host.waitFor(() -> !DeviceSteps.texts().contains(DeviceSteps.noza.getString(R.string.deliver_discount)), 8000));
		final String coupons = OtherUserSteps.as(member, couponsUrl);
		final java.util.HashMap<String, String> got = OtherUserSteps.record(coupons);
		assertEquals(coupons, "discount", got.get("type"));
		// The price comes back as text, so it is compared as a float within 0.001 of 7.5.
		assertEquals(7.5f, Float.parseFloat(got.get("price")), 0.001f);
		assertEquals("[coach:" + coach + "]", Encode.decode(got.get("consume_limitation")));
	}

	@Test
	public void cashCouponRefundLeavesTheListAndQueuesTheRequest() throws Exception {
		// The shop (billing, not rebuilt) issues cash coupons for payments; here it delivers one as its client would.
		final String shopName = DeviceSteps.fresh("Shop ");
		final String shop = OtherUserSteps.other(shopName);
		final NozaLayout layout = DeviceSteps.registered();
		deliver(shop, layout.user.id, "cash", 20, day(30), "");
		openCoupons();
		assertTrue(OtherUserSteps.shows(shopName));
		OtherUserSteps.longPress(shopName);
		OtherUserSteps.tapAway(DeviceSteps.noza.getString(R.string.payment_refund));
		OtherUserSteps.tapAway(DeviceSteps.noza.getString(android.R.string.ok));
		// The trailing semicolon keeps user 12 from matching a line for user 123.
		final String mine = "user_id=" + layout.user.id + ";", queueUrl = "https://user.service.example/pay/coupon_refund_queue.php?finished=false";
		// The queue is read as user "1", which here plays the manager.
		assertTrue(Host.waitFor(() -> { try { return OtherUserSteps.as("1", queueUrl).contains(mine); } catch (Exception e) { return false; } }, 30000));
		assertTrue(Host.waitFor(() -> !DeviceSteps.texts().contains(shopName), 8000));
		final String queue = OtherUserSteps.as("1", queueUrl);
		// A manager grants the refund (the queue's own request); the coupon is spent and no longer offered.
		String refund = null;
		// If several lines match, the last one's id is kept.
		for (String line : queue.split("\r\n")) if (line.contains("user_id=" + layout.user.id + ";")) refund = OtherUserSteps.record(line).get("id");
		OtherUserSteps.as("1", "https://user.service.example/pay/coupon_refund_status.php?refund_id=" + refund + "&finished=1");
		// Shown MyCoupon dialogs are dismissed, so tapping mycoupon opens a newly loaded list
		// instead of the stale one.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (dialog instanceof MyCoupon) dialog.dismiss();
		final String laterName = DeviceSteps.fresh("Later ");
		// A later coupon gives the reopened list something to show. Its appearance proves the list
		// has loaded before the shop's coupon is checked as absent.
		deliver(OtherUserSteps.other(laterName), layout.user.id, "coupon", 1, day(30), "");
		OtherUserSteps.tap(R.string.mycoupon);
		assertTrue(OtherUserSteps.shows(laterName));
		assertFalse(DeviceSteps.texts() + "", DeviceSteps.texts().contains(shopName));
	}

	@Test
	public void cashOutRefusesAPendingThenADeniedCoach() throws Exception {
		final String device = OtherUserSteps.deviceId("phone-");
		final String id = OtherUserSteps.phone(device, DeviceSteps.fresh("p")).user.id;
		// Submits a coach application for the user, which leaves it pending.
		OtherUserSteps.as(id, "http://user.fitness.example/coachedit.php?coach_name=" + Encode.encode(DeviceSteps.fresh("Coach ")));
		// Relaunches on the same device so that the app picks up the application's state before
		// the wallet is opened.
		OtherUserSteps.phone(device, null);
		walletMenu(R.string.getmoney);
		assertTrue(OtherUserSteps.shows(R.string.cash_refund_err_coach_2));
		// After the manager denies the application, a second relaunch must show a different
		// refusal than the pending one.
		OtherUserSteps.as("1", "http://user.fitness.example/coachapprove.php?userid=" + id + "&action=deny&reason=" + Encode.encode("No photo"));
		OtherUserSteps.phone(device, null);
		walletMenu(R.string.getmoney);
		assertTrue(OtherUserSteps.shows(R.string.cash_refund_err_coach_3));
	}
}
