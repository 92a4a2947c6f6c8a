/*
 * Shows a dialog of recommended users, loaded page by page from a server and filtered by two saved
 * user settings: a sex code and a location code, each from 0 to 2. The two title-bar buttons open
 * dropdowns. Picking a different option stores the new code on upLayout.user, saves it and calls
 * refresh, which reloads the list from the start. RecommendList owns the friends list that its
 * adapter reads, and loadMore fills it from the lines of the server response. RecommendListFrame
 * lays a SurpriseCover over the list so a go-to-top button can float above it.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.LineVertical;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.PLA_AbsListView;
import torsalor.up.standard.layout.PulldownRefreshListViewX;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.SurpriseCover;
import torsalor.up.standard.layout.TextButton;
import torsalor.up.standard.layout.TextViewBorderLeft;

/**
 * Dialog whose title bar holds the two filter buttons and whose content is a RecommendListFrame;
 * building it starts the first load.
 */
public class ListOfRecommend extends UpDialog {

	/**
	 * Pull-to-refresh list whose rows come from friends, with a footer that holds the help text
	 * above the load-more control.
	 */
	public static class RecommendList extends PulldownRefreshListViewX {
		/**
		 * Rows appear in the order the server sends them; the last entry's hint is the paging
		 * cursor, and a newest fetch clears the list.
		 */
		public final ArrayList<Friend> friends = new ArrayList<Friend>();
		private final NozaLayout upLayout;
		final Context context;
		private final ListLoadMore loadMore;
		/**
		 * Visible only when the server answers with a message string while the list is empty;
		 * hidden again once rows arrive.
		 */
		final TextViewBorderLeft textHelp;
		final BaseAdapter adapter;

		public RecommendList(final NozaLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(5), Noza.scale(5));
			this.setBackgroundColor(Skin.BG);
			this.setCacheColorHint(Color.TRANSPARENT);
			this.setFadingEdgeLength(0);

