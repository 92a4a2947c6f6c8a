/*
 * Shows one question as a card: a 64-unit center-cropped icon beside a title of at most two lines,
 * inside a white bordered container. The constructor builds the layout with a waiting placeholder.
 * set then wires a tap on the container to open the question dialog and starts loading the
 * question body, which fills in the title and icon when it arrives. The layout fields are
 * protected so subclasses can reach them.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.dialog.QuestionDialog;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;

public class QSimpleView extends FrameLayout {
	protected final NozaLayout upLayout;
	protected final Context context;
	
	public final Border container;
	
	protected final ImageView icon;
	protected final CnTextView title;
	
	public QSimpleView(NozaLayout layout) {
		super(layout.context);
		upLayout = layout;
		context = upLayout.context;
		
		final int padding = Noza.scale(10);
		final int spadding = Noza.scale(5);
		// There is no bottom padding, so stacked cards are separated only by each card's 5-unit
		// top gap.
		this.setPadding(spadding, spadding, spadding, 0);
		
		container = new Border(context, Skin.LINE);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setBackgroundColor(Color.WHITE);
		container.setPadding(padding, padding, padding, padding);
		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		title = new CnTextView(context);
		title.setPadding(padding, 0, 0, 0);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextSize(15);
		title.setTextColor(Skin.COLOR);
		title.setSingleLine(false);
		title.setMaxLines(2);
		title.setText(R.string.waiting);
		
		container.addView(icon, new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
		// Weight 1 lets the title take all the width left after the icon.
		container.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		container.setClickable(true);
		
		this.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));		
	}
	
	/**
	 * Each call installs a new touch listener on the container and starts a separate body load.
	 */
	public void set(final Question question) {
		container.setOnTouchListener(new TouchListener(container, new Runnable() {
			@Override
			public void run() {
				// The full Question object is passed here, unlike the reference string used in
				// QRecommend.
				QuestionDialog.open(upLayout, question, null, null);
			}
		}, null).setBg(Color.WHITE, Color.LTGRAY));

		question.loadBody(new Runnable() {
			@Override
			public void run() {
				QuestionBody body = question.body;
				// A title that is non-blank after trimming is used; otherwise the trimmed content
				// summary is shown.
				if (body.title != null && body.title.trim().length() > 0) {
					title.setText(body.title.trim());
				} else {
					title.setText(body.contentSummary.trim());
				}
				// The icon is filled in only after the body has loaded; until then the ImageView
				// has no image set.
				body.setIcon(upLayout.user, icon);
			}
		});
	}
}
