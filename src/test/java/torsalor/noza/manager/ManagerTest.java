package torsalor.noza.manager;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.HostRunner;

@RunWith(HostRunner.class)
public class ManagerTest {

	@Test
	public void managerHubOpensFromTheMenuAndLeadsToPushHistory() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		ManagerSteps.manager(noza);
		assertTrue(ManagerSteps.shows(noza, noza.getString(R.string.cash_refund_queue)));
		ManagerSteps.tap(noza, noza.getString(R.string.pushhistory));
		assertTrue(ManagerSteps.shows(noza, noza.getString(R.string.pushhistory)));
		assertTrue(ManagerSteps.text(noza, noza.getString(R.string.feedback_new)) == null);
	}
}
