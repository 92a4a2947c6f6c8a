/*
 * Shows a pull-to-refresh list of questions fetched line by line from the server and filtered by
 * sex and location choices saved on the user. Filter changes, pull-down, the footer's load-more
 * and the timed refresh all go through loadMore. It builds the request from the user's filter
 * fields and then either replaces the shared questions list or appends a page after the last
 * entry's id. The adapter binds each question to a recycled user item view, filling text and
 * thumbnail once the body loads. Users who can approve or manage also get a menu that edits or
 * removes a question in place.
 */
package torsalor.noza.legacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.manager.PushAdd;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionContent;
import torsalor.noza.question.QuestionUtil;
import torsalor.up.media.CachableImage;
import torsalor.up.media.Drawables;
import torsalor.up.sns.UserList;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Custom;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.list.LoadMore;
import torsalor.up.standard.layout.list.PulldownRefreshXListView;

public class FinderList extends PulldownRefreshXListView {
	
	/**
	 * Backing list for the adapter; every change made to it in this class is followed by
	 * notifyDataSetChanged so the view's count matches.
	 */
	public final ArrayList<Question> questions = new ArrayList<Question>();
	
	private final Context context;
	private final LoadMore loadMore;
	private final BaseAdapter adapter;
	private final NozaLayout upLayout;
	private final BorderText textHelp;
	
