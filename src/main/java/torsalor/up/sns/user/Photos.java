/*
 * Shows one user's photos as a scrolling grid-style list of cards. PhotoList fetches a line-based
 * listing from the photo service, parses each line into a PhotoItem, sorts them with
 * CompratorForPhotoItem and binds each one to a recycled PhotoItemView. Photos puts that list
 * under a SurpriseCover that offers a go-to-top button. PhotoList owns the photos list and a
 * soft-reference bitmap cache that all its item views share. When the shown userid equals the
 * signed-in user's id, cards also offer delete, set-cover and rating actions. Each of these
 * updates photos locally after the server call succeeds, re-sorts and notifies the adapter.
 */
package torsalor.up.sns.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.GifViewer;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.RatingDialog;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.PLA_AbsListView;
import torsalor.up.standard.layout.PulldownRefreshListViewX;
import torsalor.up.standard.layout.RatingView;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.SurpriseCover;

/**
 * Stacks the list and the cover in one frame, with the cover added last so its go-to-top button
 * draws above the list.
 */
public class Photos extends FrameLayout {
	
	public final PhotoList list;
	public final SurpriseCover surprise;
	
	@SuppressLint({ "NewApi", "UseSparseArrays" })
	public Photos(final NozaLayout upLayout, final String userid, final Runnable onLoad) {
		super(upLayout.context);
		surprise = new SurpriseCover(upLayout.context);
		list = new PhotoList(upLayout, userid, onLoad) {
    		@Override
    		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    			// The button appears once the first visible row index passes 3, meaning from the
    			// fifth row onward, and is hidden again above that.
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
		this.addView(list, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.addView(surprise, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Waits 300 ms, then reloads through the footer (mode 3). The no-argument Handler binds to the
	 * calling thread's Looper, so this must be called on a thread that has one, such as the UI
	 * thread.
	 */
	public void refresh() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				list.loadMore(3);
			}
		}, 300);
	}
	
	public boolean isEmpty() {
		return (list.photos.size() == 0);
	}
	
	/**
	 * Because photos is kept sorted, this is the path of the highest-order photo, the one the
	 * owner sees labelled as cover.
	 */
	public String getFirst() {
		return isEmpty() ? null : list.photos.get(0).photo;
	}
	
	// Sorts by order descending, then by numeric id descending.
	public static class CompratorForPhotoItem implements Comparator<PhotoItem> {
		/**
		 * Example: with orders 6 and 5, diff = 5 - 6 = -1, so the order-6 item comes first. With
		 * equal orders and ids "12" and "30", diff = 30 - 12 = 18 > 0, so id 30 comes first. An id
		 * that is not numeric counts as 0. The result is reduced to -1, 0 or 1.
		 */
		@Override
		public int compare(PhotoItem f1, PhotoItem f2) {
			long diff = 0;
			if (f1.order == f2.order) {
				diff = Utilities.getInt(f2.id, 0) - Utilities.getInt(f1.id, 0);
			} else {
				diff = f2.order - f1.order;
			}
		    return (diff > 0) ? 1 : ((diff == 0) ? 0 : -1);
		}
		@Override
		public boolean equals(Object other) { return true; }
	}
	
	public static class PhotoList extends PulldownRefreshListViewX {
		
		private final NozaLayout upLayout;
		private final Context context;
		private final String userid;
		private final Runnable onLoad;
		public ArrayList<PhotoItem> photos;
		private final ListLoadMore loadMore;
		private final BaseAdapter adapter;
		/**
		 * Keyed by photo path. Soft references let the garbage collector reclaim bitmaps, and
		 * set() drops entries whose bitmap has been cleared.
		 */
		private HashMap<String, SoftReference<Bitmap>> imageCache;
		
