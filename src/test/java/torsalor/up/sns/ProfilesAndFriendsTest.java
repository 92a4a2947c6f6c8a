/*
 * Covers a manager's actions on a user's profile, preset labels, notes on a user, the province
 * picker for a new column and the friend list. Each test prepares server data by calling endpoints
 * as another user through OtherUserSteps.as, then drives the phone's UI, then reads the server
 * back with a direct GET or profileOf, polling because saves happen in the background. profile
 * opens a profile URL and waits for its UserProfile dialog; withFriend registers a phone user who
 * already has a friend and opens the friend list, the starting point of several tests.
 */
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
import torsalor.up.sns.user.DeviceSteps;
import torsalor.up.sns.user.OtherUserSteps;
import torsalor.up.util.Encode;

/** Preset training labels, a manager's actions on a profile (company, password, ban, coach request), notes on a user, the province/city picker, friends. */
@RunWith(HostRunner.class)
public class ProfilesAndFriendsTest {

	/**
	 * Query suffix appended to the direct GETs below: empty sim_id and domain, sex 0, version 1.
	 */
	private static final String SIGN = "&sim_id=&domain=&sex=0&version=1";

	@Test
	public void presetTrainingLabelPickedFromTheProfilePreview() throws Exception {
		final String label = DeviceSteps.fresh("Squats");
		final String other = OtherUserSteps.other(DeviceSteps.fresh("l"));
		// Another user adds the label first, so it can appear among the presets the manager picks
		// from.
		OtherUserSteps.as(other, "http://user.fitness.example/label/add.php?user_id=" + other + "&label=" + Encode.encode(label));
		final NozaLayout layout = OtherUserSteps.manager();
		DeviceSteps.menu(R.string.me);
		OtherUserSteps.tap(R.string.settings);
		OtherUserSteps.tap(R.string.library);
		// The entry's text is the preview and profile strings joined with nothing between.
		OtherUserSteps.tap(layout.context.getString(R.string.preview) + layout.context.getString(R.string.profile));
		OtherUserSteps.tap(R.string.label_add);
		OtherUserSteps.tap(R.string.label_preset);
		OtherUserSteps.tap(label);
		assertTrue(OtherUserSteps.shows(label));
		// Lists the manager's own labels, the ones the preview's pick should have stored.
		final String list = "http://user.fitness.example/label/list.php?id=" + layout.user.id + SIGN + "&user_id=" + layout.user.id;
		// After the pick the server holds exactly this one label.
		assertEquals(label, DeviceSteps.get(list).trim());
		OtherUserSteps.longPress(label);
		OtherUserSteps.tap(R.string.delete);
		OtherUserSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		assertTrue(OtherUserSteps.shows(R.string.nolabel));
		// After the delete the list reply is empty.
		assertEquals("", DeviceSteps.get(list).trim());
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp") // a phone tall enough for the ten rows of the admin menu
	public void managerSetsAUsersCompany() throws Exception {
		final String shortname = DeviceSteps.fresh("Gym"), site = "North";
		// Registers a company with a short name and a site so the picker below has an entry; the
		// reply must start with _OK_.
		final String reply = DeviceSteps.get("http://user.social.example/register_company.php?id=1" + SIGN + "&company=" + shortname
				+ "&company_site=" + site + "&username=" + DeviceSteps.fresh("staff") + "&userpassword=secret1");
		assertTrue(reply, reply.startsWith("_OK_"));
		final String user = OtherUserSteps.other(DeviceSteps.fresh("u"));
		final NozaLayout layout = OtherUserSteps.manager();
		profile(layout, "torsalor:user?id=" + user);
		OtherUserSteps.tapImage(R.drawable.menu_dropdown);
		OtherUserSteps.tap(R.string.add_column_company);
		// Picker rows read "shortname(site)", here the fresh Gym name followed by (North).
		OtherUserSteps.tap(shortname + "(" + site + ")");
		OtherUserSteps.tapImage(R.drawable.button_ok);
		// profileOf decodes the values, so this compares the plain short name and polls up to 8
		// seconds.
		assertTrue(Host.waitFor(() -> shortname.equals(profileOf(user).get("company")), 8000));
		assertEquals(site, profileOf(user).get("company_site"));
	}

	/** Opens the profile URL and waits until its dialog is on top. */
	private static void profile(NozaLayout layout, String url) throws Exception {
		Url.open(layout, url);
		// Both the type and isShowing are checked, since the latest dialog may be an earlier one
		// that was closed.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UserProfile && ShadowDialog.getLatestDialog().isShowing(), 8000));
		DeviceSteps.settle();
	}

	private static java.util.HashMap<String, String> profileOf(String id) {
		try {
			// Each value is decoded in place; put on a key already present does not change the
			// map's structure, so the keySet loop can go on.
			final java.util.HashMap<String, String> map = OtherUserSteps.record(DeviceSteps.get("http://user.service.example/profile.php?userid=" + id));
			for (String key : map.keySet()) map.put(key, Encode.decode(map.get(key)));
			return map;
		} catch (Exception e) {
			// On any failure the map is empty, so polling conditions see null and keep waiting.
			return new java.util.HashMap<String, String>();
		}
	}

	@Test
	public void provincePickedForANewColumn() throws Exception {
		// The grid is sorted and grows with every run on the shared stand-in: this run's name sorts first, in sight.
		final String province = String.format("0%010d", 9999999999L - System.currentTimeMillis() / 1000);
		final String other = OtherUserSteps.other(DeviceSteps.fresh("p"));
		// Syncing the province as another user puts it into the grid that the picker shows.
		OtherUserSteps.as(other, "http://user.app.example/sync.php?province=" + province);
		final NozaLayout layout = DeviceSteps.registered();
		DeviceSteps.menu(R.string.me);
		OtherUserSteps.tap(R.string.myownedcolumn);
		OtherUserSteps.tap(layout.context.getString(R.string.create) + layout.context.getString(R.string.column_self));
		assertTrue(OtherUserSteps.shows(R.string.limit_location));
		// Finds the text view carrying the limit_location label, then climbs its parents to the
		// enclosing DropDownSelector.
		android.view.View selector = Host.find(DeviceSteps.top(), android.widget.TextView.class).stream()
				.filter(t -> String.valueOf(t.getText()).contains(layout.context.getString(R.string.limit_location))).findFirst().get();
		while (!(selector instanceof torsalor.up.util.layout.DropDownSelector)) selector = (android.view.View) selector.getParent();
		// The button_bottom image inside that selector opens the picker.
		DeviceSteps.tapView(Host.image(selector, R.drawable.button_bottom));
		OtherUserSteps.tap(R.string.province);
		OtherUserSteps.tap(province);
		// The pick is checked by waiting for an EditText holding exactly the province name.
		assertTrue(Host.waitFor(() -> Host.find(DeviceSteps.top(), android.widget.EditText.class).stream()
				.anyMatch(e -> province.equals(String.valueOf(e.getText()))), 8000));
	}

	/** Registers this phone's user with a friend the stand-in already holds (as the friend request's accept would); the friend's name. */
	private static String withFriend() throws Exception {
		final String name = DeviceSteps.fresh("Pal ");
		final String friend = OtherUserSteps.other(name);
		final NozaLayout layout = DeviceSteps.registered();
		// Adds the friend on the server as this phone's user; the reply must name the friend's id.
		final String reply = OtherUserSteps.as(layout.user.id, "http://friend.app.example/add.php?friend_id=" + friend + "&friend_nickname=" + Encode.encode(name));
		assertTrue(reply, reply.contains("id=" + friend));
		DeviceSteps.menu(R.string.chat);
		OtherUserSteps.tapImage(R.drawable.menu_dropdown);
		OtherUserSteps.tap(R.string.friend);
		// Every caller starts from this friend list with the friend's name in sight.
		assertTrue(OtherUserSteps.shows(name));
		return name;
	}

	@Test
	public void friendPickedFromTheChatMenuOpensTheChat() throws Exception {
		final String name = withFriend();
		OtherUserSteps.tap(name);
		// Tapping a friend's row opens a Chat dialog.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof torsalor.up.sns.chat.Chat, 8000));
		assertTrue(OtherUserSteps.shows(name));
	}

	@Test
	public void friendRenamedThenDeleted() throws Exception {
		final String name = withFriend(), nickname = DeviceSteps.fresh("Buddy ");
		OtherUserSteps.longPress(name);
		OtherUserSteps.tap(R.string.change_nickname);
		// typeWhenAsked fills the prompt that change_nickname opens, and button_ok saves it.
		OtherUserSteps.typeWhenAsked(nickname);
		OtherUserSteps.tapImage(R.drawable.button_ok);
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(nickname));
		OtherUserSteps.longPress(nickname);
		OtherUserSteps.tap(R.string.friend_delete);
		OtherUserSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		// Blacklisting or deleting the only friend leaves the empty-list text.
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(R.string.nofriend));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void managerResetsThePasswordAndBansTheUserWhoThenCannotChat() throws Exception {
		// The same device id is used twice, so the second phone call brings back the user
		// registered here.
		final String device = OtherUserSteps.deviceId("phone-");
		final String user = OtherUserSteps.phone(device, DeviceSteps.fresh("b")).user.id;
		final NozaLayout manager = OtherUserSteps.manager();
		final String managerId = manager.user.id, reason = DeviceSteps.fresh("Spam ");
		profile(manager, "torsalor:user?id=" + user);
		OtherUserSteps.tapImage(R.drawable.menu_dropdown);
		OtherUserSteps.tap(R.string.reset_password);
		OtherUserSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		// A reset leaves userpassword empty on the server.
		assertTrue(Host.waitFor(() -> "".equals(profileOf(user).get("userpassword")), 8000));
		OtherUserSteps.tapImage(R.drawable.menu_dropdown);
		OtherUserSteps.tap(R.string.forbidtheuser);
		OtherUserSteps.tap(R.string.forbid_7);
		OtherUserSteps.typeWhenAsked(reason);
		OtherUserSteps.tapImage(R.drawable.button_ok);
		// The ban is saved when its reason matches on the server.
		assertTrue(Host.waitFor(() -> reason.equals(profileOf(user).get("forbidden_reason")), 8000));
		// Back on the banned user's phone, trying to chat with the manager shows the ban reason.
		OtherUserSteps.phone(device, null);
		Url.open(DeviceSteps.layout(), "torsalor:user?id=" + managerId);
		OtherUserSteps.tap(R.string.friend_chat);
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(reason));
	}

	@Test
	public void managerDeniesACoachRequestAndSeesTheReason() throws Exception {
		final String user = OtherUserSteps.other(DeviceSteps.fresh("d")), reason = DeviceSteps.fresh("No ID photo ");
		// The user first asks to become a coach, so the manager's coach page has a request to
		// deny.
		final String asked = OtherUserSteps.as(user, "http://user.fitness.example/coachedit.php?coach_name=" + Encode.encode(DeviceSteps.fresh("Coach ")));
		assertTrue(asked, asked.startsWith("_OK_"));
		final NozaLayout manager = OtherUserSteps.manager();
		profile(manager, "torsalor:coach?id=" + user);
		OtherUserSteps.tap(R.string.deny);
		OtherUserSteps.typeWhenAsked(reason);
		OtherUserSteps.tapImage(R.drawable.button_ok);
		// A denied request leaves is_coach at -1 on the server.
		assertTrue(Host.waitFor(() -> "-1".equals(profileOf(user).get("is_coach")), 8000));
		// Reopening the coach page shows the deny text together with the reason typed.
		Url.open(manager, "torsalor:coach?id=" + user);
		assertTrue(OtherUserSteps.shows(manager.context.getString(R.string.coach_deny)));
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(reason));
	}

	@Test
	public void noteOnAnotherUserShowsAgainOnTheNextVisit() throws Exception {
		final String other = OtherUserSteps.other(DeviceSteps.fresh("n")), note = DeviceSteps.fresh("met at the gym ");
		final NozaLayout layout = DeviceSteps.registered();
		Url.open(layout, "torsalor:user?id=" + other);
		final String hint = layout.context.getString(R.string.hint_addmark);
		// The note field is found by its hint, among shown text views only, and waited for because
		// the profile loads in the background.
		assertTrue(Host.waitFor(() -> Host.find(DeviceSteps.top(), android.widget.TextView.class).stream().anyMatch(t -> t.isShown() && hint.equals(String.valueOf(t.getHint()))), 8000));
		DeviceSteps.tapView(Host.find(DeviceSteps.top(), android.widget.TextView.class).stream().filter(t -> t.isShown() && hint.equals(String.valueOf(t.getHint()))).findFirst().get());
		OtherUserSteps.typeWhenAsked(note);
		OtherUserSteps.tapImage(R.drawable.button_ok);
		// The saved note shows after the markonta prefix.
		assertTrue(OtherUserSteps.shows(layout.context.getString(R.string.markonta) + note));
		// Closing every UserProfile and checking the note is gone makes the last assertion prove
		// that reopening loads the note again.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof UserProfile) dialog.dismiss();
		DeviceSteps.settle();
		assertTrue(!DeviceSteps.texts().contains(layout.context.getString(R.string.markonta) + note));
		Url.open(layout, "torsalor:user?id=" + other);
		assertTrue(OtherUserSteps.shows(layout.context.getString(R.string.markonta) + note));
	}

	@Test
	public void friendBlacklistedMovesToTheBlacklist() throws Exception {
		final String name = withFriend();
		OtherUserSteps.longPress(name);
		OtherUserSteps.tap(R.string.friend_black);
		OtherUserSteps.tap(DeviceSteps.noza.getString(android.R.string.ok));
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(R.string.nofriend));
		// The FriendList dialog is closed so the chat board's menu is on top again.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof FriendList) dialog.dismiss();
		OtherUserSteps.tapImage(R.drawable.menu_dropdown);
		OtherUserSteps.tap(R.string.blacklist);
		// The blacklisted friend now shows in the blacklist.
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(name));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void managerClearsAUsersCompany() throws Exception {
		final String user = OtherUserSteps.other(DeviceSteps.fresh("u")), shortname = DeviceSteps.fresh("Club");
		// The company is set straight on the server as user 1, so the picker opens with it
		// selected.
		OtherUserSteps.as("1", "http://user.social.example/change_company.php?user_id=" + user + "&company=" + shortname + "&company_site=East");
		final NozaLayout layout = OtherUserSteps.manager();
		profile(layout, "torsalor:user?id=" + user);
		OtherUserSteps.tapImage(R.drawable.menu_dropdown);
		OtherUserSteps.tap(R.string.add_column_company);
		assertTrue(OtherUserSteps.shows(shortname + "(East)"));
		// web_delete clears the choice and button_ok saves the empty company.
		OtherUserSteps.tapImage(R.drawable.web_delete);
		OtherUserSteps.tapImage(R.drawable.button_ok);
		// Clearing leaves company empty on the server.
		assertTrue(Host.waitFor(() -> "".equals(profileOf(user).get("company")), 8000));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void managerSeesABanWithItsReasonAndLiftsIt() throws Exception {
		final String user = OtherUserSteps.other(DeviceSteps.fresh("f")), reason = DeviceSteps.fresh("Rude ");
		// A three-day ban with a reason is set on the server as user 1, so the menu shows it.
		OtherUserSteps.as("1", "http://user.fitness.example/forbidden.php?userid=" + user + "&days=3&forbidden_reason=" + Encode.encode(reason));
		final NozaLayout layout = OtherUserSteps.manager();
		profile(layout, "torsalor:user?id=" + user);
		OtherUserSteps.tapImage(R.drawable.menu_dropdown);
		OtherUserSteps.tap(R.string.forbidtheuser);
		assertTrue(DeviceSteps.texts() + "", OtherUserSteps.shows(reason));
		OtherUserSteps.tap(R.string.deleteforbid);
		// Lifting the ban leaves forbidden empty on the server.
		assertTrue(Host.waitFor(() -> "".equals(profileOf(user).get("forbidden")), 8000));
	}
}
