/*
 * Checks the image picker and the save-as picker. mediaStore() inserts a PNG row through the
 * content resolver and writes the bitmap to the _data path that row reports, so the image picker
 * lists it under its folder. The picker is reached through Me, Settings and Photo, and its title
 * counts the chosen pictures. The save-as tests open a GIF, choose Save as, pick a folder in the
 * FileManager, type a name and confirm, then check the copy, a bad name and the question before
 * replacing. The last test opens two same-named pictures in different folders and checks that each
 * gets its own icon.
 */
package torsalor.up.util.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torsalor.up.util.file.FileSteps.*;

import android.content.ContentValues;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.dialog.UpDialog;
import torsalor.noza.HostRunner;

/** The save-as picker and the image picker. */
@RunWith(HostRunner.class)
public class PickersTest {

	/** A camera or gallery app stores a picture through the device's MediaStore; its path there. */
	static String mediaStore(NozaLayout layout, String folder, String name, int color) throws Exception {
		final ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("relative_path", folder);
		values.put("mime_type", "image/png");
		// The row gets a display name, a relative path and a mime type; its file path is read back
		// below rather than built here, so the bitmap is written where the resolver put it.
		final Uri uri = layout.context.getContentResolver().insert(Uri.parse(ImageSelector.URI_MEDIA_IMAGE), values);
		final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		final String path;
		try (android.database.Cursor c = layout.context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
			// The query on the inserted uri has one row, and its only column is _data.
			c.moveToFirst();
			path = c.getString(0);
		}
		// The folders on the path may not exist yet, so they are made before the write.
		new File(path).getParentFile().mkdirs();
		try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}

	@Test
	public void imagePickerChoosesByFolderAndTheChoiceBecomesMyPhoto() throws Exception {
		final NozaLayout layout = start();
		// Two pictures in two folders, Gym and Camera, give the picker two folders to choose from.
		mediaStore(layout, "Pictures/Gym/", "bench.png", 0xff00aa00);
		mediaStore(layout, "DCIM/Camera/", "cat.png", 0xffaa0000);
		Host.tap(Host.find(layout, UpDialog.TitleLayout.class).get(0).menu);
		tapText(layout.context.getString(R.string.me));
		tapText(layout.context.getString(R.string.settings));
		Host.waitFor(() -> false, 300);
		tapText(layout.context.getString(R.string.photo));
		// the cover photo from registering is there; "+" adds one
		assertTrue(Host.waitFor(() -> shown().contains(layout.context.getString(R.string.user_cover)), 5000));
		Host.tap(((UpDialog) dialog()).frame.titleLayout.menu);
		assertTrue(Host.waitFor(() -> dialog(ImageSelector.class) != null, 3000));
		final ImageSelector picker = dialog(ImageSelector.class);
		Host.waitFor(() -> false, 500);
		final android.widget.GridView grid = Host.find(picker.getWindow().getDecorView(), android.widget.GridView.class).get(0);
		// With all images shown, both pictures appear as cells.
		assertEquals(2, Host.find(picker.getWindow().getDecorView(), ImageSelector.ImageSelectorView.class).size());

		// Tapping the all-images label opens the folder list, where each folder's entry is its
		// name followed by its picture count.
		tapText(layout.context.getString(R.string.all_image));
		Host.waitFor(() -> false, 300);
		tapText("Gym(1)");
		Host.waitFor(() -> false, 300);
		final java.util.List<ImageSelector.ImageSelectorView> cells = Host.find(picker.getWindow().getDecorView(), ImageSelector.ImageSelectorView.class);
		Host.tap(cells.get(0));
		// The title is the choose-image text followed by the count in parentheses, (1) after one
		// tap.
		assertEquals(layout.context.getString(R.string.chooseimage) + "(1)", picker.frame.title.getText().toString());
		Host.tap(Host.image(picker.getWindow().getDecorView(), R.drawable.button_ok));
		// OK closes the picker and hands the chosen picture on for upload.
		assertFalse(picker.isShowing());

		// the upload ends; leaving Photos shows the count the server now has
		Host.waitFor(() -> false, 3000);
		((UpDialog) dialog()).dismiss();
		// The cover from registering plus the chosen picture make 2 photos.
		assertTrue(Host.waitFor(() -> shown().contains("2" + layout.context.getString(R.string.photonumber)), 8000));
	}

