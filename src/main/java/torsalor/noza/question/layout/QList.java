/*
 * Shows a pull-to-refresh list of questions that the server returns for one list mode, with
 * optional search, paging and moderator actions. The constructor builds an optional search header,
 * a footer with a load-more control and an empty-result hint, and an adapter. The adapter binds
 * each question to a QListItemView once that question's body has loaded. loadMore builds a request
 * URL from the mode, query, label and last loaded id, then parses the returned lines into the
 * shared questions list and redraws. The current scroll state in stat decides whether rows get
 * touch handlers, and softCache holds bitmaps for all rows. Moderator actions go through the
 * static manage, and its success callbacks change questions locally before the adapter is
 * notified.
 */
package torsalor.noza.question.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.manager.ManagerDialog;
import torsalor.noza.manager.PushAdd;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.column.Column;
import torsalor.noza.question.dialog.AnswerConfirmDialog;
import torsalor.noza.question.dialog.AnswerDialog;
import torsalor.noza.question.dialog.LocationDialog;
import torsalor.noza.question.dialog.ModeDialog;
import torsalor.noza.question.dialog.QuestionDialog;
import torsalor.noza.question.dialog.SetupDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.InputerLayout;
import torsalor.up.standard.layout.IntegratedLayout;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

/**
 * Lint's ViewConstructor check is silenced because this view has no (Context, AttributeSet)
 * constructor and can only be built in code from a NozaLayout.
 */
@SuppressLint("ViewConstructor")
public class QList extends PulldownRefreshListView {
	
	/**
	 * Supplies the context, the current user and the network helpers getLines and exec that every
	 * request here goes through.
	 */
	public final NozaLayout upLayout;	
	public final Context context;
	
	/**
	 * The mode value is sent unchanged as the mode parameter of question_list.php, so these
	 * numbers must match what the server expects.
	 */
	public static final int MODE_NEW = 0;
	public static final int MODE_FINISHED = 1;
	public static final int MODE_MY = 2;
	public static final int MODE_DSIABLED = 3;
	public static final int MODE_DENYED = 4;
	public static final int MODE_PRIVATE_NEW = 5;
	public static final int MODE_PRIVATE_FINISHED = 6;
	public static final int MODE_WORK = 8;
	public static final int MODE_LIFE = 9;
	public static final int MODE_RUMOR = 10;
	public static final int MODE_QUESTIONGROUP = 11;
	public static final int MODE_MY_QUESTIONGROUP = 12;
	public static final int MODE_MYANSWERED = 102;
	public static final int MODE_MYFAVORITED = 103;
	public static final int MODE_LABEL = 104;
	public static final int MODE_LOCATION = 105;
	public static final int MODE_COLUMN = 106;
	
	public static final int MODE_FEEDFLOW = 201;
	/**
	 * stat is the list's current scroll state and preStat the one before it; rows read stat to
	 * leave out click handlers while a fling is in progress.
	 */
	private int preStat = 0, stat = 0;
	
	public static final int[] SELECTABLE = { MODE_MY, MODE_MYANSWERED, 
		MODE_MYFAVORITED, MODE_NEW, MODE_WORK, MODE_LIFE, MODE_RUMOR, MODE_LABEL };
	
	/**
	 * These six modes match the six search.php branches in loadMore; the constructor adds the
	 * search header only for them.
	 */
	public static boolean canSearch(int mode) {
		return mode == MODE_COLUMN || mode == MODE_MY || mode == MODE_NEW || 
			mode == MODE_WORK || mode == MODE_LIFE || mode == MODE_RUMOR;		
	}
	
	/**
	 * Null means plain listing; the search header sets it, and blank input is turned back into
	 * null.
	 */
	private String query = null;
	/**
	 * Appended as a label filter to every list request when it is not blank.
	 */
	private final String label;
	
