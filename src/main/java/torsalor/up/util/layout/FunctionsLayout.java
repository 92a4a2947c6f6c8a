/*
 * Lays out a subclass-supplied list of Function entries as a grid of three per row, each shown as
 * an icon over a label and wired to the entry's runnable. Rows are created first, with spacers
 * between them, and each FunctionView is then added to row i / 3. The views list keeps them in
 * function order so that setSign, clearSign and setVisible can reach one entry by index. With no
 * functions the whole layout is hidden.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Function;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;

public abstract class FunctionsLayout extends LinearLayout {

	private final ArrayList<LinearLayout> lines = new ArrayList<LinearLayout>();
	private final ArrayList<FunctionView> views = new ArrayList<FunctionView>();
	
	public FunctionsLayout(Context context) {
		super(context);
		setBackgroundColor(Skin.BG);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		
		// Called while this constructor runs, before a subclass's own field initializers have run.
		final ArrayList<Function> functions = getFunctions();
		if (functions == null || functions.size() == 0) {
			// Returns before any view is made, so the index-based methods below find an empty list
			// and do nothing.
			setVisibility(View.GONE);
			return;
		}

		final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Row count rounds up: 7 functions give 7 / 3 = 2, plus 1 for the remainder, so 3 rows.
		final int rest = functions.size() % 3;
		int lineNumber = functions.size() / 3;
		if (rest != 0) {lineNumber++;}

		// Spacers are 5 units at the top, 20 above each row and 15 at the bottom.
		this.addView(new Blank(context, UpLayout.scale(5)));
		for (int i = 0; i < lineNumber; i++) {
			LinearLayout line = new LinearLayout(context);
			line.setBackgroundColor(Color.TRANSPARENT);
			this.addView(new Blank(context, UpLayout.scale(20)));
			this.addView(line, params);
			lines.add(line);
		}
		this.addView(new Blank(context, UpLayout.scale(15)));
		
		for (int i = 0; i < functions.size(); i++) {
			FunctionView fv = new FunctionView(context, functions.get(i));
			views.add(fv);
			// With 7 functions, indices 0 to 2 fill row 0, 3 to 5 fill row 1, and 6 sits alone in
			// row 2.
			lines.get(i / 3).addView(fv, params);
		}
	}
	
	public void setSign(int index) {
		// Out-of-range indices are ignored.
		if (index < 0 || index >= views.size()) {return;}
		FunctionView view = views.get(index);
		if (view != null) {view.setSign();}
	}

	public void clearSign(int index) {
		if (index < 0 || index >= views.size()) {return;}
		FunctionView view = views.get(index);
		if (view != null) {view.clearSign();}
	}

	public void setVisible(int index, boolean visible) {
		if (index < 0 || index >= views.size()) {return;}
		FunctionView view = views.get(index);
		if (view != null) {
			// GONE rather than INVISIBLE, so the rest of the row closes up.
			view.setVisibility(visible ? VISIBLE : GONE);
		}
	}
	
	public static class FunctionView extends LinearLayout {

		private final SignImageView icon;
		
		public FunctionView(Context context, Function bean) {
			super(context);
			int padding = UpLayout.scale(7);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setPadding(padding, padding, padding, padding);
			
			icon = new SignImageView(context);
			icon.setImageResource(bean.iconRes);
			CnTextView textView = new CnTextView(context);
			textView.setTextColor(Skin.COLOR);
			textView.setTextSize(bean.textSize);
			textView.setPadding(0, padding, 0, 0);
			textView.setText(bean.text);
			textView.setGravity(Gravity.CENTER);
			
			addView(icon, bean.iconSize, bean.iconSize);
			addView(textView, new LayoutParams(UpLayout.scale(96), LayoutParams.WRAP_CONTENT));
			
			// The whole cell, icon and label together, is the touch target, using the entry's
			// normal and pressed backgrounds.
			setOnTouchListener(new TouchListener(this, bean.runnable, null).setBg(bean.bg, bean.bgPressed));
		}
		
		public void setSign() {
			icon.setSign(R.drawable.sign_new);
		}

		public void clearSign() {
			icon.clearSign();
		}
		
	}
	
	protected abstract ArrayList<Function> getFunctions();

}
