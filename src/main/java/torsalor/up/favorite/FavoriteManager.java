/*
 * Shows the user's favorites in a dialog list. open requests the list, parses each non-blank CRLF
 * line into a Favorite, drops entries without an id or url, sorts them with the favorite
 * comparator and builds the dialog. The dialog's adapter reads the shared mFavorites list
 * directly. The delete and rating actions send a request through upLayout.exec, and in its
 * callback they change the list and call notifyDataSetChanged. The header's empty-list hint is
 * visible only while the list has no items. Rows are FavoriteItemView instances that the ListView
 * recycles, and each one is rebound by set with its favorite and its tap and long-press actions.
 */
package torsalor.up.favorite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.file.FileListeners;
import torsalor.up.media.CachableImage;
import torsalor.up.media.Drawables;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Custom;
import torsalor.up.standard.Progress;
import torsalor.up.standard.RatingDialog;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.RatingView;

public class FavoriteManager extends UpDialog {

	/**
	 * Shared by the adapter and by the delete and rating callbacks. Every change to it here is
	 * followed by notifyDataSetChanged so the list view stays in step.
	 */
	public final ArrayList<Favorite> mFavorites;

	public static void open(final NozaLayout upLayout) {
		final Context context = upLayout.context;
		final String url = "http://feedback.app.example/favorite/list.php?cache=false&" + upLayout.user.getUrlArgu();
		Storage.saveCacheAndRun(upLayout.getContext(), url, new Storage.StringRunnable() {
			public void run(String data) {
				Progress.show(context, context.getString(R.string.waiting));
				// The callback's value is handed to Storage.getFileContent; null bytes are treated
				// as a failed refresh.
				final byte[] data2 = Storage.getFileContent(data);
				if (data2 == null) {
					Progress.hide(context);
					Alert.toast(upLayout.context, R.string.error_refresh);
				} else {
					final String result = new String(data2);
					// The server signals problems by prefix: "Error:" is toasted, "Alert:" opens
					// an alert, and anything else is parsed as the list.
					if (result.startsWith("Error:")) {
						Progress.hide(context);
						Alert.toast(upLayout.context, result);
					} else if (result.startsWith("Alert:")) {
						Progress.hide(context);
						Alert.alert(context, result);
					} else {
						final ArrayList<String> resultLines = new ArrayList<String>();
						// Lines are split on CRLF, and blank or whitespace-only lines are skipped
						// before parsing.
						final String[] lines = result.split("\r\n");
						if (lines.length > 0) {
							for (int i = 0; i < lines.length; i++) {
								if (lines[i].trim().length() > 0) {
									resultLines.add(lines[i]);
								}
							}
						}
						final ArrayList<Favorite> checkResult = new ArrayList<Favorite>();
						for (int i = 0; i < resultLines.size(); i++) {
							final Favorite item = new Favorite(resultLines.get(i));
							// Entries without an id or url are skipped, because the delete and
							// rating requests use the id and a tap opens the url.
							if (item.id == null || item.id.equals("")) {
								continue;
							}
							if (item.url == null || item.url.equals("")) {
								continue;
							}
							checkResult.add(item);
						}
						// Progress was shown at the start of this callback and is hidden on every
						// branch before the dialog is built.
						Collections.sort(checkResult, new Favorite.CompratorForFavoriteItem());
						Progress.hide(upLayout.getContext());
						new FavoriteManager(upLayout, checkResult);
					}
				}
			}
		}, upLayout.user.id);
	}

