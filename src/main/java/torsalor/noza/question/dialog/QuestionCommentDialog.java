/*
 * Shows the comments on one question in a dialog, loaded page by page from the server, with
 * pull-to-refresh, a load-more footer, confirmed deletion and replies through a bottom input bar.
 * The comments list is the shared state. The adapter renders it, loadMore appends to it, and the
 * refresh, post and delete paths clear or shrink it. Each change is followed by
 * notifyDataSetChanged. Paging sends the id of the last held comment as lastid, so any path that
 * reloads from the start clears the list first. The first page is requested 150 ms after
 * construction. Whenever a load or delete leaves the list empty, the "no comment" hint is shown in
 * place of the list.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.CommentInputer;
import torsalor.noza.question.layout.QComment;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.list.LoadMore;
import torsalor.up.standard.layout.list.PulldownRefreshListView;

public class QuestionCommentDialog extends UpDialog {
	
	public final Question question;
	/**
	 * Backing list for the adapter, kept in server order; the last element's id is the paging
	 * cursor.
	 */
	public final ArrayList<Answer> comments;
	
	private final PulldownRefreshListView listView;
	private final LoadMore loadMore;
	private final BaseAdapter adapter;
	private final CommentInputer commentInputer;
	
	/**
	 * onDismiss may be null; it is only run when present.
	 */
	public QuestionCommentDialog(final NozaLayout upLayout, final Question q, final Runnable onDismiss) {
		super(upLayout, false);
		question = q;
		
		frame.title.setText(R.string.comment);
		
		// The hint sits in frame.header and stays hidden until a load or delete leaves no
		// comments.
		final NothingHint noHistory = new NothingHint(context, R.string.nocomment);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.header.setVisibility(View.GONE);
		
		comments = new ArrayList<Answer>();
		listView = new PulldownRefreshListView(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				// A touch-down on the list while a reply target is set hides the keyboard and
				// drops that target. The event is still passed to super, so scrolling and
				// pull-to-refresh keep working.
				if ((event.getAction() == MotionEvent.ACTION_DOWN) && (QuestionCommentDialog.this.commentInputer.replyComment != null)) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(QuestionCommentDialog.this.commentInputer.edit.getWindowToken(), 0);
					QuestionCommentDialog.this.commentInputer.clearReplyComment();
				}
				return super.onInterceptTouchEvent(event);
			}
		};
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Clearing first means loadMore sends no lastid and fetches the first page again.
				comments.clear();
				adapter.notifyDataSetChanged();
				loadMore(true);
			}
		});
		final FrameLayout blank = new FrameLayout(context);
		blank.setBackgroundColor(Color.TRANSPARENT);
		blank.setPadding(0, Noza.scale(15), 0, 0);
		// The empty header only adds a 15-unit top gap. ListView wraps the adapter, so the
		// positions passed to getView still index comments directly.
		listView.addHeaderView(blank);
		loadMore = new LoadMore(context, new Runnable() {
			public void run() {
				loadMore(false);
			}
		});
		listView.addFooterView(loadMore);
		adapter = new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are recycled, so these listeners are created once per view. They
					// receive the comment as an argument rather than capturing it, which keeps
					// them correct after reuse.
					convertView = new QComment(upLayout, new QuestionUtil.OnCommentOperate() {
						public void run(final Answer comment) {
							// Deletion only reaches the server after the user accepts the
							// confirmation.
							Confirm.confirm(QuestionCommentDialog.this.context, QuestionCommentDialog.this.context.getString(R.string.cfm_delete), new Runnable() {
								public void run() {
									remove(comment);
								}
							}, null);
						}
					}, new QuestionUtil.OnCommentOperate() {
						public void run(Answer comment) {
							QuestionCommentDialog.this.commentInputer.setReplyComment(comment);
						}
					});
				}
				// A failure while binding a row is shown as a toast instead of propagating out of
				// getView.
				try {
					((QComment)convertView).set(question, comments.get(position));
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
				// Returns the position itself rather than the Answer; callers must read comments
				// directly.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(adapter);
		frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// After the input bar's runnable fires, the list is cleared and reloaded from the first
		// page, with the footer progress shown.
		commentInputer = new CommentInputer(upLayout, question, new Runnable() {
			public void run() {
				comments.clear();
				adapter.notifyDataSetChanged();
				loadMore(false);
			}
		}, null);
		frame.buttons.setBackgroundColor(Color.WHITE);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context, Skin.COLOR_DARK));
		frame.buttons.addView(commentInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		MobclickAgent.onEvent(getContext(), "dialog_finder_comment");
		
		//Action
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (onDismiss != null) onDismiss.run();
			}
		});
		
		// refresh only sets the title and redraws; the actual first fetch is posted 150 ms later.
		refresh();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMore(false);
			}
		}, 150);
	}
	
	/**
	 * Title choice: no body gives the generic "comment" label, a non-blank title is used as is,
	 * and otherwise the content summary is used. For example, a title of "  " trims to length 0
	 * and falls through to the summary.
	 */
	private void refresh() {
		if (question.body == null) {
			frame.title.setText(R.string.comment);
		} else if ((question.body.title != null) && (question.body.title.trim().length() != 0)) {
    		frame.title.setText(question.body.title);
    	} else {
    		frame.title.setText(question.body.contentSummary);
    	}
		adapter.notifyDataSetChanged();
	}
	
	private void loadMore(final boolean refresh) {
		// In refresh mode the pull-down indicator is already showing, so the footer progress is
		// only used for ordinary loads.
		if (!refresh) loadMore.showProgress();
		String url = "https://api.questions.example/list.php" + "?" + "qid=" + question.id + "&" + upLayout.user.getUrlArgu();
		// Example: if the last held comment has id 42, "&lastid=42" is appended. With an empty
		// list the parameter is omitted and the server's first page is requested.
		if (comments.size() > 0) url += "&lastid=" + comments.get(comments.size() - 1).id;
		upLayout.getLines(url, new Storage.StringRunnable() {
			public void run(String rtn) {
				// On failure, a refresh stops the pull indicator and toasts the message, while an
				// ordinary load turns the footer into an error display.
				if (refresh) {
					listView.hideRefresh();
					Alert.toast(upLayout.context, rtn);
				} else {
					loadMore.hideProgress();
					loadMore.showError(rtn);
				}
			}
		}, new Storage.StringListRunnable() {
			public void run(ArrayList<String> lines) {
				if (lines.size() > 0) {
					for (int i = 0; i < lines.size(); i++) {
						final Answer comment = new Answer(lines.get(i));
						// Each returned line is parsed into an Answer; lines that yield a null id
						// are dropped rather than added.
						if (comment.id != null) comments.add(comment);
					}
				}
				if (refresh) listView.hideRefresh(); 
				else loadMore.hideProgress();
				QuestionCommentDialog.this.refresh();
				
				// Toggles between the list and the empty hint depending on whether anything has
				// been loaded.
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
		if (question == null) return;
		String url = "https://api.questions.example/remove.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&" + "aid=" + comment.id;
		// The local list is only changed inside the success callback of exec, so a failed request
		// leaves the displayed comment in place.
		upLayout.exec(url, new Runnable() {
			public void run() {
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
