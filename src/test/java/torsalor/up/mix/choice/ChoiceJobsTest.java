/*
 * Drives a single-choice vote on a column document and checks what the app shows afterwards: the
 * per-option counts with percentages, the choice report's records, and the pies in the report's
 * tabs. voteMix builds the document body that the tests publish, with its choice item always given
 * the id c1. voteAs posts votes for other users straight to the singlechoice_add endpoint before
 * the phone opens the document. colours and pies read the drawn pies' colour lists by reflection,
 * so a test can compare them with the Skin palettes while polling inside Host.waitFor.
 */
package torsalor.up.mix.choice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.doc.DocumentSteps;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.file.PieChart;

/** Vote results and choice reports, on a column document with a single choice. */
@RunWith(HostRunner.class)
public class ChoiceJobsTest {

	/**
	 * The item id c1 is the one voteAs later names as mix_item, so both must change together.
	 */
	static String voteMix(String question, String... options) {
		String rtn = DocumentSteps.mix(question, question) + "\r\ntype=singlechoice;id=c1;options=";
		// Each option becomes one bracketed, encoded entry with mode and score 0 appended;
		// voteMix("Q", "A", "B") ends in
		// options=[enc(A<mode:0><score:0>)][enc(B<mode:0><score:0>)]; where enc is Encode.encode.
		for (String option : options) rtn += "[" + Encode.encode(option + "<mode:0><score:0>") + "]";
		return rtn + ";";
	}

	/** The colours of the pies a pager tab holds. */
	@SuppressWarnings("unchecked")
	static List<Integer> colours(View tab) throws Exception {
		// PieView keeps its items in a private field, so reflection is needed; if the field is
		// renamed, getDeclaredField throws and the test fails.
		final Field items = PieChart.PieView.class.getDeclaredField("items");
		items.setAccessible(true);
		final List<Integer> rtn = new ArrayList<Integer>();
		// The colours of every PieView under tab are joined in one flat list, pie after pie, each
		// in item order.
		for (PieChart.PieView pie : Host.find(tab, PieChart.PieView.class)) {
			for (PieChart.PieItem item : (ArrayList<PieChart.PieItem>) items.get(pie)) rtn.add(item.color);
		}
		return rtn;
	}

