package torsalor.up.util.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.mix.choice.ItemSingleChoiceEditor;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.layout.Inputer;

/** An option's limit: its setup button ▸ Limit ▸ places per option, a number typed and OK'd, is written into the option. */
@RunWith(HostRunner.class)
public class OptionLimitTest {

	/** The task editor's single choice editor; its option rows. */
	private static List<Option.OptionInputer> rows(Noza noza) throws Exception {
		DialogSteps.tap(noza, noza.getString(R.string.singlechoice));
		final ItemSingleChoiceEditor editor = DialogSteps.dialog(ItemSingleChoiceEditor.class);
		return Host.find(editor.getWindow().getDecorView(), Option.OptionInputer.class);
	}

	/** Types into the limit prompt, then OK. */
	private static void limit(Noza noza, Option.OptionInputer row, String typed) throws Exception {
		Host.tap(Host.image(row, R.drawable.button_edit));
		DialogSteps.tap(noza, noza.getString(R.string.option_limit));
		DialogSteps.tap(noza, noza.getString(R.string.option_limit_title));
		final Prompt prompt = DialogSteps.dialog(Prompt.class);
		Host.waitFor(() -> false, 200);
		Host.find(prompt.getWindow().getDecorView(), Inputer.class).get(0).setText(typed);
		DialogSteps.ok(noza);
		assertTrue("the prompt closes " + DialogSteps.toast(), Host.waitFor(() -> !prompt.isShowing(), 3000));
	}

	@Test
	public void limitSetsPlacesPerOption() throws Exception {
		final Noza noza = DialogSteps.taskEditor();
		final List<Option.OptionInputer> rows = rows(noza);
		limit(noza, rows.get(0), "3");
		assertEquals(3, rows.get(0).option.score);
		DialogSteps.ok(noza);
		// the member sees the option with its limit
		final String shown = noza.getString(R.string.option_supportme) + noza.getString(R.string.option_limit_number).replace("{n}", "3");
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> Host.texts(Host.top(noza)).contains(shown), 3000));
	}

	/** Input that is no number keeps the limit; No limit clears it. */
	@Test
	public void badInputKeepsTheLimitAndNoLimitClearsIt() throws Exception {
		final Noza noza = DialogSteps.taskEditor();
		final List<Option.OptionInputer> rows = rows(noza);
		limit(noza, rows.get(1), "5");
		limit(noza, rows.get(1), "many");
		assertEquals(5, rows.get(1).option.score);
		Host.tap(Host.image(rows.get(1), R.drawable.button_edit));
		DialogSteps.tap(noza, noza.getString(R.string.option_limit));
		DialogSteps.tap(noza, noza.getString(R.string.option_limit_no));
		assertEquals(0, rows.get(1).option.score);
	}

	/** The task's buttons editor: its first option is fixed (no setup button); a later one takes a limit the same way. */
	@Test
	public void buttonsEditorTakesALimitOnItsLaterOptions() throws Exception {
		final Noza noza = DialogSteps.taskEditor();
		DialogSteps.tap(noza, noza.getString(R.string.task));
		final torsalor.up.mix.buttons.ItemButtonsEditor editor = DialogSteps.dialog(torsalor.up.mix.buttons.ItemButtonsEditor.class);
		assertTrue(Host.waitFor(() -> Host.find(editor.getWindow().getDecorView(), Option.OptionInputer.class).size() > 1, 3000));
		final List<Option.OptionInputer> rows = Host.find(editor.getWindow().getDecorView(), Option.OptionInputer.class);
		assertTrue(Host.image(rows.get(0), R.drawable.button_edit) == null);
		limit(noza, rows.get(1), "2");
		assertTrue(rows.get(1).option.toString(), rows.get(1).option.toString().endsWith("<score:2>"));
	}
}
