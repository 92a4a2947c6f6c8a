/*
 * Shows one question as a tappable bordered card with a 64-unit icon and a multi-line title that
 * starts as the waiting text. Both set() overloads install a touch handler that opens
 * QuestionDetailDialog, then load the body asynchronously and fill the title and icon when it
 * arrives. set(Question) opens the dialog with the Question object and reads question.body after
 * loadBody. set(QuestionKey, Runnable) opens it by a "question:" id string, also wires the icon
 * tap, and passes a second touch callback that runs onLongPress when one is given.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionContent;
import torsalor.noza.question.QuestionKey;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.dialog.QuestionDetailDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.ImageButton;

public class SimpleQuestionView extends FrameLayout {

	protected final NozaLayout upLayout;
	protected final Context context;
	protected final Border container;
	protected final ImageButton icon;
	protected final TextView title;

	@SuppressWarnings("deprecation")
	public SimpleQuestionView(NozaLayout up_layout) {
		super(up_layout.context);
		upLayout = up_layout;
		context = upLayout.context;
		final int padding = Noza.scale(10);
		int spadding = Noza.scale(5);
		this.setPadding(spadding, spadding, spadding, 0);

		container = new Border(context, Skin.BLOCK_LINE);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setBackgroundColor(Skin.BLOCK_BG);
		container.setPadding(padding, padding, padding, padding);

		icon = new ImageButton(context, R.drawable.file_question, null);
		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

		title = new TextView(context);
		title.setPadding(padding, 0, 0, 0);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextSize(15);
		title.setTextColor(Skin.COLOR);
		title.setSingleLine(false);
		title.setText(R.string.waiting);

		container.addView(icon, new LinearLayout.LayoutParams(Noza.scale(64),
				Noza.scale(64)));
		container.addView(title, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		container.setClickable(true);
		this.addView(container, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * The title is the trimmed title, or the trimmed contentSummary when the title is null or
	 * blank; this overload leaves the icon's click action as it was.
	 */
	public void set(final Question question) {
		container
				.setOnTouchListener(new TouchListener(container, new Runnable() {
					public void run() {
						QuestionDetailDialog.open(upLayout, question, null);
					}
				}, null).setBg(Skin.BLOCK_BG, Color.LTGRAY));

		question.loadBody(new Runnable() {
			public void run() {
				// question.body is read only inside the callback, after loadBody has run it.
				final QuestionContent body = question.body;
				if (body.title != null && body.title.trim().length() > 0) {
					title.setText(body.title.trim());
				} else {
					title.setText(body.contentSummary.trim());
				}
				body.setIcon(upLayout.user, icon);
			}
		});
	}

	public void set(final QuestionKey key, final Runnable onLongPress) {
		container.setOnTouchListener(new TouchListener(container,
				new Runnable() {
					public void run() {
						QuestionDetailDialog.open(upLayout, "question:"
								+ key.qid);
					}
				}, onLongPress == null ? null : new Storage.OnMotionEvent() {
					public void run(MotionEvent event) {
						onLongPress.run();
					}
				}).setBg(Skin.BLOCK_BG, Color.LTGRAY));

		icon.setClickRunnable(new Runnable() {
			public void run() {
				QuestionDetailDialog.open(upLayout, "question:" + key.qid);
			}
		});

		// Same title fallback as set(Question), fed by the body that key.load passes in.
		key.load(upLayout, new QuestionUtil.BodyRunnable() {
			public void run(QuestionContent body) {
				if (body.title != null && body.title.trim().length() > 0) {
					title.setText(body.title.trim());
				} else {
					title.setText(body.contentSummary.trim());
				}
				body.setIcon(upLayout.user, icon);
			}
		});
	}

}
