package torsalor.noza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.column.ColumnSteps;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.RatingView;

/** Jobs 1 (task board of followed columns), 2 (rate a followed column) and 4 (quit a column). */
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

	@Test
	public void aFollowedColumnIsRatedByTheStarsOfItsRow() throws Exception {
		final NozaLayout layout = ColumnSteps.start("Gil");
		final String name = ColumnSteps.unique("Stars");
		final String cid = ColumnSteps.columnOf(ColumnSteps.otherUser("Coach", true), name, null);
		ColumnSteps.http("http://follow.app.example/add.php?id=" + layout.user.id + "&column_id=" + cid);

		layout.sync();
		View row = ColumnSteps.waitText(layout, name, 15000);
		while (!row.getClass().getSimpleName().equals("CombinedItemView")) row = (View) row.getParent();
		final List<RatingView> stars = Host.find(row, RatingView.class);
		assertTrue("the row shows no stars", !stars.isEmpty() && stars.get(0).isShown());

		// Five stars in the rating dialog, then confirm: the stand-in holds the follow's priority.
		Host.tap(stars.get(0));
		final Activity activity = (Activity) layout.context;
		final RatingView picker = Host.find(Host.top(activity), RatingView.class).get(0);
		final long now = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() * 0.95f, picker.getHeight() / 2f, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, picker.getWidth() * 0.95f, picker.getHeight() / 2f, 0));
		Host.tap(Host.image(Host.top(activity), R.drawable.button_confirm));
		assertTrue(Host.waitFor(() -> {
			try {
				return "5".equals(ColumnSteps.record(follow(layout.user.id, cid).substring("_OK_".length())).get("priority"));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}
}