	public FinderList(final NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		
		this.setPadding(Noza.scale(5), 0, Noza.scale(5), 0);
		this.setBackgroundColor(Skin.BG);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setFadingEdgeLength(0);
		// Pull-down uses mode 2, which shows no progress dialog but still replaces the whole list.
		this.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadMore(2, true);
			}
		});
		
		// Each choice is saved on the user before reloading, because loadMore reads the filter
		// values from the user, not from the filter view.
		final Filter filter = new Filter(upLayout, new Storage.IntRunnable() {
			@Override
			public void run(int i) {
				upLayout.user.chemicalFinderSex = i;
				upLayout.user.save();
				loadMore(0, true);
			}
		}, new Storage.IntRunnable() {
			@Override
			public void run(int i) {
				upLayout.user.chemicalFinderLocation = i;
				upLayout.user.save();
				loadMore(0, true);
			}
		});
		filter.setByFinder();
		this.addHeaderView(filter);
		
		// The footer button asks for the next page, so getNewest is false and the request carries
		// the last question's id.
		loadMore = new LoadMore(context, new Runnable() {
			@Override
			public void run() {
				loadMore(3, false);
			}
		});
		
		// Hidden until a load finishes with an empty list.
		textHelp = new BorderText(context);
		textHelp.setText(R.string.chemical_find_filter_no);
		textHelp.setVisibility(View.GONE);
		LinearLayout footerLayout = new LinearLayout(context);
		footerLayout.setOrientation(LinearLayout.VERTICAL);
		footerLayout.setBackgroundColor(Color.TRANSPARENT);
		footerLayout.addView(textHelp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footerLayout.addView(loadMore, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.addFooterView(footerLayout);
		
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View view, ViewGroup viewGroup) {
				// Views are recycled, so the question is stored as the tag and the asynchronous
				// callbacks below compare against it to drop results meant for an earlier binding.
				if (view == null) view = new UserList.UserItemView(context);
				try {
					final UserList.UserItemView itemView = (UserList.UserItemView)view;
					final Question question = questions.get(position);
					itemView.setTag(question);
					
					question.loadBody(new Runnable() {
						@Override
						public void run() {
							if (itemView.getTag() != question) return;
							itemView.sex.setText(Profile.getSexName(context, question.userSex));
							// The text is set to empty rather than left alone, since a recycled
							// view may still show the previous question's label.
							itemView.login.setText(question.priority > 0 ? context.getString(R.string.setpriority):"");
							itemView.distance.setText(question.getLocation(context));
							try {
								String [] thumbnails = question.body.getPics();
								// A question without pictures gets the broken-file image straight
								// away instead of a download.
								if (thumbnails != null && thumbnails.length != 0) {
									String cloudPath = thumbnails[0];
									// The thumbnail's cloud path comes from the first picture, and
									// its local cache path is keyed by user id; CachableImage
									// fetches into that path and then runs the decode callback.
									String cloudThumbnailPath = QuestionContent.getThumnailPath(upLayout.user, cloudPath);
									final String localThumbnailPath = Storage.getCachePath(cloudThumbnailPath, upLayout.user.id);
									new CachableImage(context, upLayout.user.id).run(cloudThumbnailPath, localThumbnailPath, new Runnable() {
										@Override
										public void run() {
											// Checked again because the download can finish after
											// the view has been rebound to another question.
											if (itemView.getTag() != question) return;
											Bitmap tiny = Drawables.createBitmapByOrientation(localThumbnailPath, 180);
											if (tiny == null) tiny = BitmapFactory.decodeResource(getResources(), R.drawable.file_broken);
											itemView.setBitmap(tiny);
										}
									});
								} else {
									itemView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.file_broken));
								}
							} catch (Exception e) { Alert.toast(upLayout.context, e.getLocalizedMessage());
							}
						}
					});
					// A tap opens the detail dialog; the second handler is passed only for users
					// who can approve or manage, so everyone else gets null and no management
					// menu.
					itemView.setOnTouchListener(new TouchListener(itemView,
							new Runnable() {
								@Override
								public void run() {
									FinderDetailDialog.open(upLayout, question);
								}
							},
							!upLayout.user.canApprove && !upLayout.user.canManage ? null
							:
								new Storage.OnMotionEvent () {
									@Override
									public void run(MotionEvent e) {
										manage(question);
									}
								}).setBg(Color.TRANSPARENT, Color.LTGRAY));
				} catch (Exception e) { Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return view;
			}
			@Override
			public int getCount() {
				return questions.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns the position, not the question; code needing the data indexes questions
				// directly.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		this.setAdapter(adapter);
	}

	/**
	 * After 300 ms, an empty list gets a full reset with a progress dialog, a list last reset over
	 * 7200 seconds ago gets a silent reload, and otherwise nothing is fetched.
	 */
	public void refresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (questions.size() == 0) {
					loadMore(0, true);
				} else if (getSecondSinceLastUpdate() > 7200L) {
					// reload when the list is older than two hours
					loadMore(1, true);
				}
			}
		}, 300L);
	}
	
	// refreshMode: 0 reset, 1 automatic refresh, 2 pull-down, 3 next page; 1 and 2 show no progress dialog
	public void loadMore(int refreshMode, final boolean getNewest) {
		// Both branches show the same dialog, so modes 0 and 3, and any other value except 1 and
		// 2, show progress.
		if (refreshMode == 0) {
			Progress.show(context, context.getString(R.string.waiting));
		} else if (refreshMode != 1 && refreshMode != 2) {
			Progress.show(context, context.getString(R.string.waiting));
		}
		String address = "http://q.appserver.example/question_list.php?mode=11&";
		address += upLayout.user.getUrlArgu();
		address += "&province=" + Uri.encode(upLayout.user.profile.province);
		address += "&city=" + Uri.encode(upLayout.user.profile.city);
		address += "&csex=" + upLayout.user.chemicalFinderSex;
		address += "&clocation=" + upLayout.user.chemicalFinderLocation;
		// Without lastid the server returns the first page; with it, e.g. last id 57, the next
		// page follows that question.
		if (!getNewest && questions.size() > 0) {
			address += "&lastid=" + questions.get(questions.size()-1).id;
		}
		upLayout.getLines(address,
			new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					Progress.hide(context);
					hideRefresh();
					// A failed reload also drops the old entries so the help text shows; a failed
					// next-page keeps them.
					if (getNewest) questions.clear();
					adapter.notifyDataSetChanged();
					textHelp.setVisibility(questions.size() == 0 ? View.VISIBLE : View.GONE);
					Alert.alert(context, rtn);
				}
			},
			new Storage.StringListRunnable () {
				@Override
				public void run(ArrayList<String> lines) {
					if (getNewest) {
						questions.clear();
						// Only fresh loads reset the timestamp, so paging does not postpone the
						// two-hour reload in refresh.
						setLastUpdate();
					}
					for (int i=0; i<lines.size(); i++) {
						Question question = new Question(upLayout, lines.get(i));
						// Lines that yield no id are skipped rather than shown as empty rows.
						if (question.id != null) questions.add(question);
					}
					Progress.hide(context);
					hideRefresh();
					adapter.notifyDataSetChanged();
					if (getNewest) setSelection(0);
					textHelp.setVisibility(questions.size() == 0 ? View.VISIBLE : View.GONE);
				}
			});
	}
	
	//Manage
	private void manage(final Question question) {
		// Repeats the adapter's check so the menu cannot open without rights.
		if (!upLayout.user.canApprove && !upLayout.user.canManage) return;
		final MenuList menu = new MenuList(context);
		// Deny is offered unless disabled is -1; on success the question is removed from the local
		// list without a reload.
		if (question.disabled != -1) {
			menu.addLine(R.string.deny, new Runnable() {
				@Override
				public void run() {
					Custom.hide(context);
					new Prompt(context, context.getString(R.string.hint_inputdenyreason), "", 1,true, true, new Storage.StringRunnable() {
						@Override
						public void run(String input) {
							QuestionUtil.manage(upLayout, question, 1, input, new Runnable() {
								@Override
								public void run() {
									questions.remove(question);
									adapter.notifyDataSetChanged();
								}
							});
						}
					});
				}
			});
		}
		if (upLayout.user.canManage) {
			// Priority and region are offered only for questions that are enabled and not
			// finished; push below is offered to managers in every state.
			if (question.disabled == 0 && !question.finished) {
				menu.addLine(R.string.setpriority, new Runnable() {
					@Override
					public void run() {
						Custom.hide(context);
						new Prompt(context, context.getString(R.string.hint_priority), String.valueOf(question.priority), 2,true, false, new Storage.StringRunnable() {
							@Override
							public void run(String input) {
								// Non-numeric input becomes -1 and is compared before clamping to
								// 0..100: with current priority 100, input 150 differs, clamps to
								// 100 and is still sent; input abc becomes 0.
								int priority = Utilities.getInt(input, -1);
								if (priority != question.priority) {
									if (priority < 0) priority = 0;
									if (priority > 100) priority = 100;
									final int thePriority = priority;
									QuestionUtil.manage(upLayout, question, 3, String.valueOf(priority), new Runnable() {
										@Override
										public void run() {
											// The local priority changes only after the server
											// call succeeds, and the label then updates through
											// the adapter.
											question.priority = thePriority;
											adapter.notifyDataSetChanged();
										}
									});
								}
							}
						});
					}
				});
				menu.addLine(R.string.region, new Runnable() {
					@Override
					public void run() {
						Custom.hide(context);
						QuestionUtil.setLocation(upLayout, question, new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
				
			}
			menu.addLine(R.string.push, new Runnable() {
				@Override
				public void run() {
					Custom.hide(context);
					new PushAdd(upLayout, question);
				}
			});
		}
		// Each menu action calls Custom.hide first, so the menu closes before its prompt or dialog
		// opens.
		Custom.show(menu);
	}
	
}
