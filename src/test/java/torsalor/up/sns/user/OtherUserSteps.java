package torsalor.up.sns.user;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.UUID;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.up.util.Encode;
import torsalor.up.util.Utils;

import static org.robolectric.Shadows.shadowOf;

/** Other users in one test: phones of their own (a manager's among them), and other parties' requests to the stand-in. */
public class OtherUserSteps {

	/** Starts Noza on the phone with that device id, nothing stored; registers name when Register shows and name is given. */
	@SuppressWarnings("deprecation")
	public static NozaLayout phone(String deviceId, String name) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		app.getSharedPreferences("nozauser", 0).edit().clear().commit();
		DeviceSteps.noza = Host.launch(null).get();
		if (name != null) Assert.assertTrue("registered", Host.register(DeviceSteps.noza, name, "secret1"));
		else Host.waitFor(() -> DeviceSteps.layout().user.id != null && DeviceSteps.layout().user.profile.username != null, 10000);
		return DeviceSteps.layout();
	}

	public static String deviceId(String prefix) {
		return prefix + UUID.randomUUID();
	}

	/** A manager's phone (the stand-in makes a "manager-" device a manager), registered. */
	public static NozaLayout manager() throws Exception {
		final NozaLayout layout = phone(deviceId("manager-"), DeviceSteps.fresh("mgr"));
		Assert.assertTrue("manager", layout.user.canManage);
		return layout;
	}

	/** Another party's request to the stand-in as user id would send it (test input). */
	public static String as(String id, String url) throws Exception {
		return DeviceSteps.get(url + (url.contains("?") ? "&" : "?") + "id=" + id + "&sim_id=&domain=&sex=0&version=1");
	}

	/** Another user made on the stand-in as a second phone would (name, password secret1); its id. */
	public static String other(String name) throws Exception {
		final String id = record(DeviceSteps.get("http://user.app.example/register.php?sim_id=other" + UUID.randomUUID())).get("id");
		as(id, "http://user.app.example/sync.php?username=" + Encode.encode(name) + "&userpassword=" + Encode.md5("secret1", true) + "&sex=1");
		return id;
	}

	public static HashMap<String, String> record(String line) {
		return Utils.string2map(line, ";", "=", false);
	}

	/** Waits (https lists take longer) until the top window shows a text containing text. */
	public static boolean shows(String text) throws Exception {
		return Host.waitFor(() -> Host.texts(DeviceSteps.top()).stream().anyMatch(t -> t.contains(text)), 30000);
	}

	public static boolean shows(int text) throws Exception {
		return shows(DeviceSteps.noza.getString(text));
	}

	/**
	 * A user who asked to coach (with a bank card, as the coach form sends it) and whom a manager approved on the manager's
	 * phone (coach tab of the profile, approve); the user's phone is back on top, relaunched. Its device id is returned.
	 */
	public static String approvedCoach(String name) throws Exception {
		final String device = deviceId("phone-");
		final String id = phone(device, name).user.id;
		final String asked = as(id, "http://user.fitness.example/coachedit.php?coach_name=" + Encode.encode(name)
				+ "&card_bank=" + Encode.encode("Noza Bank") + "&card_bank_branch=" + Encode.encode("West") + "&card_no=6222000011112222");
		Assert.assertTrue(asked, asked.startsWith("_OK_"));
		final NozaLayout manager = manager();
		torsalor.noza.Url.open(manager, "torsalor:coach?id=" + id);
		final String ok = DeviceSteps.noza.getString(android.R.string.ok);
		Assert.assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof torsalor.up.sns.UserProfile, 30000));
		// the coach tab's pager settles before the finger lands; a busy machine may need a second tap
		for (int i = 0; i < 3 && Host.text(DeviceSteps.top(), ok) == null; i++) {
			DeviceSteps.settle();
			tap(torsalor.noza.R.string.approve);
			Host.waitFor(() -> Host.text(DeviceSteps.top(), ok) != null, 5000);
		}
		tap(ok);
		Assert.assertTrue(Host.waitFor(() -> "2".equals(record(get("http://user.service.example/profile.php?userid=" + id)).get("is_coach")), 8000));
		phone(device, null);
		Assert.assertEquals(2, DeviceSteps.layout().user.profile.is_coach);
		return device;
	}

	private static String get(String url) {
		try {
			return DeviceSteps.get(url);
		} catch (Exception e) {
			return "";
		}
	}

	/** Waits until the top window asks for text (a prompt), then fills its inputs in order. */
	public static void typeWhenAsked(String... values) throws Exception {
		Assert.assertTrue("asks for text", Host.waitFor(() -> Host.find(DeviceSteps.top(), torsalor.up.util.layout.Inputer.class).size() >= values.length, 8000));
		DeviceSteps.type(values);
	}

	/** DeviceSteps.tap with room for a busy machine: waits up to 30 s for the text. */
	public static void tap(String text) throws Exception {
		Assert.assertTrue("shows " + text + " in " + DeviceSteps.texts(), Host.waitFor(() -> Host.text(DeviceSteps.top(), text) != null, 30000));
		DeviceSteps.tap(text);
	}

	public static void tap(int text) throws Exception {
		tap(DeviceSteps.noza.getString(text));
	}

	public static void tapImage(int drawable) throws Exception {
		Host.waitFor(() -> { try { return Host.image(DeviceSteps.top(), drawable) != null; } catch (Exception e) { return false; } }, 30000);
		DeviceSteps.tapImage(drawable);
	}

	/** Waits until the top window shows the text, then holds a finger on it. */
	public static void longPress(String text) throws Exception {
		Assert.assertTrue("shows " + text, Host.waitFor(() -> Host.text(DeviceSteps.top(), text) != null, 30000));
		DeviceSteps.longPress(Host.text(DeviceSteps.top(), text));
	}

	/** Taps the text until its window goes (a dialog still laying out on a busy machine may miss the first finger). */
	public static void tapAway(String text) throws Exception {
		tap(text);
		for (int i = 0; i < 2 && !Host.waitFor(() -> Host.text(DeviceSteps.top(), text) == null, 3000); i++) DeviceSteps.tap(text);
	}
}
