/*
 * Shows a question's labels as rows of tappable text buttons, followed by a closing row with an
 * add button and a view-all button. retrieve stores the question, requests the label list from the
 * server through upLayout.getLines, copies the returned lines into the labels field and calls
 * setLabels, which rebuilds every child view. Adding or deleting a label sends a request through
 * upLayout.exec and then calls retrieve again, so the view is redrawn from the server's list after
 * each change. retrieve has to run before any button is pressed, since the add and delete actions
 * read the stored question.
 */
package torsalor.noza.question.layout;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Question;
import torsalor.noza.question.dialog.LabelsDialog;
import torsalor.noza.question.dialog.ModeDialog;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.Splitter;
import torsalor.up.standard.layout.TextButton;

public class QLabels extends LinearLayout {
	
	/**
	 * Supplies the context, the current user and the network helpers used for every request.
	 */
	final NozaLayout upLayout;
	/**
	 * Set by retrieve and null until then; the add and delete actions read its id and other
	 * fields.
	 */
	Question question = null;
	/**
	 * Current label texts; the add action checks it so that a label already shown is not sent
	 * again.
	 */
	ArrayList<String> labels = new ArrayList<String>();
	
	public QLabels(NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(Noza.scale(15), Noza.scale(30), Noza.scale(15), Noza.scale(30));
	}
	