	private final int mode;
	private final Column column;
	public final ArrayList<Question> questions = new ArrayList<Question>();
	/**
	 * Shared by every row and passed to IntegratedLayout.set; soft references let the garbage
	 * collector reclaim bitmaps when memory runs low.
	 */
	private final HashMap<String, SoftReference<Bitmap>> softCache = new HashMap<String, SoftReference<Bitmap>>();
	private final BaseAdapter adapter;
	/**
	 * Footer control for the next page; it shares its name with the loadMore method, which builds
	 * the request.
	 */
	public final ListLoadMore loadMore;
	/**
	 * Shown in the footer only when a completed fetch leaves the list empty.
	 */
	private NothingHint noHistory;
	/**
	 * Passed through to Answer.submit when a vote is cast from a row's options.
	 */
	private final Answer.AnswerRunnable onLastAnswerReady;
	
	public QList(final NozaLayout upLayout, final int mode, final Column column, final String label,
		final boolean searchable, final Answer.AnswerRunnable onLastAnswerReady) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.mode = mode;
		this.column = column;
		this.label = label;
		this.onLastAnswerReady = onLastAnswerReady;
		this.setBackgroundColor(Skin.BG);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setDividerHeight(0);
		this.setFadingEdgeLength(0);
		// The search header needs both the caller's flag and a mode that has a search branch in
		// loadMore.
		if (searchable && canSearch(mode)) {
			final InputerLayout queryLine = new InputerLayout(upLayout.context,
				new Storage.StringRunnable() {
					@Override
					public void run(String s) {
						// Every search submission reloads from the first page with a progress
						// dialog, so the new results replace the old ones and are not appended.
						query = (s == null || s.trim().length() == 0) ? null : s;
						loadMore(REFRESH_AUTO_SHOWPROGRESS, true);
					}
				}, new ResourceButton.ButtonResource(
					R.drawable.button_query, R.drawable.button_query_pressed), 
				upLayout.context.getString(R.string.hint_query), true) {
				// The list's divider height is 0, so this one-pixel bottom line is what separates
				// the header from the first row.
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					Paint p = new Paint(); 
					p.setColor(Skin.COLOR_DARK);
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(1);
					canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, p);
				}
			};
			queryLine.setPadding(Noza.scale(60), Noza.scale(15), Noza.scale(60), Noza.scale(15));
			queryLine.setBackgroundColor(Skin.BG);
			this.addHeaderView(queryLine);
		}
		// latest=false makes loadMore append the last loaded id, so this fetches the page after
		// the current items.
		loadMore = new ListLoadMore(context, new Runnable() {
			@Override
			public void run() {
				loadMore(REFRESH_LOADMORE, false);
			}
		});
		noHistory = new NothingHint(context, R.string.nosearchedquestion);
		noHistory.setVisibility(View.GONE);
		
		LinearLayout footerView = new LinearLayout(context);
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerView.setBackgroundColor(Skin.BG);
		footerView.addView(loadMore, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footerView.addView(noHistory, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The favorites list gets no footer, so it never shows the load-more control or the empty
		// hint.
		if (mode != MODE_MYFAVORITED) this.addFooterView(footerView);
		
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Each row is built in code, so any non-null convertView is a recycled
					// QListItemView.
					convertView = new QListItemView();
				}
				try {
					final QListItemView itemView = (QListItemView)convertView;
					final Question item = questions.get(position);
					// The question id is stored as the tag so the async callback below can tell
					// whether the row has since been reused for another question.
					itemView.setTag(item.id);
					// An uncached question is hidden until its body arrives, so a recycled row
					// does not show the previous question's content in the meantime.
					if (!item.isCached()) itemView.setBlank();
					item.loadBody(new Runnable() {
						@Override
						public void run() {
							// Skips binding when the row now shows another question; otherwise a
							// slow load would overwrite the newer content.
							if (item.id.equals(itemView.getTag())) {
								try {
									itemView.set(item);
									// A tap opens the question dialog, which can redraw the list
									// or ask to delete the item. Long-press management is wired
									// only for users who can approve or manage; others get null.
									itemView.setRunnable(new Runnable() {
										@Override
										public void run() {
											QuestionDialog.open(upLayout, item, new Runnable() {
												@Override
												public void run() {
													justRefresh();	
												}
											}, new Runnable() {
												@Override
												public void run() {
													remove(item);
												}
											});
										}
									}, (!upLayout.user.canApprove && !upLayout.user.canManage) ? null :
									new Storage.OnMotionEvent() {@Override
										public void run(MotionEvent e) { manage(item); }});
								} catch (Error e) { } catch (Exception e) { }
							}
						}
					});
				} catch (Error e) { } catch (Exception e) { }
				return convertView;
			}
			@Override
			public int getCount() { return questions.size(); }
			// Returns the position and not the Question; callers must index questions themselves.
			@Override
			public Object getItem(int position) { return position; }
			@Override
			public long getItemId(int position) { return position; }
		};
		this.setAdapter(adapter);
		// Pull-down reloads the first page with no progress dialog; the pull-down indicator itself
		// is hidden when the fetch ends.
		this.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() { loadMore(REFRESH_PULLDOWN, true); }
		});
	}

	/**
	 * One row: a vertical container holding the content, header and vote options, with a sign
	 * image 128 scaled pixels high laid over its top.
	 */
	private class QListItemView extends FrameLayout {
		private final QHeader header;
		private final IntegratedLayout content;
		public final QListItemOptions options;
		private final QSign sign;
				
		public QListItemView() {
			super(upLayout.context);
			this.setBackgroundColor(Color.TRANSPARENT);
			
			// Assigns the container field declared further down; it has to exist before
			// setRunnable can attach touch handling to it.
			container = new LinearLayout(upLayout.context);
			container.setBackgroundColor(Color.TRANSPARENT);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(Noza.scale(35), Noza.scale(35), Noza.scale(35), Noza.scale(35));
			content = new IntegratedLayout(upLayout, Skin.BG, Noza.scale(10));
			options = new QListItemOptions();
			header = new QHeader(context);
			header.setPadding(0, Noza.scale(15), 0, Noza.scale(15));
			container.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			container.addView(header, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			container.addView(options);
			this.addView(container, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			// Added after the container, so the sign is drawn on top of the row content.
			sign = new QSign(context);
			sign.setVisibility(View.GONE);
			this.addView(sign, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, Noza.scale(128)));
		}
		LinearLayout container;
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Paint paint = new Paint(); 
			paint.setColor(Skin.COLOR_DARK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, paint);
		}
		
		/**
		 * INVISIBLE, not GONE, so the row keeps its place in the list while its body loads.
		 */
		public void setBlank() {
			this.setVisibility(View.INVISIBLE);
		}
				
		/**
		 * Returns early when the body is missing, so a row blanked by setBlank stays invisible.
		 * Otherwise any failure while filling is shown as a toast and the row is still made
		 * visible.
		 */
		public void set(Question item) {
			if (item.body == null) return;
			try {
				setSign(item);
				header.set(item, null);
				// Tells the content whether the list is flinging; when a fling ends,
				// onScrollStateChanged redraws so that rows bound during it are bound again.
				content.set(item.body.title, item.body.contentSummary, item.body.getPics(),
					stat == AbsListView.OnScrollListener.SCROLL_STATE_FLING, softCache);
				// Vote options appear only for votable questions that have options; without them
				// the header loses its bottom padding, so the row does not end with an empty gap.
				if (item.canVote() && item.optionTotal > 0) {
					options.set(item);
					options.setVisibility(View.VISIBLE);
					header.setPadding(0,
						Noza.scale(15), 0, Noza.scale(15));
				} else {
					options.setVisibility(View.GONE);
					header.setPadding(0, Noza.scale(15), 0, 0);
				}
			} catch (Error e) {
				Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
			} catch (Exception e) {
				Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
			}
			this.setVisibility(View.VISIBLE);
		}
		
		private void setRunnable(Runnable runnable, Storage.OnMotionEvent onLongPress) {
			// Rows bound mid-fling get no click or touch handling; after the redraw that follows
			// the fling they are bound again with handlers.
			if (stat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				container.setClickable(false);
				container.setOnTouchListener(null);
			} else {
				container.setClickable(true);
				container.setOnTouchListener(new TouchListener(
					container, runnable, onLongPress).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
			}
		}
		
		private void setSign(Question item) {
			// A question with no options always gets the question-group sign; any other question
			// shows the recommendation sign only when its priority is above 0.
			if (item.optionTotal == 0) { // The question group has no votes
				sign.res = R.drawable.sign_questiongroup;
				sign.postInvalidate();
				sign.setVisibility(View.VISIBLE);
			} else {
				sign.res = R.drawable.sign_recommendation;
				sign.postInvalidate();
				sign.setVisibility(
					(item == null || item.priority <= 0) ? View.GONE : View.VISIBLE);
			}
		}
		
		/**
		 * Creates Question.MAX_OPTIONS hidden QOption children once and reuses them; set shows
		 * only as many as the body has options.
		 */
		private class QListItemOptions extends LinearLayout {
			public QListItemOptions() {
				super(context);
				this.setBackgroundColor(Color.TRANSPARENT);
				this.setOrientation(LinearLayout.VERTICAL);
				this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				int padding = Noza.scale(10);
				this.setPadding(padding * 2, padding, 0, padding);
				for (int i = 0; i < Question.MAX_OPTIONS; i ++) {
					final QOption line = new QOption(context, i);
					line.setVisibility(View.GONE);
					this.addView(line, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			public void set(final Question item) {
				QuestionBody body = item.body;
				if (item.body == null) return;
				for (int i = 0; i < Question.MAX_OPTIONS; i ++) {
					// Relies on the children being exactly the QOptions added in the constructor,
					// in index order.
					final QOption line = (QOption)this.getChildAt(i);
					if (body.options == null || i >= body.options.size()) {
						line.setVisibility(View.GONE);
					} else {
						// Copied into a final local so the vote callback keeps this row's option
						// index.
						final int optionIndex = i;
						line.set(body.options.get(i), new Runnable() {
							@Override
							public void run() {
								// Voting goes through checkVote, then a confirm dialog with an
								// optional comment, then submission; the list is redrawn once the
								// submit callback reports back.
								if (item.checkVote()) {
									new AnswerConfirmDialog(upLayout, item, optionIndex, new Answer.OnAnswerConfirm() {
										@Override
										public void run(Question item, int optionId, String comment) {
											Answer.submit(upLayout, item, optionId, comment, new Storage.IntRunnable() {
												@Override
												public void run(int value) {
													try {
														adapter.notifyDataSetChanged();
													} catch (Error e) {} catch (Exception e) {}
												}
											}, onLastAnswerReady, false, true);
										}
									});
								}
							}
						}, item.canVote());
						line.setSingleLine(true);
						line.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the long-press menu. The first line shows the access values and has no action. Deny
	 * appears unless the item is already denied (-1). Approve or set category always appears, and
	 * the extra lines appear only for managers.
	 */
	private void manage(final Question item) {
		if (!upLayout.user.canApprove && !upLayout.user.canManage) return;
		if (item == null) return;
		
		final MenuList menu = new MenuList(context);
		String accessString = "App:" + item.app_access + ", Web:" + item.web_access;
		menu.addLine(null, accessString);
		if (item.disabled != -1) {
			menu.addLine(R.string.deny, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					new Prompt(context, context.getString(R.string.hint_inputdenyreason), null, "", InputType.TYPE_CLASS_TEXT, true, true, new Storage.StringRunnable() {
						@Override
						public void run(String s) {
							manage(upLayout, item, MANAGE_DENY, s, new Runnable() {
								@Override
								public void run() {
									// A deny keeps the item in the My and Denied lists, marked as
									// -1, and removes it from every other list, including the
									// Disabled one.
									if (mode == MODE_MY) item.disabled = -1;
									else if (mode == MODE_DSIABLED) questions.remove(item);
									else if (mode == MODE_DENYED) item.disabled = -1;
									else questions.remove(item);
									adapter.notifyDataSetChanged();
								}
							});
						}
					});
				}});
		}
		// The label reads approve unless the item is already approved (0); then the same flow only
		// changes the category.
		menu.addLine(item.disabled != 0 ? R.string.approve : R.string.category, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				SetupDialog.setupByManager(upLayout, item, new SetupDialog.OnQuestionSet() {
					@Override
					public void run(SetupDialog.QuestionSettings settings) {
						manage(upLayout, item, MANAGE_APPROVE, settings.category, new Runnable() {
							@Override
							public void run() {
								// An approve keeps the item in My and in lists other than Disabled
								// and Denied, marked as 0, and removes it from those two.
								if (mode == MODE_MY) item.disabled = 0;
								else if (mode == MODE_DSIABLED) questions.remove(item);
								else if (mode == MODE_DENYED) questions.remove(item);
								else item.disabled = 0;
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
			}
		});
		if (upLayout.user.canManage) {
			// Priority and region can be set only on approved questions that are not finished.
			if (item.disabled == 0 && !item.finished) {
				menu.addLine(R.string.setpriority, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						new Prompt(context, context.getString(R.string.hint_priority),
							null, String.valueOf(item.priority), InputType.TYPE_CLASS_NUMBER, true, false, new Storage.StringRunnable() {
								@Override
								public void run(String s) {
									// Nothing is sent when the parsed value equals the current
									// priority. Otherwise it is clamped to 0..100, so an entry of
									// 150 is sent as 100 and -5 as 0.
									int thePriority = Utilities.getInt(s, -1);
									if (thePriority != item.priority) {
										thePriority = thePriority >= 0 ? thePriority : 0;
										final int priority = thePriority <= 100 ? thePriority : 100;
										manage(upLayout, item, MANAGE_PRIORITY, String.valueOf(priority), 
											new Runnable() {
												@Override
												public void run() {
													item.priority = priority;
													adapter.notifyDataSetChanged();
												}
											});
									}
								}});
					}});
				menu.addLine(R.string.region, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						setLocation(upLayout, item, new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}});
			}
			menu.addLine(R.string.answer, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					new AnswerDialog(upLayout, item);
				}});
			menu.addLine(R.string.delete, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					// Goes through remove, so a manager's delete asks for confirmation just like a
					// delete started from the question dialog.
					remove(item);
				}});
			menu.addLine(R.string.push, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					new PushAdd(upLayout, item);
				}});
		}
		menu.addLine(R.string.more, new Runnable() {
			@Override
			public void run() {
				Menu.hide(context);
				// Managers get the manager dialog; approvers who cannot manage go straight to the
				// list of disabled questions.
				if (upLayout.user.canManage) {
					new ManagerDialog(upLayout);
				} else if (upLayout.user.canApprove) {
					ModeDialog.open(upLayout, QList.MODE_DSIABLED);
				}
			}
		});
		Menu.show(menu);
	}
	/**
	 * Asks for confirmation, deletes the question on the server, and removes it locally only after
	 * the server call succeeds.
	 */
	private void remove(final Question item) {
		Confirm.confirm(context, context.getString(R.string.cfm_delete),
			new Runnable() {
				@Override
				public void run() {
					manage(upLayout, item, MANAGE_DELETE, null, new Runnable() {
						@Override
						public void run() {
							questions.remove(item);
							adapter.notifyDataSetChanged();
						}});
				}}, null);	
	}
	/**
	 * Redraws rows from the data already loaded, without any network request.
	 */
	public void justRefresh() {
		this.adapter.notifyDataSetChanged();
	}
	/**
	 * Runs after 400 ms. An empty list loads its first page with the footer progress. A non-empty
	 * list reloads silently only when more than 7200 seconds (two hours) have passed since the
	 * last full load.
	 */
	public void refresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (questions.size() == 0) loadMore(REFRESH_LOADMORE, true);
				else if (getSecondSinceLastUpdate() > 7200) loadMore(REFRESH_AUTO_NOPROGRESS, true);
			}
		}, 400);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		preStat = stat;
		stat = scrollState;
		// Redraw the items once a fling has come to rest
		if (stat == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			// Without this, rows bound during the fling would keep their reduced binding and have
			// no touch handlers.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The refresh mode decides which progress indicator is shown and where an error message is
	 * displayed.
	 */
	public static final int REFRESH_AUTO_SHOWPROGRESS = 0;
	public static final int REFRESH_AUTO_NOPROGRESS = 1;
	public static final int REFRESH_PULLDOWN = 2;
	public static final int REFRESH_LOADMORE = 3;
	/**
	 * With latest=true the result replaces the list; with latest=false the page is fetched after
	 * the last loaded id and appended.
	 */
	private void loadMore(final int refreshMode, final boolean latest) {
		String url = null;
		// Answered and favorite lists use their own endpoints, but their result lines are not
		// parsed below; each line only produces a toast.
		if (mode == MODE_MYANSWERED) {
			url = "http://a.qa-app.example/answered.php?" + upLayout.user.getUrlArgu();
		} else if (mode == MODE_MYFAVORITED) {
			url = "http://feedback.qa-app.example/favorite/list.php?" + upLayout.user.getUrlArgu();
		} else if (query == null || query.trim().length() == 0) {
			url = "http://q.qa-app.example/question_list.php?mode=" + mode + "&" + upLayout.user.getUrlArgu();
			url += "&province=" + Uri.encode(upLayout.user.profile.province); // Searching by location
			url += "&city=" + Uri.encode(upLayout.user.profile.city); // Searching by location
		} else {													
			if (mode == MODE_NEW) {
				url = "http://q.qa-app.example/search.php?" + upLayout.user.getUrlArgu();
				url += "&query=" + Uri.encode(query);
			} else if (mode == MODE_COLUMN) {
				url = "http://q.qa-app.example/search.php?" + upLayout.user.getUrlArgu();
				url += "&query=" + Uri.encode(query);
				url += "&columnid=" + column.id;
			} else if (mode == MODE_MY) {
				url = "http://q.qa-app.example/search.php?" + upLayout.user.getUrlArgu();
				url += "&query=" + Uri.encode(query);
				url += "&userid=" + upLayout.user.id;
			} else if (mode == MODE_WORK) {
				url = "http://q.qa-app.example/search.php?" + upLayout.user.getUrlArgu();
				url += "&query=" + Uri.encode(query);
				url += "&category=" + Uri.encode(context.getString(R.string.category_work));
			} else if (mode == MODE_LIFE) {
				url = "http://q.qa-app.example/search.php?" + upLayout.user.getUrlArgu();
				url += "&query=" + Uri.encode(query);
				url += "&category=" + Uri.encode(context.getString(R.string.category_life));
			} else if (mode == MODE_RUMOR) {
				url = "http://q.qa-app.example/search.php?" + upLayout.user.getUrlArgu();
				url += "&query=" + Uri.encode(query);
				url += "&category=" + Uri.encode(context.getString(R.string.category_rumor));
			} else {
				url = "http://q.qa-app.example/question_list.php?mode=" + mode + "&" + upLayout.user.getUrlArgu();
				url += "&province=" + Uri.encode(upLayout.user.profile.province); // Searching by location
				url += "&city=" + Uri.encode(upLayout.user.profile.city); // Searching by location
			}
		}
		
		if (label != null && label.trim().length() > 0) url += "&label=" + Uri.encode(label);
		// Paging key: with 20 questions loaded, the last one's id is sent, so the server returns
		// only the questions that follow it.
		if (!latest && questions.size() > 0) url += "&lastid=" + questions.get(questions.size() - 1).id;
		if (refreshMode == REFRESH_AUTO_SHOWPROGRESS) {
			Progress.show(context, context.getString(R.string.waiting));
		} else if (refreshMode == REFRESH_AUTO_NOPROGRESS || refreshMode == REFRESH_PULLDOWN) {
			// No progress indicator for these modes
		} else {
			loadMore.showProgress();
		}
		upLayout.getLines(url, 
			new Storage.StringRunnable() {
				@Override
				public void run(String s) {
					// The failure callback undoes whichever indicator this mode showed and reports
					// the message where that mode shows errors.
					if (refreshMode == REFRESH_AUTO_SHOWPROGRESS) {
						Progress.hide(context);
						Alert.toast(upLayout.context, s);
					} else if (refreshMode == REFRESH_AUTO_NOPROGRESS) {
						Alert.toast(upLayout.context, s);
					} else if (refreshMode == REFRESH_PULLDOWN) {
						hideRefresh();
						Alert.toast(upLayout.context, s);
					} else {
						loadMore.showError(s);
					}
				}}, new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					// The list is cleared only on success, so a failed refresh leaves the earlier
					// items on screen.
					if (latest) questions.clear();
					for (int i = 0; i < lines.size(); i ++) {
						try {
							if (mode == MODE_MYANSWERED) {
								Alert.toast(upLayout.context, "This mode is not supported in list format.");
							} else if (mode == MODE_MYFAVORITED) {
								Alert.toast(upLayout.context, "This mode is not supported in list format.");
							} else {
								Question item = new Question(upLayout, lines.get(i));
								// Lines that yield a question with no id are dropped and not added
								// as empty rows.
								if (item.id != null){
									questions.add(item);	
								}
							}
						} catch (Exception e) {
							Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
						}
					}
					try {
						// All three indicators are hidden whichever one this call showed.
						Progress.hide(context);
						hideRefresh();
						loadMore.hideProgress();
						adapter.notifyDataSetChanged();
						if (latest) {
							// Records the time that refresh compares against 7200 seconds, then
							// scrolls back to the top of the new results.
							setLastUpdate();
							QList.this.setSelection(0);
						}
						// An empty list swaps the load-more control for the no-results hint.
						noHistory.setVisibility(questions.size() == 0 ? View.VISIBLE : View.GONE);
						loadMore.setVisibility(questions.size() == 0 ? View.GONE : View.VISIBLE);
					} catch (Error e) { } catch (Exception e) { }
				}
			}
		);
	}
	
	/**
	 * Label, location and column modes use the caller's label as the title when one is given; any
	 * unlisted mode falls back to the unknown string.
	 */
	public static String getModeTitle(Context context, int mode, String label) {
		String title = null;
		if (mode == MODE_NEW) title = context.getString(R.string.question_new);
		else if (mode == MODE_FINISHED) title = context.getString(R.string.status_finished);
		else if (mode == MODE_MY) title = context.getString(R.string.myquestion);
		else if (mode == MODE_DSIABLED) title = context.getString(R.string.status_disabled);
		else if (mode == MODE_DENYED) title = context.getString(R.string.status_denyed);
		else if (mode == MODE_WORK) title = context.getString(R.string.category_work);
		else if (mode == MODE_LIFE) title = context.getString(R.string.category_life);
		else if (mode == MODE_RUMOR) title = context.getString(R.string.category_rumor);
		else if (mode == MODE_QUESTIONGROUP) title = context.getString(R.string.question_group);
		else if (mode == MODE_MY_QUESTIONGROUP) title = context.getString(R.string.myquestiongroup);
		else if (mode == MODE_PRIVATE_NEW) title = context.getString(R.string.status_private_new);
		else if (mode == MODE_PRIVATE_FINISHED) title = context.getString(R.string.status_private_finished);
		else if (mode == MODE_MYANSWERED) title = context.getString(R.string.answer_already);
		else if (mode == MODE_MYFAVORITED) title = context.getString(R.string.myfavorite);
		else if (mode == MODE_LABEL) title = (label == null) ? context.getString(R.string.label) : label;
		else if (mode == MODE_LOCATION) title = (label == null) ? context.getString(R.string.region) : label;
		else if (mode == MODE_COLUMN) title = (label == null) ? context.getString(R.string.column) : label;
		else if (mode == MODE_FEEDFLOW) title = "Feed Flow";
		else title = context.getString(R.string.unknown);
		return title;
	}
	
	/**
	 * Offers setting or clearing the province and city. Setting one picks a value from
	 * LocationDialog (given 5 for province, 6 for city); clearing one sends an empty string. The
	 * item is updated locally only after the server call succeeds, and the menu opens after a 150
	 * ms delay.
	 */
	private static void setLocation(final NozaLayout upLayout, final Question item, final Runnable onSubmit) {
		final MenuList menu = new MenuList(upLayout.context);
		menu.addLine(R.string.province, new Runnable() { @Override
			public void run() {
				Menu.hide(upLayout.context);
				new LocationDialog(upLayout, 5, new Storage.StringRunnable() {
					@Override
					public void run(final String province) {
						manage(upLayout, item, MANAGE_PROVINCE, province, new Runnable() {
							@Override
							public void run() {
								item.province = province;
								if (onSubmit != null) onSubmit.run();
							}						
						});
					}});
			}});	
		menu.addLine(R.string.city, new Runnable() {
			@Override
			public void run() {
				Menu.hide(upLayout.context);
				new LocationDialog(upLayout, 6, new Storage.StringRunnable() {
					@Override
					public void run(final String city) {
						manage(upLayout, item, MANAGE_CITY, city, new Runnable() {
							@Override
							public void run() {
								item.city = city;
								if (onSubmit != null) onSubmit.run();
							}						
						});
					}});
			}});
		menu.addLine(upLayout.context.getString(R.string.clear) + upLayout.context.getString(R.string.province), new Runnable() { @Override
		public void run() {
				Menu.hide(upLayout.context);
				manage(upLayout, item, MANAGE_PROVINCE, "", new Runnable() {
					@Override
					public void run() {
						item.province = "";
						if (onSubmit != null) onSubmit.run();
					}
				});
			}});
		menu.addLine(upLayout.context.getString(R.string.clear) + upLayout.context.getString(R.string.city), new Runnable() {
			@Override
			public void run() {
				Menu.hide(upLayout.context);
				manage(upLayout, item, MANAGE_CITY, "", new Runnable() {
					@Override
					public void run() {
						item.city = "";
						if (onSubmit != null) onSubmit.run();
					}
				});
			}});
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Menu.show(menu);
			}}, 150);
	}
	
	/**
	 * Local operation codes; manage turns each into the server's mode string and puts extra in the
	 * parameter that operation uses.
	 */
	private static final int MANAGE_APPROVE = 0;
	private static final int MANAGE_DENY = 1;
	private static final int MANAGE_DELETE = 2;
	private static final int MANAGE_PRIORITY = 3;
	private static final int MANAGE_GOOD = 4;
	private static final int MANAGE_PROVINCE = 5;
	private static final int MANAGE_CITY = 6;
	/**
	 * Every request carries the user arguments, the question id and the encoded title. Priority is
	 * appended without encoding because its callers pass digits only. onSubmit runs only after
	 * exec reports success.
	 */
	static void manage(final NozaLayout upLayout, final Question item,
		final int operation, final String extra, final Runnable onSubmit) {
		String url = "http://q.qa-app.example/question_approve.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&qid=" + item.id;
		url += "&title=" + Storage.encode(item.getTitle());
		if (operation == MANAGE_DENY) {
			url += "&mode=deny";
			url += "&deny_reason=" + Storage.encode(extra);
		} else if (operation == MANAGE_APPROVE) {
			url += "&mode=approve";
			url += "&category=" + Storage.encode(extra);
		} else if (operation == MANAGE_DELETE) {
			url += "&mode=remove";
		} else if (operation == MANAGE_PRIORITY) {
			url += "&mode=priority&priority=" + extra;
		} else if (operation == MANAGE_GOOD) {
			url += "&mode=good";
		} else if (operation == MANAGE_PROVINCE) {
			url += "&mode=province&extra=" + Storage.encode(extra);
		} else if (operation == MANAGE_CITY) {
			url += "&mode=city&extra=" + Storage.encode(extra);
		}
		upLayout.exec(url, new Runnable() {
			@Override
			public void run() {
				// An approval also stores the chosen category on the item, so rows redrawn
				// afterwards show it without a reload.
				if (operation == MANAGE_APPROVE) item.category = extra;
				if (onSubmit != null) onSubmit.run();
			}
		});
	}
}
