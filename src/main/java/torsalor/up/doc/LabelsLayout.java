/*
 * Renders labels as rows of two text buttons under a titled splitter, then a final row with a
 * no-label message and optional "add" and "view all" buttons. set rebuilds all child views from
 * the given list and flags. The buttons route taps to the overridable hooks open, add and remove,
 * which do nothing here. getButton treats the label value as a mode: null means add, an empty
 * string means view all, and anything else is a real label.
 */
package torsalor.up.doc;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.Splitter;
import torsalor.up.util.layout.TextButton;

public class LabelsLayout extends LinearLayout {
	
	public final Context context;
	private Splitter splitter = null;
	/**
	 * Replaced by reference in set, so later changes to the caller's list show up here but do not
	 * redraw the buttons.
	 */
	public ArrayList<String> labels = new ArrayList<String>();
	
	public LabelsLayout(Context context){
		super(context);
		this.context = context;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(0, UpLayout.scale(30), 0, UpLayout.scale(30));
	}
	
	protected void open(String label){
	}
	
	protected void add(String label){
	}
	
	protected void remove(String label){
	}
	
	/**
	 * Opens a prompt with empty initial text and passes the entered string to add unchanged.
	 */
	protected void onAddClicked(){
		new Prompt(context, context.getString(R.string.hint_label_inputer), context.getString(R.string.message_label_inputer),
				"", new Utils.StringRunnable(){
			@Override public void run(String input) {
				LabelsLayout.this.add(input);
			}});
	}
	
	public void setTitle(String title){
		// Does nothing before the first set, since the splitter is created there.
		if (splitter != null) splitter.textView.setText(title);
	}
	
	/**
	 * Must be called to build any content. Each call discards earlier views and makes a new
	 * splitter, so a title set earlier is lost and must be set again.
	 */
	public final void set(ArrayList<String> labels, boolean canAdd, boolean canRemove, boolean canViewAll){
		this.labels = labels;
		this.removeAllViews();
		splitter = new Splitter(context, R.string.label, Color.GRAY);
		this.addView(splitter, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(new Blank(context, UpLayout.scale(10)));
		
		LinearLayout last = new LinearLayout(context);
		last.setBackgroundColor(Color.TRANSPARENT);
		last.setOrientation(LinearLayout.HORIZONTAL);
		last.setGravity(Gravity.CENTER_VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int size = labels.size();
		if (size > 0) {
			// Example: 5 labels give ceil(5/2) = 3 rows. In row i = 2 the check 5 > 5 fails, so
			// that row holds one button.
			int line = (int)Math.ceil((double)(size) / 2);
			for (int i=0; i < line; i++){
				LinearLayout l = new LinearLayout(context);
				l.setBackgroundColor(Color.TRANSPARENT);
				l.setOrientation(LinearLayout.HORIZONTAL);
				l.setGravity(Gravity.CENTER_VERTICAL);
				l.addView(getButton(labels.get(i*2), canRemove), params);
				if (size > (i*2 + 1)) l.addView(getButton(labels.get(i*2+1), canRemove), params);
				this.addView(l, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(new Line(context, Skin.BG_PRESSED));
			}
		} else {
			// With no labels, the message takes the place of label rows and sits in the final row
			// ahead of any add or view-all buttons.
			CnTextView no = new CnTextView(context);
			no.setBackgroundColor(Color.TRANSPARENT);
			no.setTextSize(13);
			no.setTextColor(Skin.COLOR_DARK);
			no.setPadding(UpLayout.scale(10), UpLayout.scale(5), UpLayout.scale(10), UpLayout.scale(5));
			no.setText(R.string.nolabel);
			last.addView(no, params);
		}
		// A null label makes the add button and an empty string makes the view-all button.
		if (canAdd) last.addView(getButton(null, false), params);
		if (canViewAll) last.addView(getButton("", false), params);
		
		this.addView(last, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		this.setVisibility(View.VISIBLE);
	}
	
	private final TextButton getButton(final String label, boolean canRemove){
		String str;
		Runnable onClick;
		Runnable onLongPress;
		// Null and empty strings are reserved, so only non-empty labels are shown as themselves.
		if (label == null) {
			str = context.getString(R.string.label_add);
			onClick = new Runnable(){
				@Override public void run() {
					onAddClicked();
				}};
			onLongPress = null;
		} else if (label.length() == 0) {
			str = context.getString(R.string.label_view_all);
			onClick = new Runnable(){
				@Override public void run() {
					// View all is signalled by calling open with null.
					open(null);
				}};
			onLongPress = null;
		} else {
			str = label;
			onClick = new Runnable(){
				@Override public void run() {
					open(label);
				}};
			if (canRemove) {
				// Long press opens a one-line menu. Delete hides the menu first, then asks for
				// confirmation, and remove runs only if the user confirms.
				onLongPress = new Runnable(){
					@Override public void run() {
						MenuList menu = new MenuList(context);
						menu.addLine(R.string.delete, new Runnable(){
							@Override public void run() {
								Menu.hide(context);
								Confirm.confirm(context, 
										context.getString(R.string.cfm_delete)
										, new Runnable(){
									@Override public void run() {
										remove(label);
									}}, null);
							}});
						Menu.show(menu);
					}};
			} else onLongPress = null;
		}
		TextButton button = new TextButton(context, str, 13, Skin.COLORFUL_TEXT, Color.TRANSPARENT, Color.LTGRAY, onClick, onLongPress);
		button.setSingleLine();
		button.setPadding(UpLayout.scale(10), UpLayout.scale(5), UpLayout.scale(10), UpLayout.scale(5));
		return button;
	}

}
