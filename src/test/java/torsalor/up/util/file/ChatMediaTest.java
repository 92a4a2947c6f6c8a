/*
 * Tests the chat input bar's media sources in a chat with oneself. These are videos and songs
 * inserted through the `MediaStore` content resolver, mp3 files uploaded to the server, and
 * hold-to-talk recording. `attach` opens the chat and its attachment palette. `sent`, `last` and
 * `sentOne` read the chat's stored messages, so each test counts them before acting and then waits
 * for exactly one new one. `video` and `song` insert a `MediaStore` row, read back the `_data`
 * path the provider assigned, and write bytes there so the pickers find a real file.
 */
package torsalor.up.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torsalor.up.util.file.FileSteps.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.chat.ChatContent;
import torsalor.up.sns.chat.SessionCache;
import torsalor.noza.HostRunner;

/** The media pickers and the voice recorder of the chat's input bar. */
@RunWith(HostRunner.class)
public class ChatMediaTest {

	/** A chat with myself, its attachment palette open. */
	static void attach(NozaLayout layout) throws Exception {
		Chat.dialog = null; // a static the last test's sandbox left behind
		// The chat's id is the user's own id, so messages go to oneself.
		open(layout, "chat:?id=" + layout.user.id);
		// On failure the message lists the shown texts and the toast, to tell a missing chat from
		// a failed load.
		if (!Host.waitFor(() -> Chat.dialog != null && Chat.dialog.isShowing(), 10000)) throw new AssertionError("chat " + shown() + toast());
		// Fixed pauses let the chat settle and the palette open; the conditions are never true.
		Host.waitFor(() -> false, 500);
		Host.tap(Host.image(Chat.dialog.getWindow().getDecorView(), R.drawable.chat_attachment));
		Host.waitFor(() -> false, 300);
	}

	/** A camera app stores a video through the device's MediaStore; its path there. */
	static String video(NozaLayout layout, String name, String title) throws Exception {
		final ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("relative_path", "Movies/");
		values.put("mime_type", "video/mp4");
		values.put("title", title);
		// The row is given a display name, folder, type and title; the provider chooses the file
		// path.
		final Uri uri = layout.context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		final String path;
		// The `_data` column is read back to get that path; try-with-resources closes the cursor
		// even if reading fails.
		try (Cursor c = layout.context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
			c.moveToFirst();
			path = c.getString(0);
		}
		// The provider records only a path, so the folder and file are created here.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), new byte[5000]);
		return path;
	}

	@Test
	public void videoPickerListsTheVideosAndSendsTheChosenOne() throws Exception {
		final NozaLayout layout = start();
		final String squat = video(layout, "squat.mp4", "Squat form");
		video(layout, "plank.mp4", "Plank");
		attach(layout);
		final int before = sent(layout).size();
		tapText(layout.context.getString(R.string.video));
		tapText(layout.context.getString(R.string.choosemp4));
		Host.waitFor(() -> false, 500);
		assertTrue(shown().toString(), shown().contains("Squat form") && shown().contains("Plank") && shown().contains("file://" + squat));
		tapText("Squat form");
		// no thumbnail: the default cover
		assertTrue(Host.waitFor(() -> shown().contains(layout.context.getString(R.string.mp4_no_cover)), 3000));
		// Cancel on the cover prompt still sends the video, as the next assert shows.
		tapText(layout.context.getString(android.R.string.cancel));
		assertTrue(sentOne(layout, before));
		// A video goes out as an image-type map item that carries the file's name.
		assertTrue(last(layout).message, last(layout).message.startsWith("map:type=image;") && last(layout).message.contains(new File(squat).getName()));
	}

