/*
 * Feeds gym barcode payloads to the app's URL opener and checks the confirm flow. A complete code
 * shows the gym with its branch and the member, and can be allowed. The same code opened again is
 * reported as already confirmed, while a code without a gym field is refused as illegal.
 */
package torsalor.noza.company;

import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.manager.ManagerSteps;
import torsalor.noza.HostRunner;

@RunWith(HostRunner.class)
public class GymAccessTest {

	/** The confirm dialog's allow button, once it is on top (a progress dialog may still cover it). */
	private static android.view.View allow(Noza noza) throws Exception {
		// Polls for up to 10000 ms; an exception thrown while windows are changing counts as "not
		// yet".
		assertTrue(Host.waitFor(() -> {
			try {
				return Host.image(Host.top(noza), R.drawable.button_allow) != null;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// The button is looked up again because the polling lambda can only report whether it
		// exists.
		return Host.image(Host.top(noza), R.drawable.button_allow);
	}

	@Test
	public void scannedGymCodeIsConfirmedOnce() throws Exception {
		// The random suffix makes create_time unique, so the first confirmation is not answered as
		// already confirmed by a run before.
		final String time = "2026-01-02 " + UUID.randomUUID().toString().substring(0, 5);
		// Fields are key=value pairs separated by ';', with spaces written as %20.
		final String code = "barcode=gym;company=Acme;gym=Iron%20Gym;branch=North;create_time=" + time.replace(" ", "%20")
				+ ";userid=7;userdomain=u7;usersex=1;username=lena;realname=Lena%20Berg;price=30;purchase_id=9";
		final Noza noza = ManagerSteps.start(null);
		Url.open(ManagerSteps.layout(noza), code);
		// The gym and branch names appear joined with no space between them.
		ManagerSteps.wait(noza, "Iron GymNorth");
		assertTrue(ManagerSteps.shows(noza, "Lena Berg"));
		Host.tap(allow(noza));
		ManagerSteps.tap(noza, noza.getString(android.R.string.ok));

		// The same code a second time: the stand-in answers it was confirmed already.
		Url.open(ManagerSteps.layout(noza), code);
		ManagerSteps.wait(noza, "Iron GymNorth");
		Host.tap(allow(noza));
		assertTrue(ManagerSteps.shows(noza, "Already confirmed"));
	}

	@Test
	public void gymCodeWithoutGymIsRefused() throws Exception {
		final Noza noza = ManagerSteps.start(null);
		// The gym field is missing, which is the refusal this test expects.
		Url.open(ManagerSteps.layout(noza), "barcode=gym;company=Acme;branch=North");
		assertTrue(ManagerSteps.shows(noza, "Illegal qrcode."));
	}
}