			// Pulling down uses mode 2, which shows no progress dialog, and getNewest true, so the
			// response replaces every row.
			this.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadMore(2, true);
				}
			});
			// The footer control uses mode 3, which shows the progress dialog, and getNewest
			// false, so new rows are appended after the existing ones.
			loadMore = new ListLoadMore(context, new Runnable() {
				@Override
				public void run() {
					loadMore(3, false);
				}
			});
			textHelp = new TextViewBorderLeft(context);
			textHelp.setVisibility(View.GONE);

			LinearLayout footerLayout = new LinearLayout(context);
			footerLayout.setOrientation(LinearLayout.VERTICAL);
			footerLayout.setBackgroundColor(Color.TRANSPARENT);
			footerLayout.addView(textHelp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			footerLayout.addView(loadMore, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addFooterView(footerLayout);

			adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Recycled rows are reused, so every field set below must be set again for
					// each position.
					if (convertView == null) {
						convertView = new ListOfLastLogin.UserItemView(context);
					}
					try {
						final ListOfLastLogin.UserItemView itemView = (ListOfLastLogin.UserItemView) convertView;
						final Friend friend = friends.get(position);
						// The hint is parsed as a float with 50 as the fallback. The row's sex,
						// login and distance views are reused to show the match text, the raw hint
						// and the nickname.
						itemView.sex.setText(UserDna.ListOfDnaMatch.DNAMatch.getHint(Utilities.getFloat(friend.hint, 50f)));
						itemView.login.setText("" + friend.hint);
						itemView.distance.setText(friend.nickname);
						// The tag records which friend this row shows. If the row is recycled
						// before the photo arrives, the tag no longer matches and the late bitmap
						// is dropped.
						itemView.setTag(friend.id);
						friend.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
							@Override
							public void run(Bitmap bmp) {
								if (friend.id.equals(itemView.getTag())) itemView.setBitmap(bmp);
							}
						}, 240, false, R.drawable.sign_blank);
						// The listener is replaced on every bind, so a tap opens the profile of
						// the friend the row shows now, not the one it first showed.
						itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
							@Override
							public void run() {
								UserProfile.open(upLayout, friend.id);
							}
						}, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
					} catch (Exception e) {
						// A failure while binding only shows a toast, and the row is still
						// returned as far as it was filled in.
						Alert.toast(upLayout.context, e.getLocalizedMessage());
					}
					return convertView;
				}

				@Override
				public int getCount() {
					return friends.size();
				}

				@Override
				public Object getItem(int position) {
					// Returns the position, not the Friend; callers must index friends themselves.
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
		 * Full reload: mode 0 shows the progress dialog, and getNewest true drops the current rows
		 * once the response arrives.
		 */
		public void refresh() {
			loadMore(0, true);
		}

		/**
		 * Mode 0, and any value other than 1 or 2, shows a blocking progress dialog; modes 1 and 2
		 * show none. With getNewest false and 20 rows loaded, the request carries lastid set to
		 * friends.get(19).hint.
		 */
		public void loadMore(int refreshMode, final boolean getNewest) {
			if (refreshMode == 0) {
				Progress.show(context, context.getString(R.string.waiting));
			} else if (refreshMode == 1 || refreshMode == 2) {

			} else {
				Progress.show(context, context.getString(R.string.waiting));
			}

			// The request carries the user's own arguments plus both filter codes, so a filter
			// change alters the next request.
			String url = "http://chemical.recommend.example/list.php?" + upLayout.user.getUrlArgu();
			url += "&csex=" + upLayout.user.chemicalSex;
			url += "&clocation=" + upLayout.user.chemicalLocation;
			if (!getNewest && friends.size() > 0) {
				// 如果是获取新内容，不需要指定lastid
				url += "&lastid=" + friends.get(friends.size() - 1).hint;
			}
			// getLines reports back through one of two callbacks: the first gets a single string,
			// which is treated as a message, and the second gets the response lines.
			upLayout.getLines(url, new Storage.StringRunnable() {
				@Override
				public void run(String string) {
					Progress.hide(context);
					hideRefresh();
					// On a newest fetch the list is cleared first, so the message replaces the
					// rows as help text. When appending to a list that is not empty, the rows stay
					// and the message appears as an alert.
					if (getNewest) friends.clear();
					if (friends.size() == 0) {
						adapter.notifyDataSetChanged();
						textHelp.setText(Html.fromHtml(string));
						textHelp.setVisibility(View.VISIBLE);
					} else {
						Alert.alert(context, string);
					}
				}
			}, new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					if (getNewest) {
						friends.clear();
						// The refresh timestamp is updated only for newest fetches, not for
						// appended pages.
						setLastUpdate();
					}
					for (int i = 0; i < lines.size(); i++) {
						Friend friend = new Friend(lines.get(i));
						// A line whose parsed Friend has a null id is skipped.
						if (friend.id != null) friends.add(friend);
					}
					Progress.hide(context);
					hideRefresh();
					adapter.notifyDataSetChanged();
					// Jumps back to the top only after a full reload; appended pages keep the
					// scroll position.
					if (getNewest) setSelection(0);
					textHelp.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Stacks the list and a SurpriseCover at full size in one frame; the cover is added second, so
	 * it draws above the list.
	 */
	public static class RecommendListFrame extends FrameLayout {
		public final SurpriseCover surprise;
		public final RecommendList list;

		public RecommendListFrame(final NozaLayout upLayout) {
			super(upLayout.context);
			surprise = new SurpriseCover(upLayout.context);
			list = new RecommendList(upLayout) {
				@Override
				public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					// The go-to-top button appears once the first visible index passes 3, that is,
					// from the fifth row on, and hides again when scrolled back.
					if (firstVisibleItem > 3) {
						surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
							@Override
							public void run() {
								list.setSelection(0);
							}
						});
					} else {
						surprise.hideGoTop();
					}
				}
			};
			this.setBackgroundColor(Skin.BG);
			this.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.addView(surprise, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	final TextButton sex;
	final TextButton location;
	final RecommendListFrame list;

	public ListOfRecommend(final NozaLayout upLayout) {
		super(upLayout, false);
		this.frame.title.setText(R.string.chemical_title_recommend);

		int padding = Noza.scale(12);
		// Offers three options, 0 all, 1 different and 2 same, and marks the saved one with
		// sign_ok. Picking the option already saved does nothing, so no reload happens.
		sex = new TextButton(context, "", 13, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command((upLayout.user.chemicalSex == 0) ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_sex_all), new Runnable() {
					@Override
					public void run() {
						if (upLayout.user.chemicalSex != 0) {
							sex.setText(R.string.chemical_sex_all);
							upLayout.user.chemicalSex = 0;
							upLayout.user.save();
							list.list.refresh();
						}
					}
				}));
				commands.add(new Dropdown.Command((upLayout.user.chemicalSex == 1) ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_sex_diff), new Runnable() {
					@Override
					public void run() {
						if (upLayout.user.chemicalSex != 1) {
							sex.setText(R.string.chemical_sex_diff);
							upLayout.user.chemicalSex = 1;
							upLayout.user.save();
							list.list.refresh();
						}
					}
				}));
				commands.add(new Dropdown.Command((upLayout.user.chemicalSex == 2) ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_sex_same), new Runnable() {
					@Override
					public void run() {
						if (upLayout.user.chemicalSex != 2) {
							sex.setText(R.string.chemical_sex_same);
							upLayout.user.chemicalSex = 2;
							upLayout.user.save();
							list.list.refresh();
						}
					}
				}));
				// The dropdown is placed using the current height of the title bar.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		sex.setPadding(padding, padding, padding, padding);

		// Same pattern as the sex button, for location codes 0 all, 1 same province and 2 same
		// city.
		location = new TextButton(context, "", 13, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command((upLayout.user.chemicalLocation == 0) ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_location_all), new Runnable() {
					@Override
					public void run() {
						if (upLayout.user.chemicalLocation != 0) {
							location.setText(R.string.chemical_location_all);
							upLayout.user.chemicalLocation = 0;
							upLayout.user.save();
							list.list.refresh();
						}
					}
				}));
				commands.add(new Dropdown.Command((upLayout.user.chemicalLocation == 1) ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_location_sameprovince), new Runnable() {
					@Override
					public void run() {
						if (upLayout.user.chemicalLocation != 1) {
							location.setText(R.string.chemical_location_sameprovince);
							upLayout.user.chemicalLocation = 1;
							upLayout.user.save();
							list.list.refresh();
						}
					}
				}));
				commands.add(new Dropdown.Command((upLayout.user.chemicalLocation == 2) ? R.drawable.sign_ok : R.drawable.sign_blank, context.getString(R.string.chemical_location_samecity), new Runnable() {
					@Override
					public void run() {
						if (upLayout.user.chemicalLocation != 2) {
							location.setText(R.string.chemical_location_samecity);
							upLayout.user.chemicalLocation = 2;
							upLayout.user.save();
							list.list.refresh();
						}
					}
				}));
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		location.setPadding(padding, padding, padding * 2, padding);

		// The labels start from the saved codes; a code outside 0 to 2 leaves a button with the
		// empty text it was built with.
		if (upLayout.user.chemicalSex == 0) {
			sex.setText(R.string.chemical_sex_all);
		} else if (upLayout.user.chemicalSex == 1) {
			sex.setText(R.string.chemical_sex_diff);
		} else if (upLayout.user.chemicalSex == 2) {
			sex.setText(R.string.chemical_sex_same);
		}
		if (upLayout.user.chemicalLocation == 0) {
			location.setText(R.string.chemical_location_all);
		} else if (upLayout.user.chemicalLocation == 1) {
			location.setText(R.string.chemical_location_sameprovince);
		} else if (upLayout.user.chemicalLocation == 2) {
			location.setText(R.string.chemical_location_samecity);
		}

		frame.titleLayout.addView(sex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.titleLayout.addView(new LineVertical(context, Skin.COLOR_DARK), new LinearLayout.LayoutParams(Noza.scale(2), Noza.scale(24)));
		frame.titleLayout.addView(location, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The dropdown callbacks read list only when tapped, so it can be created after the
		// buttons.
		list = new RecommendListFrame(upLayout);
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// The first load shows the progress dialog and fills the list from the start.
		list.list.refresh();
	}
}
