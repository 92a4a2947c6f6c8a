package torsalor.noza.column.content;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.noza.HostRunner;

/** nozaB: jobs 43-49: push history, check-in records. */
@RunWith(HostRunner.class)
public class RecordJobsTest {

	@Test
	public void myCheckInsInAllColumns() throws Exception {
		final Noza noza = UserSteps.start("Rita");
		final HashMap<String, String> column = UserSteps.column(noza, "Core club");
		final String reply = UserSteps.call(noza, "http://" + column.get("domain") + ".service.example/content/alarmaction_add.php?column_id="
				+ column.get("id") + "&column_name=" + Encode.encode("Core club") + "&content_id=7&content_title=" + Encode.encode("Plank 2 min")
				+ "&choice=0&choice_text=Done&data=" + Encode.encode("felt good") + "&mix_item=b1&mix_item_type=buttons");
		assertTrue(reply, reply.startsWith("_OK_"));
		UserSteps.me(noza);
		UserSteps.tapText(noza, noza.getString(R.string.myrecord));
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.texts(Host.top(noza)).toString().contains("felt good"), 10000));
	}

	@Test
	public void pushHistoryOfAColumn() throws Exception {
		final Noza noza = UserSteps.start("Pete");
		final HashMap<String, String> column = UserSteps.column(noza, "News club");
		final String reply = UserSteps.call(noza, "http://push.service.example/reminder/column_push.php?column_id=" + column.get("id")
				+ "&title=" + Encode.encode("Gym closed") + "&message=" + Encode.encode("Closed on Monday") + "&url=");
		assertTrue(reply, reply.length() > 0);
		UserSteps.coachMenu(noza, "News club");
		UserSteps.tapText(noza, noza.getString(R.string.view_pushhistory));
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.texts(Host.top(noza)).toString().contains("Closed on Monday"), 10000));
	}
}
