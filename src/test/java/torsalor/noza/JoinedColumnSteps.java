package torsalor.noza;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

/** Steps of the record, vote, medal and phase tests: another coach's column with its tasks and phases, joined or bought by the user. */
public class JoinedColumnSteps {

	/** A task's mix as the editor writes it: a text, then the given items (buttons / singlechoice lines). */
	public static String mix(String text, String... items) {
		String rtn = "[mixcontent]\r\ntype=title;title=;allowClearChoices=false;\r\ntype=text;id=t1;text=" + Encode.encode(text) + ";";
		for (String item : items) rtn += "\r\n" + item;
		return rtn;
	}

	/** A buttons item (check-in) with the options, open till tonight. */
	public static String buttons(String id, String... options) {
		return "type=buttons;id=" + id + ";time=" + Encode.encode(Utils.getDate() + " 23:59:00") + ";options=" + options(options) + ";";
	}

	/** A single-choice item (vote). */
	public static String choice(String id, String... options) {
		return "type=singlechoice;id=" + id + ";options=" + options(options) + ";";
	}

	private static String options(String... options) {
		String rtn = "";
		for (String option : options) rtn += "[" + Encode.encode(option + "<mode:0><score:0>") + "]";
		return rtn;
	}

	/** The coach's column (query: more add.php fields); its record. */
	public static HashMap<String, String> columnOf(Noza noza, String coach, String name, String query) {
		final String reply = UserSteps.callAs(noza, coach, "http://column.host.example/add.php?type=&need_approval=0&name=" + Encode.encode(name) + (query == null ? "" : query));
		assertTrue(reply, reply.startsWith("_OK_"));
		for (String line : UserSteps.callAs(noza, coach, "http://column.host.example/list.php?mode=0&filter=-1&userid=" + coach).split("\r\n")) {
			final HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (name.equals(Encode.decode(map.get("name")))) return map;
		}
		throw new AssertionError("no column " + name);
	}

	/** A task for everyone in the column, posted as TaskSubmitter posts it; its id. */
	public static String task(Noza noza, String coach, HashMap<String, String> column, String text, String mix) {
		return task(noza, coach, column, text, mix, "");
	}

	/** A task for the scope ("" everyone, "[id][id]" those users). */
	public static String task(Noza noza, String coach, HashMap<String, String> column, String text, String mix, String scope) {
		final String base = "http://" + column.get("domain") + ".service.example/content/";
		final String reply = UserSteps.callAs(noza, coach, base + "content_add.php?type=task&is_private=0&column_id=" + column.get("id")
				+ "&mix_url=" + Encode.encode(mix) + "&mix_title=" + Encode.encode(text) + "&mix_summary=" + Encode.encode(text)
				+ "&mix_icon=&scope=" + Encode.encode(scope) + "&start=" + Utils.getDate() + "&expire=" + Utils.getDate());
		assertTrue(reply, reply.startsWith("_OK_"));
		for (String line : UserSteps.callAs(noza, coach, base + "content_list.php?type=task&mode=0&column_id=" + column.get("id")).split("\r\n")) {
			final HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (text.equals(Encode.decode(map.get("mix_title")))) return map.get("id");
		}
		throw new AssertionError("no task " + text);
	}

	public static NozaLayout layout(Noza noza) {
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	/** The user joins the column (ColumnViewer's join request) and the board syncs. */
	public static void join(Noza noza, String columnId) throws Exception {
		UserSteps.call(noza, "http://follow.service.example/add.php?column_id=" + columnId + "&need_approval=0&joinchat=");
		layout(noza).sync();
		assertTrue(Host.waitFor(() -> UserSteps.user(noza).columnCache.findById(columnId) != null, 10000));
	}

	/** Waits until the top window's texts contain part. */
	public static boolean showsPart(Noza noza, String part) throws Exception {
		return Host.waitFor(() -> Host.texts(Host.top(noza)).toString().contains(part), 10000);
	}

	/** The dialog on top, if it is of the type. */
	public static <T> T topDialog(Class<T> type) {
		final java.util.List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return type.isInstance(dialogs.get(i)) ? type.cast(dialogs.get(i)) : null;
		}
		return null;
	}

	/** A day counted from today, as the app writes dates (yyyy-MM-dd). */
	public static String day(int fromToday) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + fromToday * 24L * 3600 * 1000));
	}

	/** A phase of the column, as PhaseEditor posts it, made by uid; its record. */
	public static HashMap<String, String> phase(Noza noza, String uid, String columnId, String intro, String start, String end, String price) {
		return phase(noza, uid, columnId, intro, start, end, price, "-1");
	}

	/** The same, with a coupon discount limit (-1 none, 0 all, 0.25 ... 0.75). */
	public static HashMap<String, String> phase(Noza noza, String uid, String columnId, String intro, String start, String end, String price, String discountLimit) {
		final String reply = UserSteps.callAs(noza, uid, "http://column.example/phase/add.php?column_id=" + columnId + "&intro=" + Encode.encode(intro)
				+ "&start=" + start + "&end=" + end + "&price=" + price + "&discount_limit=" + discountLimit + "&mix=");
		assertTrue(reply, reply.startsWith("_OK_"));
		for (String line : UserSteps.callAs(noza, uid, "http://column.example/phase/list.php?column_id=" + columnId).split("\r\n")) {
			final HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (intro.equals(Encode.decode(map.get("phase_intro")))) return map;
		}
		throw new AssertionError("no phase " + intro);
	}

	/** The buyer's purchase of a free phase, as Column.purchasePhase sends it (the pay stand-in never pays, so only free phases sell). */
	public static void purchase(Noza noza, String buyer, HashMap<String, String> column, HashMap<String, String> phase) {
		final String reply = UserSteps.callAs(noza, buyer, "http://follow.service.example/purchase.php?column_id=" + column.get("id")
				+ "&column_user=" + column.get("user_id") + "&column_name=" + Encode.encode(Encode.decode(column.get("name"))) + "&phase_id=" + phase.get("id")
				+ "&phase_price=0&phase_start=" + phase.get("phase_start") + "&phase_end=" + phase.get("phase_end")
				+ "&out_trade_no=" + buyer + "_" + System.currentTimeMillis() + "&transaction_src=&transaction_value=0");
		assertTrue(column + " " + phase, reply != null && reply.startsWith("_OK_"));
	}

	/** The stand-in's record of the buyer's purchases. */
	public static HashMap<String, String> purchaseOf(Noza noza, String buyer) {
		return Utils.string2map(UserSteps.callAs(noza, buyer, "http://follow.service.example/purchase_list.php?user_id=" + buyer).split("\r\n")[0], ";", "=", false);
	}
}
