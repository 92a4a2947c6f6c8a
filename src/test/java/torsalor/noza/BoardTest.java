package torsalor.noza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.column.ColumnSteps;
import torsalor.up.util.layout.ImageButton;

/** Jobs 1 (task board of followed columns) and 4 (quit a column). */
@RunWith(HostRunner.class)
public class BoardTest {

	private static String follow(String user, String column) throws Exception {
		return ColumnSteps.http("http://follow.app.example/is_follow.php?id=" + user + "&column_id=" + column);
	}

	@Test
	public void boardShowsAFollowedColumnAndQuitsIt() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Fay");
		final String name = ColumnSteps.unique("Board");
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Coach", true), name, null);
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);

		layout.sync();
		View row = ColumnSteps.waitText(layout, name, 15000);
		while (!row.getClass().getSimpleName().equals("CombinedItemView")) row = (View) row.getParent();

		ColumnSteps.longPress(Host.find(row, ImageButton.class).get(0));
		ColumnSteps.tapText(layout, layout.context.getString(R.string.quitcolumn));
		ColumnSteps.tapText(layout, layout.context.getString(android.R.string.ok));
		final View board = ((Activity) layout.context).getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> ColumnSteps.textIn(board, name) == null, 10000));
		assertFalse(follow(layout.user.id, cid).startsWith("_OK_"));
	}
}
