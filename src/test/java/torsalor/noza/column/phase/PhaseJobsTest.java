package torsalor.noza.column.phase;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.noza.HostRunner;

/** nozaB: jobs 53-57: phases (purchases by URL wait on Network https, see report). */
@RunWith(HostRunner.class)
public class PhaseJobsTest {

	@Test
	public void phasesOfAColumn() throws Exception {
		final Noza noza = UserSteps.start("Pia");
		final HashMap<String, String> column = UserSteps.column(noza, "Summer camp");
		UserSteps.call(noza, "http://column.example/phase/add.php?column_id=" + column.get("id")
				+ "&intro=Week%20one&start=2030-07-01&end=2030-07-07&price=19.9&discount_limit=0&mix=");
		UserSteps.coachMenu(noza, "Summer camp");
		UserSteps.tapText(noza, noza.getString(R.string.phase));
		assertTrue(Host.texts(Host.top(noza)).toString(), UserSteps.shows(noza, "Week one"));
	}
}
