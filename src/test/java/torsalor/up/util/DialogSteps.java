package torsalor.up.util;

import android.app.Dialog;
import android.view.View;

import java.util.UUID;

import org.junit.Assert;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;

/** Steps of the tool tests (alarms, browser, finger drawing, palette): the top dialog, taps on its texts and buttons; a user of a company, the chat's and the task editor's palettes, a joined task, pictures in the gallery. */
public class DialogSteps {

	/** A registered user whom the stand-in has put in the company (as UserCompany's OK does); Noza started again syncs it in. */
	public static Noza ofCompany(String company) throws Exception {
		final Noza first = UtilSteps.registered(null);
		final NozaLayout layout = UtilSteps.layout(first);
		Assert.assertEquals("_OK_", Network.getContent(first, "http://user.social.example/change_company.php?" + layout.user.getUrlArgu()
				+ "&user_id=" + layout.user.id + "&company=" + Encode.encode(company) + "&company_site="));
		final Noza noza = Host.launch(null).get();
		Assert.assertTrue("synced the company", Host.waitFor(() -> !Host.find(noza.getWindow().getDecorView(), NozaLayout.class).isEmpty()
				&& company.equals(UtilSteps.layout(noza).user.profile.company), 10000));
		return noza;
	}

	public static String tag() {
		return UUID.randomUUID().toString().substring(0, 6);
	}

