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

/** Jobs 13-16: settings, password, log in to another account (Register's login, change account), Lab. */
@RunWith(HostRunner.class)
public class SettingsTest {

	private static void openSettings() throws Exception {
		SnsASteps.menu(R.string.me);
		SnsASteps.tap(R.string.settings);
		assertTrue(SnsASteps.texts() + "", SnsASteps.shows(R.string.notice_alert));
	}

	@Test
	public void settingsSaveSloganAndUsernameToTheServer() throws Exception {
		final NozaLayout layout = SnsASteps.registered();
		openSettings();
		assertTrue(SnsASteps.shows("1" + SnsASteps.noza.getString(R.string.photonumber)));
		SnsASteps.tap(R.string.slogan);
		Host.waitFor(() -> !Host.find(SnsASteps.top(), EmojiInputer.class).isEmpty(), 3000);
		Host.find(SnsASteps.top(), EmojiInputer.class).get(0).input.setText("Run & lift + swim");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.shows("Run & lift + swim"));

		final String name = SnsASteps.fresh("n");
		SnsASteps.tap(R.string.username);
		SnsASteps.type(name);
		SnsASteps.tapImage(R.drawable.button_ok);
		// The row shows the new name once the server took it.
		assertTrue(Host.waitFor(() -> Host.find(SnsASteps.top(), Inputer.class).isEmpty() && Host.text(SnsASteps.top(), name) != null, 8000));

		final UserItem saved = SnsASteps.serverProfile(layout.user.id);
		assertEquals("Run & lift + swim", saved.profile.slogan);
		assertEquals(name, saved.profile.username);
	}

	@Test
	public void settingsRefuseAOneLetterUsername() throws Exception {
		final NozaLayout layout = SnsASteps.registered();
		final String before = layout.user.profile.username;
		openSettings();
		SnsASteps.tap(R.string.username);
		SnsASteps.type(" x ");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.toasted(SnsASteps.noza.getString(R.string.error_username_toosimple)));
		assertEquals(before, layout.user.profile.username);
	}

	@Test
	public void passwordChangeChecksTheOldOneAndStoresTheNewHash() throws Exception {
		final NozaLayout layout = SnsASteps.registered();
		openSettings();
		SnsASteps.tap(R.string.password);
		assertTrue(SnsASteps.shows(R.string.oldpassword));
		SnsASteps.type("wrong1", "newsecret");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.shows(R.string.oldpassword_error));
		SnsASteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		SnsASteps.type("secret1", "short");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.shows(R.string.newpassword_toosimple));
		SnsASteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		SnsASteps.type("secret1", "newsecret");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(Host.waitFor(() -> !Host.texts(SnsASteps.top()).contains(SnsASteps.noza.getString(R.string.oldpassword)), 8000));
		final String stored = Encode.md5("newsecret", true);
		assertTrue("the server holds the new hash", Host.waitFor(() -> stored.equals(SnsASteps.serverPassword(layout.user.id)), 8000));
	}

	@Test
	public void registerLoginTakesAnExistingAccountAfterRelaunch() throws Exception {
		final String name = SnsASteps.fresh("l");
		SnsASteps.device(name, "secret1");
		// A second device, still at Register, logs in to that account.
		SnsASteps.device(null, null);
		SnsASteps.tap(R.string.login);
		assertTrue(SnsASteps.shows(R.string.changeaccount));
		SnsASteps.type(name, "badpass");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.toasted("Wrong password"));
		SnsASteps.type(name, "secret1");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.shows(R.string.changeaccount_finish));
		// Its OK runs restart(): prefs cleared, then the process ends and Noza starts again.
		SnsASteps.noza.getSharedPreferences("nozauser", 0).edit().clear().commit();
		SnsASteps.noza = Host.launch(null).get();
		assertTrue(Host.waitFor(() -> name.equals(SnsASteps.layout().user.profile.username), 8000));
		assertFalse(SnsASteps.shows("Noza ~ " + SnsASteps.noza.getString(R.string.registeraccount)));
	}

	@Test
	public void changeAccountFromSettingsAsksForAUsername() throws Exception {
		final NozaLayout layout = SnsASteps.registered();
		openSettings();
		SnsASteps.tap(R.string.changeaccount);
		assertTrue(SnsASteps.shows(R.string.changeaccount));
		SnsASteps.type("", "");
		SnsASteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.toasted(SnsASteps.noza.getString(R.string.hint_username)));
		assertNotNull(layout.user.id);
	}

	@Test
	public void labSwitchesTheSkin() throws Exception {
		final NozaLayout layout = SnsASteps.registered();
		openSettings();
		SnsASteps.tap(R.string.library);
		assertTrue(SnsASteps.shows(R.string.filemanager));
		SnsASteps.tap(R.string.switch_skin_1);
		assertTrue(SnsASteps.shows(R.string.changeskin_finish));
		assertEquals(1, SnsASteps.noza.getSharedPreferences("nozauser", 0).getInt("skin", 0));
		assertEquals(1, layout.user.skin);
	}
}
