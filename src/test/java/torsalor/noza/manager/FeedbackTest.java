/*
 * Posts an article, files a complaint on it from the article's title menu, then handles that
 * complaint in the manager's new-feedback queue with a reply. The test ends by checking that the
 * reply appears in the finished-feedback list.
 */
package torsalor.noza.manager;

import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Network;
import torsalor.up.util.dialog.UpDialog;
import torsalor.noza.HostRunner;

@RunWith(HostRunner.class)
public class FeedbackTest {

	@Test
	public void complaintOnAnArticleIsRepliedFromTheFeedbackQueue() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		final NozaLayout layout = ManagerSteps.layout(noza);
		final String tag = UUID.randomUUID().toString().substring(0, 8);
		ManagerSteps.post(noza, "Crunches " + tag);
		// The server's first line for this user starts with "id=<question id>;".
		final String line = Network.getContent(noza, "http://q.app.example/question_list.php?mode=2&userid=" + layout.user.id + "&" + layout.user.getUrlArgu());
		// For example, "id=42;title=..." splits to "id=42", and dropping the three characters of
		// "id=" leaves "42".
		final String qid = line.split(";")[0].substring("id=".length());

		// The article, opened by its URL; its menu files a complaint.
		Url.open(layout, "question:" + qid);
		assertTrue(ManagerSteps.shows(noza, "Crunches " + tag));
		// The first title bar in the top window carries the menu that holds the complain entry.
		Host.tap(Host.find(Host.top(noza), UpDialog.TitleLayout.class).get(0).menu);
		ManagerSteps.tap(noza, noza.getString(R.string.complain));
		ManagerSteps.prompt(noza, "spam " + tag);

		// The manager's queue of new feedback shows it; processing it with a reply moves it to the handled queue.
		ManagerSteps.manager(noza);
		ManagerSteps.tap(noza, noza.getString(R.string.feedback_new));
		// New-feedback rows put "[question:<id>]" in front of the complaint text, which ties the
		// row to the article.
		Host.tap(ManagerSteps.row(noza, "[question:" + qid + "]spam " + tag));
		ManagerSteps.tap(noza, noza.getString(R.string.feedback_process));
		ManagerSteps.prompt(noza, "removed " + tag);
		// Waits until the complaint text leaves the open queue, which shows the processing has
		// landed.
		assertTrue(Host.waitFor(() -> !Host.texts(Host.top(noza)).toString().contains("spam " + tag), 10000));
		// Opens the finished queue directly rather than through the hub menu.
		Feedback.open(layout, Feedback.MODE_FINISHED);
		assertTrue(ManagerSteps.shows(noza, "removed " + tag));
	}
}
