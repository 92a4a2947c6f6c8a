package torsalor.up.sns.user;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;

/** Jobs 18-20, 23, 24: another user's profile, the photo album, user search, friends, blacklist. */
@RunWith(HostRunner.class)
public class PeopleTest {

	@Test
	public void profileUrlShowsAnotherUser() throws Exception {
		final String other = SnsASteps.fresh("o");
		final String otherId = SnsASteps.device(other, "secret1").user.id;
		final NozaLayout layout = SnsASteps.registered();
		Url.open(layout, "torsalor:user?id=" + otherId);
		assertTrue(SnsASteps.shows(other));
	}

	@Test
	public void photoAlbumShowsTheRegisterPhoto() throws Exception {
		SnsASteps.registered();
		SnsASteps.menu(R.string.me);
		SnsASteps.tap(R.string.settings);
		SnsASteps.tap(R.string.photo);
		assertTrue(SnsASteps.shows(R.string.photo));
		assertTrue(torsalor.noza.Host.waitFor(() -> !SnsASteps.texts().contains(SnsASteps.noza.getString(R.string.nophoto))
				&& !torsalor.noza.Host.find(SnsASteps.top(), android.widget.ImageView.class).isEmpty(), 8000));
	}

	@Test
	public void userSearchFindsARegisteredName() throws Exception {
		final String other = SnsASteps.fresh("s");
		SnsASteps.device(other, "secret1");
		SnsASteps.registered();
		SnsASteps.menu(R.string.chat);
		SnsASteps.tapImage(R.drawable.menu_dropdown);
		SnsASteps.tap(R.string.searchuser);
		SnsASteps.type(other);
		SnsASteps.tapImage(R.drawable.button_query);
		assertTrue(SnsASteps.shows(other));
	}

	@Test
	public void friendListStartsEmpty() throws Exception {
		SnsASteps.registered();
		SnsASteps.menu(R.string.chat);
		SnsASteps.tapImage(R.drawable.menu_dropdown);
		SnsASteps.tap(R.string.friend);
		assertTrue(SnsASteps.shows(R.string.nofriend));
	}

	@Test
	public void blacklistStartsEmpty() throws Exception {
		SnsASteps.registered();
		SnsASteps.menu(R.string.chat);
		SnsASteps.tapImage(R.drawable.menu_dropdown);
		SnsASteps.tap(R.string.blacklist);
		assertTrue(SnsASteps.shows(R.string.nouser));
	}
}