	/** A music app stores a song through the device's MediaStore; its path there. */
	static String song(NozaLayout layout, String name, String title, String artist, String mime) throws Exception {
		final ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("relative_path", "Music/");
		values.put("mime_type", mime);
		values.put("title", title);
		values.put("artist", artist);
		// Same steps as `video`, in `Music/`, with an artist and a MIME type chosen by the caller.
		final Uri uri = layout.context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		final String path;
		try (Cursor c = layout.context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
			c.moveToFirst();
			path = c.getString(0);
		}
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), new byte[3000]);
		return path;
	}

	/** What the chat with myself holds, oldest first. */
	static java.util.List<ChatContent> sent(NozaLayout layout) {
		// A new `Session` for the user's own id is made on each call, and `read()` is called on
		// it.
		return new SessionCache.Session(layout.user, layout.user.id, null, 0).read().items;
	}

	static ChatContent last(NozaLayout layout) {
		final java.util.List<ChatContent> items = sent(layout);
		// On an empty chat the index is -1 and `get` throws, so callers use it only after a
		// message exists.
		return items.get(items.size() - 1);
	}

	/** The chat sent one more message, stored by the stand-in. */
	static boolean sentOne(NozaLayout layout, int before) throws Exception {
		// Requires exactly one more item and a non-null id on the newest; for example, with before
		// 3 it waits for 4 items whose last one has an id.
		return Host.waitFor(() -> sent(layout).size() == before + 1 && last(layout).id != null, 10000);
	}

	@Test
	public void audioPickerListsTheSongsAndSendsTheChosenOne() throws Exception {
		final NozaLayout layout = start();
		final String run = song(layout, "run.mp3", "Run Fast", "Coach K", "audio/mpeg");
		// An AMR file under Music with an audio type, used to check that the picker leaves it out.
		song(layout, "voice.amr", "Not music", "-", "audio/amr");
		attach(layout);
		final int before = sent(layout).size();
		tapText(layout.context.getString(R.string.audio2));
		tapText(layout.context.getString(R.string.choosemp3));
		Host.waitFor(() -> false, 500);
		assertTrue(shown().toString(), shown().contains("Run Fast") && shown().contains("file://" + run));
		assertFalse("only mp3 files are offered", shown().contains("Not music"));
		tapText("Run Fast");
		// no album art: the default cover
		assertTrue(Host.waitFor(() -> shown().contains(layout.context.getString(R.string.mp3_no_cover)), 3000));
		tapText(layout.context.getString(android.R.string.cancel));
		assertTrue(sentOne(layout, before));
		final String name = new File(run).getName();
		// The message holds the URL-encoded upload path (`%2F` is `/`) and the local file name.
		assertTrue(last(layout).message, last(layout).message.startsWith("map:type=image;") && last(layout).message.contains(".upapp.example%2Ffiles%2Ff%2F") && last(layout).message.contains(name));
	}

	@Test
	public void webMusicListsMyUploadsSendsOneAndDeletesOne() throws Exception {
		final NozaLayout layout = start();
		// `text` writes the two files, and both are uploaded before the chat opens so the server
		// lists them.
		final File a = text("Music/warmup.mp3", "mp3 one"), b = text("Music/cooldown.mp3", "mp3 two");
		// The first upload's URL is kept to check the link of the sent message.
		final String urlA = Url.uploadMedia(layout.user, "file://" + a.getPath(), null, "mp3", null);
		assertNotNull(Url.uploadMedia(layout.user, "file://" + b.getPath(), null, "mp3", null));
		attach(layout);
		final int before = sent(layout).size();
		tapText(layout.context.getString(R.string.audio2));
		tapText(layout.context.getString(R.string.choosemp3fromweb));
		assertTrue(Host.waitFor(() -> dialog(WebFileMp3.class) != null && shown().contains("warmup.mp3") && shown().contains("cooldown.mp3"), 5000));

		// A long press opens the item menu that offers delete.
		pressText("cooldown.mp3");
		tapText(layout.context.getString(R.string.delete));
		tapText(layout.context.getString(android.R.string.ok));
		// After deletion the list reloads without the deleted file.
		assertTrue(Host.waitFor(() -> dialog(WebFileMp3.class) != null && shown().contains("warmup.mp3") && !shown().contains("cooldown.mp3"), 5000));

		tapText("warmup.mp3");
		assertTrue(Host.waitFor(() -> shown().contains(layout.context.getString(R.string.mp3_no_cover)), 3000));
		tapText(layout.context.getString(android.R.string.cancel));
		assertTrue(sentOne(layout, before));
		// The link field is the URL-encoded first upload, so the message points at the existing
		// file rather than a new upload.
		assertTrue(last(layout).message, last(layout).message.contains("link=" + torsalor.up.util.Encode.encode(urlA)));

		// the server no longer lists the deleted one
		tapText(layout.context.getString(R.string.audio2));
		tapText(layout.context.getString(R.string.choosemp3fromweb));
		assertTrue(Host.waitFor(() -> dialog(WebFileMp3.class) != null && shown().contains("warmup.mp3"), 5000));
		assertFalse(shown().contains("cooldown.mp3"));
	}

	@Test
	public void holdToTalkRecordsAndSendsTheVoice() throws Exception {
		final NozaLayout layout = start();
		attach(layout);
		final int before = sent(layout).size();
		final View top = Chat.dialog.getWindow().getDecorView();
		Host.tap(Host.image(top, R.drawable.chat_audio));
		// The hold button appears only after the audio toggle is tapped.
		final AudioMakerButton hold = Host.find(top, AudioMakerButton.class).get(0);
		assertTrue(hold.isShown());
		final int[] at = new int[2];
		// `getLocationInWindow` gives the button's top-left corner; adding half its size aims the
		// touch at its center.
		hold.getLocationInWindow(at);
		final long now = SystemClock.uptimeMillis();
		// Dispatching on the decor view lets normal hit testing route the touch to the button.
		top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + hold.getWidth() / 2f, at[1] + hold.getHeight() / 2f, 0));
		Host.waitFor(() -> false, 200);
		assertTrue(shown().contains(layout.context.getString(R.string.share_audio_ing)));
		// the microphone fills the recorder's file while the finger is down
		final File made = new File(Uri.parse(dialog(AudioMaker.class).audioRecorder.getPath()).getPath());
		assertTrue(made.getPath(), made.getName().endsWith(".amr") && made.getParent().endsWith("/cache/audio"));
		// The test writes the AMR header text itself so the recorded file is not empty.
		Files.write(made.toPath(), "#!AMR\nvoice".getBytes());
		// A real sleep, because the recorded length is measured in real time and must reach 1300
		// ms.
		Thread.sleep(1300);
		// The release comes 1300 ms after the press, at the same point, which ends the recording
		// and sends it.
		top.dispatchTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, at[0] + hold.getWidth() / 2f, at[1] + hold.getHeight() / 2f, 0));
		assertTrue(sentOne(layout, before));
		final long length = last(layout).getAudioLength();
		// The upper bound of 5000 ms gives slack for a slow test run.
		assertTrue("length " + length, length >= 1300 && length < 5000);
	}
}
