/*
 * Drives the settings screen through openSettings and checks what reaches the server by reading
 * the profile and password hash back with DeviceSteps. It covers slogan and username edits,
 * refusal of a too-simple username, and the password dialog's three outcomes. It also covers
 * logging in to an existing account from a second device's Register screen and change account with
 * empty input. The Lab's skin switch is checked both in the nozauser preferences and on the
 * in-memory user.
 */
package torsalor.up.sns.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import torsalor.noza.HostRunner;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.layout.EmojiInputer;
import torsalor.up.util.layout.Inputer;

/** Settings, password, log in to another account (Register's login, change account), Lab. */
@RunWith(HostRunner.class)
public class SettingsTest {

	/**
	 * Opens Me, then Settings, and waits for the notice alert row as the sign that the settings
	 * screen is up.
	 */
	private static void openSettings() throws Exception {
		DeviceSteps.menu(R.string.me);
		DeviceSteps.tap(R.string.settings);
		assertTrue(DeviceSteps.texts() + "", DeviceSteps.shows(R.string.notice_alert));
	}

	@Test
	public void settingsSaveSloganAndUsernameToTheServer() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		openSettings();
		// A fresh account holds one photo, shown as 1 before the photo count label.
		assertTrue(DeviceSteps.shows("1" + DeviceSteps.noza.getString(R.string.photonumber)));
		DeviceSteps.tap(R.string.slogan);
		Host.waitFor(() -> !Host.find(DeviceSteps.top(), EmojiInputer.class).isEmpty(), 3000);
		// The slogan holds & and +, which carry meaning in a URL query, so reading it back from
		// the server checks that they survive the save.
		Host.find(DeviceSteps.top(), EmojiInputer.class).get(0).input.setText("Run & lift + swim");
		DeviceSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.shows("Run & lift + swim"));

		final String name = DeviceSteps.fresh("n");
		DeviceSteps.tap(R.string.username);
		DeviceSteps.type(name);
		DeviceSteps.tapImage(R.drawable.button_ok);
		// The row shows the new name once the server took it.
		assertTrue(Host.waitFor(() -> Host.find(DeviceSteps.top(), Inputer.class).isEmpty() && Host.text(DeviceSteps.top(), name) != null, 8000));

		final UserItem saved = DeviceSteps.serverProfile(layout.user.id);
		assertEquals("Run & lift + swim", saved.profile.slogan);
		assertEquals(name, saved.profile.username);
	}

	@Test
	public void settingsRefuseAOneLetterUsername() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		final String before = layout.user.profile.username;
		openSettings();
		DeviceSteps.tap(R.string.username);
		// A single letter padded with spaces is refused with the too-simple toast, and the local
		// profile keeps its old name.
		DeviceSteps.type(" x ");
		DeviceSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.toasted(DeviceSteps.noza.getString(R.string.error_username_toosimple)));
		assertEquals(before, layout.user.profile.username);
	}

	@Test
	public void passwordChangeChecksTheOldOneAndStoresTheNewHash() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		openSettings();
		DeviceSteps.tap(R.string.password);
		assertTrue(DeviceSteps.shows(R.string.oldpassword));
		// Wrong old password first: the error dialog is closed with OK and the fields are typed
		// again.
		DeviceSteps.type("wrong1", "newsecret");
		DeviceSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.shows(R.string.oldpassword_error));
		DeviceSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		// Right old password, but 'short' as the new one is refused as too simple, while
		// 'newsecret' later is taken.
		DeviceSteps.type("secret1", "short");
		DeviceSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.shows(R.string.newpassword_toosimple));
		DeviceSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		DeviceSteps.type("secret1", "newsecret");
		DeviceSteps.tapImage(R.drawable.button_ok);
		// The password dialog is gone once the old password label leaves the top window.
		assertTrue(Host.waitFor(() -> !Host.texts(DeviceSteps.top()).contains(DeviceSteps.noza.getString(R.string.oldpassword)), 8000));
		final String stored = Encode.md5("newsecret", true);
		// Polled because the server update may land after the dialog closes. The expected value is
		// the same Encode.md5 form that registration stores.
		assertTrue("the server holds the new hash", Host.waitFor(() -> stored.equals(DeviceSteps.serverPassword(layout.user.id)), 8000));
	}

	@Test
	public void registerLoginTakesAnExistingAccountAfterRelaunch() throws Exception {
		final String name = DeviceSteps.fresh("l");
		DeviceSteps.device(name, "secret1");
		// A second device, still at Register, logs in to that account.
		DeviceSteps.device(null, null);
		DeviceSteps.tap(R.string.login);
		assertTrue(DeviceSteps.shows(R.string.changeaccount));
		DeviceSteps.type(name, "badpass");
		DeviceSteps.tapImage(R.drawable.button_ok);
		// The wrong-password toast is matched as literal text, not as a string resource.
		assertTrue(DeviceSteps.toasted("Wrong password"));
		DeviceSteps.type(name, "secret1");
		DeviceSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.shows(R.string.changeaccount_finish));
		// Its OK runs restart(): prefs cleared, then the process ends and Noza starts again.
		DeviceSteps.noza.getSharedPreferences("nozauser", 0).edit().clear().commit();
		DeviceSteps.noza = Host.launch(null).get();
		// The username comes from the server after launch, hence the wait. The Register screen
		// must then not show.
		assertTrue(Host.waitFor(() -> name.equals(DeviceSteps.layout().user.profile.username), 8000));
		assertFalse(DeviceSteps.shows("Noza ~ " + DeviceSteps.noza.getString(R.string.registeraccount)));
	}

	@Test
	public void changeAccountFromSettingsAsksForAUsername() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		openSettings();
		DeviceSteps.tap(R.string.changeaccount);
		assertTrue(DeviceSteps.shows(R.string.changeaccount));
		// Both fields are left empty: the username hint toast shows and the user keeps an id.
		DeviceSteps.type("", "");
		DeviceSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.toasted(DeviceSteps.noza.getString(R.string.hint_username)));
		assertNotNull(layout.user.id);
	}

	@Test
	public void labSwitchesTheSkin() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		openSettings();
		DeviceSteps.tap(R.string.library);
		assertTrue(DeviceSteps.shows(R.string.filemanager));
		DeviceSteps.tap(R.string.switch_skin_1);
		assertTrue(DeviceSteps.shows(R.string.changeskin_finish));
		// Skin 1 must be stored both in the prefs under 'skin' and on layout.user.
		assertEquals(1, DeviceSteps.noza.getSharedPreferences("nozauser", 0).getInt("skin", 0));
		assertEquals(1, layout.user.skin);
	}
}