		public PhotoList(final NozaLayout upLayout, final String userid, final Runnable onLoad) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.onLoad = onLoad;
			this.userid = userid;
			this.photos = new ArrayList<PhotoItem>();
			this.imageCache = new HashMap<String, SoftReference<Bitmap>>();
			this.setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(5), Noza.scale(5));
			this.setBackgroundColor(Skin.BG);
			this.setCacheColorHint(Color.TRANSPARENT);
			this.setFadingEdgeLength(0);
			// Pull-down uses mode 2, so its progress is shown by the refresh header rather than
			// the footer.
			this.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadMore(2);
				}
			});
			// Tapping the footer reloads in footer mode, which also makes it the retry path after
			// an error.
			this.loadMore = new ListLoadMore(context, new Runnable() {
				@Override
				public void run() {
					loadMore(3);
				}
			});
			this.addFooterView(loadMore);
			this.adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return photos == null ? 0 : photos.size();
				}
				@Override
				public Object getItem(int position) { return position; }
				@Override
				public long getItemId(int position) { return position; }
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// Recycled views are reused as they are, and set() rebinds every visible part
					// for the new position.
					if (convertView == null) convertView = new PhotoItemView();
					try {
						((PhotoItemView) convertView).set(photos.get(position), position);
					} catch (Exception e) {
						Alert.toast(upLayout.context, e.getLocalizedMessage());
					}
					return convertView;
				}
			};
			this.setAdapter(adapter);
		}
		
		/**
		 * Mode 3 shows progress in the footer, and any other mode relies on the pull-down header.
		 * Every successful call replaces the whole list instead of appending to it.
		 */
		final void loadMore(final int mode) {
			if (mode == 3) {
				loadMore.showProgress();
				loadMore.setVisibility(View.VISIBLE);
			}
			
			final String url = "http://photo.sample.example/all.php?id=" + userid;
			upLayout.getLines(url, new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					// In footer mode the error text stays in the visible footer so it can be
					// tapped to retry. Otherwise the footer is hidden, the refresh header is
					// closed and the error is toasted.
					if (mode == 3) {
						loadMore.showError(rtn);
						loadMore.setVisibility(View.VISIBLE);
					} else {
						loadMore.setVisibility(View.GONE);
						hideRefresh();
						Alert.toast(upLayout.context, rtn);
					}
				}
			}, new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					photos.clear();
					PhotoItem eachPhoto;
					for (int i = 0; i < lines.size(); i++) {
						eachPhoto = new PhotoItem(lines.get(i));
						// Lines that lack an id, userid or photo are dropped.
						if (eachPhoto.id != null && eachPhoto.userid != null && eachPhoto.photo != null) {
							photos.add(eachPhoto);
						}
					}
					Collections.sort(photos, new CompratorForPhotoItem());
					if (mode == 3) {
						loadMore.setVisibility(View.GONE);
					} else {
						hideRefresh();
					}
					adapter.notifyDataSetChanged();
					// Runs after the adapter is notified, so the callback already sees the new,
					// sorted list.
					if (onLoad != null) onLoad.run();
				}
			});
		}
		
		private class PhotoItemView extends FrameLayout {
			/**
			 * Width of one of three columns, after removing a scaled 40 from the screen width. If
			 * Noza.scale(40) gives 120 on a 1080-wide screen, w = 960 / 3 = 320.
			 */
			final int w = (Noza.screenWidth - Noza.scale(40)) / 3;
			public final ImageView icon;
			public final RatingView star;
			public final CnTextView cover;
			/**
			 * Reassigned on every set(), so a star click always acts on the item currently bound
			 * to this recycled view.
			 */
			Runnable onRatingClick = null;
			
			@SuppressLint("RtlHardcoded")
			public PhotoItemView() {
				super(context);
				
				final int margin = Noza.scale(5);
				final int padding = Noza.scale(10);
				
				this.setBackgroundColor(Color.TRANSPARENT);
				this.setPadding(margin, margin, margin, margin);
				
				final Border border = new Border(context, Skin.LINE);
				border.setBackgroundColor(Color.WHITE);
				border.setOrientation(LinearLayout.VERTICAL);
				
				icon = new ImageView(context);
				icon.setImageResource(R.drawable.sign_blank);
				
				star = new RatingView(context, 0, 20, false, null);
				star.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onRatingClick != null) onRatingClick.run();
					}
				});
				star.setVisibility(View.GONE);
				star.setPadding(padding, margin, padding, margin);
				
				cover = new CnTextView(context);
				cover.setTextColor(Skin.COLOR);
				cover.setTextSize(14);
				cover.setBold(true);
				cover.setText(R.string.user_cover);
				cover.setVisibility(View.GONE);
				cover.setPadding(padding, margin, padding, margin);
				
				border.addView(icon, new LinearLayout.LayoutParams(w, w));
				border.addView(cover);
				border.addView(star);
				this.addView(border, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			
			/**
			 * The photo path is stored as the tag first, so that image loads started for an
			 * earlier item can see that the view was rebound.
			 */
			final void set(final PhotoItem item, final int position) {
				
				this.setTag(item.photo);
				// On a cache hit the bitmap is shown at once, and an entry whose soft reference
				// was cleared is dropped and fetched again.
				if (imageCache.containsKey(item.photo)) {
					SoftReference<Bitmap> softReference = imageCache.get(item.photo);
					Bitmap bitmap = softReference.get();
					if (bitmap != null) {
						setBitmap(bitmap);
					} else {
						imageCache.remove(item.photo);
						loadImage(item.photo);
					}
				} else {
					loadImage(item.photo);
				}
				
				// Viewers who are not the owner see neither the rating nor the cover label.
				if (!upLayout.user.id.equals(userid)) {
					star.setVisibility(View.GONE);
					cover.setVisibility(View.GONE);
				} else {
					// After sorting, row 0 holds the highest order and is labelled as cover, while
					// every other row shows its order as a star rating.
					if (position == 0) {
						star.setVisibility(View.GONE);
						cover.setVisibility(View.VISIBLE);
					} else {
						star.setRating(item.order);
						star.setVisibility(View.VISIBLE);
						cover.setVisibility(View.GONE);
					}
				}
				
				// The first action opens a viewer. It gathers all paths so ImageViewer can page
				// from this position, while a GIF opens alone in GifViewer. The owner-only menu is
				// passed as null for other viewers.
				this.setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						final ArrayList<String> photoList = new ArrayList<String>();
						for (int i = 0; i < photos.size(); i++) {
							photoList.add(photos.get(i).photo);
						}
						if (!Storage.isGif(item.photo)) {
							ImageViewer.view(upLayout, photoList, position, true);
						} else {
							GifViewer.view(upLayout, item.photo);
						}
					}
				}, !(upLayout.user.id.equals(userid)) ? null : new Storage.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						// Ownership is checked again when the event fires, not only when the
						// listener was built.
						if (upLayout.user.id.equals(userid)) {
							MenuList menu = new MenuList(context);
							menu.addLine(R.string.delete, new Runnable() {
								@Override
								public void run() {
									Menu.hide(context);
									Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
										@Override
										public void run() {
											final String url = "https://photo.sample.example/remove.php?" +
													upLayout.user.getUrlArgu() + "&photoid=" + item.id;
											Progress.show(context, context.getString(R.string.waiting));
											upLayout.exec(url, new Runnable() {
												@Override
												public void run() {
													Progress.hide(context);
													imageCache.remove(item.photo);
													// Removal finds the item by id through
													// PhotoItem.equals.
													photos.remove(item);
													adapter.notifyDataSetChanged();
													if (onLoad != null) onLoad.run();
												}
											});
										}
									}, null);
								}
							});
							menu.addLine(R.string.hint_photo_setcover, new Runnable() {
								@Override
								public void run() {
									Menu.hide(context);
									Progress.show(context, context.getString(R.string.waiting));
									final String url = "https://photo.sample.example/setOrder.php?" +
											upLayout.user.getUrlArgu() + "&photoid=" + item.id + "&mode=cover";
									upLayout.exec(url, new Runnable() {
										@Override
										public void run() {
											Progress.hide(context);
											// The cover gets an order above all others, which are capped at 5.
											for (int i = 0; i < photos.size(); i++) {
												PhotoItem pi = photos.get(i);
												// Example: orders 6, 3 and 5 become 5, 3 and 5, then
												// the chosen item gets 6 and sorts first.
												if (pi.order > 5) pi.order = 5;
											}
											item.order = 6;
											Collections.sort(photos, new CompratorForPhotoItem());
											adapter.notifyDataSetChanged();
										}
									});
								}
							});
							Menu.show(menu);
						}
					}
				}).setBg(Color.TRANSPARENT, Color.LTGRAY));
				
				// Only the owner gets a rating action. Other viewers get null, so star clicks do
				// nothing.
				onRatingClick = !(upLayout.user.id.equals(userid)) ? null : new Runnable() {
					@Override
					public void run() {
						if (upLayout.user.id.equals(userid)) {
							// Opens the dialog at the item's current order, and the chosen order
							// is applied locally only after the server call succeeds.
							new RatingDialog(
									upLayout, item.order, new Storage.IntRunnable() {
								@Override
								public void run(final int order) {
									Progress.show(context, context.getString(R.string.waiting));
									final String url = "https://photo.sample.example/setOrder.php?" +
											upLayout.user.getUrlArgu() + "&photoid=" + item.id +
											"&mode=set&order=" + order;
									upLayout.exec(url, new Runnable() {
										@Override
										public void run() {
											Progress.hide(context);
											item.order = order;
											Collections.sort(photos, new CompratorForPhotoItem());
											adapter.notifyDataSetChanged();
										}
									});
								}
							});
						}
					}
				};
			}
			
			/**
			 * Builds a thumbnail URL with the path URI-encoded and a cache file path derived from
			 * that URL and the user id. The callback decodes the cached file.
			 */
			private void loadImage(final String path) {
				final String url = "http://photo.sample.example/thumbnail.php?path=" + Uri.encode(path);
				final String cache = Storage.getCachePath(url, upLayout.user.id);
				this.setTag(path);
				new CachableImage(this.getContext(), upLayout.user.id).run(url, cache, new Runnable() {
					@Override
					public void run() {
						// Skip if this view has been recycled for another photo meanwhile.
						if (path.equals(PhotoItemView.this.getTag())) {
							try {
								final Bitmap bitmap = Drawables.createBitmapByOrientation(cache, 240);
								// A file that cannot be decoded shows the blank placeholder and is
								// not cached.
								if (bitmap == null) {
									icon.setImageResource(R.drawable.sign_blank);
								} else {
									imageCache.put(path, new SoftReference<Bitmap>(bitmap));
									setBitmap(bitmap);
								}
							} catch (Exception e) {}
						}
					}
				});
			}
			
			/**
			 * Posts to the UI thread because it can be reached from the load callback. The cast
			 * requires this view to have been built with an Activity context.
			 */
			final void setBitmap(final Bitmap bitmap) {
				if (bitmap != null) {
					((Activity) this.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Scales the height to keep the aspect ratio at width w. Example: a
							// 240x480 bitmap at w = 320 gives 480 / (240 / 320) = 480 / 0.75 =
							// 640.
							final int h = Math.round(bitmap.getHeight() / ((float) bitmap.getWidth() / w));
							icon.setLayoutParams(new LinearLayout.LayoutParams(w, h));
							icon.setImageBitmap(bitmap);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Parsed from one listing line of key=value pairs separated by ";". Keys that are missing
	 * leave their field null, or 0 for order, and an order that is not an integer also becomes 0.
	 */
	public static class PhotoItem {
		public String id = null;
		public String userid = null;
		public String photo = null;
		public int order = 0;
		public String add_date = null;
		public PhotoItem(String line) {
			final HashMap<String, String> map = Utilities.string2map(line, ";", "=", false);
			if (map.containsKey("id")) {
				id = map.get("id");
			}
			if (map.containsKey("userid")) {
				userid = map.get("userid");
			}
			if (map.containsKey("photo")) {
				photo = map.get("photo");
			}
			if (map.containsKey("order")) {
				order = Utilities.getInt(map.get("order"), 0);
			}
			if (map.containsKey("add_date")) {
				add_date = map.get("add_date");
			}
		}
		
		@Override
		public boolean equals(Object item) {
			// Two items are equal when their ids match, and an item with a null id equals nothing.
			if (id == null || item == null || (!(item instanceof PhotoItem))) return false;
			return id.equals(((PhotoItem) item).id);
		}
	}
}