	/**
	 * Private, so a dialog is only built by open with an already filtered and sorted list.
	 */
	private FavoriteManager(final NozaLayout layout, ArrayList<Favorite> favorites) {
		super(layout, false);
		frame.title.setText(R.string.myfavorite);
		mFavorites = favorites;
		noHistory = new NothingHint(context, R.string.no_favorite);
		frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The no-favorites hint lives in the header and is shown only while the list is empty.
		frame.header.setVisibility(mFavorites.size() > 0 ? View.GONE : View.VISIBLE);
		listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);
		listView.setBackgroundColor(Skin.BG);
		listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
		listView.setDividerHeight(1);
		// The selector is transparent because rows draw their own pressed background through
		// TouchListener.setBg.
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mFavorites.size();
			}

			@Override
			public Object getItem(int index) {
				// Returns the position, not the favorite; getView reads mFavorites itself.
				return index;
			}

			@Override
			public long getItemId(int index) {
				return index;
			}

			@Override
			public View getView(int index, View view, ViewGroup arg2) {
				// A non-null view is a recycled FavoriteItemView from this adapter, so it is
				// rebound with set rather than rebuilt.
				if (view == null) {
					view = new FavoriteItemView();
				}
				final Favorite item = mFavorites.get(index);
				((FavoriteItemView) view).set(item, new Runnable() {
					public void run() {
						FileListeners.popup(layout, item.url);
					}
				}, new Storage.OnMotionEvent() {
					public void run(MotionEvent event) {
						final MenuList listLayout = new MenuList(context);
						listLayout.addLine(R.string.delete, new Runnable() {
							public void run() {
								Custom.hide(context);
								if (item != null) {
									final String url = "http://feedback.app.example/favorite/remove.php?fid=" + item.id + "&" + upLayout.user.getUrlArgu();
									// The item is removed and the empty hint updated only in the
									// runnable given to exec after the remove request.
									upLayout.exec(url, new Runnable() {
										public void run() {
											mFavorites.remove(item);
											adapter.notifyDataSetChanged();
											frame.header.setVisibility(mFavorites.size() > 0 ? View.GONE : View.VISIBLE);
										}
									});
								}
							}
						});
						Custom.show(listLayout);
					}
				});
				return view;
			}
		};
		listView.setAdapter(adapter);
		frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Records an analytics event each time the list dialog is built.
		MobclickAgent.onEvent(getContext(), "feature_favorite");
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				System.gc();
			}
		});
	}

	private final NothingHint noHistory;
	private final ListView listView;
	private final BaseAdapter adapter;

	/**
	 * A row with a 72-unit icon on the left and a column of title, content, and date beside the
	 * star rating. It uses the dialog's context and upLayout.
	 */
	private class FavoriteItemView extends LinearLayout {

		public final ImageView icon;
		public final TextView title;
		public final TextView content;
		public final TextView date;
		public final RatingView star;

		@SuppressWarnings("deprecation")
		public FavoriteItemView() {
			super(context);
			this.icon = new ImageView(context);
			final LinearLayout info = new LinearLayout(context);
			info.setBackgroundColor(Color.TRANSPARENT);
			info.setOrientation(LinearLayout.VERTICAL);
			info.setGravity(Gravity.CENTER_VERTICAL);
			info.setPadding(Noza.scale(10), 0, 0, 0);
			{
				title = new TextView(context);
				title.setTextColor(Skin.COLOR);
				title.setBackgroundColor(Color.TRANSPARENT);
				title.setTextSize(15);
				title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
				{
					content = new TextView(context);
					content.setTextColor(Skin.COLOR);
					content.setBackgroundColor(Color.TRANSPARENT);
					content.setTextSize(13);
					date = new TextView(context);
					date.setTextColor(Skin.COLOR_DARK);
					date.setBackgroundColor(Color.TRANSPARENT);
					date.setTextSize(10);
					date.setSingleLine(true);
					star = new RatingView(context, 0, 20, false, null);
					// Tapping the stars opens a rating dialog that starts at the current rating
					// and sends the chosen value to the server.
					star.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							new RatingDialog(upLayout, star.getRating(), new Storage.IntRunnable() {
								@Override
								public void run(final int rating) {
									// item is read when the rating is chosen, so a recycled row
									// rates the favorite it currently shows.
									if (item != null) {
										final String url = "http://feedback.app.example/favorite/rating.php?fid=" + item.id + "&star=" + rating + "&"
												+ upLayout.user.getUrlArgu();
										upLayout.exec(url, new Runnable() {
											@Override
											public void run() {
												// The favorite's star changes and the list is
												// re-sorted, so the row can move to a new position
												// after a rating.
												item.star = rating;
												Collections.sort(mFavorites, new Favorite.CompratorForFavoriteItem());
												adapter.notifyDataSetChanged();
											}
										});
									}
								}
							});
						}
					});
					final LinearLayout ending = new LinearLayout(context);
					ending.setOrientation(LinearLayout.HORIZONTAL);
					ending.setGravity(Gravity.CENTER_VERTICAL);
					// The date takes the remaining width (weight 1), and the stars keep their own
					// width at the end.
					ending.addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					ending.addView(star, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					info.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					info.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					info.addView(ending, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			final int padding = Noza.scale(15);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(padding, padding, padding, padding);
			this.setBackgroundColor(Skin.BG);
			addView(icon, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(72)));
			addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			// Taps and long presses go to the handlers stored by set; before the first bind both
			// are null and the touches do nothing.
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				public void run() {
					if (runnable != null) {
						runnable.run();
					}
				}
			}, new Storage.OnMotionEvent() {
				public void run(MotionEvent event) {
					if (longPressRunnable != null) {
						longPressRunnable.run(event);
					}
				}
			}).setBg(Skin.BG, Skin.BG_PRESSED));
		}

		/**
		 * These three fields are replaced on every rebind in set.
		 */
		private Runnable runnable = null;
		private Storage.OnMotionEvent longPressRunnable = null;
		private Favorite item = null;

		@SuppressWarnings("deprecation")
		public void set(Favorite item, Runnable runnable, Storage.OnMotionEvent longPressRunnable) {
			this.item = item;
			// Captured so the asynchronous icon load can tell whether the row was rebound to
			// another favorite in the meantime.
			final Favorite boundItem = item;
			final String favicon = item.icon.trim().toLowerCase();
			// http and https icons show a gray placeholder while CachableImage fills the per-user
			// cache file, and the bitmap is applied later. Any other icon is loaded at once
			// through Drawables.getDrawable, with the favicon drawable as the fallback.
			if (favicon.startsWith("http://") || favicon.startsWith("https://")) {
				this.icon.setImageDrawable(new ColorDrawable(Color.GRAY));
				final String cachePath = Storage.getCachePath(item.icon, upLayout.user.id);
				new CachableImage(getContext(), upLayout.user.id).run(item.icon, cachePath, new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = Drawables.getBoundedBitmap(cachePath, Profile.PHOTO_BOUNDS);
						if (bitmap != null) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The icon is set only if the row still shows the same
									// favorite; otherwise a recycled row could show another
									// favorite's icon.
									if (FavoriteItemView.this.item == boundItem) {
										icon.setImageBitmap(Drawables.getBoundedBitmap(cachePath, Profile.PHOTO_BOUNDS));
									}
								}
							});
						}
					}
				});
			} else {
				this.icon.setImageDrawable(Drawables.getDrawable(getContext(), item.icon,
						getContext().getResources().getDrawable(R.drawable.favicon)));
			}
			// The title is hidden when it is null or blank, while content and date are set as they
			// are.
			if (item.title != null && item.title.trim().length() != 0) {
				title.setText(item.title);
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.GONE);
			}
			content.setText(item.content);
			date.setText(item.date);
			star.setRating(item.star);
			this.runnable = runnable;
			this.longPressRunnable = longPressRunnable;
		}

	}

}
