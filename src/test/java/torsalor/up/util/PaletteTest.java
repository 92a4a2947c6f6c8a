/*
 * Each test opens a fresh task editor through DialogSteps, taps a palette entry and then works the
 * dialog that opens, finding widgets in its decor view with Host. The first test sets an option's
 * mode from its setup button and checks both the option's string and what the task shows once the
 * editor closes. The second test reads the More menu, sets the layout user's canManage flag, and
 * then opens More again.
 */
package torsalor.up.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.mix.choice.ItemSingleChoiceEditor;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.layout.MenuList;

/** The task editor's attachment palette; a single choice whose options get input modes and limits. */
@RunWith(HostRunner.class)
public class PaletteTest {

	@Test
	public void singleChoiceFromThePaletteWithAnImageOption() throws Exception {
		final Noza noza = DialogSteps.taskEditor();
		DialogSteps.tap(noza, noza.getString(R.string.singlechoice));
		final ItemSingleChoiceEditor editor = DialogSteps.dialog(ItemSingleChoiceEditor.class);
		final List<Option.OptionInputer> rows = Host.find(editor.getWindow().getDecorView(), Option.OptionInputer.class);
		// The single choice editor opens with three option rows.
		assertEquals(3, rows.size());
		// first option: its setup button ▸ "Choose an image"
		Host.tap(Host.image(rows.get(0), R.drawable.button_edit));
		DialogSteps.tap(noza, noza.getString(R.string.option_mode_image_cfm));
		// Choosing the image mode appends "<mode:2><score:0>" to the option's text, so the mode
		// becomes 2 and the score stays 0.
		assertEquals(noza.getString(R.string.option_supportme) + "<mode:2><score:0>", rows.get(0).option.toString());
		assertTrue("the setup button shows the image mode", Host.image(rows.get(0), R.drawable.icon_add_image) != null);
		DialogSteps.ok(noza);
		// OK closes the editor; it waits up to 3000 ms for the close before it reads the task
		// editor's texts.
		assertTrue(Host.waitFor(() -> !editor.isShowing(), 3000));
		// the task now holds the choice, options as the member will see them
		final List<String> shown = Host.texts(Host.top(noza));
		assertTrue(shown.toString(), shown.contains(noza.getString(R.string.option_supportme)) && shown.contains(noza.getString(R.string.option_beatme)));
	}

	/** More offers the component import to managers only. */
	@Test
	public void moreOffersComponentsOnlyToManagers() throws Exception {
		final Noza noza = DialogSteps.taskEditor();
		DialogSteps.tap(noza, noza.getString(R.string.more));
		assertTrue(UtilSteps.shows(noza, noza.getString(R.string.import_from_document), 3000));
		// These entries are read while the user cannot manage, and the list is kept for the check
		// at the end.
		final List<String> entries = Host.texts(Host.find(Host.top(noza), MenuList.class).get(0));
		assertEquals(List.of(noza.getString(R.string.alarm), noza.getString(R.string.file), noza.getString(R.string.import_from_task),
				noza.getString(R.string.import_from_document)), entries);
		// Dismissing the menu dialog lets the next tap on More reach the task editor again.
		DialogSteps.dialog().dismiss();
		// The flag is set straight on the layout's user, so More is built again with manager
		// rights.
		UtilSteps.layout(noza).user.canManage = true;
		DialogSteps.tap(noza, noza.getString(R.string.more));
		assertTrue(UtilSteps.shows(noza, noza.getString(R.string.component), 3000));
		// Checks the list saved before the flag was set, which must not have held the component
		// entry.
		assertFalse(entries.contains(noza.getString(R.string.component)));
	}
}
