/*
 * Shows a dialog where the user picks one or more questions from a paged list fetched over HTTP,
 * then hands the picked keys to a caller-supplied callback. The dialog wraps one QSelector list.
 * The list builds a request URL from its mode, optional search query, label and last loaded id,
 * and parses each returned line into a QuestionKey. It keeps two shared lists: the loaded
 * questions and the current selection. Two Runnables link the list back to the dialog: one runs
 * after each successful load and toggles the button row, the other runs when the selection changes
 * and refreshes the count in the title. Each row loads its question body asynchronously and checks
 * its tag so that a recycled row ignores stale results.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.column.Column;
import torsalor.noza.question.layout.QList;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.InputerLayout;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class QuestionSelector extends UpDialog {

	/**
	 * Supplies the mode, column and label that configure both the list and the title, and receives
	 * the final selection.
	 */
	private final OnKeysSelected onSelected;
	public final QSelector questionSelector;

	public QuestionSelector(final NozaLayout upLayout, final OnKeysSelected onSelected) {
		super(upLayout, false);
		this.onSelected = onSelected;
		// The first Runnable becomes QSelector.onRefresh, which runs after every successful load;
		// it shows the buttons only when at least one question is loaded. The second becomes
		// onChange, which runs whenever the selection is cleared or toggled.
		questionSelector = new QSelector(upLayout, onSelected.getMode(), onSelected.getColumn(), onSelected.getLabel(), new Runnable() {
			@Override
			public void run() {
				if (questionSelector.questions.size() > 0) {
					frame.buttons.setVisibility(View.VISIBLE);
				} else {
					frame.buttons.setVisibility(View.GONE);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				refreshTitle();
			}
		}) {
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// firstVisibleItem counts header views too, so the go-top button appears only once
				// the list has scrolled past its first two positions. Scrolling back to position 0
				// includes any search header.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							questionSelector.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}
		};
		frame.content.addView(questionSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setOk(new Runnable() {
			@Override
			public void run() {
				// An empty selection only raises a toast and the dialog stays open. Otherwise the
				// dialog is dismissed first, and then the selector's own selection list object is
				// passed to the callback.
				final int n = questionSelector.selection.size();
				if (n == 0) {
					Alert.toast(upLayout.context, R.string.hint_selectquestion);
				} else {
					dismiss();
					onSelected.run(questionSelector.selection);
				}
			}
		});
		// The first fetch uses load mode 3, which shows progress in the footer. getNewest is true,
		// so the lists are replaced when the result arrives; the title shows "(0)" until then.
		questionSelector.loadMore(3, true);
		refreshTitle();
		MobclickAgent.onEvent(getContext(), "dialog_question_selector");
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// Do nothing
			}
		});
	}

	/**
	 * Appends the selection count to the mode title; with two questions picked, it ends in "(2)".
	 * getMode and getLabel are called again on every refresh.
	 */
	public void refreshTitle() {
		final int n = questionSelector.selection.size();
		frame.title.setText(QList.getModeTitle(context, onSelected.getMode(), onSelected.getLabel()) + "(" + n + ")");
	}

	/**
	 * getColumn is read once, when the list is built. getMode and getLabel are also read on every
	 * title refresh.
	 */
	public static abstract class OnKeysSelected {
		public abstract int getMode();

		public abstract Column getColumn();

		public abstract String getLabel();

		public abstract void run(ArrayList<QuestionKey> selection);
	}

	static class QSelector extends PulldownRefreshListView {

		/**
		 * questions holds the rows in server order. selection is a subset of it, and
		 * contains/remove work through QuestionKey.equals, which compares only qid.
		 */
		public final ArrayList<QuestionKey> questions = new ArrayList<QuestionKey>();
		public final ArrayList<QuestionKey> selection = new ArrayList<QuestionKey>();
		/**
		 * null means no search is active; loadMore then uses the plain list URL.
		 */
		private String query = null;
		public final NozaLayout upLayout;
		public final Context context;
		private final int mode;
		private final Column column;
		private final String label;
		public final Runnable onRefresh;
		public final Runnable onChange;
		public final ListLoadMore loadMore;
		private final NothingHint noHistory;
		private final BaseAdapter adapter;

		private QSelector(final NozaLayout upLayout, final int mode, final Column column, final String label, final Runnable onRefresh, final Runnable onChange) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.mode = mode;
			this.column = column;
			this.label = label;
			this.onRefresh = onRefresh;
			this.onChange = onChange;
			setBackgroundColor(Skin.BG);
			setCacheColorHint(Color.TRANSPARENT);
			setDividerHeight(0);
			setFadingEdgeLength(0);
			// The search header exists only in modes that QList.canSearch allows. Blank input is
			// stored as null, so submitting an empty box returns to the unfiltered list.
			if (QList.canSearch(mode)) {
				InputerLayout queryLine = new InputerLayout(upLayout.context, new Storage.StringRunnable() {
					@Override
					public void run(final String input) {
						query = (input == null || input.trim().length() == 0) ? null : input;
						// A search reload uses load mode 0, a blocking progress dialog, and
						// replaces the current rows.
						loadMore(0, true);
					}
				}, new ResourceButton.ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed), upLayout.context.getString(R.string.hint_query), true) {
					@Override
					protected void onDraw(final Canvas canvas) {
						super.onDraw(canvas);
						final Paint p = new Paint();
						p.setColor(Skin.COLOR_DARK);
						p.setStyle(Paint.Style.STROKE);
						p.setStrokeWidth(1f);
						// Draws a one-pixel line along the bottom edge as a separator.
						canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, p);
					}
				};
				queryLine.setPadding(Noza.scale(60f), Noza.scale(15f), Noza.scale(60f), Noza.scale(15f));
				queryLine.setBackgroundColor(Skin.BG);
				addHeaderView(queryLine);
			}
			// The footer's load-more fetches the next page with getNewest false, so the last
			// loaded qid is sent as lastid and the new rows are appended.
			loadMore = new ListLoadMore(context, new Runnable() {
				@Override
				public void run() {
					loadMore(3, false);
				}
			});
			noHistory = new NothingHint(context, R.string.no_selectablequestion);
			noHistory.setVisibility(View.GONE);
			final LinearLayout footerView = new LinearLayout(context);
			footerView.setOrientation(LinearLayout.VERTICAL);
			footerView.setBackgroundColor(Skin.BG);
			footerView.addView(loadMore, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			footerView.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Favourites get no footer, so they never show load-more or the empty hint, because
			// noHistory lives inside the footer.
			if (mode != QList.MODE_MYFAVORITED) {
				addFooterView(footerView);
			}
			adapter = new BaseAdapter() {
				@Override
				public View getView(final int position, View convertView, final ViewGroup parent) {
					if (convertView == null) {
						convertView = new QSelectorItem();
					}
					// A binding failure is shown as a toast instead of propagating out of getView.
					try {
						((QSelectorItem) convertView).set(questions.get(position));
					} catch (Exception e) {
						Alert.toast(upLayout.context, e.getLocalizedMessage());
					}
					return convertView;
				}

				@Override
				public int getCount() {
					return questions.size();
				}

				@Override
				public Object getItem(final int position) {
					// Returns the position rather than the QuestionKey.
					return position;
				}

				@Override
				public long getItemId(final int position) {
					return position;
				}
			};
			setAdapter(adapter);
			// Pull-to-refresh empties both lists and redraws at once, then reloads with mode 2,
			// whose callbacks close the refresh indicator.
			this.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					questions.clear();
					selection.clear();
					adapter.notifyDataSetChanged();
					loadMore(2, true);
				}
			});
		}

		/**
		 * The parameter mode shadows the field and only selects the progress UI: 0 is a modal
		 * progress dialog, 1 shows nothing, 2 is the pull-to-refresh indicator, and any other
		 * value uses the footer. getNewest true replaces the rows on success; false appends them.
		 */
		final void loadMore(final int mode, final boolean getNewest) {
			String url;
			// The answered and favourite lists ignore the query. Other modes without a query use
			// question_list with the user's province and city. With a query, search.php adds a
			// per-mode filter; for example, MODE_COLUMN with query "x" sends
			// query=x&columnid=<column.id>. Unmatched modes fall back to the plain list.
			if (this.mode == QList.MODE_MYANSWERED) {
				url = "http://a.qa-service.example/answered.php?" + upLayout.user.getUrlArgu();
			} else if (this.mode == QList.MODE_MYFAVORITED) {
				url = "http://feedback.qa-service.example/favorite/list.php?" + upLayout.user.getUrlArgu();
			} else if (query == null || query.trim().length() == 0) {
				url = "http://q.qa-service.example/question_list.php?mode=" + this.mode + "&" + upLayout.user.getUrlArgu();
				url += "&province=" + Uri.encode(upLayout.user.profile.province);
				url += "&city=" + Uri.encode(upLayout.user.profile.city);
			} else if (this.mode == QList.MODE_NEW) {
				url = "http://q.qa-service.example/search.php?" + upLayout.user.getUrlArgu() + "&query=" + Uri.encode(query);
			} else if (this.mode == QList.MODE_COLUMN) {
				// In-column search
				url = "http://q.qa-service.example/search.php?" + upLayout.user.getUrlArgu() + "&query=" + Uri.encode(query);
				url += "&columnid=" + column.id;
			} else if (this.mode == QList.MODE_MY) {
				// Search within the user's own questions
				url = "http://q.qa-service.example/search.php?" + upLayout.user.getUrlArgu() + "&query=" + Uri.encode(query);
				url += "&userid=" + upLayout.user.id;
			} else if (this.mode == QList.MODE_WORK) {
				// Work search
				url = "http://q.qa-service.example/search.php?" + upLayout.user.getUrlArgu() + "&query=" + Uri.encode(query);
				url += "&category=" + Uri.encode(context.getString(R.string.category_work));
			} else if (this.mode == QList.MODE_LIFE) {
				// Life search
				url = "http://q.qa-service.example/search.php?" + upLayout.user.getUrlArgu() + "&query=" + Uri.encode(query);
				url += "&category=" + Uri.encode(context.getString(R.string.category_life));
			} else if (this.mode == QList.MODE_RUMOR) {
				// Rumor search
				url = "http://q.qa-service.example/search.php?" + upLayout.user.getUrlArgu() + "&query=" + Uri.encode(query);
				url += "&category=" + Uri.encode(context.getString(R.string.category_rumor));
			} else {
				url = "http://q.qa-service.example/question_list.php?mode=" + this.mode + "&" + upLayout.user.getUrlArgu();
				url += "&province=" + Uri.encode(upLayout.user.profile.province);
				url += "&city=" + Uri.encode(upLayout.user.profile.city);
			}
			// The label filter is appended to every kind of URL when it is not blank.
			if (label != null && label.trim().length() > 0) {
				url += "&label=" + Uri.encode(label);
			}
			// With an empty list, no lastid is sent even when appending, so the first page is
			// requested.
			if (!getNewest && questions.size() > 0) {
				url += "&lastid=" + questions.get(questions.size() - 1).qid;
			}
			if (mode == 0) {
				Progress.show(context, context.getString(R.string.waiting));
			} else if (mode != 1 && mode != 2) {
				loadMore.showProgress();
			}
			upLayout.getLines(url, new Storage.StringRunnable() {
				@Override
				public void run(final String result) {
					// Each load mode closes its own indicator. Mode 1 only toasts, and footer
					// modes show the message inside the footer instead of a toast.
					if (mode == 0) {
						Progress.hide(context);
						Alert.toast(upLayout.context, result);
					} else if (mode == 1) {
						Alert.toast(upLayout.context, result);
					} else if (mode == 2) {
						hideRefresh();
						Alert.toast(upLayout.context, result);
					} else {
						loadMore.showError(result);
					}
				}
			}, new Storage.StringsRunnable() {
				@Override
				public void run(final String[] lines) {
					if (mode == 0) {
						Progress.hide(context);
					} else if (mode == 2) {
						hideRefresh();
					} else if (mode != 1) {
						loadMore.hide();
					}
					// The lists are cleared only on success, so a failed search or initial load
					// keeps the old rows. onChange resets the title count to zero.
					if (getNewest) {
						questions.clear();
						selection.clear();
						if (onChange != null) {
							onChange.run();
						}
					}
					// Lines that yield no qid are skipped, so blank or malformed lines add no row.
					for (int i = 0; i < lines.length; i++) {
						final QuestionKey key = new QuestionKey(lines[i]);
						if (key.qid != null) {
							questions.add(key);
						}
					}
					adapter.notifyDataSetChanged();
					// More is offered whenever the server returned any line, even lines that were
					// skipped; an empty page hides it. The answered list never offers another
					// page.
					if (lines.length > 0 && QSelector.this.mode != QList.MODE_MYANSWERED) {
						loadMore.show();
					} else {
						loadMore.hideMore();
					}
					// isEmpty is true when getCount, the number of loaded questions, is zero.
					if (adapter.isEmpty()) {
						noHistory.setVisibility(View.VISIBLE);
					} else {
						noHistory.setVisibility(View.GONE);
					}
					// Runs after every successful load so the dialog can re-check whether to show
					// its buttons.
					onRefresh.run();
				}
			});
		}

		public class QSelectorItem extends LinearLayout {
			final ImageButton icon;
			final CnTextView title;
			final ImageView selector;

			public QSelectorItem() {
				super(context);
				this.setOrientation(LinearLayout.HORIZONTAL);
				this.setGravity(Gravity.CENTER_VERTICAL);
				this.setBackgroundColor(Color.TRANSPARENT);
				final int padding = Noza.scale(10f);
				this.setPadding(padding, padding, padding, padding);
				icon = new ImageButton(context, R.drawable.file_question, null);
				icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				title = new CnTextView(context);
				title.setPadding(padding, 0, 0, 0);
				title.setBackgroundColor(Color.TRANSPARENT);
				title.setTextSize(15f);
				title.setTextColor(Skin.COLOR);
				title.setSingleLine(false);
				title.setMaxLines(2);
				// Placeholder shown until the question body loads.
				title.setText(R.string.waiting);
				selector = new ImageView(context);
				selector.setImageResource(R.drawable.check_off);
				this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(64f), Noza.scale(64f)));
				this.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				this.addView(selector, new LinearLayout.LayoutParams(Noza.scale(64f), Noza.scale(32f)));
				this.setClickable(true);
			}

			public void set(final QuestionKey key) {
				// Rows are recycled, so the check mark is recomputed from selection membership on
				// every bind.
				selector.setImageResource(selection.contains(key) ? R.drawable.check_on : R.drawable.check_off);
				// A tap toggles membership and notifies onChange so the title count follows.
				// Because equality is by qid, two keys with the same qid count as one selection.
				this.setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						if (selection.contains(key)) {
							selection.remove(key);
							selector.setImageResource(R.drawable.check_off);
						} else {
							selection.add(key);
							selector.setImageResource(R.drawable.check_on);
						}
						if (onChange != null) {
							onChange.run();
						}
					}
				}, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
				// A tap on the icon opens the question itself and does not change the selection.
				icon.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						QuestionDialog.open(upLayout, "question:" + key.qid);
					}
				});
				// The tag records which qid this row currently shows. The async body callback
				// compares against it, so a row recycled to another key drops the late result.
				this.setTag(key.qid);
				QuestionBody.load(upLayout, key.cdomain, key.cid, new QuestionBody.BodyRunnable() {
					@Override
					public void run(final QuestionBody body) {
						if (key.qid.equals(QSelectorItem.this.getTag())) {
							// Uses the title when it is non-blank, and otherwise the trimmed
							// content summary.
							if (body.title != null && body.title.trim().length() > 0) {
								title.setEmojiText(body.title.trim());
							} else {
								title.setEmojiText(body.contentSummary.trim());
							}
							body.setIcon(upLayout.user, icon);
						}
					}
				});
			}

			@Override
			protected void onDraw(final Canvas canvas) {
				super.onDraw(canvas);
				final Paint p = new Paint();
				p.setColor(Skin.COLOR_DARK);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(1f);
				canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, p);
			}
		}
	}

	/**
	 * Identifies a question by qid and carries the user id, content domain and content id needed
	 * to load its body.
	 */
	public static class QuestionKey {

		public String qid = null;
		public String uid = null;
		public String cdomain = null;
		public String cid = null;

		/**
		 * Parses semicolon-separated key=value pairs. For example, "qid=5;uid=7;cdomain=d;cid=9"
		 * fills all four fields. Missing keys stay null, and a key without qid is dropped by the
		 * loader.
		 */
		private QuestionKey(final String data) {
			final HashMap<String, String> map = Utilities.string2map(data, ";", "=", false);
			if (map.containsKey("qid")) {
				qid = map.get("qid");
			}
			if (map.containsKey("uid")) {
				uid = map.get("uid");
			}
			if (map.containsKey("cdomain")) {
				cdomain = map.get("cdomain");
			}
			if (map.containsKey("cid")) {
				cid = map.get("cid");
			}
		}

		private QuestionKey(final Question question) {
			qid = question.id;
			uid = question.userId;
			cdomain = question.userDomain;
			cid = question.contentId;
		}

		/**
		 * Expects a URL of the form "question:<qid>/<uid>/<cid>/<cdomain>", so "question:5/7/9/d"
		 * gives qid 5, uid 7, cid 9 and cdomain d. Any failed check leaves every field null, and
		 * parts beyond the fourth are ignored.
		 */
		private QuestionKey(final MyFavorite.Favorite favorite) {
			if (favorite.id == null || favorite.id.equals("") || favorite.url == null || favorite.url.equals("")) {
				return;
			}
			if (!favorite.url.startsWith("question:")) {
				return;
			}
			final String key = favorite.url.substring("question:".length());
			if (!key.contains("/")) {
				return;
			}
			final String[] parts = key.split("\\/");
			if (parts.length < 4) {
				return;
			}
			qid = parts[0];
			uid = parts[1];
			cid = parts[2];
			cdomain = parts[3];
		}

		/**
		 * Keys are equal when their qids match. A key whose qid is null equals nothing, not even
		 * itself.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj == null || !(obj instanceof QuestionKey)) {
				return false;
			}
			final QuestionKey o = (QuestionKey) obj;
			if (o.qid == null || !o.qid.equals(qid)) {
				return false;
			}
			return true;
		}
	}
}
