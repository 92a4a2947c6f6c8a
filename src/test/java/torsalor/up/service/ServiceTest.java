/*
 * Exercises UpReceiver and the two services it starts: a boot broadcast leads ShareService to
 * fetch chats waiting on the server, and an upload broadcast leads UploadService to send a file
 * and write a status file. Robolectric only records a service start, so startedService takes the
 * recorded intent and each test builds and starts that service itself. Both tests clear the
 * recorded starts right before the broadcast, so the intent taken is the one the receiver asked
 * for.
 */
package torsalor.up.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.up.sns.chat.ChatTestAccess;
import torsalor.up.sns.chat.ChatSteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import torsalor.noza.HostRunner;

/** The system broadcast receiver UpReceiver, and the background upload service. */
@RunWith(HostRunner.class)
public class ServiceTest {

	/** The service the receiver asked the system for, run as the system would. */
	static Intent startedService(Class<?> type) {
		// Pops the next recorded start intent; the assertions fail if none was recorded or if it
		// names another service class.
		final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("a service was started", started);
		assertEquals(type.getName(), started.getComponent().getClassName());
		return started;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void bootBroadcastFetchesWaitingChats() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final NozaLayout bob = ChatSteps.on("B", "Bob");
		final String bobId = bob.user.id;
		// ChatSteps.on clears the nozauser preferences on every start, so Bob's stored values are
		// copied here before Ann's start overwrites them.
		final Map<String, ?> bobPrefs = app.getSharedPreferences("nozauser", 0).getAll();
		final NozaLayout ann = ChatSteps.on("A", "Ann");
		ChatTestAccess.send(ann, bobId, "While you slept");
		// Bob's phone, switched off meanwhile, boots.
		final SharedPreferences.Editor editor = app.getSharedPreferences("nozauser", 0).edit().clear();
		for (Map.Entry<String, ?> e : bobPrefs.entrySet()) {
			if (e.getValue() instanceof String) editor.putString(e.getKey(), (String) e.getValue());
			else if (e.getValue() instanceof Integer) editor.putInt(e.getKey(), (Integer) e.getValue());
			else if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
			else if (e.getValue() instanceof Long) editor.putLong(e.getKey(), (Long) e.getValue());
			else if (e.getValue() instanceof Float) editor.putFloat(e.getKey(), (Float) e.getValue());
		}
		// commit writes synchronously, so the receiver and service below read Bob's account.
		editor.commit();
		shadowOf(app).clearStartedServices();
		// The receiver is called directly with the boot action rather than through a real system
		// broadcast.
		new UpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Creates the service with the receiver's intent and starts it with flags 0 and start id
		// 1.
		Robolectric.buildService(ShareService.class, startedService(ShareService.class)).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to 15 seconds for notification id 30000, the id the chat tests use for a new
		// chat message.
		assertTrue("chat notification", Host.waitFor(() -> shadowOf(nm).getNotification(30000) != null, 15000));
		// A User built from the application reads the restored preferences, i.e. Bob, and his
		// cached session with Ann ends in her message.
		assertEquals("While you slept", ChatTestAccess.lastMessage(new torsalor.up.sns.user.User(app), ann.user.id));
	}

	@Test
	public void uploadBroadcastRunsTheUploadService() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final NozaLayout ann = ChatSteps.on("A", "Ann");
		final File file = new File(app.getExternalFilesDir(null), "note.txt");
		// mkdirs makes sure the external files directory exists before the write.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "an uploaded note".getBytes(StandardCharsets.UTF_8));
		shadowOf(app).clearStartedServices();
		// The key note-upload is reused below with the user id to find the status file.
		UploadService.upload(app, "note-upload", new String[] {"file://" + file.getPath()},
				"http://" + ann.user.filedomain + "/files/upload.php?" + ann.user.getUrlArgu() + "&type=test");
		Intent broadcast = null;
		// If several upload broadcasts were recorded, the last one wins.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (UpReceiver.ACTION_UPLOAD.equals(i.getAction())) broadcast = i;
		assertNotNull(broadcast);
		new UpReceiver().onReceive(app, broadcast);
		Robolectric.buildService(UploadService.class, startedService(UploadService.class)).create().startCommand(0, 1);
		// getUploadConfig returns a URI string; its path is the status file on disk.
		final File cfg = new File(android.net.Uri.parse(UploadService.getUploadConfig("note-upload", ann.user.id)).getPath());
		// The condition re-reads the file on every poll; read returns an empty string while the
		// file is missing, so building the message never throws.
		assertTrue("status file says succeed and holds the reply " + read(cfg) + cfg, Host.waitFor(() -> cfg.exists() && read(cfg).contains("succeed") && read(cfg).contains("result="), 15000));
		// (?s) lets the dot cross line breaks and the greedy match removes everything up to the
		// last result=, so "status succeed\nresult=/files/f/x" leaves /files/f/x.
		final String result = read(cfg).replaceAll("(?s).*result=", "").trim();
		assertTrue(result, result.contains("/files/f/"));
	}

	/**
	 * Any failure, such as a missing file, yields an empty string instead of an exception.
	 */
	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
