/*
 * Lists questions in a pull-to-refresh list where each row can be ticked, keeping the ticked keys
 * in selection. loadMore() builds a request URL from the mode, the user's arguments, an optional
 * label and a lastid cursor, fetches lines through upLayout.getLines and parses each into a
 * QuestionKey appended to questions. A pull-down clears both lists and reloads the newest, the
 * footer loads the next page, and refresh() reloads the newest after a short delay. onChange fires
 * when the selection changes or is cleared by a pull, and onRefresh after each successful load.
 * Rows load their question body asynchronously and drop answers meant for a key they no longer
 * show.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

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
import torsalor.up.favorite.Favorite;
import torsalor.up.standard.Alert;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.list.LoadMore;
import torsalor.up.standard.layout.list.PulldownRefreshListView;

public class QSelector extends PulldownRefreshListView {

	public final NozaLayout upLayout;
	public final Context context;
	/**
	 * Rows shown by the adapter, in the order received; the last item's qid is the paging cursor.
	 */
	public final ArrayList<QuestionKey> questions = new ArrayList<QuestionKey>();
	/**
	 * Ticked keys; membership goes through ArrayList.contains and remove, so QuestionKey.equals
	 * decides matches. A pull-down clears it, but refresh() and clear() leave it as is.
	 */
	public final ArrayList<QuestionKey> selection = new ArrayList<QuestionKey>();
	private final int mode;
	private final String label;
	public final Runnable onRefresh;
	public final Runnable onChange;
	public final LoadMore loadMore;
	private final BaseAdapter adapter;

	public QSelector(final NozaLayout up_layout, int initMode, String initLabel,
			Runnable initOnRefresh, Runnable initOnChange) {
		super(up_layout.context);
		upLayout = up_layout;
		context = upLayout.context;

		mode = initMode;
		label = initLabel;
		onRefresh = initOnRefresh;
		onChange = initOnChange;

		this.setBackgroundColor(Skin.BG);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setDivider(new ColorDrawable(Color.LTGRAY));
		this.setDividerHeight(Noza.scale(1));
		this.setFadingEdgeLength(0);

		// loadmore
		loadMore = new LoadMore(context, new Runnable() {
			public void run() {
				loadMore(3, false);
			}
		});
		// the favorite list has no load-more footer
		if(initMode != QList.MODE_MYFAVORITED){
			addFooterView(loadMore);
		}

		adapter = new BaseAdapter() {
			public int getCount() {
				return questions.size();
			}

			// Returns the position itself, not the QuestionKey.
			public Object getItem(int i) {
				return i;
			}

			public long getItemId(int id) {
				return id;
			}

			// Recycled views are reused as QSelectorItem; a failing bind is reported as a toast
			// instead of breaking the list.
			public View getView(int i, View view, ViewGroup parent) {
				if (view == null) {
					view = new QSelectorItem();
				}
				try {
					((QSelectorItem) view).set(questions.get(i));
				} catch (Exception e) {
					Alert.toast(up_layout.context, e.getLocalizedMessage());
				}
				return view;
			}
		};
		this.setAdapter(adapter);

		// Refresh
		this.setOnRefreshListener(new OnRefreshListener() {
			// Pull-down: empties both lists and tells onChange before fetching; refreshMode 2 ends
			// the header spinner on both success and failure.
			public void onRefresh() {
				questions.clear();
				selection.clear();
				adapter.notifyDataSetChanged();
				if (onChange != null) {
					onChange.run();
				}
				loadMore(2, true);
			}
		});
	}

	public class QSelectorItem extends LinearLayout {
		private final ImageButton icon;
		private final TextView title;
		private final ImageView selector;
		/**
		 * Key the row currently shows; body callbacks for an earlier key are dropped by comparing
		 * against it.
		 */
		private QuestionKey bound;

		@SuppressWarnings("deprecation")
		public QSelectorItem() {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			final int padding = Noza.scale(10);
			this.setPadding(padding, padding, padding, padding);

			icon = new ImageButton(context, R.drawable.file_question, null);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			title = new TextView(context);
			title.setPadding(padding, 0, 0, 0);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(15);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine(false);
			title.setText(R.string.waiting);

			selector = new ImageView(context);
			selector.setImageResource(R.drawable.check_off);

			this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(64),
					Noza.scale(64)));
			this.addView(title, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			this.addView(selector, new LinearLayout.LayoutParams(Noza
					.scale(64), Noza.scale(48)));

			this.setClickable(true);
		}

		public void set(final QuestionKey question) {
			// The touch handler is replaced on each bind so the toggle acts on the new key; a
			// toggle updates the check image at once and then fires onChange.
			selector.setImageResource(selection.contains(question) ? R.drawable.check_on
							: R.drawable.check_off);
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				public void run() {
					if (selection.contains(question)) {
						selection.remove(question);
						selector.setImageResource(R.drawable.check_off);
					} else {
						selection.add(question);
						selector.setImageResource(R.drawable.check_on);
					}
					if (onChange != null) {
						onChange.run();
					}
				}
			}, null).setBg(Color.TRANSPARENT, Color.LTGRAY));

			icon.setClickRunnable(new Runnable() {
				public void run() {
					QuestionDetailDialog.open(upLayout, "question:" + question.qid);
				}
			});
			bound = question;
			// Resets to the waiting text so a recycled row shows no stale title; if a row binds A,
			// then B, and A's body arrives later, bound is B, so A's result is ignored.
			title.setText(R.string.waiting);
			question.load(upLayout, new QuestionUtil.BodyRunnable() {
				public void run(QuestionContent body) {
					if (bound != question) {
						return;
					}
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

	public void justRefresh() {
		adapter.notifyDataSetChanged();
	}

	public void clear() {
		questions.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Waits 150 ms, then loads the newest with footer progress; new Handler() binds to the calling
	 * thread's Looper, so this must be called from a thread that has one.
	 */
	public void refresh() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				loadMore(0, true);
			}
		}, 150);
	}

	/**
	 * refreshMode 0 shows footer progress and sends errors to the footer and a toast; 1 shows no
	 * progress and only toasts errors; 2 belongs to the pull-down and hides its header on error;
	 * any other value uses the footer alone. getNewest replaces the list on success instead of
	 * appending.
	 */
	private void loadMore(final int refreshMode, final boolean getNewest) {
		if (refreshMode == 0) {
			loadMore.showProgress();
		} else if (refreshMode == 1 || refreshMode == 2) {
			// User see "REFRESHING..."
		} else {
			loadMore.showProgress();
		}
		// build request url
		String sql = "";
		// My answered and my favorited use their own endpoints and send no location. Every other mode sends
		// mode, province and city.
		if (mode == QList.MODE_MYANSWERED) {
			sql = "http://a.questions.example/answered.php" + "?" + upLayout.user.getUrlArgu();
		}else if (mode == QList.MODE_MYFAVORITED) {
			sql = "http://feedback.questions.example/favorite/list.php" + "?" + upLayout.user.getUrlArgu();
		} else {
			sql = "http://q.questions.example/question_list.php" + "?mode=" + mode + "&" + upLayout.user.getUrlArgu();
			sql += "&province=" + Uri.encode(upLayout.user.profile.province);
			sql += "&city=" + Uri.encode(upLayout.user.profile.city);
		}
		// The label is appended in every mode, the personal ones included.
		if (label != null && label.trim().length() > 0)
			sql += "&label=" + Uri.encode(label);
		// Paging: with three items whose last qid is 42, the URL gets "&lastid=42"; a newest fetch
		// or an empty list sends no cursor.
		if (!getNewest && questions.size() > 0) {
			sql += "&lastid=" + questions.get(questions.size() - 1).qid;
		}

		// The first callback handles failure, the second receives the response lines.
		upLayout.getLines(sql, new Storage.StringRunnable() {
			public void run(final String rtn) {
				if (refreshMode == 0) {
					loadMore.showError(rtn);
					Alert.toast(upLayout.context, rtn);
				} else if (refreshMode == 1) {
					Alert.toast(upLayout.context, rtn);
				} else if (refreshMode == 2) {
					hideRefresh();
					Alert.toast(upLayout.context, rtn);
				} else {
					loadMore.showError(rtn);
				}
			}
		}, new Storage.StringListRunnable() {
			public void run(ArrayList<String> lines) {
				// The old list stays visible until the response arrives and is only then replaced.
				if (getNewest)
					questions.clear();
				// Each line is parsed by mode; items without an id are dropped, and a line that
				// throws is reported by toast and skipped, so one bad line does not stop the rest.
				for (int i = 0; i < lines.size(); i++) {
					try {
						if(mode == QList.MODE_MYANSWERED){
							QuestionKey question = new QuestionKey(
									lines.get(i));
							if (question.qid != null)
								questions.add(question);
						}else if(mode == QList.MODE_MYFAVORITED){
							QuestionKey question = new QuestionKey(new Favorite(lines.get(i)));
							if (question.qid != null)
								questions.add(question);
						}else{
							Question question = new Question(upLayout,
									lines.get(i));
							if (question.id != null){
								QuestionKey question_k = new QuestionKey(question);
								// Keys from the general list get a summaryLength of 30.
								question_k.summaryLength = 30;
								questions.add(question_k);
							}
						}
					} catch (Exception e) {
						Alert.toast(upLayout.context, "Exception:"
								+ e.getLocalizedMessage());
					}
				}
				hideRefresh();
				loadMore.hideProgress();
				adapter.notifyDataSetChanged();
				// A newest load calls setLastUpdate and scrolls to the top; paging keeps the
				// scroll position.
				if (getNewest) {
					setLastUpdate();
					setSelection(0);
				}
				if (onRefresh != null)
					onRefresh.run();
			}
		});

	}

}
