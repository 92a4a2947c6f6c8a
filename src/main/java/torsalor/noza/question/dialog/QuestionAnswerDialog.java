/*
 * Shows the answers to one question in a pull-to-refresh list, with a nothing-hint in the header
 * when the list is empty. Loading fetches answer lines for the question id plus the user's URL
 * arguments, parses each into an Answer and keeps only those with an id. The first load runs 150
 * ms after construction with the title-bar progress indicator; later ones come from pulling down.
 * Each AnswerItemView row shows the chosen option's icon, the date, an optional comment and the
 * answerer's name and photo. Names and photos are handled for three cases: anonymous, the current
 * user, and others resolved through a Friend cache that lasts as long as the dialog.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.OptionInputer;
import torsalor.up.media.CachableImage;
import torsalor.up.media.Drawables;
import torsalor.up.sns.Friend;
import torsalor.up.sns.UserInfoDialog;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.list.PulldownRefreshListView;

public class QuestionAnswerDialog extends UpDialog {

	/**
	 * Rebuilt wholesale on each successful load; the adapter reads it directly by position.
	 */
	private final ArrayList<Answer> items;
	/**
	 * Keyed by answer id, not user id; entries persist across reloads for the dialog's lifetime.
	 */
	private final HashMap<String, Friend> friends;
	private final Question question;
	/**
	 * Shown or hidden by toggling frame.header rather than the hint itself.
	 */
	private final NothingHint noHistory;
	private final PulldownRefreshListView listView;
	private final BaseAdapter adapter;

	public QuestionAnswerDialog(final NozaLayout upLayout, final Question question) {
		super(upLayout, false);

		this.question = question;
		items = new ArrayList<Answer>();
		friends = new HashMap<String, Friend>();

		noHistory = new NothingHint(context, R.string.no_favorite);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		listView = new PulldownRefreshListView(context);
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.BLOCK_LINE));
		listView.setDividerHeight(1);
		listView.setFadingEdgeLength(0);
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled; a reused view keeps old contents until set overwrites them.
				if (convertView == null) {
					convertView = new AnswerItemView();
				}
				// Any exception while fetching or binding an answer is shown as a toast, and the
				// row is returned with whatever it held before.
				try {
					final Answer item = items.get(position);
					((AnswerItemView) convertView).set(item);
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself, not the Answer.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(adapter);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(listView);

		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-down passes false, so the title-bar progress stays hidden and the pull
				// indicator is cleared instead.
				load(false);
			}
		});

		// The first load is deferred 150 ms and shows the title-bar progress.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				load(true);
			}
		}, 150);

		// The title is filled in asynchronously; until loadBody calls back, frame.title keeps its
		// previous text.
		question.loadBody(new Runnable() {
			@Override
			public void run() {
				frame.title.setText(question.getTitle());
			}
		});
	}

	/**
	 * With showProgress true the title-bar progress is shown. On success exactly one indicator is
	 * cleared (progress or pull-refresh); on error both are cleared and the error text is toasted.
	 */
	private void load(final boolean showProgress) {
		if (showProgress) {
			frame.titleLayout.progress.setVisibility(View.VISIBLE);
		}
		// The query joins the question id with the user's own URL arguments.
		final String url = "https://a.app.example/answers.php?qid=" + question.id + "&" + upLayout.user.getUrlArgu();
		upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				if (showProgress) {
					frame.titleLayout.progress.setVisibility(View.GONE);
				}
				// Called on error whatever showProgress is, so a pull-refresh never stays stuck
				// after a failure.
				listView.hideRefresh();
				Alert.toast(context, rtn);
			}
		}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				// Clearing first makes a reload replace the list; if no line parses, the list ends
				// empty and the hint shows.
				items.clear();
				for (int i = 0; i < lines.size(); i++) {
					final Answer item = new Answer(lines.get(i));
					// Lines whose Answer has no id are dropped, so five lines with one unparsable
					// give four rows.
					if (item.id != null) {
						items.add(item);
					}
				}
				if (showProgress) {
					frame.titleLayout.progress.setVisibility(View.GONE);
				} else {
					listView.hideRefresh();
				}
				adapter.notifyDataSetChanged();
				// The header, and with it the nothing-hint, shows only when no answers remain.
				frame.header.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
			}
		});
	}

	/**
	 * One row: a 32-unit option icon, a text column with name, comment and date, and a 72-unit
	 * photo on the right.
	 */
	private class AnswerItemView extends LinearLayout {
		public final ImageView photo;
		public final TextView date;
		public final TextView name;
		public final TextView comment;
		public final ImageView icon;

		public AnswerItemView() {
			super(context);

			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.HORIZONTAL);
			final int p = Noza.scale(15);
			setPadding(p, p, p, p);
			setGravity(Gravity.CENTER_VERTICAL);

			photo = new ImageView(context);
			icon = new ImageView(context);

			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(Noza.scale(10), 0, Noza.scale(10), 0);

			name = new TextView(context);
			name.setTextSize(15);
			name.setTextColor(Skin.COLOR);
			name.setSingleLine();
			layout.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			comment = new TextView(context);
			comment.setTextSize(13);
			comment.setTextColor(Skin.COLOR_DARK);
			comment.setSingleLine(false);
			layout.addView(comment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			date = new TextView(context);
			date.setTextSize(12);
			date.setTextColor(Skin.COLOR_DARK);
			date.setSingleLine();
			layout.addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			this.addView(icon, Noza.scale(32), Noza.scale(32));
			// Weight 1 lets the text column take the width left between icon and photo.
			this.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			this.addView(photo, Noza.scale(72), Noza.scale(72));
		}

		public void set(final Answer answer) {
			icon.setImageResource(OptionInputer.getIndexDrawable(answer.selection));
			// Shows the raw date followed by a relative form in parentheses.
			date.setText(answer.answerDate + "(" + Storage.string2Before(context, answer.answerDate) + ")");
			// Null or whitespace-only comments hide the view, so a recycled row never shows a
			// previous answer's comment.
			if (answer.comment != null && !answer.comment.trim().equals("")) {
				comment.setText(answer.comment);
				comment.setVisibility(View.VISIBLE);
			} else {
				comment.setVisibility(View.GONE);
			}
			// Async image callbacks compare this tag with their own answer id and drop results
			// when the row was rebound meanwhile.
			setTag(answer.id);

			// A null, blank or "-1" user id counts as anonymous: the name comes from a template
			// with {sex} and {city} replaced, and the touch listener gets no action.
			if (answer.user_id == null || answer.user_id.trim().equals("") || answer.user_id.trim().equals("-1")) {
				String nameStr = context.getString(R.string.nickname_default);
				nameStr = nameStr.replace("{sex}", Profile.getSexName(context, answer.user_sex));
				nameStr = nameStr.replace("{city}", context.getString(R.string.share_wechat_timeline));
				name.setText(nameStr);
				photo.setImageResource(R.drawable.share_wx_timeline);
				setOnTouchListener(new TouchListener(this, null, null));
			} else if (answer.user_id.equals(upLayout.user.id)) {
				name.setText(R.string.me);
				if (upLayout.user.hasPhoto()) {
					final String cache = Storage.getCachePath(upLayout.user.photo, upLayout.user.id);
					new CachableImage(context, upLayout.user.id).run(upLayout.user.photo, cache, new Runnable() {
						@Override
						public void run() {
							// The bitmap is decoded on whatever thread runs this callback and then
							// posted to the UI thread, which requires context to be an Activity.
							final Bitmap bitmap = Drawables.getThumbBitmap(Drawables.createBitmapByOrientation(cache, 96), 96, true);
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Stale result for a recycled row; skip it.
									if (!answer.id.equals(getTag())) {
										return;
									}
									if (bitmap == null) {
										photo.setImageResource(R.drawable.file_unknown);
									} else {
										photo.setImageBitmap(bitmap);
									}
								}
							});
						}
					});
				} else {
					photo.setImageResource(R.drawable.file_unknown);
				}
				setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						UserInfoDialog.open(upLayout, answer.user_id);
					}
				}, null));
			} else {
				// Cache miss falls back to upLayout.findFriend, then to a Friend built from the
				// answer's own fields; the result is stored under the answer id for later rebinds.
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
				// The photo arrives through a callback and is applied only if the row still shows
				// this answer.
				f.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
					@Override
					public void run(Bitmap bitmap) {
						if (answer.id.equals(getTag())) {
							photo.setImageBitmap(bitmap);
						}
					}
				}, 96, true, R.drawable.file_broken);
				setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						UserInfoDialog.open(upLayout, answer.user_id);
					}
				}, null));
			}
		}
	}
}
