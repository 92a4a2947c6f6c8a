/*
 * Drives the favorites list through the UI helpers of DeviceSteps and OtherUserSteps. Each test
 * adds favorites directly with MyFavorite.addFavorite on the layout from DeviceSteps.registered(),
 * then opens the list from the Me menu. The first test checks newest-first order, then rates the
 * older favorite so it moves up, then taps it to open the user it links to. The second test picks
 * a favorite into a link item of a new column's detail editor and checks that its URL and title
 * land in edit fields.
 */
package torsalor.up.sns.user;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.layout.InputerWithTitle;
import torsalor.up.util.layout.RatingView;

/** Favorites: rated ones move up (stars, then newest), a tap opens the favorite's URL. */
@RunWith(HostRunner.class)
public class FavoritesTest {

	/**
	 * Index of the text among the top window's texts, or -1 when it is absent, so an order check
	 * needs a non-negative guard.
	 */
	private static int at(String text) {
		return DeviceSteps.texts().indexOf(text);
	}

	@Test
	public void ratedFavoriteMovesFirstAndATapOpensIt() throws Exception {
		final String name = DeviceSteps.fresh("Friend ");
		final String other = OtherUserSteps.other(name);
		final NozaLayout layout = DeviceSteps.registered();
		final String older = DeviceSteps.fresh("Older "), newer = DeviceSteps.fresh("Newer ");
		MyFavorite.addFavorite(layout, "torsalor:user?id=" + other, older, "a profile", "resource://icon");
		DeviceSteps.settle();
		// The predicate never holds, so this is a plain 1100 ms pause. Without it the two
		// favorites could share a timestamp and the newest-first order checked below would be
		// undecided.
		Host.waitFor(() -> false, 1100); // the stand-in dates to the second
		MyFavorite.addFavorite(layout, "http://fitapp.example/newer.html", newer, "a page", "resource://icon");
		DeviceSteps.settle();
		DeviceSteps.menu(R.string.me);
		OtherUserSteps.tap(R.string.myfavorite);
		assertTrue(OtherUserSteps.shows(older));
		// Before any rating, the favorite added later lists above the older one. On failure the
		// texts are the assertion message.
		assertTrue(DeviceSteps.texts() + "", at(newer) < at(older));
		// The stars of the older one: five in the rating dialog, then confirm.
		View row = Host.text(DeviceSteps.top(), older);
		while (Host.find(row, RatingView.class).isEmpty()) row = (View) row.getParent();
		DeviceSteps.tapView(Host.find(row, RatingView.class).get(0));
		// Tapping the row's stars opens a dialog, so the first RatingView in the new top window is
		// the dialog's and not the row's.
		final RatingView stars = Host.find(DeviceSteps.top(), RatingView.class).get(0);
		final long now = SystemClock.uptimeMillis();
		// Down and up at 95% of the width, halfway down, land on the rightmost star.
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.95f, stars.getHeight() / 2f, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, stars.getWidth() * 0.95f, stars.getHeight() / 2f, 0));
		OtherUserSteps.tapImage(R.drawable.button_confirm);
		// The at(older) >= 0 part keeps a missing row, index -1, from passing the comparison.
		assertTrue(Host.waitFor(() -> at(older) >= 0 && at(older) < at(newer), 8000));
		// The older favorite's URL is a torsalor:user link, so tapping it brings up the other
		// user's profile with the friend's name.
		OtherUserSteps.tap(older);
		assertTrue(OtherUserSteps.shows(name));
	}

	@Test
	public void favoritePickedIntoALinkItem() throws Exception {
		final NozaLayout layout = DeviceSteps.registered();
		// The URL embeds the trimmed fresh title, so each run's favorite has its own URL.
		final String title = DeviceSteps.fresh("Plank "), url = "http://fitapp.example/" + title.trim() + ".html";
		MyFavorite.addFavorite(layout, url, title, "core", "resource://icon");
		DeviceSteps.settle();
		DeviceSteps.menu(R.string.me);
		OtherUserSteps.tap(R.string.myownedcolumn);
		// The menu entry's text is the two strings joined, so it is built the same way.
		OtherUserSteps.tap(layout.context.getString(R.string.create) + layout.context.getString(R.string.column_self));
		assertTrue(OtherUserSteps.shows(R.string.columndetail));
		View detail = Host.text(DeviceSteps.top(), layout.context.getString(R.string.columndetail));
		while (!(detail instanceof InputerWithTitle)) detail = (View) detail.getParent();
		DeviceSteps.tapView(((InputerWithTitle) detail).edit);
		DeviceSteps.settle();
		OtherUserSteps.tapImage(R.drawable.icon_add_link);
		OtherUserSteps.tap(R.string.pick_from_favorite);
		OtherUserSteps.tap(title);
		// Picking the favorite fills one edit field with its URL and another with its title. Both
		// are polled or checked by exact text.
		assertTrue(Host.waitFor(() -> Host.find(DeviceSteps.top(), android.widget.EditText.class).stream()
				.anyMatch(e -> url.equals(String.valueOf(e.getText()))), 8000));
		assertTrue(Host.find(DeviceSteps.top(), android.widget.EditText.class).stream().anyMatch(e -> title.equals(String.valueOf(e.getText()))));
	}
}