	/**
	 * A null question is ignored, leaving the previous question and views in place.
	 */
	public void retrieve(Question question) {
		if (question == null) return;
		this.question = question;
		String url = "http://api.example/label/list.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&qid=" + question.id;
		// The first callback is left empty, so only the list result changes the view.
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String returnObject) {
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> returnObject) {
				// Clearing before copying drops the old labels, so a repeated retrieve does not
				// stack duplicates.
				labels.clear();
				for (int i = 0; i < returnObject.size(); i++) {
					labels.add(returnObject.get(i));
				}
				setLabels(labels);
			}
		});
	}
	
	/**
	 * Rebuilds the whole view from scratch on each call, so the old rows are removed before
	 * anything is added.
	 */
	private void setLabels(ArrayList<String> labels) {
		this.labels = labels;
		this.removeAllViews();
		this.addView(new Splitter(upLayout.context, R.string.label, Color.GRAY), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(new Blank(upLayout.context, Noza.scale(10)));
		// The last row collects the no-label text (when the list is empty) and the two fixed
		// buttons, and is added after all label rows.
		LinearLayout last = new LinearLayout(upLayout.context);
		last.setBackgroundColor(Color.TRANSPARENT);
		last.setOrientation(LinearLayout.HORIZONTAL);
		last.setGravity(Gravity.CENTER_VERTICAL);
		int size = labels.size();
		if (size > 0) {
			// Six labels per row
			int line = (int) Math.ceil(size / 6f);
			// Example: 14 labels give ceil(14 / 6f) = 3 rows starting at indexes 0, 6 and 12; the
			// third row gets only labels 12 and 13 because the size checks for 14 to 17 fail.
			for (int i = 0; i < line; i++) {
				int first = i * 6;
				LinearLayout l = new LinearLayout(upLayout.context);
				l.setBackgroundColor(Color.TRANSPARENT);
				l.setOrientation(LinearLayout.HORIZONTAL);
				l.setGravity(Gravity.CENTER_VERTICAL);
				// The first slot of a row always exists, because every row index below the row
				// count starts at an index below size.
				l.addView(getButton(labels.get(first)), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 1) l.addView(getButton(labels.get(first + 1)), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 2) l.addView(getButton(labels.get(first + 2)), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 3) l.addView(getButton(labels.get(first + 3)), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 4) l.addView(getButton(labels.get(first + 4)), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				if (size > first + 5) l.addView(getButton(labels.get(first + 5)), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				this.addView(l, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// Each label row is followed by a separator line.
				this.addView(new Line(upLayout.context, Skin.BG_PRESSED));
			}
		} else {
			// With no labels, a "no label" text takes the start of the last row instead of any
			// label rows.
			CnTextView no = new CnTextView(upLayout.context);
			no.setBackgroundColor(Color.TRANSPARENT);
			no.setTextSize((float) 13);
			no.setTextColor(Skin.COLOR_DARK);
			no.setPadding(Noza.scale(10), Noza.scale(5), Noza.scale(10), Noza.scale(5));
			no.setText(R.string.nolabel);
			last.addView(no, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		// The add and view-all buttons are added in both cases, so labels can be added even when
		// the list is empty.
		last.addView(getButton(null), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		last.addView(getButton(""), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.addView(last, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setVisibility(View.VISIBLE);
	}
	
	// null gives the "add" button, an empty string the "view all" button
	private TextButton getButton(final String label) {
		String text;
		Runnable onClick;
		// Stays null for the add and view-all buttons and for users without canManage, so those
		// buttons ignore long presses.
		Runnable onLongPress = null;
		if (label == null) {
			text = upLayout.context.getString(R.string.label_add);
			onClick = new Runnable() {
				@Override
				public void run() {
					new Prompt(upLayout.context,
							upLayout.context.getString(R.string.hint_label_inputer),
							upLayout.context.getString(R.string.message_label_inputer), "",
							new Storage.StringRunnable() {
								@Override
								public void run(String input) {
									// The check is an exact string match; text already in the list
									// sends no request.
									if (!labels.contains(input)) {
										String url = "http://api.example/label/add.php";
										url += "?" + upLayout.user.getUrlArgu();
										// The user's profile figures are sent along with the label
										// and the question's identifiers.
										url += "&score_access=" + upLayout.user.profile.score_access;
										url += "&score_attractive=" + upLayout.user.profile.score_attractive;
										url += "&grade=" + upLayout.user.profile.grade;
										url += "&money=" + upLayout.user.profile.money;
										url += "&qid=" + question.id;
										url += "&uid=" + question.userId;
										url += "&cid=" + question.body.contentId;
										url += "&cdomain=" + question.userDomain;
										// The typed text goes through Storage.encode because it is
										// placed in a query string.
										url += "&label=" + Storage.encode(input);
										// Once the request completes, retrieve reloads the list so
										// the new label appears.
										upLayout.exec(url, new Runnable() {
											@Override
											public void run() {
												retrieve(question);
											}
										});
									}
								}
							});
				}
			};
		} else if (label.length() == 0) {
			text = upLayout.context.getString(R.string.label_view_all);
			onClick = new Runnable() {
				@Override
				public void run() {
					new LabelsDialog(upLayout, null, null, false);
				}
			};
		} else {
			text = label;
			onClick = new Runnable() {
				@Override
				public void run() {
					// Tapping a label opens the question list in label mode for that label.
					ModeDialog.open(upLayout, QList.MODE_LABEL, null, label);
				}
			};
			// Only users with canManage get the long-press menu with the delete entry.
			if (upLayout.user.canManage) {
				onLongPress = new Runnable() {
					@Override
					public void run() {
						MenuList menu = new MenuList(upLayout.context);
						menu.addLine(R.string.delete, new Runnable() {
							@Override
							public void run() {
								// The menu is hidden before the remove request is sent; the list
								// is reloaded when the request completes.
								Menu.hide(upLayout.context);
								String url = "http://api.example/label/remove.php";
								url += "?" + upLayout.user.getUrlArgu();
								url += "&qid=" + question.id;
								url += "&label=" + Storage.encode(label);
								upLayout.exec(url, new Runnable() {
									@Override
									public void run() {
										retrieve(question);
									}
								});
							}
						});
						Menu.show(menu);
					}
				};
			}
		}
		TextButton button = new TextButton(upLayout.context, text, 13, Skin.COLORFUL_TEXT, Color.TRANSPARENT, Color.LTGRAY, onClick, onLongPress);
		button.setPadding(Noza.scale(10), Noza.scale(5), Noza.scale(10), Noza.scale(5));
		return button;
	}
	
}
