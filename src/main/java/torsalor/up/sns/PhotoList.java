/*
 * Shows one user's photos in a ListView: the first photo, after sorting, fills a large header and
 * the rest appear three per row. loadMore fetches lines from the server, parses them into
 * PhotoItems, drops incomplete ones, sorts them by order and then id (both descending), and
 * refreshes the adapter and the header through init. Every row is a StarLine of three StarImages,
 * and thumbnails are kept in a soft-reference map keyed by photo URL. In selectable mode taps add
 * or remove items in selections; otherwise they open a viewer. Only the list's owner gets the
 * delete, set-cover and rating actions, and each one calls the server before updating the local
 * list.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.file.GifViewer;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.CachableImage;
import torsalor.up.media.Drawables;
import torsalor.up.media.ImageSelector;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Custom;
import torsalor.up.standard.Progress;
import torsalor.up.standard.RatingDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.RatingView;

public class PhotoList extends ListView {
    private final NozaLayout upLayout;
    
    /**
     * preStat and stat hold the previous and current scroll states; getView reads stat to decide
     * whether a row gets real images or placeholders.
     */
    private int preStat = 0;
    private int stat = 0;

    /**
     * Width of one grid cell: three cells fit across the screen after a scaled margin is taken
     * off.
     */
    private final int itemSize = (Noza.screenWidth - Noza.scale(20)) / 3;
    private final int itemPadding = Noza.scale(5);
    private final int headerWidth = Noza.screenWidth - Noza.scale(10);
    /**
     * The header image is 60% as tall as it is wide; for example, a width of 700 gives a height of
     * 420.
     */
    private final int headerHeight = (int) (headerWidth * 0.6);
    
    private final Context context;
    private final String userid;
    private final boolean selectable;
    /**
     * Both icons are decoded once per list and shared by the header and every row; destroy
     * recycles them, so nothing may draw after it has run.
     */
    private final Bitmap selectedIcon = BitmapFactory.decodeResource(getContext().getResources(),
    		R.drawable.button_confirm);
    private final Bitmap unselectedIcon = BitmapFactory.decodeResource(getContext().getResources(),
    		R.drawable.button_confirm_disabled);
    private final Runnable onLoad;
    
    private final BorderText textHelp;
    private final ImageHeader header;
    private final BaseAdapter adapter;
    
    @SuppressWarnings("deprecation")
	public PhotoList(NozaLayout layout, String id, boolean isSelectable, Runnable onload) {
        super(layout.context);
        this.upLayout = layout;
        this.context = layout.context;
        this.onLoad = onload;
        this.userid = id;
        this.selectable = isSelectable;
        photos = new ArrayList<PhotoItem>();
        selections = new ArrayList<PhotoItem>();
        imageCache = new HashMap<String, SoftReference<Drawable>>();
        
        setBackgroundColor(Skin.BG);
        setCacheColorHint(Color.TRANSPARENT);
        setFadingEdgeLength(0);
        setDividerHeight(0);
        setBackgroundColor(Color.BLACK);

        setOnScrollListener(new OnScrollListener() {            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                preStat = stat;
                stat = scrollState;
                if (preStat == OnScrollListener.SCROLL_STATE_FLING) {
                    adapter.notifyDataSetChanged();
                    init();
                }
            }
        });
        
        textHelp = new BorderText(context);
        textHelp.setBackgroundColor(Skin.TITLE_BG);
        textHelp.setTextColor(Skin.TITLE_COLOR);
        textHelp.setVisibility(View.GONE);
        
        header = new ImageHeader();
        header.setVisibility(View.GONE);
        
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setBackgroundColor(Color.BLACK);
        headerLayout.setPadding(itemPadding, itemPadding * 2, itemPadding, itemPadding);
        
        // The help text and the header sit in one header view above the grid rows, so the ListView
        // scrolls them together with the grid.
        headerLayout.addView(textHelp, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.addView(header, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        addHeaderView(headerLayout);
        
        adapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Selection icons are handed to a row only when it is created, because recycled
                // rows already hold them.
                if (convertView == null) {
                    convertView = new StarLine();
                    if (selectable) ((StarLine)convertView).setSelectionIcon();
                }
                
                if (photos != null) {
                    try {
                        // While flinging, no thumbnails are decoded or fetched; the row gets
                        // placeholders and no touch actions.
                        if (stat == OnScrollListener.SCROLL_STATE_FLING) {
                            ((StarLine)convertView).setWaiting();
                        } else {
                            ((StarLine)convertView).set(photos, position * 3);
                        }
                    } catch (Exception e) {
                        Alert.toast(layout.context, e.getLocalizedMessage());
                    }
                }
                
                return convertView;
            }

            @Override
            public int getCount() {
                // Photo 0 lives in the header, so only size-1 photos are laid out in rows of
                // three. With 8 photos, 7/3f = 2.33 rounds up to 3 rows. With 1 photo, the result
                // is 0 rows. With 0 photos, ceil(-0.33) is -0.0, which casts to 0.
                return photos == null ? 0 : (int) Math.ceil((photos.size() - 1) / 3f);
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        
        setAdapter(adapter);
    }
    
    /**
     * loadMore runs 300 ms later through a Handler bound to the calling thread's Looper, so this
     * must be called from a Looper thread such as the UI thread.
     */
    public void refresh() {
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				loadMore();
			}}, 300);
    }
    
    public boolean isEmpty() {
        return photos.size() == 0;
    }
    
    /**
     * The first callback receives an error string and only shows it. The second receives the
     * server's lines and replaces the whole list; onLoad runs after every successful load.
     */
    private void loadMore() {
		Progress.show(context, context.getString(R.string.waiting));
        String url = "http://photo.host.example/all.php?id=" + userid;
        upLayout.getLines(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(upLayout.context);
				Alert.toast(upLayout.context, rtn);
			}}, new Storage.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				Progress.hide(upLayout.context);
		        // Clearing before refilling means a reload never keeps photos that the server no
		        // longer returns.
		        photos.clear();
		        for (int i=0; i<lines.size(); i++) {
		            PhotoItem item = new PhotoItem(lines.get(i));
		            // Lines without an id, owner or photo URL are skipped, because equality,
		            // deletion and image loading all depend on those fields.
		            if (item.id == null || item.userid == null || item.photo == null) continue;
		            photos.add(item);
		        }
		        // Sorting must finish before init, because init takes photos.get(0) as the header
		        // photo.
		        Collections.sort(photos, new CompratorForPhotoItem());
		        adapter.notifyDataSetChanged();
		        init();
		        if (onLoad != null) onLoad.run();
			}});
    }
    
    public static class CompratorForPhotoItem implements Comparator<PhotoItem> {
        @Override
		public int compare(PhotoItem f1, PhotoItem f2) {
            long diff;
            if (f1.order == f2.order) {
                diff = Utilities.getInt(f2.id, 0) - Utilities.getInt(f1.id, 0);
            } else {
                diff = f2.order - f1.order;
            }
            return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
        }
        @Override
        public boolean equals(Object o) {
            return true;
        }
    }
    
    public ArrayList<PhotoItem> photos;
    public ArrayList<PhotoItem> selections;
    private HashMap<String, SoftReference<Drawable>> imageCache;
    
    public static class PhotoItem {
        public String id = null;
        public String userid = null;
        public String photo = null;
        public int order = 0;
        public String add_date = null;
        
        /**
         * The input line is split into a key/value map with ';' between entries and '=' between
         * key and value. Missing keys leave the field at its default (null, or 0 for order), and
         * an order that is not a number becomes 0.
         */
        public PhotoItem(String string) {
            HashMap<String, String> item = Utilities.string2map(string, ";", "=", false);
            if (item.containsKey("id")) this.id = item.get("id");
            if (item.containsKey("userid")) this.userid = item.get("userid");
            if (item.containsKey("photo")) this.photo = item.get("photo");
            if (item.containsKey("order")) this.order = Utilities.getInt(item.get("order"), 0);
            if (item.containsKey("add_date")) this.add_date = item.get("add_date");
        }
        @Override
        public boolean equals(Object o) {
            if (id == null || o == null || !(o instanceof PhotoItem)) return false;
            return id.equals(((PhotoItem)o).id);
        }
    }
    
    public void destroy() {
    	selectedIcon.recycle();
    	unselectedIcon.recycle();
    }
    
    private void init() {
        // An empty list hides the header; otherwise the header always shows the current first
        // photo, which changes after any sort or removal.
        if (photos.size() == 0) {
            header.setVisibility(View.GONE);
        } else {
            header.set(photos.get(0));
            header.setVisibility(View.VISIBLE);
        }
        if (photos.size() == 0) {
            // The hint text depends on whether the logged-in user owns this list.
            textHelp.setText(upLayout.user.id.equals(userid) ?
                    R.string.photoclub_cfm_alert2 : R.string.taphoto_hint_nophoto);
            textHelp.setVisibility(View.VISIBLE);
        } else {
            textHelp.setVisibility(View.GONE);
        }
    }
    
    /**
     * Large top tile for photos.get(0); it loads the full image instead of the server thumbnail.
     */
    private class ImageHeader extends FrameLayout {
        public final ImageView image;
        
        int iconSize = Noza.scale(36);
        /**
         * The selection icon is an iconSize square inset a quarter of its size from the top and
         * right edges.
         */
        int iconPadding = iconSize / 4;
        
    	public ImageHeader() {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            
            image = new ImageView(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // The selection mark is drawn only in selectable mode; it uses View's selected
                    // state, which the tap handler toggles.
                    if (!selectable) return;
                    try {
                        canvas.drawBitmap(ImageHeader.this.isSelected() ? PhotoList.this.selectedIcon : PhotoList.this.unselectedIcon,
                                new Rect(0, 0, selectedIcon.getWidth(), selectedIcon.getHeight()),
                                new Rect(getWidth() - iconSize - iconPadding, iconPadding, getWidth() - iconPadding, iconPadding + iconSize),
                                null);
                    } catch (Exception e) {}
                }
            };
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageDrawable(new ColorDrawable(Color.LTGRAY));
            addView(image, headerWidth, headerHeight);
        }
        
        public void set(final PhotoItem photoItem) {
            // header.image is this instance's own image, because the list creates only one
            // ImageHeader.
            loadOriImage(header.image, photoItem.photo, headerWidth, headerHeight);
            // A new touch listener replaces the old one on every set, so tap and long-press always
            // act on the current header photo.
            setOnTouchListener(new TouchListener(ImageHeader.this, new Runnable() {
				public void run() {
					if (!selectable) {
						// The viewer gets every photo URL in list order and opens at index 0, the
						// header photo.
						ArrayList<String> imglist = new ArrayList<String>();
                       	   	for (int i=0; i<photos.size(); i++) {
                       		   imglist.add(photos.get(i).photo);
                       	   	}
                       	   	ImageViewer.view(upLayout, imglist, 0, true);
					} else {
						if (selections.contains(photoItem)) {
                            selections.remove(photoItem);
                            header.setSelected(false);
                        } else {
                            selections.add(photoItem);
                            header.setSelected(true);
                        }
					}
				}}, new Storage.OnMotionEvent() {
				public void run(MotionEvent me) {
					// The long-press menu appears only to the owner; for anyone else, a long press
					// does nothing.
					if (!upLayout.user.id.equals(userid)) return;
					MenuList menu = new MenuList(context);
					menu.addLine(R.string.delete, new Runnable() {
						public void run() {
							Custom.hide(context);
							Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
								public void run() {
									String url = "http://photo.host.example/remove.php?" +
							        		upLayout.user.getUrlArgu() + "&photoid=" + photoItem.id;
									Progress.show(context, context.getString(R.string.waiting));
								    upLayout.exec(url, new Runnable() {
										public void run() {
											Progress.hide(context);
									       	// Only after the server confirms the removal is the
									       	// photo dropped from the cache and the list. init then
									       	// promotes the next photo to the header.
									       	imageCache.remove(photoItem.photo);
								        	photos.remove(photoItem);
								        	adapter.notifyDataSetChanged();
								        	init();
										}});
								}}, null);
						}
					});
					Custom.show(menu);
				}}).setBg(Color.TRANSPARENT, Color.LTGRAY));
		    header.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * One grid cell: an image with an optional selection icon and a rating star overlay in the
     * bottom-right corner. It stays blank until a row binds a photo to it.
     */
    public static class StarImage extends FrameLayout {
        boolean selected = false;
        int iconSize = Noza.scale(36);
        int iconPadding = iconSize / 4;
        /**
         * These stay null unless StarLine.setSelectionIcon assigns them, and onDraw skips the icon
         * while either is null.
         */
        public Bitmap selectedIcon = null;
        public Bitmap unselectedIcon = null;
        public final ImageView image;
        public final LinearLayout cover;
        public final RatingView star;
        /**
         * The star's click listener reads this field when clicked, so setRunnable can swap the
         * handler without re-registering.
         */
        Runnable onRatingClick = null;
                
		public StarImage(Context context, int size, int padding, final boolean isSelectable) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            setPadding(padding, padding, padding, padding);
                        
            image = new ImageView(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    if (!isSelectable || selectedIcon == null || unselectedIcon == null) return;
                    try {
                        canvas.drawBitmap(selected ? selectedIcon : unselectedIcon,
                                new Rect(0, 0, selectedIcon.getWidth(), selectedIcon.getHeight()),
                                new Rect(getWidth() - iconSize - iconPadding, iconPadding, getWidth() - iconPadding, iconPadding + iconSize),
                                null);
                    } catch (Exception e) {}
                }
            };
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, size, size);
            
            cover = new LinearLayout(context);
            cover.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            cover.setPadding(padding, padding, padding, padding);
            
            star = new RatingView(context, 0, 20, false, null);
            star.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onRatingClick != null) onRatingClick.run();
				}});
            
            cover.addView(star, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(cover, size, size);
        }
        
        /**
         * Each bind replaces the touch listener and the rating handler; null runnables make the
         * matching gesture do nothing, which is how setWaiting disables a cell.
         */
        public void setRunnable(final Runnable click, final Runnable longPress, final Runnable onRatingClick) {
            setOnTouchListener(new TouchListener(StarImage.this, new Runnable() {
				public void run() {
					if (click != null) click.run();
				}}, new Storage.OnMotionEvent() {
				public void run(MotionEvent me) {
					if (longPress != null) longPress.run();
				}}).setBg(Color.TRANSPARENT, Color.LTGRAY));
            this.onRatingClick = onRatingClick;
        }
        
        @Override
        public void setSelected(boolean selected) {
            // This keeps the cell's own flag, which onDraw reads, and redraws only the image so
            // the icon updates.
            this.selected = selected;
            image.postInvalidate();
        }
    }
    
    /**
     * A row of three equal-weight cells showing three consecutive photos after the header photo.
     */
    private class StarLine extends LinearLayout {
        StarImage item1, item2, item3;
        public StarLine() {
            super(context);
            setBackgroundColor(Color.BLACK);
            this.setOrientation(LinearLayout.HORIZONTAL);
            item1 = new StarImage(context, itemSize, itemPadding, selectable);
            item2 = new StarImage(context, itemSize, itemPadding, selectable);
            item3 = new StarImage(context, itemSize, itemPadding, selectable);
            addView(item1, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
            addView(item2, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
            addView(item3, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        }
        
        public void setSelectionIcon() {
            this.item1.selectedIcon = selectedIcon;
            this.item2.selectedIcon = selectedIcon;
            this.item3.selectedIcon = selectedIcon;
            this.item1.unselectedIcon = unselectedIcon;
            this.item2.unselectedIcon = unselectedIcon;
            this.item3.unselectedIcon = unselectedIcon;
        }
        
        /**
         * Fling placeholder: a fixed drawable, the rating hidden and all actions cleared, so a tap
         * on a half-bound row cannot act on a stale photo.
         */
        public void setWaiting() {
            item1.image.setImageResource(R.drawable.file_broken);
            item1.cover.setVisibility(View.GONE);
            item1.setRunnable(null, null, null);
            item2.image.setImageResource(R.drawable.file_broken);
            item2.cover.setVisibility(View.GONE);
            item2.setRunnable(null, null, null);
            item3.image.setImageResource(R.drawable.file_broken);
            item3.cover.setVisibility(View.GONE);
            item3.setRunnable(null, null, null);
        }
        
		/**
		 * The index is the row's base (3 × row), and cells take photos index+1 to index+3. For
		 * example, with 8 photos and index 6, only item1 gets a photo (photo 7), and item2 and
		 * item3 become INVISIBLE, so they keep their space in the row.
		 */
		public void set(ArrayList<PhotoItem> photos, int index) {
        	int count = photos.size();
            if (count > index + 1) {
            	set(this.item1, photos.get(index + 1), index + 1);
            } else {
                this.item1.setVisibility(View.INVISIBLE);
            }
            if (count > index + 2) {
            	set(this.item2, photos.get(index + 2), index + 2);
            } else {
                this.item2.setVisibility(View.INVISIBLE);
            }
            if (count > index + 3) {
            	set(this.item3, photos.get(index + 3), index + 3);
            } else {
                this.item3.setVisibility(View.INVISIBLE);
            }
        }
        
		private void set(final StarImage item, final PhotoItem photoItem, final int position) {
        	// The tag records which URL this view should show now; loadImage checks it before
        	// drawing so a late download cannot fill a recycled cell.
        	item.image.setTag(photoItem.photo);
        	// Selection state comes from the shared selections list, not from the view, so
        	// recycled cells show the right mark.
        	item.setSelected(selections.contains(photoItem));
        	if (imageCache.containsKey(photoItem.photo)) {
        		SoftReference<Drawable> drawableSoftReference = imageCache.get(photoItem.photo);
        		Drawable drawable = drawableSoftReference.get();
    		    // A soft reference the GC has cleared leaves a stale key, which is removed before
    		    // the image is fetched again.
    		    if (drawable != null) {
    		    	ImageSelector.setEmergingImage(item.image, drawable);
    		    } else {
    		    	imageCache.remove(photoItem.photo);
               		loadImage(item.image, photoItem.photo);
    		    }
        	} else {
           		loadImage(item.image, photoItem.photo);
        	}

            // Only the owner sees the rating star.
            if (upLayout.user.id.equals(userid)) {
                item.star.setRating(photoItem.order);
                item.cover.setVisibility(View.VISIBLE);
            } else {
                item.cover.setVisibility(View.GONE);
            }
            
            item.setRunnable(new Runnable() {
				public void run() {
					if (selectable) {
						if (selections.contains(photoItem)) {
                            selections.remove(photoItem);
                            item.setSelected(false);
                        } else {
                            selections.add(photoItem);
                            item.setSelected(true);
                        }
					} else {
						// Still images open the viewer at this photo's absolute index in photos;
						// the header photo counts as 0. GIFs open on their own in the GIF viewer.
						if (!Storage.isGif(photoItem.photo)) {
							ArrayList<String> imglist = new ArrayList<String>();
                        	for (int i=0; i<photos.size(); i++) {
                        		imglist.add(photos.get(i).photo);
                        	}
                        	ImageViewer.view(upLayout, imglist, position, true);
						} else {
	                    	GifViewer.view(upLayout, photoItem.photo);
						}
					}
				}}, 
				new Runnable() {
					public void run() {
						if (!upLayout.user.id.equals(userid)) return;
						MenuList menu = new MenuList(context);
						menu.addLine(R.string.delete, new Runnable() {
							public void run() {
								Custom.hide(context);
								Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
									public void run() {
										String url = "http://photo.host.example/remove.php?" +
								        		upLayout.user.getUrlArgu() + "&photoid=" + photoItem.id;
										Progress.show(context, context.getString(R.string.waiting));
									    upLayout.exec(url, new Runnable() {
											public void run() {
												Progress.hide(context);
									        	imageCache.remove(photoItem.photo);
									        	photos.remove(photoItem);
									        	adapter.notifyDataSetChanged();
									        	init();
											}});
									}}, null);
							}
						});
						menu.addLine(R.string.hint_photo_setcover, new Runnable() {
							public void run() {
								Custom.hide(context);
								Progress.show(context, context.getString(R.string.waiting));
					        	String url = "http://photo.host.example/setOrder.php?" +
									upLayout.user.getUrlArgu() + "&photoid=" + photoItem.id + "&mode=cover";
					        	upLayout.exec(url, new Runnable() {
									public void run() {
										Progress.hide(context);
							        	// Setting a cover caps every other order at 5 and gives
							        	// this photo 6, so after sorting it comes first and
							        	// becomes the header. For example, an old cover at 6 drops
							        	// to 5.
							        	for (int i=0; i<photos.size(); i++) {
							        		PhotoItem photo = photos.get(i);
							        		if (photo.order > 5) photo.order = 5;
							        	}
							        	photoItem.order = 6;
							        	Collections.sort(photos, new CompratorForPhotoItem());
							        	adapter.notifyDataSetChanged();
							        	init();
									}});
							}
						});
	                    Custom.show(menu);
					}
				}, new Runnable() {
					public void run() {
						if (!upLayout.user.id.equals(userid)) return;
						// The dialog starts from the current order. The new rating is stored
						// locally and the list resorted only after the server accepts it.
						new RatingDialog(upLayout, photoItem.order, new Storage.IntRunnable() {
							public void run(final int rating) {
					        	Progress.show(context, context.getString(R.string.waiting));
					        	String order_url = "http://photo.host.example/setOrder.php?" +
								upLayout.user.getUrlArgu() + "&photoid=" + photoItem.id + "&mode=set&order=" + rating;
					        	upLayout.exec(order_url, new Runnable() {
									public void run() {
										Progress.hide(context);
							        	photoItem.order = rating;
							        	Collections.sort(photos, new CompratorForPhotoItem());
							        	adapter.notifyDataSetChanged();
							        	init();
									}});
							}
						});
					}
				});
            
            // Cells marked INVISIBLE for a shorter row earlier must be shown again when reused.
            item.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Header loader: it decodes the downloaded image using its orientation at roughly the larger
     * requested side, then scales it to width×height. Failures leave the placeholder unchanged.
     */
    private void loadOriImage(final ImageView view, final String url, final int width, final int height) {
        final String cachePath = Storage.getCachePath(url, upLayout.user.id);

        new CachableImage(getContext(), upLayout.user.id).run(url, cachePath, new Runnable() {
			public void run() {
				try {
				    Bitmap bitmap = Drawables.createBitmapByOrientation(cachePath, Math.max(width, height));
				    if (bitmap == null) return;
				    bitmap = Drawables.getThumbBitmap(bitmap, width, height, true);
					Drawable drawable = new BitmapDrawable(bitmap);
					ImageSelector.setEmergingImage(view, drawable);
				} catch (Exception e) {}
			}});
    }
    
    private void loadImage(final ImageView view, final String url) {
        // Grid cells ask the server for a thumbnail of the encoded photo URL; the cache path is
        // keyed by that thumbnail URL.
        String thumbnailUrl = "http://photo.host.example/thumbnail.php?path=" + Uri.encode(url);
        final String cachePath = Storage.getCachePath(thumbnailUrl, upLayout.user.id);

        new CachableImage(getContext(), upLayout.user.id).run(thumbnailUrl, cachePath, new Runnable() {
			public void run() {
				try {
                    Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(cachePath).getPath());
                    // Thumbnails are shrunk to 128 before caching, which keeps the memory used by
                    // cached drawables small.
                    bitmap = Drawables.getThumbBitmap(bitmap, 128, true);
                    if (bitmap == null) return;
                    Drawable drawable = new BitmapDrawable(bitmap);
                    // The drawable is cached under the photo URL even when this view now shows
                    // another photo, so a later bind of that photo hits the cache.
                    imageCache.put(url, new SoftReference<Drawable>(drawable));
                    if (!url.equals(view.getTag())) return;
                    ImageSelector.setEmergingImage(view, drawable);
				} catch (Exception e) {
                }
			}});
    }
}