	@Test
	public void imagePickerTappedAgainSoonAfterTakesBothTaps() throws Exception {
		final NozaLayout layout = start();
		mediaStore(layout, "DCIM/Camera/", "cat.png", 0xffaa0000);
		Host.tap(Host.find(layout, UpDialog.TitleLayout.class).get(0).menu);
		tapText(layout.context.getString(R.string.me));
		tapText(layout.context.getString(R.string.settings));
		Host.waitFor(() -> false, 300);
		tapText(layout.context.getString(R.string.photo));
		assertTrue(Host.waitFor(() -> shown().contains(layout.context.getString(R.string.user_cover)), 5000));
		Host.tap(((UpDialog) dialog()).frame.titleLayout.menu);
		assertTrue(Host.waitFor(() -> dialog(ImageSelector.class) != null, 3000));
		final ImageSelector picker = dialog(ImageSelector.class);
		Host.waitFor(() -> false, 500);
		final ImageSelector.ImageSelectorView cell = Host.find(picker.getWindow().getDecorView(), ImageSelector.ImageSelectorView.class).get(0);
		Host.tap(cell);
		// The first tap selects the cell, so the count is 1.
		assertEquals(layout.context.getString(R.string.chooseimage) + "(1)", picker.frame.title.getText().toString());
		// the second tap starts 300 ms after the first and is held 300 ms: a tap, not a long press
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(290));
		// A 300 ms hold is still a tap, and a second tap on a chosen cell takes the choice back,
		// so the count returns to 0.
		Host.press(cell, 300);
		assertEquals(layout.context.getString(R.string.chooseimage) + "(0)", picker.frame.title.getText().toString());
	}

	private static void saveAs(NozaLayout layout, String name) throws Exception {
		final FileManager picker = dialog(FileManager.class);
		// The name box is the first InputerLayout among the picker's buttons.
		final torsalor.up.util.layout.InputerLayout input = Host.find(picker.frame.buttons, torsalor.up.util.layout.InputerLayout.class).get(0);
		input.edit.setText(name);
		// Save-as confirms with the confirm button, not the OK button.
		Host.tap(Host.image(picker.getWindow().getDecorView(), R.drawable.button_confirm));
		Host.waitFor(() -> false, 300);
	}

	@Test
	public void saveAsPicksAFolderAndANameForTheGif() throws Exception {
		final NozaLayout layout = start();
		final File gif = card("Download/wave.gif");
		// The GIF bytes come from ShowViewersTest's hex helper.
		Files.write(gif.toPath(), ShowViewersTest.hex(ShowViewersTest.GIF));
		new File(Environment.getExternalStorageDirectory(), "Saved").mkdirs();
		open(layout, "file://" + gif.getPath());
		menu(layout.context.getString(R.string.saveas));
		final FileManager picker = dialog(FileManager.class);
		assertNotNull(picker);
		// The name box starts with the source file's name.
		assertEquals("wave.gif", Host.find(picker.frame.buttons, torsalor.up.util.layout.InputerLayout.class).get(0).edit.getText().toString());
		tapText("Saved");
		Host.waitFor(() -> false, 300);
		saveAs(layout, "keep.gif");
		final File copy = new File(Environment.getExternalStorageDirectory(), "Saved/keep.gif");
		// The copy counts as done once its length matches the source's.
		assertTrue(Host.waitFor(() -> copy.length() == gif.length(), 3000));
		assertEquals(layout.context.getString(R.string.file_save_succeed), toast());
	}

	@Test
	public void saveAsRefusesABadNameAndAsksBeforeReplacing() throws Exception {
		final NozaLayout layout = start();
		final File gif = card("Download/wave.gif");
		Files.write(gif.toPath(), ShowViewersTest.hex(ShowViewersTest.GIF));
		final File old = text("Saved/old.gif", "old");
		open(layout, "file://" + gif.getPath());
		menu(layout.context.getString(R.string.saveas));
		tapText("Saved");
		Host.waitFor(() -> false, 300);
		// A name with a slash is refused with an error toast, and the picker stays open.
		saveAs(layout, "a/b.gif");
		assertEquals(layout.context.getString(R.string.error_filename), toast());
		assertNotNull(dialog(FileManager.class));

		saveAs(layout, "old.gif");
		Host.waitFor(() -> false, 300);
		// An existing name brings up a question before anything is written, so old.gif still holds
		// its 3 bytes.
		assertTrue(shown().contains(layout.context.getString(R.string.cfm_copyfile_exists)));
		assertEquals(3, old.length());
		tapText(layout.context.getString(android.R.string.ok));
		// Confirming replaces the old file, so its length reaches the GIF's.
		assertTrue(Host.waitFor(() -> old.length() == gif.length(), 3000));
	}

	/** The color in the middle of the icon of the listed file named name. */
	private static int iconColor(FileManager manager, String name) throws Exception {
		// Waits up to 2 s for the name to be listed, then climbs from its text to the
		// FileManagerItemView row.
		Host.waitFor(() -> Host.text(manager.getWindow().getDecorView(), name) != null, 2000);
		View row = Host.text(manager.getWindow().getDecorView(), name);
		while (!row.getClass().getSimpleName().equals("FileManagerItemView")) row = (View) row.getParent();
		for (ImageView icon : Host.find(row, ImageView.class))
			if (icon.getDrawable() instanceof BitmapDrawable) {
				final Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
				// Reads the centre pixel of the first bitmap icon in the row; a picture filled
				// with one color has that color there.
				return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			}
		throw new AssertionError("no picture icon for " + name);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void samePictureNameInTwoFoldersShowsEachOwnIcon() throws Exception {
		final NozaLayout layout = start();
		final File red = png("Trip/photo.png", 30, 30, 0xffff0000);
		final File blue = png("Home/photo.png", 30, 30, 0xff0000ff);
		// The constructor opens the manager straight on the Trip folder.
		final FileManager manager = new FileManager(layout, "file://" + red.getParent());
		Host.waitFor(() -> false, 300);
		// 0xffff0000 is the color the Trip picture was filled with.
		assertEquals(0xffff0000, iconColor(manager, "photo.png"));
		// Lists the Home folder, whose file has the same name, so its icon must not be Trip's.
		manager.readFiles("file://" + blue.getParent(), true);
		Host.waitFor(() -> false, 300);
		assertEquals(0xff0000ff, iconColor(manager, "photo.png"));
	}
}
