/*
 * Drives the Lab tools through FileSteps: lab() walks the board's title menu to the Lab page, then
 * tapText opens the log viewer or the file manager. The log tests write day files under .Noza/log
 * and check the rows that a day shows. The file manager tests make files on the card, then browse,
 * make a folder, rename, delete, copy and sort, checking both the card and the listed texts. Most
 * steps are followed by a short wait, so the next dialog is showing before the next tap.
 */
package torsalor.up.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torsalor.up.util.file.FileSteps.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.HostRunner;

/** The log viewer and the file manager, both from Me > Settings > Lab. */
@RunWith(HostRunner.class)
public class LabToolsTest {

	@Test
	public void logListShowsDaysAndTheDayShowsItsEntries() throws Exception {
		final NozaLayout layout = start();
		// Each entry is a line of bracketed time, kind and place fields followed by its message,
		// and the content starts with a line break; the file's digits reappear in the list as a
		// day label.
		text(".Noza/log/20240105.txt", "\n[09:15:02][Exception][Sync.run]java.io.IOException:timeout\n[09:16:00][Message][Sync.run]retry ok");
		lab(layout);
		tapText(layout.context.getString(R.string.log));
		Host.waitFor(() -> false, 500);
		// Passing shown().toString() as the message prints every text the dialog shows when the
		// day label is missing.
		assertTrue(shown().toString(), shown().contains("2024y1m5d"));
		tapText("2024y1m5d");
		Host.waitFor(() -> false, 500);
		final java.util.List<String> entries = shown();
		// Each bracketed field and each message must appear as a text of its own in the day's
		// rows.
		assertTrue(entries.toString(), entries.contains("09:15:02") && entries.contains("Exception") && entries.contains("Sync.run")
				&& entries.contains("java.io.IOException:timeout") && entries.contains("retry ok"));
	}

	@Test
	public void aDayShowsAnEntryWhoseLineLacksTheBracketedFields() throws Exception {
		final NozaLayout layout = start();
		// A logged message with a line break before '[' ends up as a row of its own.
		text(".Noza/log/20240106.txt", "\n[09:15:02][Message][Sync.run]got\n[3 items] from the list");
		// The second line starts with a bracket but not with the time, kind and place form, and it
		// must still show as a whole row of text.
		lab(layout);
		tapText(layout.context.getString(R.string.log));
		Host.waitFor(() -> false, 500);
		tapText("2024y1m6d");
		Host.waitFor(() -> false, 500);
		assertTrue(shown().toString(), shown().contains("got") && shown().contains("[3 items] from the list"));
	}

	@Test
	public void fileManagerBrowsesMakesAFolderAndOpensAFile() throws Exception {
		final NozaLayout layout = start();
		// card() creates the docs folder through mkdirs, so the file manager has a folder to
		// browse.
		text("docs/plan.txt", "lift on monday");
		lab(layout);
		tapText(layout.context.getString(R.string.filemanager));
		Host.waitFor(() -> false, 300);
		tapText("docs");
		Host.waitFor(() -> false, 300);
		// Inside a folder the list holds a parent-folder entry as well as the files.
		assertTrue(shown().toString(), shown().contains("plan.txt") && shown().contains(layout.context.getString(R.string.parentfolder)));

		menu(layout.context.getString(R.string.newfolder));
		answer("week2");
		Host.waitFor(() -> false, 300);
		// The new folder is made inside the folder being browsed, which is docs.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "docs/week2").isDirectory());
		assertTrue(shown().contains("week2"));

		tapText("plan.txt");
		// A .txt file opens in a TextViewer that shows the file's content.
		assertTrue(Host.waitFor(() -> dialog(TextViewer.class) != null && shown().contains("lift on monday"), 3000));
	}

