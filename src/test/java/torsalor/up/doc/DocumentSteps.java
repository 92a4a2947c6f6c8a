package torsalor.up.doc;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.PromptImagesAndEmoji;

/** Steps of the document and mix tests: a coach's column with a document published on the backend, opened as a user does. */
public class DocumentSteps {

	/** A mix as the editor writes it: a title and one text item per text. */
	public static String mix(String title, String... texts) {
		String rtn = "[mixcontent]\r\ntype=title;title=" + Encode.encode(title) + ";allowClearChoices=false;";
		for (int i = 0; i < texts.length; i++) rtn += "\r\ntype=text;id=t" + i + ";text=" + Encode.encode(texts[i]) + ";";
		return rtn;
	}

	/** A document of the user's own new column, published as DocumentAdd posts it; its URL ("document:dom/col/id"). */
	public static String document(Noza noza, String columnName, String title, String mix) {
		final HashMap<String, String> column = UserSteps.column(noza, columnName);
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=document&is_private=0"
				+ "&column_id=" + column.get("id") + "&mix_url=" + Encode.encode(mix) + "&mix_title=" + Encode.encode(title)
				+ "&mix_summary=" + Encode.encode(title) + "&mix_icon=");
		assertTrue(reply, reply.startsWith("_OK_\r\n"));
		final HashMap<String, String> doc = Utils.string2map(reply.substring(6).trim(), ";", "=", false);
		return "document:" + column.get("domain") + "/" + column.get("id") + "/" + doc.get("id");
	}

	/** A document in a new column of another coach (uid); its URL. */
	public static String othersDocument(Noza noza, String coach, String columnName, String mix) {
		return othersDocument(noza, coach, columnName, "", mix);
	}

	/** The same, with more fields for the column (e.g. "&record_secret=1"). */
	public static String othersDocument(Noza noza, String coach, String columnName, String columnFields, String mix) {
		UserSteps.callAs(noza, coach, "http://column.host.example/add.php?type=&need_approval=0&name=" + Encode.encode(columnName) + columnFields);
		final HashMap<String, String> column = Utils.string2map(UserSteps.callAs(noza, coach,
				"http://column.host.example/list.php?mode=0&filter=-1&userid=" + coach).split("\r\n")[0], ";", "=", false);
		final String reply = UserSteps.callAs(noza, coach, "http://" + column.get("domain") + ".service.example/content/content_add.php?type=document&is_private=0"
				+ "&column_id=" + column.get("id") + "&mix_url=" + Encode.encode(mix) + "&mix_title=" + Encode.encode(columnName)
				+ "&mix_summary=" + Encode.encode(columnName) + "&mix_icon=");
		assertTrue(reply, reply.startsWith("_OK_\r\n"));
		return "document:" + column.get("domain") + "/" + column.get("id") + "/" + Utils.string2map(reply.substring(6).trim(), ";", "=", false).get("id");
	}

	/** An article (question) of the user, posted as QuestionAdd.submit does; its id. */
	public static String question(Noza noza, String title, String mix) {
		final String reply = UserSteps.call(noza, "http://q.app.example/question_submit.php?user_id=" + UserSteps.user(noza).id
				+ "&user_domain=" + UserSteps.user(noza).domain + "&user_sex=2&category=0&only_friend=0&title=" + Encode.encode(title)
				+ "&content=" + Encode.encode(title) + "&xml=" + Encode.encode(mix));
		assertTrue(reply, reply.startsWith("_OK_\r\n"));
		return Utils.string2map(reply.substring(6).trim(), ";", "=", false).get("id");
	}

	public static NozaLayout layout(Noza noza) {
		return Host.find(noza.getWindow().getDecorView(), NozaLayout.class).get(0);
	}

	/** Waits until the top window shows a text containing part; that view. */
	public static TextView waitText(Noza noza, String part) throws Exception {
		final TextView[] found = new TextView[1];
		Host.waitFor(() -> (found[0] = textIn(Host.top(noza), part)) != null, 10000);
		if (found[0] == null) throw new AssertionError("no text <" + part + "> in " + Host.texts(Host.top(noza)));
		return found[0];
	}

	public static TextView textIn(View root, String part) {
		for (TextView view : Host.find(root, TextView.class)) {
			if (view.isShown() && String.valueOf(view.getText()).contains(part)) return view;
		}
		return null;
	}

	public static boolean showsPart(Noza noza, String part) throws Exception {
		return Host.waitFor(() -> textIn(Host.top(noza), part) != null, 10000);
	}

	/** Scrolls the view into sight and taps it. */
	public static void tap(View view) {
		try {
			Host.waitFor(() -> view.isShown() && view.getWidth() > 0, 3000);
			view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
			Host.waitFor(() -> false, 200);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		Host.tap(view);
	}

	/** The comment bar's field → the compose prompt: types the text and taps OK. */
	public static void comment(Noza noza, CommentInputer inputer, String text) throws Exception {
		tap(Host.find(inputer, torsalor.up.util.layout.InputerCleanable.class).get(0).edit);
		assertTrue("compose prompt", Host.waitFor(() -> Host.find(Host.top(noza), PromptImagesAndEmoji.class).size() > 0
				|| org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof PromptImagesAndEmoji, 5000));
		final PromptImagesAndEmoji prompt = (PromptImagesAndEmoji) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		prompt.message.input.setText(text);
		tap(Host.image(Host.top(noza), R.drawable.button_ok));
	}
}
