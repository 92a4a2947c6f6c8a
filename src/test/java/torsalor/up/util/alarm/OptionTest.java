/*
 * Drives the alarm task's answer options through the UI: each test starts a user, stores a picture
 * in the gallery, opens a task whose option string carries `<mode:n><score:n>` tags, taps the
 * option and works the composer dialog that follows. The stored answer is then read back with
 * `DialogSteps.answers` and matched by regular expression against the text and upload URLs in its
 * `action_data` field. The picture is stored before the task opens so that the picker later has
 * one to offer.
 */
package torsalor.up.util.alarm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.noza.UserSteps;
import torsalor.noza.R;
import torsalor.up.util.DialogSteps;
import torsalor.up.util.UtilSteps;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.layout.EmojiInputer;
import torsalor.up.util.layout.Inputer;

/** An answer option that asks for input opens the text-and-attachments composer; the answer carries text and uploads. */
@RunWith(HostRunner.class)
public class OptionTest {

	@Test
	public void tellMeOptionSendsTextWithAPictureAndALink() throws Exception {
		final Noza noza = UserSteps.start("Mia");
		DialogSteps.picture(noza, "DCIM/Camera/", "run.png", 0xff00aa00);
		// The option's label is the localized tell-me text followed by the mode and score tags;
		// with mode 0 the option shows the text-mode confirmation checked below.
		final String[] task = DialogSteps.openTask(noza, "How far did you run?", noza.getString(R.string.option_tellme) + "<mode:0><score:0>");
		DialogSteps.tap(noza, noza.getString(R.string.option_tellme));
		final PromptImagesAndEmoji composer = DialogSteps.dialog(PromptImagesAndEmoji.class);
		assertTrue(UtilSteps.shows(noza, noza.getString(R.string.option_mode_text_cfm), 3000));
		// Text is set directly on the composer's first `EmojiInputer` field rather than typed as
		// key events.
		Host.find(composer.getWindow().getDecorView(), EmojiInputer.class).get(0).input.setText("Ran 5 km");
		// + picture: the gallery's picture
		DialogSteps.button(noza, R.drawable.button_insertimage);
		DialogSteps.pickFirstPicture(noza);
		// + other ▸ link, typed without its scheme
		DialogSteps.button(noza, R.drawable.button_insertother);
		DialogSteps.tap(noza, noza.getString(R.string.link));
		// The link editor opens as a new top window, so the test waits until it holds an
		// `Inputer`; otherwise `get(0)` would fail on an empty list.
		Host.waitFor(() -> !Host.find(Host.top(noza), Inputer.class).isEmpty(), 3000);
		Host.find(Host.top(noza), Inputer.class).get(0).setText("fitapp.example/run");
		DialogSteps.ok(noza);
		// The first OK closes the link editor; waiting until the composer is the current dialog
		// again keeps the second OK from landing on the editor.
		assertTrue(Host.waitFor(() -> DialogSteps.dialog() == composer, 3000));
		DialogSteps.ok(noza);
		// The answer is stored asynchronously, so the test polls for up to 15 s; on timeout the
		// failure message lists the texts of the top window.
		assertTrue(Host.texts(Host.top(noza)).toString(), Host.waitFor(() -> DialogSteps.answers(noza, task).contains("Ran 5 km"), 15000));
		final String answers = DialogSteps.answers(noza, task);
		assertTrue(answers, answers.matches("(?s).*action_data=Ran 5 km\\[images:http://[^,]*/files/f/\\d+/[^,]*\\.png,http://fitapp.example/run\\];.*"));
	}

	/** An image option asks for a picture first; its composer then takes no text, and the answer is the uploaded picture alone. */
	@Test
	public void imageOptionAnswersWithThePictureAlone() throws Exception {
		final Noza noza = UserSteps.start("Lea");
		DialogSteps.picture(noza, "DCIM/Camera/", "meal.png", 0xffaa0000);
		final String[] task = DialogSteps.openTask(noza, "Show your lunch", "Photo<mode:2><score:0>");
		DialogSteps.tap(noza, "Photo");
		// With mode 2 the option first shows the image confirmation text, before any composer.
		assertTrue(UtilSteps.shows(noza, noza.getString(R.string.option_mode_image_cfm), 5000));
		DialogSteps.pickFirstPicture(noza);
		DialogSteps.dialog(PromptImagesAndEmoji.class);
		DialogSteps.ok(noza);
		// The wait keys on the choice text because this answer has no typed text to look for.
		assertTrue(Host.waitFor(() -> DialogSteps.answers(noza, task).contains("action_choice_text=Photo;"), 15000));
		final String answers = DialogSteps.answers(noza, task);
		// Here `action_data` starts straight with `[images:`, and the classes also exclude `]`, so
		// exactly one URL fits inside the brackets.
		assertTrue(answers, answers.matches("(?s).*action_data=\\[images:http://[^,\\]]*/files/f/\\d+/[^,\\]]*\\.png\\];.*"));
	}
}