	@Test
	public void fileManagerRenamesAndDeletes() throws Exception {
		final NozaLayout layout = start();
		final File a = text("docs/a.txt", "a"), b = text("docs/b.txt", "b");
		// Opening the folder's file URL shows the file manager at that folder directly, without
		// the Lab menu.
		open(layout, "file://" + a.getParent());
		// A long press on a row opens that file's actions.
		pressText("a.txt");
		tapText(layout.context.getString(R.string.rename));
		answer("c.txt");
		Host.waitFor(() -> false, 300);
		assertFalse(a.exists());
		// c.txt still holds "a", so the rename moved the file with its content.
		assertEquals("a", new String(Files.readAllBytes(new File(a.getParent(), "c.txt").toPath())));
		assertTrue(shown().contains("c.txt") && !shown().contains("a.txt"));

		pressText("b.txt");
		tapText(layout.context.getString(R.string.delete));
		// Deleting asks for confirmation before the file goes.
		tapText(layout.context.getString(android.R.string.ok));
		Host.waitFor(() -> false, 300);
		assertFalse(b.exists());
		assertFalse(shown().contains("b.txt"));
	}

	@Test
	public void fileManagerCopiesAFolderIntoASiblingWithALongerName() throws Exception {
		final NozaLayout layout = start();
		// Builds work/x/note.txt next to an empty folder x2, whose name starts with x's name,
		// which is the case this test is named for.
		final File x = text("work/x/note.txt", "n");
		new File(x.getParentFile().getParentFile(), "x2").mkdirs();
		open(layout, "file://" + x.getParentFile().getParent());
		menu(layout.context.getString(R.string.copyto));
		Host.waitFor(() -> false, 300);
		// Selects folder x as what is copied.
		tapText("x");
		ok();
		Host.waitFor(() -> false, 300);
		// the folder picker starts at the card's root
		tapText("work");
		Host.waitFor(() -> false, 300);
		tapText("x2");
		Host.waitFor(() -> false, 300);
		// Confirms work/x2 as the target, so note.txt is expected at work/x2/x/note.txt.
		ok();
		final File copy = new File(x.getParentFile().getParentFile(), "x2/x/note.txt");
		assertTrue(Host.waitFor(() -> copy.exists(), 3000));
		// the copied file is there before the copy ends; its toast comes after
		Host.waitFor(() -> toast() != null, 3000);
		// toast() reads the latest toast, so the success text must be the last toast shown.
		assertEquals(layout.context.getString(R.string.file_copy_succeed), toast());
	}

	/** The file names the list shows, in order. */
	private static java.util.List<String> names(java.util.List<String> all, String... names) {
		// Keeps the texts in all that match one of names, in the order of all, which drops every
		// other label on screen.
		final java.util.List<String> rtn = new java.util.ArrayList<String>();
		for (String text : all) if (java.util.Arrays.asList(names).contains(text)) rtn.add(text);
		return rtn;
	}

	@Test
	public void fileManagerSortsFoldersFirstThenBySizeOrType() throws Exception {
		final NozaLayout layout = start();
		// Sizes are 5, 9 and 1 bytes and the extensions are txt, png and log; the folder zdir is
		// placed after them by name.
		text("sort/b.txt", "12345");
		text("sort/a.png", "123456789");
		text("sort/c.log", "1");
		new File(Environment.getExternalStorageDirectory(), "sort/zdir").mkdirs();
		open(layout, "file://" + new File(Environment.getExternalStorageDirectory(), "sort").getPath());
		final String up = layout.context.getString(R.string.parentfolder);
		// The default order is the parent entry, then the folders, then the files by name, even
		// though zdir sorts last by name.
		assertEquals(java.util.Arrays.asList(up, "zdir", "a.png", "b.txt", "c.log"), names(shown(), up, "zdir", "a.png", "b.txt", "c.log"));
		menu(layout.context.getString(R.string.sort));
		Host.waitFor(() -> false, 300);
		tapText(layout.context.getString(R.string.sort_size));
		Host.waitFor(() -> false, 300);
		// Sorted by size, the files go c.log (1 byte), b.txt (5), a.png (9), and the folder stays
		// first.
		assertEquals(java.util.Arrays.asList(up, "zdir", "c.log", "b.txt", "a.png"), names(shown(), up, "zdir", "a.png", "b.txt", "c.log"));
		menu(layout.context.getString(R.string.sort));
		Host.waitFor(() -> false, 300);
		tapText(layout.context.getString(R.string.sort_type));
		Host.waitFor(() -> false, 300);
		// Sorted by type, the files follow their extensions log, png, txt, and the folder stays
		// first.
		assertEquals(java.util.Arrays.asList(up, "zdir", "c.log", "a.png", "b.txt"), names(shown(), up, "zdir", "a.png", "b.txt", "c.log"));
	}
}
