/*
 * Each test reaches the alarm editor from the task editor's More menu. It sets the time by moving
 * the DateTimeSelector's year wheel relative to its current item, types a message through the
 * emoji inputer that the message line opens, and presses OK. The accepted case checks the task
 * editor's listing. The refused cases check the hint dialogs and show that the editor stays open.
 */
package torsalor.up.util.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.UtilSteps;
import torsalor.up.util.layout.DateTimeSelector;
import torsalor.up.util.layout.EmojiInputer;
import torsalor.up.util.layout.InputerCleanable;

/** The alarm editor, from the task editor's palette (More ▸ Reminder). */
@RunWith(HostRunner.class)
public class AlarmEditorTest {

	/**
	 * Returns the dialog that the alarm entry under More opens, cast to AlarmEditor.
	 */
	private static AlarmEditor open(Noza noza) throws Exception {
		DialogSteps.tap(noza, noza.getString(R.string.more));
		DialogSteps.tap(noza, noza.getString(R.string.alarm));
		return DialogSteps.dialog(AlarmEditor.class);
	}

	/** Types the message through the editor's message line. */
	private static void message(Noza noza, AlarmEditor editor, String text) throws Exception {
		// The first InputerCleanable in the editor is the message line; tapping its edit view
		// opens an EmojiInputer on top.
		Host.tap(Host.find(editor.getWindow().getDecorView(), InputerCleanable.class).get(0).edit);
		Host.waitFor(() -> !Host.find(Host.top(noza), EmojiInputer.class).isEmpty(), 5000);
		Host.find(Host.top(noza), EmojiInputer.class).get(0).input.setText(text);
		DialogSteps.ok(noza);
		// Waiting until the alarm editor is the top dialog again makes the caller's next OK go to
		// the editor and not to the inputer.
		assertTrue(Host.waitFor(() -> DialogSteps.dialog() == editor, 3000));
	}

	@Test
	public void reminderWithTimeAndMessageJoinsTheTask() throws Exception {
		final Noza noza = DialogSteps.taskEditor();
		final AlarmEditor editor = open(noza);
		final DateTimeSelector when = Host.find(editor.getWindow().getDecorView(), DateTimeSelector.class).get(0);
		// One year past the preset year makes the time surely lie in the future.
		when.year.setCurrentItem(when.year.getCurrentItem() + 1);
		// The time string is read after the year change, so it matches what the editor saves.
		final String time = when.getString();
		message(noza, editor, "Drink water");
		DialogSteps.ok(noza);
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 3000));
		// The task editor lists the reminder: its day and time, then its message.
		final String shown = String.join("|", Host.texts(Host.top(noza)));
		// Month and day are cut from fixed places in the time string (characters 5–6 and 8–9) and
		// parsed, which drops leading zeros: month 03 and day 07 become "3m7d".
		final String day = Integer.parseInt(time.substring(5, 7)) + "m" + Integer.parseInt(time.substring(8, 10)) + "d";
		// Characters 11 to 15 are the hour and minute, which the listing shows right after the
		// day.
		assertTrue(shown, shown.contains(noza.getString(R.string.alarm) + " time|" + day + "|" + time.substring(11, 16) + "|"
				+ noza.getString(R.string.alarm) + " message|Drink water"));
	}

	/** A time already past and an empty message are refused; the editor stays open. */
	@Test
	public void pastTimeAndEmptyMessageAreRefused() throws Exception {
		final Noza noza = DialogSteps.taskEditor();
		final AlarmEditor editor = open(noza);
		final DateTimeSelector when = Host.find(editor.getWindow().getDecorView(), DateTimeSelector.class).get(0);
		// One year before the preset year puts the time in the past while the message is still
		// filled in.
		when.year.setCurrentItem(when.year.getCurrentItem() - 1);
		message(noza, editor, "Drink water");
		DialogSteps.ok(noza);
		// Only the time hint is expected here, because the message was typed.
		assertTrue(UtilSteps.shows(noza, noza.getString(R.string.hint_alarm_time), 3000));
		DialogSteps.dialog().dismiss();

		// Two years up from the past year is one year ahead of the start, so the time now passes
		// and only the message is wrong.
		when.year.setCurrentItem(when.year.getCurrentItem() + 2);
		// The delete image on the message line clears the typed message.
		Host.tap(Host.image(Host.find(editor.getWindow().getDecorView(), InputerCleanable.class).get(0), R.drawable.web_delete));
		DialogSteps.ok(noza);
		// A new dialog on top of the editor shows that OK was refused.
		assertTrue(Host.waitFor(() -> DialogSteps.dialog() != editor, 3000));
		// The refusing dialog's first text is the message hint.
		assertEquals(noza.getString(R.string.hint_alarm_message), Host.texts(Host.top(noza)).get(0));
		DialogSteps.dialog().dismiss();
		// Dismissing the hint leaves the editor open with its entries.
		assertTrue(editor.isShowing());
	}
}
