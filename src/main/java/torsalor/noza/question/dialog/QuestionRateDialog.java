/*
 * Fetches rating statistics for one question from a server and shows them in a dialog: the
 * question's options on top, then one pie chart for each returned line. open adds the mode,
 * question id and user arguments to the request, shows a progress indicator, and parses each
 * response line into a RateLine. Only after that does it build the dialog through the private
 * constructor, which lays out an OptionsBlock and one PieLayout for each line that has items.
 * RateLine parses "key=value" pairs separated by ";", and its mode picks the colours and icons for
 * each slice. The title menu can render the content into a JPEG and open it in the image viewer.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Answers;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionContent;
import torsalor.noza.question.layout.OptionInputer;
import torsalor.noza.question.layout.OptionView;
import torsalor.up.file.ImageViewer;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.PieGenerator;
import torsalor.up.standard.layout.PieView;

public class QuestionRateDialog extends UpDialog {
	
	public static final int MODE_VOTE = 0;
	public static final int MODE_SEX = 1;
	
	/**
	 * The progress indicator is hidden on every exit path (error callback, success, and a thrown
	 * exception), so it never stays on screen after the request ends.
	 */
	public static void open(final NozaLayout upLayout, final Question question, final int mode) {
		String url = "http://a.service.example/rate.php?mode=" + mode;
		url += "&qid=" + question.id;
		url += "&" + upLayout.user.getUrlArgu();
        Progress.show(upLayout.context, upLayout.context.getString(R.string.downloading));
        upLayout.getLines(url, new Storage.StringRunnable() {
            @Override
            public void run(String error) {
            	Progress.hide(upLayout.context);
            	Alert.toast(upLayout.context, error);
            }
        }, new Storage.StringListRunnable() {
            @Override
            public void run(ArrayList<String> lines) {
            	// Parsing runs inside the try, so a malformed line shows a toast instead of
            	// crashing the callback.
            	try {
            		ArrayList<RateLine> rateList = new ArrayList<RateLine>();
            		for (int i = 0; i < lines.size(); i++) {
            			RateLine rateLine = new RateLine(lines.get(i));
            			// Lines missing a title or a "rate" key are dropped, so a blank response
            			// line produces no chart.
            			if (rateLine.title == null || rateLine.items == null) {
            				continue;
            			}
            			rateList.add(rateLine);
            		}
                	Progress.hide(upLayout.context);
                	new QuestionRateDialog(upLayout, question, mode, rateList);
            	} catch (Exception e) {
                	Progress.hide(upLayout.context);
            		Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
            	}
            }
        });
	}

	/**
	 * Built only by open, once the data has arrived. It adds the options block, a 20-unit spacer,
	 * and then one pie section for each rate line, in server order.
	 */
	private QuestionRateDialog(final NozaLayout upLayout, final Question question, int mode, ArrayList<RateLine> rateList) {
		super(upLayout, true);
		final QuestionRateDialog dialog = this;
		frame.title.setText(question.getTitle());
		// The menu has a single screenshot command and opens just below the title bar, using its
		// current height.
		frame.titleLayout.setMenu(new Runnable() {
			public void run() {
				ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
				commands.add(new MenuDialog.Command(R.drawable.web_screenshot, context.getString(R.string.screenshot), new Runnable() {
					@Override
					public void run() {
						String cache = createSnapshot();
		        		if (cache != null) {
		        			ImageViewer.view(upLayout, cache);
		        		}
					}
				}));
				new MenuDialog(upLayout, commands, dialog.frame.titleLayout.getHeight());
			}
		});
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Noza.scale(15);
        frame.content.setPadding(padding, padding, padding, padding);
        
        OptionsBlock options = new OptionsBlock();
        options.set(question);
        frame.content.addView(options, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frame.content.addView(new Blank(context, Noza.scale(20)));
        
        // Pie diameter is the layout width minus 120 scaled units; for example, a width of 1080 px
        // with scale(120) = 180 px gives a 900 px square pie.
        int pieSize = upLayout.getWidth() - Noza.scale(120);
        
        PieLayout layout;
        for (int i = 0; i < rateList.size(); i++) {
        	RateLine line = rateList.get(i);
        	// This catches lines whose rate list parsed to zero items, which open's null check
        	// lets through.
        	if (line.items == null || line.items.size() == 0) {
        		continue;
        	}
        	layout = new PieLayout(context, pieSize);
        	layout.set(line);
        	frame.content.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
		
		MobclickAgent.onEvent(getContext(), "dialog_question_chart");
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Asks for a garbage collection when the dialog closes, after its views and charts
				// are released.
				System.gc();
			}		
		});
	}
	
	/**
	 * Draws the content view at its current laid-out size into an ARGB bitmap and saves it as a
	 * timestamp-named JPEG in the user's cache directory. It must run after layout, because a zero
	 * width or height makes Bitmap.createBitmap throw. The bitmap is recycled only after it has
	 * been saved.
	 */
	private String createSnapshot() {
		Bitmap page = Bitmap.createBitmap(frame.content.getWidth(), frame.content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		frame.content.draw(canvas);
		String cache = Storage.getCacheDir(upLayout.user.id) + "/" + System.currentTimeMillis() + ".jpg";
		ImageViewer.saveBitmap(page, cache);
		page.recycle();
		return cache;
	}
	
    /**
     * Creates all MAX_OPTIONS option rows up front, hidden, so set only fills and toggles them.
     * This depends on child i being the i-th OptionView, so no other view may be added before
     * them.
     */
    private class OptionsBlock extends Border {
    	
		public OptionsBlock() {
			super(upLayout.context, Skin.COLOR_DARK);
			setBackgroundColor(Color.parseColor("#F7F7F7"));
			setOrientation(LinearLayout.VERTICAL);
	        setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	        int padding = Noza.scale(10);
	        setPadding(padding, padding, padding, padding);
	        for (int i = 0; i < Question.MAX_OPTIONS; i++) {
	        	OptionView line = new OptionView(context, i);
	        	line.setVisibility(View.GONE);
	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	addView(line, params);
	        }
		}
		
	    /**
	     * Shows the first options.size() rows with wrapping text and hides the rest; options past
	     * MAX_OPTIONS never appear. A null body leaves every row as it was.
	     */
	    public void set(final Question item) {
	    	final QuestionContent body = item.body;
	    	if (item.body != null) {
	    		for (int i = 0; i < Question.MAX_OPTIONS; i++) {
	    			final OptionView line = (OptionView)getChildAt(i);
	    			if (body.options != null && i < body.options.size()) {
	    				line.set(body.options.get(i), null, false);
	    				line.text.setSingleLine(false);
	    				line.setVisibility(View.VISIBLE);
	    			} else {
	    				line.setVisibility(View.GONE);
	    			}
	    		}
	    	}
	    }
	    
    }
	
	/**
	 * One chart section, stacked vertically: a bold title, a grey hint, then a square pie centred
	 * in its own row.
	 */
	public static class PieLayout extends LinearLayout {
		
		TextView title;
		TextView hint;
		PieView pie;
		
		public PieLayout(Context context, int pieSize) {
			super(context);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.VERTICAL);
      		int padding = Noza.scale(15);
      		setPadding(padding, padding, padding, padding);
      		
			title = new TextView(context);
			title.setTextColor(Color.DKGRAY);
			title.setTextSize(15);
    		title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    		title.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
    		addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    		addView(new Blank(context, Noza.scale(5)));
    		
			hint = new TextView(context);
			hint.setTextColor(Color.GRAY);
			hint.setTextSize(12);
    		hint.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
    		addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    		addView(new Blank(context, Noza.scale(10)));
			
			pie = new PieView(context);
			LinearLayout pieLine = new LinearLayout(context);
			pieLine.setBackgroundColor(Color.TRANSPARENT);
			pieLine.setGravity(Gravity.CENTER);
			pieLine.addView(pie, new LayoutParams(pieSize, pieSize));
			addView(pieLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * A null title or hint hides its view, so no empty gap is shown.
		 */
		public void set(RateLine rateLine) {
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
	
	public static class RateLine {
		public String title = null;
		public String hint = null;
		public int mode = 0;
		ArrayList<PieGenerator.PieItem> items = null;
		
		/**
		 * The mode key is checked before rate, so the mode on the same line decides the colours no
		 * matter where it appears in the text. Rate values that cannot be parsed become 0.
		 */
		public RateLine(String line) {
			HashMap<String, String> map = Utilities.string2map(line, ";", "=", false);
			if (map.containsKey("title")) {
				title = Storage.decode(map.get("title"));
			}
			if (map.containsKey("hint")) {
				hint = Storage.decode(map.get("hint"));
			}
			if (map.containsKey("mode")) {
				mode = Utilities.getInt(map.get("mode"), 0);
			}
			if (map.containsKey("rate")) {
				items = new ArrayList<PieGenerator.PieItem>();
				String[] rate = Storage.decode(map.get("rate")).split(",");
				for (int i = 0; i < rate.length; i++) {
					float number = Utilities.getFloat(rate[i], 0);
					PieGenerator.PieItem item = new PieGenerator.PieItem();
					item.rate = number;
					// Any mode other than MODE_VOTE uses the sex colours and icons for slice i.
					if (mode == MODE_VOTE) {
						item.color = Answers.OPTION_COLORS[i];
						item.res = OptionInputer.getIndexDrawable(i);
					} else {
						item.color = Answers.SEX_COLORS[i];
						item.res = Profile.getSexDrawable(i);
					}
					items.add(item);
				}
			}
			// Put the even-indexed items first, then the odd-indexed ones
			if (mode == MODE_SEX && items != null) {
				// Only the first eight items are kept; for example, four items a, b, c, d become
				// a, c, b, d.
				ArrayList<PieGenerator.PieItem> reOrder = new ArrayList<PieGenerator.PieItem>();
				if (items.size() > 0) reOrder.add(items.get(0));
				if (items.size() > 2) reOrder.add(items.get(2));
				if (items.size() > 4) reOrder.add(items.get(4));
				if (items.size() > 6) reOrder.add(items.get(6));
				if (items.size() > 1) reOrder.add(items.get(1));
				if (items.size() > 3) reOrder.add(items.get(3));
				if (items.size() > 5) reOrder.add(items.get(5));
				if (items.size() > 7) reOrder.add(items.get(7));
				items = reOrder;
			}
		}
	}
	
}
