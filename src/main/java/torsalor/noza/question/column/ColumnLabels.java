/*
 * Shows a column's labels as tappable text buttons in rows of six, followed by a row holding a
 * "view all" button. When editable, that row also holds an "add" button. retrieve loads the label
 * list from the server and then calls setLabels, which rebuilds every child view. Adding or
 * removing a label sends a request, and its completion calls retrieve again, so the view always
 * redraws from the server's list. getButton uses null and the empty string to select the add and
 * view-all buttons.
 */
package torsalor.noza.question.column;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.Splitter;
import torsalor.up.standard.layout.TextButton;

public class ColumnLabels extends LinearLayout {
	
	final NozaLayout upLayout;
	/**
	 * Set by retrieve. The add and delete actions read column.id, and their buttons only exist
	 * after retrieve has succeeded at least once.
	 */
	Column column = null;
	boolean editable = false;
	ArrayList<String> labels = new ArrayList<String>();
	
	public ColumnLabels(NozaLayout upLayout, boolean editable) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.editable = editable;
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, Noza.scale(20), 0, Noza.scale(20));
	}

	/**
	 * A null column is ignored. On an error reply the callback does nothing, so the current views
	 * stay as they are.
	 */
	public void retrieve(Column column) {
		if (column == null) return;
		this.column = column;
		String url = "http://column.questions.example/label/list.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + column.id;
		upLayout.getLines(url,
			new Storage.StringRunnable(){
				@Override
				public void run(String string) {
				}
			}, new Storage.StringListRunnable(){
				@Override
				public void run(ArrayList<String> lines) {
					// The list is cleared and refilled in place, then handed to setLabels as the
					// same object.
					labels.clear();
					for (int i = 0; i < lines.size(); i ++) {
						labels.add(lines.get(i));
					}
					setLabels(labels);
				}
			});
	}
	
	private void setLabels(ArrayList<String> labels) {
		this.labels = labels;
		removeAllViews();

		addView(new Splitter(upLayout.context, R.string.label, Color.GRAY), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(new Blank(upLayout.context, Noza.scale(10)));
		
		final LinearLayout last = new LinearLayout(upLayout.context);
		last.setBackgroundColor(Color.TRANSPARENT);
		last.setOrientation(LinearLayout.HORIZONTAL);
		last.setGravity(Gravity.CENTER_VERTICAL);
		
		// Row count is ceil(size/6). For example, 8 labels give 2 rows, indexes 0–5 and 6–7, and
		// each row is followed by a separator line.
		final int size = labels.size();
		if (size > 0) {
			// six labels per row
			int line = (int)Math.ceil(size/6f);
			for (int i = 0; i < line; i ++) {
				int first = i * 6;
				LinearLayout l = new LinearLayout(upLayout.context);
				l.setBackgroundColor(Color.TRANSPARENT);
				l.setOrientation(LinearLayout.HORIZONTAL);
				l.setGravity(Gravity.CENTER_VERTICAL);
				// The first label of a row always exists, because first is below size for every
				// row index; the next five are added only while the index is below size.
				l.addView(getButton(labels.get(first)), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 1) l.addView(getButton(labels.get(first + 1)), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 2) l.addView(getButton(labels.get(first + 2)), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 3) l.addView(getButton(labels.get(first + 3)), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 4) l.addView(getButton(labels.get(first + 4)), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 5) l.addView(getButton(labels.get(first + 5)), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				addView(l, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				addView(new Line(upLayout.context, Skin.BG_PRESSED));
			}
		} else {
			// With no labels, a "no label" text takes the place of the rows and sits in the final
			// row before the buttons.
			final TextView no = new TextView(upLayout.context);
			no.setBackgroundColor(Color.TRANSPARENT);
			no.setTextSize(13);
			no.setTextColor(Skin.COLOR_DARK);
			no.setPadding(Noza.scale(10), Noza.scale(5), Noza.scale(10), Noza.scale(5));
			no.setText(R.string.nolabel);
			last.addView(no, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
		// The add button appears only when editable; the view-all button is always added.
		if (editable) last.addView(getButton(null), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		last.addView(getButton(""), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addView(last, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * null builds the add button, the empty string builds the view-all button, and any other value
	 * builds a button for that label. An empty line from the server would therefore render as a
	 * second view-all button.
	 */
	private TextButton getButton(final String label) {
		String name;
		Runnable onClick;
		Runnable onLongPress;
		if (label == null) {
			name = upLayout.context.getString(R.string.label_add);
			onClick = new Runnable() {
				@Override
				public void run() {
					new Prompt(upLayout.context, upLayout.context.getString(R.string.hint_label_inputer), upLayout.context.getString(R.string.message_label_inputer), "", new Storage.StringRunnable() {
						@Override
						public void run(final String input) {
							// An input already in the list, by exact string match, is not sent
							// again. After the add request finishes, the labels are reloaded.
							if (!labels.contains(input)) {
								String url = "http://column.questions.example/label/add.php";
								url += "?" + upLayout.user.getUrlArgu();
								url += "&column_id=" + column.id;
								url += "&label=" + Storage.encode(input);
								upLayout.exec(url, new Runnable() {
									@Override
									public void run() {
										retrieve(column);
									}
								});
							}
						}
					});
				}
			};
			onLongPress = null;
		} else if (label.length() == 0) {
			name = upLayout.context.getString(R.string.label_view_all);
			onClick = new Runnable() {
				@Override
				public void run() {
					// Opens the label dialog with null as its second argument.
					new ColumnLabelsDialog(upLayout, null);
				}
			};
			onLongPress = null;
		} else {
			name = label;
			onClick = new Runnable() {
				@Override
				public void run() {
					// Tapping a label opens the columns list in label mode for that label.
					ColumnsDialog.open(upLayout, ColumnsDialog.MODE_LABEL, null, label);
				}
			};
			// Only users with canManage get the long-press delete menu; for everyone else
			// onLongPress stays null.
			if (upLayout.user.canManage) {
				onLongPress = new Runnable() {
					@Override
					public void run() {
						final MenuList menu = new MenuList(upLayout.context);
						menu.addLine(R.string.delete, new Runnable() {
							@Override
							public void run() {
								// The menu is hidden before the remove request is sent, and the
								// list is reloaded once the request finishes.
								Menu.hide(upLayout.context);
								String url = "http://column.questions.example/label/remove.php";
								url += "?" + upLayout.user.getUrlArgu();
								url += "&column_id=" + column.id;
								url += "&label=" + Storage.encode(label);
								upLayout.exec(url, new Runnable() {
									@Override
									public void run() {
										retrieve(column);
									}
								});
							}
						});
						Menu.show(menu);
					}
				};
			} else {
				onLongPress = null;
			}
		}
		
		final TextButton button = new TextButton(upLayout.context, name, 13, Skin.COLORFUL_TEXT, Color.TRANSPARENT, Color.LTGRAY, onClick, onLongPress);
		button.setPadding(Noza.scale(10), Noza.scale(5), Noza.scale(10), Noza.scale(5));
		return button;
	}
}
