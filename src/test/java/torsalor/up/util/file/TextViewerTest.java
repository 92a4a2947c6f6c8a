package torsalor.up.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torsalor.up.util.file.FileSteps.*;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.layout.CnTextView;
import torsalor.noza.HostRunner;

@RunWith(HostRunner.class)
public class TextViewerTest {

	/**
	 * The file's text lives in the first CnTextView under the viewer's content frame.
	 */
	private static TextView shown(TextViewer viewer) {
		return Host.find(viewer.frame.content, CnTextView.class).get(0);
	}

	@Test
	public void textLinkShowsTheFileFindsMatchesAndCountsLetters() throws Exception {
		final NozaLayout layout = start();
		final File note = text("notes/todo.txt", "row boat\nrow on");
		open(layout, "file://" + note.getPath());
		final TextViewer viewer = dialog(TextViewer.class);
		assertNotNull(viewer);
		assertTrue(Host.waitFor(() -> shown(viewer).getText().toString().equals("row boat\nrow on"), 3000));

		menu(layout.context.getString(R.string.find));
		// The pattern o[wn] in "row boat\nrow on" matches "ow" twice and "on" once, so three
		// background spans are expected over the 15 characters.
		answer("o[wn]");
		assertTrue(Host.waitFor(() -> shown(viewer).getText() instanceof Spanned
				&& ((Spanned) shown(viewer).getText()).getSpans(0, 15, BackgroundColorSpan.class).length == 3, 3000));

		menu(layout.context.getString(R.string.info));
		Host.waitFor(() -> false, 200);
		// 8 characters, plus 1 newline, plus 6 characters make 15, and the info dialog reports
		// that count as letters.
		assertTrue(Host.texts(dialog().getWindow().getDecorView()).contains(layout.context.getString(R.string.letters) + ":15"));
	}

	@Test
	public void encodingRereadsTheFileInTheChosenCharset() throws Exception {
		final NozaLayout layout = start();
		final File note = card("notes/legacy.txt");
		// The bytes are written in GBK, so only decoding as GBK brings back the original string.
		Files.write(note.toPath(), "caf\u00e9 \u4e2d".getBytes("GBK"));
		open(layout, "file://" + note.getPath());
		final TextViewer viewer = dialog(TextViewer.class);
		Host.waitFor(() -> shown(viewer).getText().length() > 0, 3000);

		menu(layout.context.getString(R.string.encoding));
		Host.waitFor(() -> false, 200);
		tapText("GBK");
		assertEquals("caf\u00e9 \u4e2d", shown(viewer).getText().toString());

		menu(layout.context.getString(R.string.encoding));
		Host.waitFor(() -> false, 200);
		// Takes the third text in the encoding dialog as the Latin-1 entry. The check below
		// compares against the same bytes decoded as ISO-8859-1, so it depends on the order of
		// that list.
		final String latin = Host.texts(dialog().getWindow().getDecorView()).get(2);
		tapText(latin);
		assertEquals(new String(Files.readAllBytes(note.toPath()), "ISO-8859-1"), shown(viewer).getText().toString());
	}
}
