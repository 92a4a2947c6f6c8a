/*
 * Checks what registration leaves behind: the account's id and domain in the nozauser preferences,
 * and a server profile under the same id. It also checks the username, sex and password hash saved
 * on the server, and the rows of the Me page and the account menu. DeviceSteps.device with a name
 * and password registers; with nulls the Register screen shows, yet an id is already stored.
 */
package torsalor.up.sns.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Encode;

/** Device registration, profile save and resync, the Me page, the account menu. */
@RunWith(HostRunner.class)
public class MeTest {

	@Test
	public void deviceRegistrationStoresTheAccount() throws Exception {
		DeviceSteps.device(null, null);
		assertTrue("Register shows", DeviceSteps.shows("Noza ~ " + DeviceSteps.noza.getString(R.string.registeraccount)));
		final SharedPreferences prefs = DeviceSteps.noza.getSharedPreferences("nozauser", 0);
		final String id = prefs.getString("id", null);
		assertNotNull(id);
		// The domain is the letter u followed by digits.
		assertTrue(prefs.getString("domain", "").matches("u[0-9]+"));
		// The server's profile fetched by that id carries the same id.
		assertEquals(id, DeviceSteps.serverProfile(id).id);
	}

	@Test
	public void registerSavesTheProfileToTheServer() throws Exception {
		final String name = DeviceSteps.fresh("p");
		final NozaLayout layout = DeviceSteps.device(name, "secret1");
		final UserItem mine = DeviceSteps.serverProfile(layout.user.id);
		assertEquals(name, mine.profile.username);
		assertEquals(2, mine.profile.sex);
		// The server keeps Encode.md5 of the password with flag true, not the plain text.
		assertEquals(Encode.md5("secret1", true), mine.profile.userpassword);
	}

	@Test
	public void mePageShowsOwnHeaderAndRows() throws Exception {
		final String name = DeviceSteps.fresh("m");
		DeviceSteps.device(name, "secret1");
		DeviceSteps.menu(R.string.me);
		assertTrue(DeviceSteps.shows(name));
		assertTrue(DeviceSteps.shows(Profile.getSexName(DeviceSteps.noza, 2)));
		for (int row : new int[] {R.string.coach_request, R.string.myownedcolumn, R.string.myrecord, R.string.myaccount,
				R.string.myfavorite, R.string.downloadmanager, R.string.settings}) {
			// Each row's own text is the failure message, so a missing row is named.
			assertTrue(DeviceSteps.noza.getString(row), DeviceSteps.shows(row));
		}
	}

	@Test
	public void accountMenuOffersWalletCouponsAndPhases() throws Exception {
		DeviceSteps.registered();
		DeviceSteps.menu(R.string.me);
		DeviceSteps.tap(R.string.myaccount);
		for (int row : new int[] {R.string.mymoney, R.string.mycoupon, R.string.my_phase, R.string.my_coach_purchase_list}) {
			assertTrue(DeviceSteps.noza.getString(row), DeviceSteps.shows(row));
		}
		DeviceSteps.tap(R.string.mycoupon);
		assertTrue(DeviceSteps.shows(R.string.mycoupon));
		// The predicate never holds, so this is a 300 ms pause that gives the coupon screen time
		// before the test ends.
		Host.waitFor(() -> false, 300);
	}
}
