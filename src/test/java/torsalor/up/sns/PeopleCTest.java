package torsalor.up.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.SnsASteps;
import torsalor.up.sns.user.SnsCSteps;
import torsalor.up.util.Encode;

/** Jobs 17 (preset training labels), 18 (profile admin actions), 21 (a user's company), 22 (province/city picker), 23 (friends). */
@RunWith(HostRunner.class)
public class PeopleCTest {

	private static final String SIGN = "&sim_id=&domain=&sex=0&version=1";

	@Test
	public void presetTrainingLabelPickedFromTheProfilePreview() throws Exception {
		final String label = SnsASteps.fresh("Squats");
		final String other = SnsCSteps.other(SnsASteps.fresh("l"));
		SnsCSteps.as(other, "http://user.fitness.example/label/add.php?user_id=" + other + "&label=" + Encode.encode(label));
		final NozaLayout layout = SnsCSteps.manager();
		SnsASteps.menu(R.string.me);
		SnsCSteps.tap(R.string.settings);
		SnsCSteps.tap(R.string.library);
		SnsCSteps.tap(layout.context.getString(R.string.preview) + layout.context.getString(R.string.profile));
		SnsCSteps.tap(R.string.label_add);
		SnsCSteps.tap(R.string.label_preset);
		SnsCSteps.tap(label);
		assertTrue(SnsCSteps.shows(label));
		final String list = "http://user.fitness.example/label/list.php?id=" + layout.user.id + SIGN + "&user_id=" + layout.user.id;
		assertEquals(label, SnsASteps.get(list).trim());
		SnsCSteps.longPress(label);
		SnsCSteps.tap(R.string.delete);
		SnsCSteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		assertTrue(SnsCSteps.shows(R.string.nolabel));
		assertEquals("", SnsASteps.get(list).trim());
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp") // a phone tall enough for the ten rows of the admin menu
	public void managerSetsAUsersCompany() throws Exception {
		final String shortname = SnsASteps.fresh("Gym"), site = "North";
		final String reply = SnsASteps.get("http://user.social.example/register_company.php?id=1" + SIGN + "&company=" + shortname
				+ "&company_site=" + site + "&username=" + SnsASteps.fresh("staff") + "&userpassword=secret1");
		assertTrue(reply, reply.startsWith("_OK_"));
		final String user = SnsCSteps.other(SnsASteps.fresh("u"));
		final NozaLayout layout = SnsCSteps.manager();
		profile(layout, "torsalor:user?id=" + user);
		SnsCSteps.tapImage(R.drawable.menu_dropdown);
		SnsCSteps.tap(R.string.add_column_company);
		SnsCSteps.tap(shortname + "(" + site + ")");
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(Host.waitFor(() -> shortname.equals(profileOf(user).get("company")), 8000));
		assertEquals(site, profileOf(user).get("company_site"));
	}

	/** Opens the profile URL and waits until its dialog is on top. */
	private static void profile(NozaLayout layout, String url) throws Exception {
		Url.open(layout, url);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UserProfile && ShadowDialog.getLatestDialog().isShowing(), 8000));
		SnsASteps.settle();
	}

	private static java.util.HashMap<String, String> profileOf(String id) {
		try {
			final java.util.HashMap<String, String> map = SnsCSteps.record(SnsASteps.get("http://user.service.example/profile.php?userid=" + id));
			for (String key : map.keySet()) map.put(key, Encode.decode(map.get(key)));
			return map;
		} catch (Exception e) {
			return new java.util.HashMap<String, String>();
		}
	}

	@Test
	public void provincePickedForANewColumn() throws Exception {
		// The grid is sorted and grows with every run on the shared stand-in: this run's name sorts first, in sight.
		final String province = String.format("0%010d", 9999999999L - System.currentTimeMillis() / 1000);
		final String other = SnsCSteps.other(SnsASteps.fresh("p"));
		SnsCSteps.as(other, "http://user.app.example/sync.php?province=" + province);
		final NozaLayout layout = SnsASteps.registered();
		SnsASteps.menu(R.string.me);
		SnsCSteps.tap(R.string.myownedcolumn);
		SnsCSteps.tap(layout.context.getString(R.string.create) + layout.context.getString(R.string.column_self));
		assertTrue(SnsCSteps.shows(R.string.limit_location));
		android.view.View selector = Host.find(SnsASteps.top(), android.widget.TextView.class).stream()
				.filter(t -> String.valueOf(t.getText()).contains(layout.context.getString(R.string.limit_location))).findFirst().get();
		while (!(selector instanceof torsalor.up.util.layout.DropDownSelector)) selector = (android.view.View) selector.getParent();
		SnsASteps.tapView(Host.image(selector, R.drawable.button_bottom));
		SnsCSteps.tap(R.string.province);
		SnsCSteps.tap(province);
		assertTrue(Host.waitFor(() -> Host.find(SnsASteps.top(), android.widget.EditText.class).stream()
				.anyMatch(e -> province.equals(String.valueOf(e.getText()))), 8000));
	}

	/** Registers this phone's user with a friend the stand-in already holds (as the friend request's accept would); the friend's name. */
	private static String withFriend() throws Exception {
		final String name = SnsASteps.fresh("Pal ");
		final String friend = SnsCSteps.other(name);
		final NozaLayout layout = SnsASteps.registered();
		final String reply = SnsCSteps.as(layout.user.id, "http://friend.app.example/add.php?friend_id=" + friend + "&friend_nickname=" + Encode.encode(name));
		assertTrue(reply, reply.contains("id=" + friend));
		SnsASteps.menu(R.string.chat);
		SnsCSteps.tapImage(R.drawable.menu_dropdown);
		SnsCSteps.tap(R.string.friend);
		assertTrue(SnsCSteps.shows(name));
		return name;
	}

	@Test
	public void friendPickedFromTheChatMenuOpensTheChat() throws Exception {
		final String name = withFriend();
		SnsCSteps.tap(name);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof torsalor.up.sns.chat.Chat, 8000));
		assertTrue(SnsCSteps.shows(name));
	}

	@Test
	public void friendRenamedThenDeleted() throws Exception {
		final String name = withFriend(), nickname = SnsASteps.fresh("Buddy ");
		SnsCSteps.longPress(name);
		SnsCSteps.tap(R.string.change_nickname);
		SnsCSteps.typeWhenAsked(nickname);
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(nickname));
		SnsCSteps.longPress(nickname);
		SnsCSteps.tap(R.string.friend_delete);
		SnsCSteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(R.string.nofriend));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void managerResetsThePasswordAndBansTheUserWhoThenCannotChat() throws Exception {
		final String device = SnsCSteps.deviceId("snsC-");
		final String user = SnsCSteps.phone(device, SnsASteps.fresh("b")).user.id;
		final NozaLayout manager = SnsCSteps.manager();
		final String managerId = manager.user.id, reason = SnsASteps.fresh("Spam ");
		profile(manager, "torsalor:user?id=" + user);
		SnsCSteps.tapImage(R.drawable.menu_dropdown);
		SnsCSteps.tap(R.string.reset_password);
		SnsCSteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		assertTrue(Host.waitFor(() -> "".equals(profileOf(user).get("userpassword")), 8000));
		SnsCSteps.tapImage(R.drawable.menu_dropdown);
		SnsCSteps.tap(R.string.forbidtheuser);
		SnsCSteps.tap(R.string.forbid_7);
		SnsCSteps.typeWhenAsked(reason);
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(Host.waitFor(() -> reason.equals(profileOf(user).get("forbidden_reason")), 8000));
		SnsCSteps.phone(device, null);
		Url.open(SnsASteps.layout(), "torsalor:user?id=" + managerId);
		SnsCSteps.tap(R.string.friend_chat);
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(reason));
	}

	@Test
	public void managerDeniesACoachRequestAndSeesTheReason() throws Exception {
		final String user = SnsCSteps.other(SnsASteps.fresh("d")), reason = SnsASteps.fresh("No ID photo ");
		final String asked = SnsCSteps.as(user, "http://user.fitness.example/coachedit.php?coach_name=" + Encode.encode(SnsASteps.fresh("Coach ")));
		assertTrue(asked, asked.startsWith("_OK_"));
		final NozaLayout manager = SnsCSteps.manager();
		profile(manager, "torsalor:coach?id=" + user);
		SnsCSteps.tap(R.string.deny);
		SnsCSteps.typeWhenAsked(reason);
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(Host.waitFor(() -> "-1".equals(profileOf(user).get("is_coach")), 8000));
		Url.open(manager, "torsalor:coach?id=" + user);
		assertTrue(SnsCSteps.shows(manager.context.getString(R.string.coach_deny)));
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(reason));
	}

	@Test
	public void noteOnAnotherUserShowsAgainOnTheNextVisit() throws Exception {
		final String other = SnsCSteps.other(SnsASteps.fresh("n")), note = SnsASteps.fresh("met at the gym ");
		final NozaLayout layout = SnsASteps.registered();
		Url.open(layout, "torsalor:user?id=" + other);
		final String hint = layout.context.getString(R.string.hint_addmark);
		assertTrue(Host.waitFor(() -> Host.find(SnsASteps.top(), android.widget.TextView.class).stream().anyMatch(t -> t.isShown() && hint.equals(String.valueOf(t.getHint()))), 8000));
		SnsASteps.tapView(Host.find(SnsASteps.top(), android.widget.TextView.class).stream().filter(t -> t.isShown() && hint.equals(String.valueOf(t.getHint()))).findFirst().get());
		SnsCSteps.typeWhenAsked(note);
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(SnsCSteps.shows(layout.context.getString(R.string.markonta) + note));
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof UserProfile) dialog.dismiss();
		SnsASteps.settle();
		assertTrue(!SnsASteps.texts().contains(layout.context.getString(R.string.markonta) + note));
		Url.open(layout, "torsalor:user?id=" + other);
		assertTrue(SnsCSteps.shows(layout.context.getString(R.string.markonta) + note));
	}

	@Test
	public void friendBlacklistedMovesToTheBlacklist() throws Exception {
		final String name = withFriend();
		SnsCSteps.longPress(name);
		SnsCSteps.tap(R.string.friend_black);
		SnsCSteps.tap(SnsASteps.noza.getString(android.R.string.ok));
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(R.string.nofriend));
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof FriendList) dialog.dismiss();
		SnsCSteps.tapImage(R.drawable.menu_dropdown);
		SnsCSteps.tap(R.string.blacklist);
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(name));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void managerClearsAUsersCompany() throws Exception {
		final String user = SnsCSteps.other(SnsASteps.fresh("u")), shortname = SnsASteps.fresh("Club");
		SnsCSteps.as("1", "http://user.social.example/change_company.php?user_id=" + user + "&company=" + shortname + "&company_site=East");
		final NozaLayout layout = SnsCSteps.manager();
		profile(layout, "torsalor:user?id=" + user);
		SnsCSteps.tapImage(R.drawable.menu_dropdown);
		SnsCSteps.tap(R.string.add_column_company);
		assertTrue(SnsCSteps.shows(shortname + "(East)"));
		SnsCSteps.tapImage(R.drawable.web_delete);
		SnsCSteps.tapImage(R.drawable.button_ok);
		assertTrue(Host.waitFor(() -> "".equals(profileOf(user).get("company")), 8000));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void managerSeesABanWithItsReasonAndLiftsIt() throws Exception {
		final String user = SnsCSteps.other(SnsASteps.fresh("f")), reason = SnsASteps.fresh("Rude ");
		SnsCSteps.as("1", "http://user.fitness.example/forbidden.php?userid=" + user + "&days=3&forbidden_reason=" + Encode.encode(reason));
		final NozaLayout layout = SnsCSteps.manager();
		profile(layout, "torsalor:user?id=" + user);
		SnsCSteps.tapImage(R.drawable.menu_dropdown);
		SnsCSteps.tap(R.string.forbidtheuser);
		assertTrue(SnsASteps.texts() + "", SnsCSteps.shows(reason));
		SnsCSteps.tap(R.string.deleteforbid);
		assertTrue(Host.waitFor(() -> "".equals(profileOf(user).get("forbidden")), 8000));
	}
}
