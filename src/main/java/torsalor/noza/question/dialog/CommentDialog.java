/*
 * Shows the comments on one question in a dialog and lets the user page through, refresh, reply to
 * and delete them. loadMore fetches a page from the server and appends each parsed Answer to the
 * shared comments list, which the adapter reads directly. Pull-to-refresh and a successful post
 * both clear that list before loading, so paging starts again from the top. After each load or
 * delete, either the empty-state hint in the header or the list is shown, never both. The first
 * page loads 150 ms after construction, on a Handler bound to the constructing thread.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.InputerOfComment;
import torsalor.noza.question.layout.QComments;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class CommentDialog extends UpDialog {
	public final Question question;
	/**
	 * Ordered as the server returns pages; the last element's id is the paging cursor sent as
	 * lastid, so this list must be cleared before any reload.
	 */
	public final ArrayList<Answer> comments;

	/*
	 * View
	 */
	private final PulldownRefreshListView listView;
	private final ListLoadMore loadMore;
	private final BaseAdapter adapter;
	private final InputerOfComment commentInputer;

	public CommentDialog(final NozaLayout upLayout, final Question q, final Runnable onDismiss) {
		super(upLayout, false);

		this.question = q;

		frame.title.setText(R.string.comment);
		// Bottom padding keeps the floating go-to-top button above the comment input bar in the
		// buttons area.
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(96));

		final NothingHint noHistory = new NothingHint(context, R.string.nocomment);
		frame.header.addView(noHistory, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		frame.header.setVisibility(View.GONE);

		comments = new ArrayList<Answer>();

		listView = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Position 0 is the blank header view, so the go-to-top button appears only once
				// real rows have scrolled past; tapping it selects position 0.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							listView.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				// Touching the list cancels a pending reply and hides the keyboard
				if (event.getAction() == MotionEvent.ACTION_DOWN && commentInputer.replyComment != null) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentInputer.edit.getWindowToken(), 0);
					commentInputer.clearReplyComment();
				}
				// The event is still passed on, so the touch that cancels a reply also scrolls or
				// taps the list as normal.
				return super.onInterceptTouchEvent(event);
			}
		};
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing first drops the lastid cursor, so loadMore(true) fetches the first page
				// rather than the next one.
				comments.clear();
				adapter.notifyDataSetChanged();
				loadMore(true);
			}
		});

		final FrameLayout blank = new FrameLayout(context);
		blank.setBackgroundColor(Color.TRANSPARENT);
		blank.setPadding(0, Noza.scale(15), 0, 0);
		listView.addHeaderView(blank);

		loadMore = new ListLoadMore(context, new Runnable() {
			@Override
			public void run() {
				loadMore(false);
			}
		});
		listView.addFooterView(loadMore);

		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Callbacks are bound once, when the row is created; they receive the Answer
					// as an argument, so a recycled row always acts on the comment it currently
					// shows.
					convertView = new QComments.QComment(upLayout, new Answer.AnswerRunnable() {
						@Override
						public void run(Question q, final Answer answer) {
							Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
								@Override
								public void run() {
									// Deletion only happens after the user accepts the
									// confirmation.
									remove(answer);
								}
							}, null);
						}
					}, new Answer.AnswerRunnable() {
						@Override
						public void run(Question q, Answer answer) {
							commentInputer.setReplyComment(answer);
						}
					});
				}
				try {
					((QComments.QComment) convertView).set(question, comments.get(position));
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}

			@Override
			public int getCount() {
				return comments.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position rather than the Answer; nothing here reads getItem.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};

		listView.setAdapter(adapter);
		frame.content.addView(listView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		commentInputer = new InputerOfComment(upLayout, question, new Runnable() {
			@Override
			public void run() {
				comments.clear();
				adapter.notifyDataSetChanged();
				// Runs after the inputer finishes a post. The list is cleared, so the reload
				// starts again from the first page, and the footer progress is shown.
				loadMore(false);
			}
		}, null);
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		MobclickAgent.onEvent(getContext(), "dialog_comment");

		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (onDismiss != null) onDismiss.run();
			}
		});

		this.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				// A dismiss first closes the emoji selector if it is open; only a second dismiss
				// closes the dialog.
				if (commentInputer.isEmojiSelectorShowing()) {
					commentInputer.hideEmojiSelector();
				} else {
					CommentDialog.this.dismiss();
				}
			}
		});

		refresh();
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMore(false);
			}
		}, 150);
	}

	private void refresh() {
		// Title choice: no body gives the generic comment label; a body whose title is null or
		// only whitespace, such as "  ", gives its contentSummary; otherwise its title.
		if (question.body == null) {
			frame.title.setText(R.string.comment);
		} else if (question.body.title == null || question.body.title.trim().length() == 0) {
			frame.title.setText(question.body.contentSummary);
		} else {
			frame.title.setText(question.body.title);
		}
		adapter.notifyDataSetChanged();
	}

	private void loadMore(final boolean refresh) {
		// On a pull refresh the list's own indicator is already showing, so the footer progress is
		// used only for paging.
		if (!refresh) loadMore.showProgress();
		String url = "http://a.service.example/list.php?qid=" + question.id + "&" + upLayout.user.getUrlArgu();
		if (comments.size() > 0) {
			// Example: with comments whose ids end at 57, the request adds lastid=57 to ask for
			// the comments after that one.
			url += "&lastid=" + comments.get(comments.size() - 1).id;
		}

		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				// Failure path: a refresh hides the pull indicator and toasts the message; paging
				// puts the message in the footer instead.
				if (refresh) {
					listView.hideRefresh();
					Alert.toast(upLayout.context, rtn);
				} else {
					loadMore.hideProgress();
					loadMore.showError(rtn);
				}
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				if (lines.size() > 0) {
					for (int i = 0; i < lines.size(); i++) {
						final Answer comment = new Answer(lines.get(i));
						// Lines that do not parse to an Answer with an id are skipped, so
						// malformed lines never reach the list.
						if (comment.id != null) comments.add(comment);
					}
				}
				if (refresh) {
					listView.hideRefresh();
				} else {
					loadMore.hideProgress();
				}
				// Updates the title and tells the adapter the list changed.
				refresh();
				if (comments.size() > 0) {
					frame.header.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					frame.header.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		});
	}

	private void remove(final Answer comment) {
		// Returns before any request is made if there is no question.
		if (question == null) return;
		String url = "http://a.service.example/remove.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&aid=" + comment.id;

		upLayout.exec(url, new Runnable() {
			@Override
			public void run() {
				// The local copy is removed only after the server call succeeds, and the empty
				// hint is shown again if that was the last comment.
				comments.remove(comment);
				adapter.notifyDataSetChanged();
				if (comments.size() > 0) {
					frame.header.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					frame.header.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		});
	}
}
