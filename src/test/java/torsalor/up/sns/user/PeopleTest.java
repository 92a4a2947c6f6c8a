/*
 * Exercises the people screens: another user's profile opened by its torsalor:user URL, the
 * settings photo album, and user search. It also covers the empty friend list and blacklist
 * reached from the chat menu's dropdown. Tests that need a second user register it first with
 * DeviceSteps.device, then DeviceSteps.registered() brings up the user under test.
 */
package torsalor.up.sns.user;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;

/** Another user's profile, the photo album, user search, friends, blacklist. */
@RunWith(HostRunner.class)
public class PeopleTest {

	@Test
	public void profileUrlShowsAnotherUser() throws Exception {
		final String other = DeviceSteps.fresh("o");
		// Registers the other user on its own device first and keeps its id for the profile URL.
		final String otherId = DeviceSteps.device(other, "secret1").user.id;
		final NozaLayout layout = DeviceSteps.registered();
		Url.open(layout, "torsalor:user?id=" + otherId);
		assertTrue(DeviceSteps.shows(other));
	}

	@Test
	public void photoAlbumShowsTheRegisterPhoto() throws Exception {
		DeviceSteps.registered();
		DeviceSteps.menu(R.string.me);
		DeviceSteps.tap(R.string.settings);
		DeviceSteps.tap(R.string.photo);
		assertTrue(DeviceSteps.shows(R.string.photo));
		// Passes once the no-photo text is gone and an image view shows, the photo registration
		// gave the account.
		assertTrue(torsalor.noza.Host.waitFor(() -> !DeviceSteps.texts().contains(DeviceSteps.noza.getString(R.string.nophoto))
				&& !torsalor.noza.Host.find(DeviceSteps.top(), android.widget.ImageView.class).isEmpty(), 8000));
	}

	@Test
	public void userSearchFindsARegisteredName() throws Exception {
		final String other = DeviceSteps.fresh("s");
		DeviceSteps.device(other, "secret1");
		DeviceSteps.registered();
		DeviceSteps.menu(R.string.chat);
		DeviceSteps.tapImage(R.drawable.menu_dropdown);
		DeviceSteps.tap(R.string.searchuser);
		// Types the other user's fresh name, so the search result can be recognised by that exact
		// text.
		DeviceSteps.type(other);
		DeviceSteps.tapImage(R.drawable.button_query);
		assertTrue(DeviceSteps.shows(other));
	}

	@Test
	public void friendListStartsEmpty() throws Exception {
		DeviceSteps.registered();
		DeviceSteps.menu(R.string.chat);
		DeviceSteps.tapImage(R.drawable.menu_dropdown);
		DeviceSteps.tap(R.string.friend);
		// A new account has no friends, so the empty text shows.
		assertTrue(DeviceSteps.shows(R.string.nofriend));
	}

	@Test
	public void blacklistStartsEmpty() throws Exception {
		DeviceSteps.registered();
		DeviceSteps.menu(R.string.chat);
		DeviceSteps.tapImage(R.drawable.menu_dropdown);
		DeviceSteps.tap(R.string.blacklist);
		// A new account has blocked no one, so the blacklist shows its no-user text.
		assertTrue(DeviceSteps.shows(R.string.nouser));
	}
}
