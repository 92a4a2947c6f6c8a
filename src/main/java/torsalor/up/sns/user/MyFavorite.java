/*
 * Shows the user's server-stored favorites in a list dialog, and lets the user open, rate or
 * delete each one; a static helper also adds new favorites. loadItems fetches lines from the list
 * endpoint, parses each into a Favorite, drops unusable entries, sorts them with
 * CompratorForFavoriteItem and refreshes the list. getItemView binds each Favorite into a reused
 * FavoriteItemView. The mFavorites list is shared by loading, deletion and rating, and each change
 * to it is followed by a list refresh. Tapping an item either opens its URL or, when a selection
 * callback was given, dismisses the dialog and hands the item over.
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.RatingDialog;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.RatingView;

public class MyFavorite extends UpListDialog{
	
	/**
	 * When non-null, a tap dismisses the dialog and passes the Favorite here instead of opening
	 * its URL; open() passes null, so it always opens URLs.
	 */
	private final OnFavoriteSelected onFavoriteSelected;
	
	public static void open(UpLayout upLayout){
		new MyFavorite(upLayout, null);
	}
	
	public MyFavorite(UpLayout upLayout, OnFavoriteSelected onFavoriteSelected) {
		super(upLayout, R.string.nofavorite, false, false, false);
		this.onFavoriteSelected = onFavoriteSelected;
		mFavorites = new ArrayList<Favorite>();
		frame.title.setText(R.string.myfavorite);
		MobclickAgent.onEvent(getContext(),"feature_favorite");
		list.refreshData(150);
	}
	
	/**
	 * Backs getItemCount and getItemView; it is replaced wholesale on each load and edited in
	 * place by the delete and rating callbacks.
	 */
	private final ArrayList<Favorite> mFavorites;
	
	@Override
	public int getItemCount() {
		return mFavorites.size();
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// Recycled views are rebound completely by set(), which also installs a fresh touch
		// listener, so no handlers from the previous row remain.
		if (convertView==null) convertView = new FavoriteItemView();
		final Favorite item = mFavorites.get(position);
		((FavoriteItemView)convertView).set(item, new Runnable(){
			public void run() {
				if (onFavoriteSelected != null) {
					dismiss();
					onFavoriteSelected.run(item);
				} else {
					Url.open(upLayout, item.url);
				}
			}
		}, new Utils.OnMotionEvent(){
			public void run(MotionEvent event) {
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.delete, new Runnable(){
					@Override
					public void run() {
						Menu.hide(context);
						if (item==null) return;
						Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
							@Override
							public void run() {
								// The host placeholder is swapped for the user's domain; the local
								// removal happens only inside the callback given to Network.exec,
								// so the row stays until that request's callback runs.
								Network.exec(upLayout.user, "http://domain.service.example/favorite/remove.php".replace("domain", upLayout.user.domain)+"?fid="+item.id+"&"+upLayout.user.getUrlArgu(), new Runnable(){
									@Override
									public void run() {
										mFavorites.remove(item);
										list.refreshData(-1);
									}
								});
							}
						}, null);
					}
				});
				Menu.show(menu);
			}
		});
		return convertView;
	}
	
	@Override
	protected void loadItems(int loadMode) {
		// cache=false is sent with the user's URL arguments on every load, whatever loadMode is.
		final String url = "http://domain.service.example/favorite/list.php".replace("domain", upLayout.user.domain)+"?cache=false&"+upLayout.user.getUrlArgu();
		Network.getLines(upLayout.user, url, new Utils.StringRunnable(){
			@Override
			public void run(String rtn) {
				// The error text goes to the list's error display; mFavorites is left as it was.
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable(){
			@Override
			public void run(ArrayList<String> lines) {
				// Entries without an id cannot be removed or rated, and entries without a url
				// cannot be opened, so both kinds are skipped.
				mFavorites.clear();
				for (int i=0; i<lines.size(); i++) {
					Favorite item = new Favorite(lines.get(i));
					if (item.id==null || item.id.equals("")) continue;
					if (item.url==null || item.url.equals("")) continue;
					mFavorites.add(item);
				}
				Collections.sort(mFavorites, new CompratorForFavoriteItem());
				Progress.hide(upLayout.getContext());
				// The header is visible only when no valid favorites remain after filtering.
				frame.header.setVisibility((mFavorites.size()>0)? View.GONE : View.VISIBLE);
				list.setHeaderLastUpdate();
				list.refreshList();
			}
		});
	}
	
	// Higher rating first; equal ratings are ordered newest first.
	public static class CompratorForFavoriteItem implements Comparator<Favorite> {
		@Override
		public int compare(Favorite f1, Favorite f2) {
			long diff;
			if (f2.star == f1.star) {
				diff = Utils.string2Timestamp(f2.date) - Utils.string2Timestamp(f1.date);
			} else {
				diff = f2.star - f1.star;
			}
			// The long difference is reduced to its sign rather than cast to int, so large
			// timestamp gaps cannot overflow; e.g. f1.star=4 and f2.star=2 gives diff=-2, returns
			// -1, and f1 sorts first.
			return (diff>0)? 1 : (diff==0)? 0 : -1;
		}
		@Override
		public boolean equals(Object obj) {
			return true;
		}
	}
	
	private class FavoriteItemView extends LinearLayout {
		public final ImageView icon;
		public final CnTextView title;
		public final CnTextView content;
		public final CnTextView date;
		public final RatingView star;
		/**
		 * Set by set(); the rating callback reads it when the rating is chosen, so it rates
		 * whichever Favorite the view currently shows.
		 */
		private Favorite item = null;
		public FavoriteItemView(){
			super(context);
			final int p = UpLayout.scale(15);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(p, p, p, p);
			setBackgroundColor(Skin.BG);
			icon = new ImageView(context);
			LinearLayout right = new LinearLayout(context);
			right.setBackgroundColor(Color.TRANSPARENT);
			right.setOrientation(VERTICAL);
			right.setGravity(Gravity.CENTER_VERTICAL);
			right.setPadding(UpLayout.scale(10), 0, 0, 0);
			title = new CnTextView(context);
			title.setTextColor(Skin.COLOR);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(15);
			title.setBold(true);
			content = new CnTextView(context);
			content.setTextColor(Skin.COLOR);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(13);
			date = new CnTextView(context);
			date.setTextColor(Skin.COLOR_DARK);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(10);
			date.setSingleLine(true);
			star = new RatingView(context, 0, 20, false, null);
			star.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					new RatingDialog(upLayout, star.getRating(), new Utils.IntRunnable(){
						@Override
						public void run(final int rating) {
							if (item==null) return;
							Network.exec(upLayout.user, "http://domain.service.example/favorite/rating.php".replace("domain", upLayout.user.domain)+"?fid="+item.id+"&star="+rating+"&"+upLayout.user.getUrlArgu(), new Runnable(){
								@Override
								public void run() {
									// The star is updated locally after the request callback, and
									// the list is re-sorted because rating is the primary sort
									// key.
									item.star = rating;
									Collections.sort(mFavorites, new CompratorForFavoriteItem());
									list.refreshData(-1);
								}
							});
						}
					});
				}
			});
			LinearLayout last = new LinearLayout(context);
			last.setOrientation(HORIZONTAL);
			last.setGravity(Gravity.CENTER_VERTICAL);
			last.setPadding(0, UpLayout.scale(5), 0, 0);
			last.addView(date, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			last.addView(star, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			right.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			right.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			right.addView(last, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The icon is a fixed 72-unit square scaled by UpLayout.scale; the text column takes
			// the remaining width through weight 1.
			addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(72), UpLayout.scale(72)));
			addView(right, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
		public void set(Favorite item, final Runnable runnable, final Utils.OnMotionEvent longPressRunnable){
			this.item = item;
			// http and https icons show a gray placeholder while Cacher loads the image; any other
			// value is resolved by Drawables, with the favicon resource as fallback.
			String check = item.icon.trim().toLowerCase();
			if (check.startsWith("http://") || check.startsWith("https://")) {
				icon.setImageDrawable(new ColorDrawable(Color.GRAY));
				Cacher.setRectIcon(upLayout.user, icon, item.icon);
			} else {
				icon.setTag(null);
				icon.setImageDrawable(Drawables.getDrawable(getContext(), item.icon, Drawables.getDrawable(getContext(), R.drawable.favicon)));
			}
			// A title that is null, blank or the literal text "null" in any case (e.g. " NULL ")
			// hides the view; content is handled the same way.
			if (item.title==null || item.title.trim().length()==0 || item.title.trim().equalsIgnoreCase("null")) {
				title.setVisibility(GONE);
			} else {
				title.setText(item.title);
				title.setVisibility(VISIBLE);
			}
			if (item.content==null || item.content.trim().length()==0 || item.content.trim().equalsIgnoreCase("null")) {
				content.setVisibility(GONE);
			} else {
				content.setText(item.content);
				content.setVisibility(VISIBLE);
			}
			date.setText(item.date);
			star.setRating(item.star);
			// A tap runs the open-or-select runnable, and the motion-event callback shows the
			// delete menu.
			this.setOnTouchListener(new TouchListener(this, runnable, longPressRunnable).setBg(Skin.BG, Skin.BG_PRESSED));
		}
	}
	
	public static void addFavorite(UpLayout upLayout, String url, String title, String content, String icon) {
		final Context context = upLayout.context;
		icon = icon.trim();
		if (!(icon.startsWith("http://")||icon.startsWith("resource://"))) {
			Alert.alert(context, "Illegal icon path.");
			return;
		}
		// Each field is encoded with Encode.encode; the Favorite constructor reverses this with
		// Encode.decode when the list is read back.
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("icon", Encode.encode(icon));
		post.put("url", Encode.encode(url));
		post.put("title", Encode.encode(title));
		post.put("content", Encode.encode(content));
		Uploader.getBasicUploader(context, new Utils.StringRunnable(){
			@Override
			public void run(final String rtn) {
				((Activity)context).runOnUiThread(new Runnable(){				
					public void run() {
						Progress.hide(context);
						// A null reply shows the generic send error; "_OK_Added" shows "Added";
						// any other reply is shown as it is.
						if (rtn==null) {
							Alert.toast(context, R.string.error_send);
						} else if (!rtn.startsWith("_OK_")) {
							Alert.toast(context, rtn);
						} else {
							Alert.toast(context, rtn.substring("_OK_".length()));
						}
					}
				});
			}
		}).start(post, null, "http://domain.service.example/favorite/add.php".replace("domain", upLayout.user.domain)+"?"+upLayout.user.getUrlArgu(), null, true);
	}
	
	public static class Favorite {
		public String id = null;
		public String icon = null;
		public String url = null;
		public String title = null;
		public String content = null;
		public String date = null;
		public int star = 0;
		/**
		 * Parses a line of ";"-separated key=value pairs such as "id=7;url=...;star=3"; missing
		 * keys leave fields null and star at 0, and only date and star skip decoding, with star
		 * falling back to 0 when unparsable.
		 */
		public Favorite(String line){
			if (line==null) return;
			HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if (map==null) return;
			if (map.containsKey("id")) id = Encode.decode(map.get("id"));
			if (map.containsKey("icon")) icon = Encode.decode(map.get("icon"));
			if (map.containsKey("url")) url = Encode.decode(map.get("url"));
			if (map.containsKey("title")) title = Encode.decode(map.get("title"));
			if (map.containsKey("content")) content = Encode.decode(map.get("content"));
			if (map.containsKey("date")) date = map.get("date");
			if (map.containsKey("star")) star = Utils.getInt(map.get("star"), 0);
		}
	}

	/**
	 * Callback used by the constructor's caller to receive the chosen Favorite instead of opening
	 * its URL.
	 */
	public static abstract class OnFavoriteSelected {
		public abstract void run(Favorite item);
	}
}
