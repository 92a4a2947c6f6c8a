/*
 * Shows a question's answers in a pull-to-refresh list inside an UpDialog. After a 150 ms delay,
 * load fetches answer lines from the server and parses each into an Answer kept in all. filterSex
 * then copies into items the answers that match the option filter, and the adapter renders items
 * through AnswerItemView. Tapping an answer's option icon sets filterSelection and re-filters the
 * list. The dismiss runnable clears an active filter first, and the header shows a no-answer hint
 * whenever items is empty.
 */
package torsalor.noza.question.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.InputerOfOption;
import torsalor.up.media.Drawables;
import torsalor.up.sns.Friend;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class AnswerDialog extends UpDialog {
	
	private final Question question;
	/**
	 * Option index being filtered on; -1 means no filter, so every answer in all is shown.
	 */
	private int filterSelection = -1;
	/**
	 * all holds every parsed answer from the last successful load; items is the filtered subset
	 * the adapter reads, rebuilt by filterSex.
	 */
	private final ArrayList<Answer> all, items;
	/**
	 * Friend records keyed by answer id, not user id, so an answer resolves its friend once and
	 * reuses it when its row view is rebound.
	 */
	private final HashMap<String, Friend> friends;
	private final NothingHint noHistory;
	
	private final PulldownRefreshListView listView;
	private final BaseAdapter adapter;
	
	public AnswerDialog(NozaLayout upLayout, Question question) {
		super(upLayout, false);
		this.question = question;
		all = new ArrayList<Answer>();
		items = new ArrayList<Answer>();
		friends = new HashMap<String, Friend>();
		noHistory = new NothingHint(context, R.string.no_answer);
		// The hint is shown only when items is empty after a load or a filter change, and hidden
		// otherwise.
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		listView = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Once the first visible row is past index 1, a go-top button that jumps back to
				// row 0 is shown on every scroll event; near the top it is hidden.
				if (firstVisibleItem > 1) { frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
					@Override
					public void run() {
						listView.setSelection(0);
					}
				});
				} else {
					frame.surprise.hideGoTop();
				}
			}
		};
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.LINE));
		listView.setDividerHeight(1);
		listView.setFadingEdgeLength(0);
		FrameLayout blank = new FrameLayout(context);
		blank.setBackgroundColor(Color.TRANSPARENT);
		// An empty transparent footer view is appended after the answer rows.
		listView.addFooterView(blank);
		adapter = new BaseAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are reused: a new AnswerItemView is built only when no recycled view is
				// passed in, and set then rebinds it to the answer at this position.
				if (convertView == null) { convertView = new AnswerItemView(); }
				try {
					final Answer item = items.get(position);
					((AnswerItemView) convertView).set(item);
				} catch (Exception e) { Alert.toast(upLayout.context, e.getLocalizedMessage()); }
				return convertView;
			}
			@Override
			public int getCount() { return items.size(); }
			// getItem returns the position itself rather than the Answer.
			@Override
			public Object getItem(int position) { return position; }
			@Override
			public long getItemId(int position) { return position; }
		};
		listView.setAdapter(adapter);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(listView);
		
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() { load(false); }
		});
		
		// Back first clears an active option filter, then closes the dialog
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				// Example: after tapping option 2's icon, filterSelection is 2; the first back
				// press resets it to -1 and shows all answers again, and only a second press
				// dismisses.
				if (filterSelection >= 0) {
					filterSelection = -1;
					filterSex();
					adapter.notifyDataSetChanged();
					frame.header.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
				} else {
					dismiss();
				}
			}
		});
		
		// The first load is posted 150 ms later on this thread's Handler and shows the title
		// progress indicator.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				load(true);
			}
		}, 150);
		
		// The title is set only once the question body has been loaded.
		question.loadBody(new Runnable(){
			@Override
			public void run() {
				frame.title.setText(question.getTitle());
			}
		});
	}
	
	/**
	 * Rebuilds items from all in the same order, keeping each answer whose selection equals
	 * filterSelection, or every answer when filterSelection is negative; callers must then call
	 * adapter.notifyDataSetChanged.
	 */
	private void filterSex() {
		items.clear();
		for (int i = 0; i < all.size(); i++) {
			final Answer a = all.get(i);
			if (filterSelection >= 0) {
				if (filterSelection != a.selection) { continue; }
			}
			items.add(a);
		}
	}
	
	/**
	 * showProgress picks the indicator: true shows and later hides the title progress bar, false
	 * relies on the pull-to-refresh spinner already shown.
	 */
	private void load(final boolean showProgress) {
		if (showProgress) frame.titleLayout.progress.setVisibility(View.VISIBLE);
		// The request carries the question id followed by the current user's URL arguments.
		final String url = "https://answers.example/answers.php?qid=" + question.id + "&" + upLayout.user.getUrlArgu();
		upLayout.getLines(url, new Storage.StringRunnable(){
			@Override
			public void run(String rtn) {
				if (showProgress) frame.titleLayout.progress.setVisibility(View.GONE); 
				listView.hideRefresh();
				Alert.toast(context, rtn);
			}
		}, new Storage.StringListRunnable(){
			@Override
			public void run(ArrayList<String> lines) {
				// Replaces the previous answers entirely; a line that parses to an Answer with a
				// null id is skipped.
				all.clear();
				for (int i = 0; i < lines.size(); i++) {
					final Answer item = new Answer(lines.get(i));
					if (item.id != null) all.add(item);
				}
				// On success only the indicator that showProgress selected is hidden.
				if (showProgress) frame.titleLayout.progress.setVisibility(View.GONE); else listView.hideRefresh();
				filterSex();
				adapter.notifyDataSetChanged();
				frame.header.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
			}
		});
	}
	
	/**
	 * One list row: photo on the left, name, comment and date stacked in the middle taking the
	 * remaining width, and the option icon on the right.
	 */
	private class AnswerItemView extends LinearLayout {
		
		public final ImageView photo;
		public final ImageButton icon;
		public final CnTextView name, comment, date;
		
		public AnswerItemView() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			final int padding = Noza.scale(15);
			this.setPadding(padding, padding, padding, padding);
			this.setGravity(Gravity.CENTER_VERTICAL);
			photo = new ImageView(context);
			icon = new ImageButton(context, R.drawable.sign_blank, null);
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(Noza.scale(10), 0, Noza.scale(20), 0);
			name = new CnTextView(context);
			name.setTextSize(15);
			name.setTextColor(Skin.COLOR);
			name.setSingleLine();
			layout.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			comment = new CnTextView(context);
			comment.setTextSize(13);
			comment.setTextColor(Skin.COLOR_DARK);
			comment.setSingleLine(false);
			layout.addView(comment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			date = new CnTextView(context);
			date.setTextSize(12);
			date.setTextColor(Skin.COLOR_DARK);
			date.setSingleLine();
			layout.addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addView(photo, Noza.scale(72), Noza.scale(72));
			this.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			// The icon is 32 scaled units when the question has options and 56 otherwise.
			if (question.optionTotal > 0) this.addView(icon, Noza.scale(32), Noza.scale(32));
			else this.addView(icon, Noza.scale(56), Noza.scale(56));
		}
		
		/**
		 * Rebinds the row to answer; because rows are recycled, each branch resets the icon
		 * action, name, photo and touch listener it uses.
		 */
		public void set(final Answer answer) {
			// Group answers get an icon that opens a QuestionGroupDialog for the answering user;
			// other answers show their option's index drawable, and tapping it filters the list to
			// that option.
			if (answer.selection == Answer.SELECTION_GROUP) {
				icon.setImageResource(R.drawable.me_question);
				icon.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						new QuestionGroupDialog(upLayout, answer.user_id, question, null, null);
					}
				});
			} else {
				icon.setImageResource(InputerOfOption.getIndexDrawable(answer.selection));
				icon.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						filterSelection = answer.selection;
						filterSex();
						adapter.notifyDataSetChanged();
						frame.header.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
					}
				});
			}
			// Shows the raw answer date followed by a relative-time string in parentheses.
			date.setText(answer.answerDate + "(" + Storage.string2Before(context, answer.answerDate) + ")");
			if (answer.comment == null || answer.comment.trim().equals("")) { comment.setVisibility(View.GONE); }
			else { comment.setText(answer.comment); comment.setVisibility(View.VISIBLE); }
			// The tag records which answer the view currently shows; asynchronous image callbacks
			// compare against it so a result for a rebound view is dropped.
			this.setTag(answer.id);
			// An empty or "-1" user id is treated as anonymous: the nickname template gets the sex
			// name and a fixed string, a fixed photo is used, and the touch listener has no click
			// action.
			if (answer.user_id == null || answer.user_id.trim().equals("") || answer.user_id.trim().equals("-1")) {
				String nameStr = context.getString(R.string.nickname_default);
				nameStr = nameStr.replace("{sex}", Profile.getSexName(context, answer.user_sex));
				nameStr = nameStr.replace("{city}", context.getString(R.string.share_wechat_timeline));
				name.setText(nameStr);
				photo.setImageResource(R.drawable.share_wx_timeline);
				this.setOnTouchListener(new TouchListener(this, null, null));
			} else {
				// The current user's own answer shows the "me" label and their cached photo as a
				// 96-pixel thumbnail.
				if (answer.user_id.equals(upLayout.user.id)) {
					name.setText(R.string.me);
					if (upLayout.user.hasPhoto()) {
						final String cache = Storage.getCachePath(upLayout.user.photo, upLayout.user.id);
						new CachableImage(context, upLayout.user.id).run(upLayout.user.photo, cache, new Runnable() {
							@Override
							public void run() {
								// The bitmap is built in the loader's callback and applied on the
								// UI thread; a null bitmap falls back to the unknown-file image.
								final Bitmap bitmap = Drawables.getThumbBitmap(Drawables.createBitmapByOrientation(cache, 96), 96, true);
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!answer.id.equals(AnswerItemView.this.getTag())) return;
										if (bitmap == null) { photo.setImageResource(R.drawable.file_unknown); } else { photo.setImageBitmap(bitmap); }
									}
								});
							}
						});
					} else {
						photo.setImageResource(R.drawable.file_unknown);
					}
					this.setOnTouchListener(new TouchListener(this, new Runnable() {
						@Override
						public void run() {
							UserProfile.open(upLayout, answer.user_id);
						}
					}, null));
				} else {
					// For other users the friend is looked up by answer id in the local map, then
					// in upLayout's friend list, and otherwise built from the answer's user
					// fields; the result is stored under the answer id.
					Friend f = friends.get(answer.id);
					if (f == null) {
						f = upLayout.findFriend(answer.user_id);
						if (f == null) {
							f = new Friend();
							f.id = answer.user_id;
							f.sex = answer.user_sex;
							f.nickname = answer.getUserSummary(context);
						}
						friends.put(answer.id, f);
					}
					name.setText(f.nickname);
					// The photo is requested at 96 pixels, with the broken-file drawable as the
					// fallback resource.
					f.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
						@Override
						public void run(Bitmap bitmap) {
							// The view may have been recycled for another answer meanwhile
							if (answer.id.equals(AnswerItemView.this.getTag())) photo.setImageBitmap(bitmap);
						}
					}, 96, true, R.drawable.file_broken);
					this.setOnTouchListener(new TouchListener(this, new Runnable() {
						@Override
						public void run() {
							UserProfile.open(upLayout, answer.user_id);
						}
					}, null));
				}
			}
		}
	}
}
