/*
 * Checks the chart on a board row of a followed column. followed() makes another coach's column,
 * follows it for the user and records answers to it over HTTP; after a sync, row() finds the
 * column's row and chart() finds its chart button. The chart counts as drawn once its drawable is
 * a bitmap a quarter of the screen wide, and tapping it opens the user's records for that column.
 */
package torsalor.up.util.file;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.column.ColumnSteps;
import torsalor.noza.column.content.RecordPagerByUserAndColumn;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.ImageButton;

/** The line chart: the board row of a followed column shows my days' answers as a line chart. */
@RunWith(HostRunner.class)
public class LineChartTest {

	/** The board row of the followed column named name. */
	static View row(NozaLayout layout, String name) throws Exception {
		// waitText gives the text view with the name; the loop climbs its parents until it reaches
		// the row view, matched by simple class name.
		View row = ColumnSteps.waitText(layout, name, 15000);
		while (!row.getClass().getSimpleName().equals("CombinedItemView")) row = (View) row.getParent();
		return row;
	}

	/** The row's chart slot (half the screen wide). */
	static ImageButton chart(View row) {
		// The chart is told apart from the row's other ImageButtons only by its layout width of
		// half the screen.
		for (ImageButton b : Host.find(row, ImageButton.class)) if (b.getLayoutParams().width == UpLayout.SCREEN_WIDTH / 2) return b;
		return null;
	}

	static boolean drawn(ImageView view) {
		// The drawn bitmap is a quarter of the screen wide, which is half the width of its slot.
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == UpLayout.SCREEN_WIDTH / 4;
	}

	/** A column of another coach the user follows (answered times); its name. */
	static String followed(NozaLayout layout, int answered) throws Exception {
		final String name = ColumnSteps.unique("Chart");
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Coach", true), name, null);
		// Follows the new column for the logged-in user by the user's id.
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);
		for (int i = 0; i < answered; i++)
			ColumnSteps.http("http://c1.columns.example/content/alarmaction_add.php?" + layout.user.getUrlArgu() + "&column_id=" + cid + "&column_name=" + name + "&choice=0");
		return name;
	}

	@Test
	public void followedColumnRowChartsMyAnswersAndOpensMyRecords() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Lin");
		final String name = followed(layout, 2);
		// The sync brings the follow and the answers in, so the board gains the column's row.
		layout.sync();
		final View row = row(layout, name);
		final ImageButton chart = chart(row);
		assertNotNull(chart);
		// Drawing can lag behind the sync, so the wait allows 10 s.
		assertTrue("chart drawn", Host.waitFor(() -> drawn(chart), 10000));

		Host.tap(chart);
		assertTrue(Host.waitFor(() -> ColumnSteps.top(RecordPagerByUserAndColumn.class) != null, 5000));
		// Dismisses the records, so they are not left as the top dialog.
		ColumnSteps.top(RecordPagerByUserAndColumn.class).dismiss();
	}
}
