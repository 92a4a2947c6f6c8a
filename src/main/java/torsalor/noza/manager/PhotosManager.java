/*
 * Shows a dialog listing photo entries from a manager endpoint in a paged, pull-to-refresh list,
 * each row showing a thumbnail and the entry's userid. PhotosManager builds the dialog and
 * schedules the first fetch, PhotosManagerListFrame lays a go-to-top button over the list, and
 * PhotosManagerList owns the data. The list's backing photos list and its soft-reference bitmap
 * cache are shared by the adapter, which reads them while binding rows, and by loadMore, which
 * replaces or extends them from the server. Row actions can open the full image, the owner's
 * profile, or delete the entry on the server and then locally.
 */
package torsalor.noza.manager;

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
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.sns.ListOfLastLogin;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.Photos;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.PLA_AbsListView;
import torsalor.up.standard.layout.PulldownRefreshListViewX;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.SurpriseCover;

public class PhotosManager extends UpDialog {

	public PhotosManager(final NozaLayout upLayout) {
		super(upLayout, false);
		frame.title.setText(R.string.photo_manager);

		final PhotosManagerListFrame list = new PhotosManagerListFrame(upLayout);
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Deferred by 150 ms, the first fetch uses mode 3 with getNewest true, so the footer shows
		// progress and any existing rows are replaced.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				list.list.loadMore(3, true);
			}
		}, 150);
	}

	public static class PhotosManagerListFrame extends FrameLayout {

		public final SurpriseCover surprise;
		public final PhotosManagerList list;

		public PhotosManagerListFrame(final NozaLayout upLayout) {
			super(upLayout.context);
			surprise = new SurpriseCover(upLayout.context);
			list = new PhotosManagerList(upLayout) {

				@Override
				public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					// The button appears only once the first visible index is 4 or more, and
					// pressing it scrolls back to position 0.
					if (firstVisibleItem > 3) surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							list.setSelection(0);
						}
					});
					else surprise.hideGoTop();
				}
			};
			this.setBackgroundColor(Skin.BG);
			this.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.addView(surprise, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public static class PhotosManagerList extends PulldownRefreshListViewX {

		final NozaLayout upLayout;
		final Context context;
		/**
		 * This is the single backing list for the adapter; loadMore fills it and the delete action
		 * removes from it.
		 */
		ArrayList<Photos.PhotoItem> photos;
		/**
		 * This maps a photo path to its decoded thumbnail. Soft references let the runtime reclaim
		 * bitmaps under memory pressure, so a lookup may find an entry whose bitmap is gone.
		 */
		HashMap<String, SoftReference<Bitmap>> imageCache;

		public final ListLoadMore loadMore;
		final BaseAdapter adapter;

		public PhotosManagerList(final NozaLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
			context = upLayout.context;
			photos = new ArrayList<Photos.PhotoItem>();
			imageCache = new HashMap<String, SoftReference<Bitmap>>();

			final int padding = Noza.scale(5);
			this.setPadding(padding, padding, padding, padding);
			this.setBackgroundColor(Skin.BG);
			this.setCacheColorHint(Color.TRANSPARENT);
			this.setFadingEdgeLength(0);
			this.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Pull-to-refresh fetches the newest page in mode 2, which shows no footer
					// progress and hides the refresh header on error.
					loadMore(2, true);
				}
			});

			loadMore = new ListLoadMore(context, new Runnable() {
				@Override
				public void run() {
					// The footer fetches the next older page in mode 3, appending after the last
					// loaded id.
					loadMore(3, false);
				}
			});
			this.addFooterView(loadMore);

			adapter = new BaseAdapter() {

				@Override
				public int getCount() {
					return photos.size();
				}

				@Override
				public Object getItem(int position) {
					return position;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					// A new row view is built only when there is no view to reuse; recycled views
					// are rebound below.
					if (convertView == null) {
						convertView = new ListOfLastLogin.UserItemView(context);
					}
					try {
						final Photos.PhotoItem item = photos.get(position);
						final ListOfLastLogin.UserItemView itemView = (ListOfLastLogin.UserItemView) convertView;
						itemView.line1.setVisibility(View.GONE);
						itemView.distance.setText(item.userid);

						boolean noImageCache = true;
						// A cache hit needs both a map entry and a bitmap the soft reference still
						// holds. An entry whose bitmap was reclaimed is removed so it is not
						// checked again.
						if (imageCache.containsKey(item.photo) == true && imageCache.get(item.photo) != null && imageCache.get(item.photo).get() != null) {
							noImageCache = false;
							itemView.setBitmap(imageCache.get(item.photo).get());
						} else {
							imageCache.remove(item.photo);
						}
						// The tag records which photo this possibly recycled view now shows. The
						// async callback checks it so a late download never paints over a row
						// rebound to another photo.
						itemView.setTag(item.photo);
						if (noImageCache == true) {
							itemView.setBitmap(null);
							// The photo path is URI-encoded into the thumbnail URL. The local
							// cache path is derived from that URL and the user id, and the file is
							// decoded at 240 once CachableImage runs the callback.
							final String url = "http://photo.service.example/thumbnail.php?path=" + Uri.encode(item.photo);
							final String cachePath = Storage.getCachePath(url, upLayout.user.id);
							new CachableImage(getContext(), upLayout.user.id).run(url, cachePath, new Runnable() {
								@Override
								public void run() {
									try {
										final Bitmap bitmap = Drawables.createBitmapByOrientation(cachePath, 240);
										if (bitmap != null) {
											imageCache.put(item.photo, new SoftReference<Bitmap>(bitmap));
											if (item.photo.equals(itemView.getTag())) itemView.setBitmap(bitmap);
										}
									} catch (Exception e) {
									}
								}
							});
						}

						// The listener takes two actions: the first opens the image viewer for
						// this photo, and the second receives the MotionEvent and shows a menu to
						// view the owner's profile or delete the photo.
						itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
							@Override
							public void run() {
								ImageViewer.view(upLayout, item.photo);
							}
						}, new Storage.OnMotionEvent() {
							@Override
							public void run(MotionEvent event) {
								final MenuList menu = new MenuList(context);
								menu.addLine(R.string.friend_view_details, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										UserProfile.open(upLayout, item.userid);
									}
								});
								menu.addLine(R.string.delete, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
											@Override
											public void run() {
												// Deletion is keyed by the item's id. Only after the
												// request's callback does the captured item leave
												// the local list and the adapter refresh.
												final String url = "http://photo.service.example/remove.php?" + upLayout.user.getUrlArgu() + "&photoid=" + item.id;
												Progress.show(context, context.getString(R.string.waiting));
												upLayout.exec(url, new Runnable() {
													@Override
													public void run() {
														Progress.hide(context);
														photos.remove(item);
														adapter.notifyDataSetChanged();
													}
												});
											}
										}, null);
									}
								});
								Menu.show(menu);
							}
						}).setBg(Color.TRANSPARENT, Color.LTGRAY));
					} catch (Exception e) {
						// Any failure while binding is shown as a toast, and the view is still
						// returned so the list keeps a row for this position.
						Alert.toast(upLayout.context, e.getLocalizedMessage());
					}
					return convertView;
				}
			};
			this.setAdapter(adapter);
		}

		/**
		 * Modes 1 and 2 show no footer progress; 0 and every other value do. With getNewest true,
		 * lastid is omitted and a successful result replaces the list. Otherwise, with 20 items
		 * loaded, lastid is the id of photos.get(19) and results are appended.
		 */
		public void loadMore(final int refreshMode, final boolean getNewest) {
			if (refreshMode == 0) loadMore.showProgress();
			else if (refreshMode == 1 || refreshMode == 2) {
				// modes 1 and 2 show no footer progress
			} else {
				loadMore.showProgress();
			}

			String url = "http://photo.service.example/manager.php?id=" + upLayout.user.id + "&sim_id=" + upLayout.user.sim_id;
			if (getNewest != true && photos.size() > 0) url += "&lastid=" + photos.get(photos.size() - 1).id;
			upLayout.getLines(url, new Storage.StringRunnable() {
				@Override
				public void run(String rtn) {
					// On error, mode 1 only toasts and mode 2 also hides the pull-refresh header.
					// Mode 0 and every other value also show the error in the footer.
					if (refreshMode == 0) {
						loadMore.showError(rtn);
						Alert.toast(upLayout.context, rtn);
					} else if (refreshMode == 1) {
						Alert.toast(upLayout.context, rtn);
					} else if (refreshMode == 2) {
						hideRefresh();
						Alert.toast(upLayout.context, rtn);
					} else {
						loadMore.showError(rtn);
						Alert.toast(upLayout.context, rtn);
					}
				}
			}, new Storage.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					try {
						// Both indicators are hidden whatever the mode, since the caller could
						// have started either one.
						hideRefresh();
						loadMore.hideProgress();
						if (getNewest == true) photos.clear();
						for (int i = 0; i < lines.size(); i++) {
							final Photos.PhotoItem item = new Photos.PhotoItem(lines.get(i));
							// Lines that parse without an id, userid or photo are skipped, so the
							// adapter never binds a row missing the fields it reads.
							if (item.id != null && item.userid != null && item.photo != null) {
								photos.add(item);
							}
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			});
		}
	}
}