	/** The last dialog still showing. */
	public static Dialog dialog() {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			final Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			if (dialog.isShowing()) return dialog;
		}
		return null;
	}

	/** Waits until the top dialog is one of type. */
	public static <T> T dialog(Class<T> type) throws Exception {
		Assert.assertTrue("a " + type.getSimpleName() + " shows", Host.waitFor(() -> type.isInstance(dialog()), 10000));
		return type.cast(dialog());
	}

	/** Taps the top window's OK button. */
	public static void ok(Noza noza) throws Exception {
		button(noza, R.drawable.button_ok);
	}

	/** Taps the top window's image button showing the drawable. */
	public static void button(Noza noza, int drawable) throws Exception {
		Host.waitFor(() -> { try { return Host.image(Host.top(noza), drawable) != null && Host.image(Host.top(noza), drawable).getWidth() > 0; } catch (Exception e) { return false; } }, 5000);
		final View ok = Host.image(Host.top(noza), drawable);
		Assert.assertNotNull("an OK button in " + Host.texts(Host.top(noza)), ok);
		Host.tap(ok);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Scrolls the view into its window as a finger would, then taps it. */
	public static void tap(View view) throws Exception {
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Host.waitFor(() -> true, 0);
		Host.tap(view);
	}

	/** Waits for text on the top window, scrolls it into view as a finger would, then taps it. */
	public static void tap(Noza noza, String text) throws Exception {
		Assert.assertTrue("shows " + text + " in " + Host.texts(Host.top(noza)), Host.waitFor(() -> Host.text(Host.top(noza), text) != null, 10000));
		final View view = Host.text(Host.top(noza), text);
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Host.waitFor(() -> true, 0);
		Host.tap(view);
	}

	/** A chat with myself (a chat: link), its attachment palette open. */
	public static void attach(Noza noza) throws Exception {
		final NozaLayout layout = UtilSteps.layout(noza);
		torsalor.up.sns.chat.Chat.dialog = null; // a static an earlier test's sandbox may have left
		torsalor.noza.Url.open(layout, "chat:?id=" + layout.user.id);
		Assert.assertTrue("chat opens", Host.waitFor(() -> torsalor.up.sns.chat.Chat.dialog != null && torsalor.up.sns.chat.Chat.dialog.isShowing(), 10000));
		Host.waitFor(() -> false, 500);
		Host.tap(Host.image(torsalor.up.sns.chat.Chat.dialog.getWindow().getDecorView(), R.drawable.chat_attachment));
		Host.waitFor(() -> false, 300);
	}

	/** What this user's chat with himself holds, oldest first. */
	public static java.util.List<torsalor.up.sns.chat.ChatContent> sent(Noza noza) {
		final NozaLayout layout = UtilSteps.layout(noza);
		return new torsalor.up.sns.chat.SessionCache.Session(layout.user, layout.user.id, null, 0).read().items;
	}

	/** Waits until the chat holds one more message than before, sent; its decoded text. */
	public static String sentOne(Noza noza, int before) throws Exception {
		Assert.assertTrue("one more message sent " + toast(), Host.waitFor(() -> sent(noza).size() == before + 1 && sent(noza).get(before).id != null, 10000));
		return Encode.decode(sent(noza).get(before).message);
	}

	/** A coach with a column of his own: Me ▸ my groups ▸ long press it ▸ Tasks ▸ Add task; the task editor and its palette show. */
	public static Noza taskEditor() throws Exception {
		final Noza noza = torsalor.noza.UserSteps.start("Coach");
		final String id = torsalor.noza.UserSteps.column(noza, "Morning run").get("id");
		UtilSteps.layout(noza).sync();
		Assert.assertTrue(Host.waitFor(() -> UtilSteps.layout(noza).user.columnCache.findById(id) != null, 10000));
		torsalor.noza.UserSteps.coachMenu(noza, "Morning run");
		tap(noza, noza.getString(R.string.view_task));
		tap(noza, noza.getString(R.string.add_task));
		Assert.assertTrue(UtilSteps.shows(noza, noza.getString(R.string.more), 5000));
		return noza;
	}

	/** joinTask with a buttons item carrying the options (Option.toString form), opened through its task: link; {column id, domain, coach id, task id}. */
	public static String[] openTask(Noza noza, String text, String... options) throws Exception {
		String list = "";
		for (String option : options) list += (list.isEmpty() ? "" : ",") + Encode.encode(option);
		final String[] task = joinTask(noza, text, "type=buttons;id=b1;time=" + Encode.encode(Utils.getDate() + " 23:59:00") + ";options=[" + list + "];");
		torsalor.noza.Url.open(UtilSteps.layout(noza), "task:" + task[1] + "/" + task[0] + "/" + task[3]);
		Assert.assertTrue(UtilSteps.shows(noza, text, 10000));
		return task;
	}

	/** Another coach's column with one task for everyone today: a text, then the mix item line; joined by this member, the board synced. */
	public static String[] joinTask(Noza noza, String text, String item) throws Exception {
		final String coach = torsalor.noza.UserSteps.otherUser(noza);
		torsalor.noza.UserSteps.callAs(noza, coach, "http://column.host.example/add.php?type=&need_approval=0&name=" + Encode.encode("Club " + tag()));
		final java.util.HashMap<String, String> column = Utils.string2map(torsalor.noza.UserSteps.callAs(noza, coach,
				"http://column.host.example/list.php?mode=0&filter=-1&userid=" + coach).split("\r\n")[0], ";", "=", false);
		final String base = "http://" + column.get("domain") + ".service.example/content/";
		final String mix = "[mixcontent]\r\ntype=title;title=;allowClearChoices=false;\r\ntype=text;id=t1;text=" + Encode.encode(text) + ";\r\n" + item;
		torsalor.noza.UserSteps.callAs(noza, coach, base + "content_add.php?type=task&is_private=0&column_id=" + column.get("id")
				+ "&mix_url=" + Encode.encode(mix) + "&mix_title=" + Encode.encode(text) + "&mix_summary=" + Encode.encode(text)
				+ "&mix_icon=&scope=&start=" + Utils.getDate() + "&expire=" + Utils.getDate());
		final String tasks = torsalor.noza.UserSteps.callAs(noza, coach, base + "content_list.php?type=task&mode=0&column_id=" + column.get("id"));
		torsalor.noza.UserSteps.call(noza, "http://follow.service.example/add.php?column_id=" + column.get("id") + "&need_approval=0&joinchat=");
		final NozaLayout layout = UtilSteps.layout(noza);
		layout.sync();
		Assert.assertTrue(Host.waitFor(() -> layout.user.columnCache.findById(column.get("id")) != null, 10000));
		return new String[] {column.get("id"), column.get("domain"), coach, tasks.substring(3, tasks.indexOf(';'))};
	}

	/** The answers the coach sees for the column, decoded. */
	public static String answers(Noza noza, String[] task) {
		return Encode.decode(torsalor.noza.UserSteps.callAs(noza, task[2], "http://" + task[1] + ".service.example/content/alarmaction_users.php?column_id=" + task[0]));
	}

	/** A gallery app stores a picture through the device's MediaStore; its path there. */
	public static String picture(Noza noza, String folder, String name, int color) throws Exception {
		final android.content.ContentValues values = new android.content.ContentValues();
		values.put("_display_name", name);
		values.put("relative_path", folder);
		values.put("mime_type", "image/png");
		final android.net.Uri uri = noza.getContentResolver().insert(android.net.Uri.parse(torsalor.up.util.file.ImageSelector.URI_MEDIA_IMAGE), values);
		final String path;
		try (android.database.Cursor c = noza.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
			c.moveToFirst();
			path = c.getString(0);
		}
		new java.io.File(path).getParentFile().mkdirs();
		final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}

	/** In the open image picker: the first picture, then OK. */
	public static void pickFirstPicture(Noza noza) throws Exception {
		final torsalor.up.util.file.ImageSelector picker = dialog(torsalor.up.util.file.ImageSelector.class);
		Assert.assertTrue(Host.waitFor(() -> !Host.find(picker.getWindow().getDecorView(), torsalor.up.util.file.ImageSelector.ImageSelectorView.class).isEmpty(), 5000));
		Host.tap(Host.find(picker.getWindow().getDecorView(), torsalor.up.util.file.ImageSelector.ImageSelectorView.class).get(0));
		Host.waitFor(() -> false, 200);
		if (picker.isShowing()) Host.tap(Host.image(picker.getWindow().getDecorView(), R.drawable.button_ok)); // a picker of one picture closes on the tap
		Assert.assertTrue(Host.waitFor(() -> !picker.isShowing(), 3000));
	}
}
