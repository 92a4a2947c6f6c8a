/*
 * Shows one user's photo album in a flow dialog. Each server line is parsed into a PhotoItem, and
 * the list is sorted by order and then by id. The constructor fixes whose album it is, and that
 * choice gates adding, cover, rating and, together with canManage, deleting. The flow calls
 * loadItems, which finds the owner's domain, and loadPhotos then fills the shared photos list that
 * getItemCount and getItemView read. Each PhotoItemView loads a thumbnail through flow.bitmapCache
 * or Cacher. Menu and rating actions call the server, then change the same list, re-sort it and
 * refresh the flow.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.UserItem;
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
import torsalor.up.util.dialog.UpFlowDialog;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.GifViewer;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Border;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.RatingView;

public class UserPhotos extends UpFlowDialog {

	/**
	 * Shared by the grid, the sort calls and every menu action; removals depend on
	 * PhotoItem.equals comparing ids.
	 */
	private final ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
	private final String userid;
	/**
	 * Set only for the user's own album, and run after each load and each delete so the header and
	 * the empty-album prompt follow the list size.
	 */
	private final Runnable onLoad;
	
	public UserPhotos(final UpLayout upLayout, String userid, final Runnable onDismiss) {
		super(upLayout, 3, R.string.nophoto, false);
		// A null id, or the user's own id, collapses to upLayout.user.id, so the later equals
		// checks against the user's id decide ownership.
		this.userid = (userid == null || userid.equals(upLayout.user.id)) ? upLayout.user.id : userid;
		final boolean isMine = this.userid.equals(upLayout.user.id);
		
		onLoad = isMine ? new Runnable() {
			public void run() {
				if (photos.size() == 0) {
					frame.header.setVisibility(View.VISIBLE);
					// An empty own album passes addPhoto as the alert's callback, so the prompt
					// leads straight to the image picker.
					Alert.alert(context,context.getString(R.string.photoclub_cfm_alert),new Runnable() {
						public void run() {
							addPhoto();
						}
					});
				} else {
					frame.header.setVisibility(View.GONE);
				}
			}
		} : null;
		
		frame.title.setText(R.string.photo);
		MobclickAgent.onEvent(getContext(), "feature_photos");
		
		frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
		if (isMine) frame.titleLayout.setMenu(new Runnable() {
			public void run() {
				addPhoto();
			}
		});
		
		// For the user's own album the user is synced before refreshSign and the caller's
		// onDismiss run; for other albums onDismiss is not called.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				if (isMine) {
					upLayout.user.sync(new Runnable() {
						public void run() {
							upLayout.refreshSign();
							if (onDismiss != null) onDismiss.run();
						}
					}, null);
				}
				flow.destroy();
				System.gc();
			}
		});
		flow.refreshData(150);
	}
	
	public UserPhotos(UpLayout upLayout, Runnable onDismiss) {
		this(upLayout, null, onDismiss);
	}
	
	@Override
	protected int getItemCount() { return photos.size(); }
	
	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		// Views are reused; set failures are shown as a toast so one bad item does not break the
		// grid.
		if (convertView == null) convertView = new PhotoItemView();
		try {
			((PhotoItemView)convertView).set(photos.get(position),position);
		} catch (Exception e) {
			Alert.toast(upLayout.context,e.getLocalizedMessage()); 
		}
		return convertView;
	}
	
	@Override
	protected void loadItems(final int loadMode) {
		// The own album already knows its domain; for other users it is fetched with
		// UserItem.retrieve before loading.
		if (upLayout.user.id.equals(userid)) {
			loadPhotos(upLayout.user.domain);
		} else {
			UserItem.retrieve(upLayout.user,userid,new UserItem.OnUserItemReady() {
				public void run(UserItem ui) { loadPhotos(ui.domain); }
			});
		}
	}
	
	private void loadPhotos(final String domain) {
		String url = "http://domain.sns.example/photo/all.php".replace("domain", domain);
		url += "?id=" + userid;
		
		Network.getLines(upLayout.user,url, new Utils.StringRunnable() {
			public void run(String rtn) { flow.showError(rtn); }
		}, new Utils.StringListRunnable() {
			public void run(ArrayList<String> rtn) {
				// The list is rebuilt from scratch, and lines missing id, userid or photo are
				// dropped.
				photos.clear();
				for (int i=0;i<rtn.size();i++) {
					PhotoItem item = new PhotoItem(rtn.get(i));
					if (item.id!=null && item.userid!=null && item.photo!=null) photos.add(item);
				}
				Collections.sort(photos, new CompratorForPhotoItem());
				flow.setHeaderLastUpdate();
				flow.refreshFlow();
				if (onLoad!=null) onLoad.run();
			}
		});
	}
	
	private void addPhoto() {
		// Forbidden users and viewers of someone else's album cannot add photos.
		if (upLayout.user.isForbidden()) return;
		if (!upLayout.user.id.equals(userid)) return;
		new ImageSelector(upLayout,new FileManager.OnFilesSelected() {
			public void run(final ArrayList<String> arr) {
				if (arr==null || arr.size()==0) return;
				Progress.show(context,context.getString(R.string.waiting));
				// Uploads run off the UI thread, one file at a time. Returned names are joined
				// with commas and empty results are skipped, so if the second of three uploads
				// fails the post carries "a,c".
				Thread upload = new Thread() {
					public void run() {
						String photos = "";
						for (int i=0;i<arr.size();i++) {
							String photo = Url.uploadFile(upLayout.user,arr.get(i), "photo", new Utils.StringRunnable() {
								public void run(String str) { Progress.show(upLayout.context,str); }
							});
							if (photo==null || photo.equals("")) continue;
							if (photos.length()>0) photos += ",";
							photos += photo;
						}
						
						HashMap<String, String> post = new HashMap<String, String>();
						post.put("photos", Encode.encode(photos));
						
						String url = "http://domain.sns.example/photo/add.php".replace("domain", upLayout.user.domain);
						url += "?" + upLayout.user.getUrlArgu();
						Uploader.getBasicUploader(context,new Utils.StringRunnable() { 
							public void run(final String rtn) {
								((Activity)context).runOnUiThread(new Runnable() {					
									public void run() {
										Progress.hide(context);
										if (rtn==null) {
											Alert.alert(context,R.string.error_send);
										} else {
											// A successful add reloads the whole list from the
											// server.
											flow.refreshData(-1);
										}
									}
								});
							}
						}).start(post,null,url,null,false);
					}
				};
				upload.start();
			}
		});
	}
	
	//Item Class-----------------------------------------------------------------------------------------------
	
	private class PhotoItemView extends FrameLayout {
		/**
		 * Tile width is a third of the screen after the margin: with a 1080 screen and
		 * scale(40)=80, w is 1000/3 = 333.
		 */
		private final int w = (UpLayout.SCREEN_WIDTH-UpLayout.scale(40))/3;
		public final ImageView icon;
		public final RatingView star;
		public final CnTextView cover;
		/**
		 * Replaced on every set call, so the star's single click listener always acts on the item
		 * currently bound.
		 */
		private Runnable onRatingClick = null;
		
		public PhotoItemView() {
			super(UserPhotos.this.context);
			final int padding = UpLayout.scale(5);
			final int padding2 = UpLayout.scale(10);
			setBackgroundColor(Color.TRANSPARENT);
			setPadding(padding,padding,padding,padding);
			Border border = new Border(context,Skin.LINE);
			border.setBackgroundColor(Color.WHITE);
			border.setOrientation(LinearLayout.VERTICAL);
			
			icon = new ImageView(context);
			icon.setImageResource(R.drawable.sign_blank);
			
			star = new RatingView(context,0,20,false,null);
			star.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (onRatingClick!=null) onRatingClick.run();
				}
			});
			star.setVisibility(View.GONE);
			star.setPadding(padding2, padding, padding2, padding);
			
			cover = new CnTextView(context);
			cover.setTextColor(Skin.COLOR);
			cover.setTextSize(14);
			cover.setBold(true);
			cover.setText(R.string.user_cover);
			cover.setVisibility(View.GONE);
			cover.setPadding(padding2, padding, padding2, padding);
			
			border.addView(icon,new LinearLayout.LayoutParams(w,w));
			border.addView(cover);
			border.addView(star);
			
			addView(border,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
			
		}
		
		/**
		 * A cached bitmap that is still alive is used at once; a cleared soft reference is removed
		 * and the image is loaded again.
		 */
		private void set(final PhotoItem item, final int position) {
			if (flow.bitmapCache.containsKey(item.photo)) {
		    	SoftReference<Bitmap> softReference = flow.bitmapCache.get(item.photo);
		    	Bitmap bitmap = softReference.get();
		    	if (bitmap!=null) {
		    		this.setTag(item.photo);
		    		setBitmap(bitmap);
		    	} else {
		    		flow.bitmapCache.remove(item.photo);
		    		loadImage(item.photo);
		    	}
		    } else {
		    	loadImage(item.photo);
		    }
			
			// Other people's albums show neither label. In the own album position 0 shows the
			// cover label, and every other position shows its order as stars.
			if (!upLayout.user.id.equals(userid)) {
				star.setVisibility(View.GONE);
				cover.setVisibility(View.GONE);
			} else {
				if (position==0) {
					star.setVisibility(View.GONE);
					cover.setVisibility(View.VISIBLE);
				} else {
					star.setRating(item.order);
					star.setVisibility(View.VISIBLE);
					cover.setVisibility(View.GONE);
				}
			}
			
			// A tap opens the full viewer on all photo paths at this position, or the GIF viewer
			// for GIFs; the second handler exists only for the owner or a manager.
			setOnTouchListener(new TouchListener(PhotoItemView.this,new Runnable() {
				public void run() {
					if (!FileInfo.isGif(item.photo)) {
						ArrayList<String>urls = new ArrayList<String>();
						for (int i=0;i<photos.size();i++) urls.add(photos.get(i).photo);
						ImageViewer.view(upLayout,urls,position,true,null);
					} else {
						GifViewer.view(upLayout,item.photo);
					}
				}
			},(upLayout.user.id.equals(userid) || upLayout.user.canManage) ? new Utils.OnMotionEvent() {
				public void run(MotionEvent me) {
					if (upLayout.user.id.equals(userid) || upLayout.user.canManage) {
						// Order 6 marks the cover (see the cover action), so only items with order
						// 5 or less get the menu.
						if (item.order<=5) {
							MenuList menu = new MenuList(context);
							menu.addLine(R.string.delete,new Runnable() {
								public void run() {
									Menu.hide(context);
									// Checked again at click time because the item's order may
									// have changed since the menu was built.
									if (item.order>5) {
										Alert.alert(context,R.string.photo_delete_error);
										return;
									}
									Confirm.confirm(context,context.getString(R.string.cfm_delete),
									new Runnable() {
										public void run() {
											// The owner's domain is resolved here because a
											// manager may be deleting from someone else's album.
											UserItem.retrieve(upLayout.user,userid,new UserItem.OnUserItemReady() {
												public void run(UserItem ui) {
													String url = "http://domain.sns.example/photo/remove.php".replace("domain", ui.domain);
													url += "?" + upLayout.user.getUrlArgu() + "&photoid=" + item.id;
													Progress.show(context,context.getString(R.string.waiting));
													Network.exec(upLayout.user,url,new Runnable() {
														public void run() {
															Progress.hide(context);
															flow.bitmapCache.remove(item.photo);
															// The local list and cache are updated only after
															// the server call returns, so no reload is needed.
															photos.remove(item); 
															flow.refreshFlow();
															if (onLoad!=null) onLoad.run();
														}
													});
												}
											});
										}
									},null);
								}
							});

							if (upLayout.user.id.equals(userid)) {
								menu.addLine(R.string.hint_photo_setcover,new Runnable() {
									public void run() {
										Menu.hide(context);
										Progress.show(context,context.getString(R.string.waiting));
										
										String url = "http://domain.sns.example/photo/setOrder.php".replace("domain", upLayout.user.domain);
										url += "?" + upLayout.user.getUrlArgu() + "&photoid=" + item.id + "&mode=cover";
										Network.exec(upLayout.user,url,new Runnable() {
											public void run() {
												Progress.hide(context);
												// Every other photo is capped at 5 and this one is
												// set to 6, so the sort puts it at position 0, where
												// it shows as the cover; for example, orders 6,4,3
												// with the 3 picked become 5,4,6 and then sort to
												// 6,5,4.
												for (int i=0;i<photos.size();i++) {
													PhotoItem pi = photos.get(i);
													if (pi.order>5) pi.order = 5;
												}
												item.order = 6;
												Collections.sort(photos, new CompratorForPhotoItem());
												flow.refreshFlow();
											}
										});
									}
								});
							}
							Menu.show(menu);
						}
					}
				}
			} : null).setBg(Color.TRANSPARENT,Color.LTGRAY));
			
			// Star ratings can be edited only in the user's own album.
			onRatingClick = upLayout.user.id.equals(userid) ? new Runnable() {
				public void run() {
					if (upLayout.user.id.equals(userid)) {
						new RatingDialog(upLayout,item.order,new Utils.IntRunnable() {
							public void run(final int rtn) {
								Progress.show(context,context.getString(R.string.waiting));
								
								String url = "http://domain.sns.example/photo/setOrder.php".replace("domain", upLayout.user.domain);
								url += "?" + upLayout.user.getUrlArgu() + "&photoid=" + item.id + "&mode=set&order=" + rtn;
								Network.exec(upLayout.user,url,new Runnable() {
									public void run() {
										Progress.hide(context);
										// The new order is stored only after the server replies;
										// then the list is re-sorted so the tile moves to its
										// rank.
										item.order = rtn;
										Collections.sort(photos, new CompratorForPhotoItem());
										flow.refreshFlow();
									}
								});
							}
						});
					}
				}
			} : null;
		}
		
		private void loadImage(final String path) {
			String url = Url.getThumbnailPath(upLayout.user,path);
			final String cachePath = Utils.getCachePath(url, upLayout.user.id);
			// The tag records which path this view wants, so a callback for a path the view has
			// since been rebound from is ignored.
			this.setTag(path);
			Cacher cacher = new Cacher(getContext());
			cacher.run(url, cachePath, new Runnable() {
	            public void run() {
	            	if (path.equals(getTag())) {
		            	try {
		        			Bitmap bitmap = Drawables.createBitmapByOrientation(cachePath,240);
		        			if (bitmap == null) {
		        				icon.setImageResource(R.drawable.sign_blank);
		        			} else {
		        				// Decoded thumbnails are shared through soft references, so memory
		        				// pressure can clear them and set reloads them.
		        				flow.bitmapCache.put(path,new SoftReference<Bitmap>(bitmap));
		                		setBitmap(bitmap);
		        			}
		        		} catch (Exception e) {}
	            	}
	            }
	        });
		}
		
		private void setBitmap(final Bitmap bitmap) {
			if (bitmap==null) return;
        	((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
	        		// Height is scaled to keep the aspect ratio at width w: a 480x640 bitmap with
	        		// w=333 gives rate 1.441 and h = round(640/1.441) = 444.
	        		float rate = (float)bitmap.getWidth()/(float)w;
	        		int h = Math.round(bitmap.getHeight()/rate);
	        		icon.setLayoutParams(new LinearLayout.LayoutParams(w,h));
				    icon.setImageBitmap(bitmap);
				}
			});
		}
	}
	
	//Common Classes-------------------------------------------------------------------------------------------
	public static class CompratorForPhotoItem implements Comparator<PhotoItem> {
		/**
		 * Higher order sorts first, and ties put the larger numeric id first, with an unparsable
		 * id counting as 0. For example, orders 6 and 3 put the 6 first; equal orders with ids
		 * "12" and "9" put 12 first.
		 */
		public int compare(PhotoItem o1, PhotoItem o2) {
			long d = o1.order==o2.order ? (Utils.getInt(o2.id,0) - Utils.getInt(o1.id,0)) : (o2.order - o1.order);
			// Only the sign of the difference is returned.
			return d>0 ? 1 : (d!=0 ? -1 : 0);
		}
		@Override
		public boolean equals(Object obj) { return true; }
	}
	
	public static class PhotoItem {
		public String id = null;
		public String userid = null;
		public String photo = null;
		public int order = 0;
		public String add_date = null;
		
		/**
		 * Parses a semicolon-separated key=value line; a missing or unparsable order stays 0 and
		 * other missing keys stay null.
		 */
		public PhotoItem(String string) {
			HashMap<String,String>map = Utils.string2map(string,";","=",false);
			if (map.containsKey("id")) id = map.get("id");
			if (map.containsKey("userid")) userid = map.get("userid");
			if (map.containsKey("photo")) photo = map.get("photo");
			if (map.containsKey("order")) order = Utils.getInt(map.get("order"),0);
			if (map.containsKey("add_date")) add_date = map.get("add_date");
		}
		
		@Override
		public boolean equals(Object item) {
			// Items are equal when their ids match; an item with a null id equals nothing.
			return (id!=null && item!=null && item instanceof PhotoItem) ? id.equals(((PhotoItem)item).id) : false;
		}
	}
}
