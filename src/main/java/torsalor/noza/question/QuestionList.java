/*
 * Shows a dialog list of questions for one mode, optionally narrowed by a label, a search keyword
 * and the user's region. loadItems builds the request URL, fetches lines and parses them into
 * docs. It either replaces the list with the newest page or appends the page after the last id.
 * getItemView reuses QuestionItemView rows, tags each with its doc id and fills a row only when
 * the mix loads for that same id. With onSelected set, a tap hands the doc back and closes the
 * dialog instead of opening the question.
 */
package torsalor.noza.question;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.doc.Doc;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;

@SuppressWarnings("unused")
public class QuestionList extends UpListDialog {
	/**
	 * Accepts strings of the form "questionmode:" followed by a number; a missing prefix, an
	 * unparseable number (read as -1) or a negative mode opens nothing.
	 */
	public static void open(UpLayout upLayout, String url) {
		if (url.startsWith("questionmode:")) {
			int mode = Utils.getInt(url.substring("questionmode:".length()), -1);
			if (mode >= 0) {
				new QuestionList(upLayout, mode, null, null);
			}
		}
	}
	
	private final ArrayList<Doc> docs = new ArrayList<Doc>();
	private final int mode;
	private final String label;
	private final Doc.OnDocReady onSelected;
	
	public QuestionList(UpLayout upLayout, int mode, final String label, final Runnable onDismiss, Doc.OnDocReady onSelected) {
		super(upLayout, R.string.nocontent, mode == Question.MODE_NEW, false, true);
		this.mode = mode;
		this.label = label;
		this.onSelected = onSelected;
		
		// MODE_NEW uses a search title built from two strings; other modes get their title from
		// Question.getModeTitle with the label.
		frame.title.setText(mode == Question.MODE_NEW ? (context.getString(R.string.search) + context.getString(R.string.artical)) : Question.getModeTitle(upLayout.user, mode, label));
		MobclickAgent.onEvent(getContext(), "dialog_question_list");
		// On close, Question.check runs before the caller's onDismiss, and then a garbage
		// collection is requested.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface inter) {
				Question.check(upLayout);
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});
		// MODE_NEW shows its list at once; other modes load data through refreshData(400).
		if (mode == Question.MODE_NEW) {
			list.refreshList();
		} else {
			list.refreshData(400);
		}
	}
	
	public QuestionList(UpLayout upLayout, int mode, final String label, final Runnable onDismiss) {
		this(upLayout, mode, label, onDismiss, null);
	}
	public final int getItemCount() {
		return docs.size();
	}
	
	protected final View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row takes this list's mode; a reused row already has it.
			convertView = new QuestionItemView(upLayout);
			((QuestionItemView) convertView).mode = mode;
		}
		try {
			final QuestionItemView itemView = (QuestionItemView)convertView;
			final Doc item = docs.get(position);
			// The doc id tag lets the async loadMix callback below detect that the row was reused
			// for another position, and then skip filling it.
			itemView.setTag(item.getId());
			// Rows whose data must still load are hidden until set shows them.
			if (!item.isCached()) itemView.setBlank();
			item.loadMix(new Runnable() {
				public void run() {
					if (item.getId().equals(itemView.getTag())) {
						itemView.set(item, docs, new Runnable(){
							public void run() {
								list.refreshList();
							}
						}, list.isScrolling(), list.bitmapCache);
						// With a selection callback, this listener replaces the one set just
						// installed, so a tap returns the doc and dismisses the dialog.
						if (onSelected != null) {
							itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
							    public void run() {
									onSelected.run(item);
									dismiss();
							    }
							}, null).setBg(Skin.BG, Skin.BG_PRESSED));
						}
					}
				}
			});
		} catch (Error e) {
		} catch (Exception e) {
		}
		return convertView;
	}
	
	protected final void loadItems(final int loadMode) {
		// getNewest decides between replacing the list and fetching the page after the last loaded
		// doc.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		final String keyword = list.getQuery();
		
		String url = null;
		
		// Without a keyword each mode gets its plain list. With one, MODE_NEW searches everything,
		// MODE_MY searches only the user's own questions, and other modes ignore the keyword.
		if (keyword == null || keyword.trim().length() == 0) {
			url = "https://q.questions.example/question_list.php?mode=" + mode;
		} else {
			if (mode == Question.MODE_NEW) {
				url = "https://q.questions.example/search.php?query=" + Uri.encode(keyword);
			} else if (mode == Question.MODE_MY) {
				url = "https://q.questions.example/search.php?query=" + Uri.encode(keyword) + "&userid=" + upLayout.user.id;
			} else {
				url = "https://q.questions.example/question_list.php?mode=" + mode;
			}
		}
		if (label != null && label.trim().length() > 0) {
			url += "&label=" + Uri.encode(label);
		}
		url += "&" + upLayout.user.getUrlArgu();
		url += "&province=" + Uri.encode(upLayout.user.profile.province) + "&city=" + Uri.encode(upLayout.user.profile.city);
		// Paging continues after the last doc's id; a refresh or an empty list requests the first
		// page.
		if (!getNewest && docs.size()>0) {
			url += "&lastid=" + docs.get(docs.size()-1).getId();
		}
		
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
		    public void run(String rtn) {
				list.showError(rtn);
		    }
		}, new Utils.StringListRunnable() {
		    public void run(ArrayList<String> lines) {
		    	try {
			    final ArrayList<Doc> newDoc = Question.parseQuestionLines(upLayout.user, lines);
			    // A newest load replaces the docs instead of appending, then updates the header
			    // time and scrolls to the top.
			    if (getNewest) docs.clear();
			    if (newDoc != null) {
				    for (int i=0; i<newDoc.size(); i++) docs.add(newDoc.get(i));
			    }
			    list.refreshList();
			    if (getNewest) {
				    list.setHeaderLastUpdate();
				    list.setSelection(0);
			    }
		    	} catch (Error e) {
				} catch (Exception e) {
					// Parsing failures appear in the list as its error text.
					list.showError(e.toString());
				}
		    }
		});
	}
}
