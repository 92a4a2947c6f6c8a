/*
 * Fetches rating series for a question from a server and shows them as pie charts beneath the
 * question's options. open builds the request URL from the mode, question id and user arguments,
 * shows a progress indicator, then parses each returned line into a RateLine before constructing
 * the dialog. Both the error and success callbacks hide the progress indicator first. The private
 * constructor stacks an OptionsBlock and one PieLayout per usable RateLine, and adds a title-bar
 * menu whose screenshot command renders the content to a JPEG and opens it in an image viewer.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answers;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.layout.InputerOfOption;
import torsalor.noza.question.layout.QOption;
import torsalor.up.file.ImageViewer;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CartoonView;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.PieGenerator;
import torsalor.up.standard.layout.PieView;

public class RateDialog extends UpDialog {
	
	/**
	 * Sent as the mode URL argument and also parsed per line by RateLine; item colouring treats
	 * every value other than MODE_VOTE like MODE_SEX.
	 */
	public static final int MODE_VOTE = 0;
	public static final int MODE_SEX = 1;
	
	/**
	 * Entry point: the dialog is only constructed from the success callback, after all lines have
	 * been parsed.
	 */
	public static void open(final NozaLayout upLayout, final Question question, final int mode) {
		String url = "http://a.survey.example/rate.php?mode=" + mode;
		url += "&qid=" + question.id;
		url += "&" + upLayout.user.getUrlArgu();
		Progress.show(upLayout.context, upLayout.context.getString(R.string.downloading));
		upLayout.getLines(url,
		new Storage.StringRunnable(){
			@Override
			public void run(String error) {
				Progress.hide(upLayout.context);
				Alert.toast(upLayout.context, error);
			}},
		new Storage.StringListRunnable(){
			@Override
			public void run(ArrayList<String> lines) {
				try {
					ArrayList<RateLine> rateList = new ArrayList<RateLine>();
					for (int i = 0; i < lines.size(); i++) {
						RateLine rateLine = new RateLine(upLayout.context, lines.get(i));
						// Lines lacking a title key or a rate key are dropped, so an empty
						// response still opens a dialog showing only the options.
						if (rateLine.title == null || rateLine.items == null) { continue; }
						rateList.add(rateLine);
					}
					Progress.hide(upLayout.context);
					new RateDialog(upLayout, question, mode, rateList);
				} catch (Exception e) {
					Progress.hide(upLayout.context);
					Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
					return;
				}
			}});
	}
	
	private RateDialog(final NozaLayout upLayout, final Question question, final int mode, final ArrayList<RateLine> rateList) {
		super(upLayout, true);
		frame.title.setText(question.getTitle());
		frame.titleLayout.setMenu(new Runnable(){
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				// The screenshot command is the only menu entry; the dropdown is placed below the
				// title bar by passing its height.
				commands.add(new Dropdown.Command(R.drawable.web_screenshot, context.getString(R.string.screenshot), new Runnable(){
					public void run() {
						final String cache = createSnapshot();
						// createSnapshot returns the path of the saved JPEG, which is then opened
						// in the image viewer.
						if (cache != null) { ImageViewer.view(upLayout, cache); }
					}}));
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}});
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		final int space = Noza.scale(15);
		frame.content.setPadding(space, space, space, space);
		
		final OptionsBlock options = new OptionsBlock();
		options.set(question);
		frame.content.addView(options, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Each pie is a square whose side is the layout width minus a scaled 120 units, e.g. 480
		// px wide at scale 1 gives 360 px pies.
		final int pieSize = upLayout.getWidth() - Noza.scale(120);
		for (int i = 0; i < rateList.size(); i++) {
			final RateLine line = rateList.get(i);
			// A line with no pie items gets no chart.
			if (line.items == null || line.items.size() == 0) { continue; }
			final PieLayout layout = new PieLayout(context, pieSize);
			layout.set(line);
			frame.content.addView(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		// Records a Umeng analytics event each time the dialog is built.
		MobclickAgent.onEvent(getContext(), "dialog_question_chart");
		this.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) { System.gc(); }
		});
	}
	
	/**
	 * Draws the current content view into an ARGB bitmap of the same size; the content must
	 * already be laid out, since Bitmap.createBitmap rejects a zero width or height.
	 */
	private String createSnapshot() {
        final Bitmap page = Bitmap.createBitmap(frame.content.getWidth(), frame.content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        frame.content.draw(canvas);
		// The file name is the current time in milliseconds, under the cache directory for the
		// logged-in user's id.
		String cache = Storage.getCacheDir(upLayout.user.id) + "/" + System.currentTimeMillis() + ".jpg";
        ImageViewer.saveBitmap(page, cache);
        // The bitmap is recycled only after saving, because it is not needed afterwards and holds
        // native pixel memory.
        page.recycle();
        return cache;
	}
	
	/**
	 * Pre-creates Question.MAX_OPTIONS hidden QOption rows, followed by a spacer and a divider, so
	 * set can address option i as child i.
	 */
	private class OptionsBlock extends LinearLayout {
		public OptionsBlock() {
			super(upLayout.context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			final int space = Noza.scale(10);
			this.setPadding(space, space, space, Noza.scale(25));
			for (int i = 0; i < Question.MAX_OPTIONS; i++) {
				QOption line = new QOption(context, i);
				line.setVisibility(View.GONE);
				addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			addView(new Blank(context, Noza.scale(25)));
			addView(new Line(upLayout.context));
		}
		/**
		 * Shows one row per option in the question body and hides the rest; with 3 options, rows 0
		 * to 2 are filled and every later row stays GONE.
		 */
		public void set(final Question question) {
			QuestionBody body = question.body;
			// With no body, nothing is changed, so the rows keep the GONE state set by the
			// constructor.
			if (question.body == null) { return; }
			for (int i = 0; i < Question.MAX_OPTIONS; i++) {
				QOption line = (QOption)getChildAt(i);
				if (body.options == null || i >= body.options.size()) {
					line.setVisibility(View.GONE);
				} else {
					line.set(body.options.get(i), null, false);
					line.setSingleLine(false);
					line.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Card showing a bold title, a grey hint and a centred square PieView of the given size.
	 */
	public static class PieLayout extends LinearLayout {
		CnTextView title, hint;
		PieView pie;
		public PieLayout(Context context, final int pieSize) {
			super(context);
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(LinearLayout.VERTICAL);
			final int space = Noza.scale(15);
			this.setPadding(space, space, space, space);
			title = new CnTextView(context);
			title.setTextColor(Color.DKGRAY);
			title.setTextSize(15);
			title.setBold(true);
			title.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
			this.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addView(new Blank(context, Noza.scale(5)));
			hint = new CnTextView(context);
			hint.setTextColor(Color.GRAY);
			hint.setTextSize(12);
			hint.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
			this.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addView(new Blank(context, Noza.scale(10)));
			pie = new PieView(context);
			LinearLayout pieLine = new LinearLayout(context);
			pieLine.setBackgroundColor(Color.TRANSPARENT);
			pieLine.setGravity(Gravity.CENTER);
			pieLine.addView(pie, new LinearLayout.LayoutParams(pieSize, pieSize));
			this.addView(pieLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		/**
		 * Title and hint are hidden when null; the pie always receives the item list.
		 */
		public void set(final RateLine rateLine) {
			if (rateLine.title != null) {
				title.setText(rateLine.title);
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.GONE);
			}
			if (rateLine.hint != null) {
				hint.setText(rateLine.hint);
				hint.setVisibility(View.VISIBLE);
			} else {
				hint.setVisibility(View.GONE);
			}
			pie.set(rateLine.items);
		}
	}
	
	/**
	 * Parses one server line of ';'-separated key=value pairs: title, hint and rate are decoded
	 * with Storage.decode, and mode is an integer.
	 */
	public static class RateLine {
		public String title = null;
		public String hint = null;
		public int mode = MODE_VOTE;
		ArrayList<PieGenerator.PieItem> items = null;
		public RateLine(final Context context, final String line) {
			HashMap<String, String> map = Utilities.string2map(line, ";", "=", false);
			if (map.containsKey("title")) { this.title = Storage.decode(map.get("title")); }
			if (map.containsKey("hint")) { this.hint = Storage.decode(map.get("hint")); }
			// mode is read before rate is processed, so it decides each item's colour and icon
			// regardless of where the keys appear in the line; a non-numeric value falls back to
			// MODE_VOTE.
			if (map.containsKey("mode")) { this.mode = Utilities.getInt(map.get("mode"), MODE_VOTE); }
			if (map.containsKey("rate")) {
				items = new ArrayList<PieGenerator.PieItem>();
				String[] rate = Storage.decode(map.get("rate")).split(",");
				for (int i = 0; i < rate.length; i++) {
					// rate is a comma-separated list of numbers, one per pie slice; an unparsable
					// entry becomes 0.
					float number = Utilities.getFloat(rate[i], 0);
					PieGenerator.PieItem item = new PieGenerator.PieItem();
					item.rate = number;
					// Captured per item so the bitmap getter decodes the icon for this slice's
					// original position lazily, when the pie asks for it.
					final int index = i;
					if (mode == MODE_VOTE) {
						item.color = Answers.OPTION_COLORS[i];
						item.bitmapGetter = new CartoonView.BitmapGetter(){
							@Override
							public Bitmap get() {
								return BitmapFactory.decodeResource(context.getResources(), InputerOfOption.getIndexDrawable(index));
							}};
					} else {
						item.color = Answers.SEX_COLORS[i];
						item.bitmapGetter = new CartoonView.BitmapGetter(){
							@Override
							public Bitmap get() {
								return PieGenerator.getSexBitmap(context, index);
							}}; 
					}
					items.add(item);
				}
			}
			// In MODE_SEX the even-indexed items are moved ahead of the odd-indexed ones, e.g.
			// [a0,a1,a2,a3] becomes [a0,a2,a1,a3]; only the first eight items are kept. Colours
			// and icons were assigned by original index, so they move with their items.
			if (this.mode == MODE_SEX && this.items != null) {
				ArrayList<PieGenerator.PieItem> reOrder = new ArrayList<PieGenerator.PieItem>();
				if (this.items.size() > 0) { reOrder.add(this.items.get(0)); }
				if (this.items.size() > 2) { reOrder.add(this.items.get(2)); }
				if (this.items.size() > 4) { reOrder.add(this.items.get(4)); }
				if (this.items.size() > 6) { reOrder.add(this.items.get(6)); }
				if (this.items.size() > 1) { reOrder.add(this.items.get(1)); }
				if (this.items.size() > 3) { reOrder.add(this.items.get(3)); }
				if (this.items.size() > 5) { reOrder.add(this.items.get(5)); }
				if (this.items.size() > 7) { reOrder.add(this.items.get(7)); }
				this.items = reOrder;
			}
		}
	}
	
}