	/** The colours of each pie under root. */
	static List<List<Integer>> pies(View root) {
		final List<List<Integer>> rtn = new ArrayList<List<Integer>>();
		try {
			// Gives one colour list per PieLayout; the checked reflection exception is rethrown
			// unchecked so pies can be called inside the waitFor lambdas.
			for (PieChart.PieLayout pie : Host.find(root, PieChart.PieLayout.class)) rtn.add(colours(pie));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return rtn;
	}

	@Test
	public void voteThenSeeTheResultsAndTheReport() throws Exception {
		final Noza noza = UserSteps.start("Val");
		final String url = DocumentSteps.document(noza, "Polls", "Best time", voteMix("Best time to run?", "Morning", "Evening"));
		Url.open(DocumentSteps.layout(noza), url);
		DocumentSteps.waitText(noza, noza.getString(R.string.choice_hint));
		DocumentSteps.tap(DocumentSteps.waitText(noza, "Evening"));
		// the counts show beside the options once the vote is in
		DocumentSteps.waitText(noza, "Evening(1" + noza.getString(R.string.ticket) + ", 100.0%)");
		DocumentSteps.waitText(noza, "Morning(0" + noza.getString(R.string.ticket) + ", 0.0%)");
		// the report: records, then the choice pie and the sex pie
		DocumentSteps.tap(DocumentSteps.waitText(noza, noza.getString(R.string.choice_detail_hint)));
		DocumentSteps.waitText(noza, noza.getString(R.string.task_pie_choice));
		final View pager = Host.top(noza);
		// The report's records load asynchronously, so this polls for up to 10 seconds until the
		// first ChoiceReportItemView exists.
		assertTrue(Host.waitFor(() -> Host.find(pager, ChoiceReportItemView.class).size() > 0, 10000));
		assertTrue(Host.texts(Host.find(pager, ChoiceReportItemView.class).get(0)).toString(),
				Host.texts(Host.find(pager, ChoiceReportItemView.class).get(0)).contains("Evening"));
		final String secondsAgo = noza.getString(R.string.second) + noza.getString(R.string.before) + " ";
		// The record's age reads as the second and before strings followed by a space; this checks
		// that some text of the first record contains that.
		assertTrue("the vote's age in seconds", Host.texts(Host.find(pager, ChoiceReportItemView.class).get(0)).stream().anyMatch(t -> t.contains(secondsAgo)));
		DocumentSteps.tap(DocumentSteps.waitText(noza, noza.getString(R.string.task_pie_choice)));
		// option 2 (index 1) took every vote: the choice tab's pie is in option colours
		final List<Integer> option = java.util.Arrays.asList(Skin.OPTION_COLORS[0], Skin.OPTION_COLORS[1]);
		assertTrue(Host.waitFor(() -> pies(pager).contains(option), 10000));
		// the sex tab's pie holds the eight sexes
		DocumentSteps.tap(DocumentSteps.waitText(noza, noza.getString(R.string.task_pie_sex)));
		// Passes if any pie has eight slices, one of them in SEX_COLORS[2]; on failure the message
		// prints every pie's colours.
		assertTrue(pies(pager).toString(), Host.waitFor(() -> pies(pager).stream().anyMatch(c -> c.size() == 8 && c.contains(Skin.SEX_COLORS[2])), 10000));
	}

	/** A vote another user sent, as the app's singlechoice_add does. */
	static void voteAs(Noza noza, String uid, String url, int choice) {
		// A url such as document:abc/12/34 splits into host prefix abc, column 12 and content 34,
		// giving abc.app.example and column_id=12&content_id=34.
		final String[] parts = url.substring("document:".length()).split("/");
		// choice is the zero-based option index: two votes of 0 show up below as Sunday's count of
		// 2.
		UserSteps.callAs(noza, uid, "http://" + parts[0] + ".app.example/content/singlechoice_add.php?column_id=" + parts[1] + "&content_id=" + parts[2]
				+ "&mix_item=c1&choice=" + choice);
	}

	@Test
	public void myVoteIsAddedToTheCountsShown() throws Exception {
		final Noza noza = UserSteps.start("Ada");
		final String coach = UserSteps.otherUser(noza);
		// The document belongs to the coach, so this phone's user votes on someone else's poll.
		final String url = DocumentSteps.othersDocument(noza, coach, "Open polls", voteMix("Rest day?", "Sunday", "Monday", "Friday"));
		// Both votes are in before the phone opens the document, so the first counts it shows are
		// already 2 for Sunday.
		voteAs(noza, UserSteps.otherUser(noza), url, 0);
		voteAs(noza, UserSteps.otherUser(noza), url, 0);
		Url.open(DocumentSteps.layout(noza), url);
		DocumentSteps.waitText(noza, "Sunday(2" + noza.getString(R.string.ticket) + ", 100.0%)");
		// Matching only the prefix "Monday(0" finds the row before its count changes; tapping it
		// casts this user's vote.
		DocumentSteps.tap(DocumentSteps.waitText(noza, "Monday(0"));
		// 1 of 3 rounds to two decimals
		DocumentSteps.waitText(noza, "Monday(1" + noza.getString(R.string.ticket) + ", 33.33%)");
		// Sunday's share drops as the total grows: 2 of 3 rounds to 66.67%.
		DocumentSteps.waitText(noza, "Sunday(2" + noza.getString(R.string.ticket) + ", 66.67%)");
		DocumentSteps.waitText(noza, "Friday(0" + noza.getString(R.string.ticket) + ", 0.0%)");
	}

	@Test
	public void secretColumnHidesTheCounts() throws Exception {
		final Noza noza = UserSteps.start("Sec");
		final String coach = UserSteps.otherUser(noza);
		// The extra argument marks the column as secret, which the assertions below show hides
		// counts and the report link.
		final String url = DocumentSteps.othersDocument(noza, coach, "Quiet polls", "&record_secret=1", voteMix("Weigh in?", "Yes", "No"));
		voteAs(noza, UserSteps.otherUser(noza), url, 1);
		Url.open(DocumentSteps.layout(noza), url);
		DocumentSteps.waitText(noza, noza.getString(R.string.choice_hint));
		// The condition never holds, so this only waits the full 1000 ms for the screen to settle
		// before voting.
		Host.waitFor(() -> false, 1000);
		DocumentSteps.tap(DocumentSteps.waitText(noza, "Yes"));
		DocumentSteps.waitText(noza, noza.getString(R.string.task_column_secret_choice));
		// textIn gives null when no text under the top view holds the ticket word, meaning no
		// counts are shown after the vote.
		assertEquals(null, DocumentSteps.textIn(Host.top(noza), noza.getString(R.string.ticket)));
		assertEquals(null, DocumentSteps.textIn(Host.top(noza), noza.getString(R.string.choice_detail_hint)));
	}
}
