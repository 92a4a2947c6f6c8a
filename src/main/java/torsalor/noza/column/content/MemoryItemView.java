/*
 * Shows one member's recorded choice on a content item as a card. The card has a header with the
 * content title, the column name and a share button, then a picture area, the choice text, and a
 * line with the user name, the date and the chosen option. The constructor builds the view tree
 * once, and set() refills it for each item, so one instance can show many items in turn. setPics
 * shows the first image from a bitmap cache shared with the caller and hands the rest to an
 * ImageTable. The share button renders the card into a JPEG and passes it on.
 */
package torsalor.noza.column.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnViewer;
import torsalor.up.doc.Doc;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Border;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.ImageTable;
import torsalor.up.util.layout.Line;

public class MemoryItemView extends FrameLayout {
	
	private final Context context;
	private final UpLayout upLayout;
	/**
	 * Shared across rows and keyed by image path. Soft references let the system reclaim bitmaps
	 * under memory pressure, so an entry can be present while get() returns null, and the code
	 * checks for that.
	 */
	private final HashMap<String, SoftReference<Bitmap>> bitmapCache;
	/**
	 * Per image path, holds the size computed from the decoded bitmap, so a later bind can size
	 * the first picture correctly before or without the bitmap.
	 */
	private final HashMap<String, LinearLayout.LayoutParams> firstParams;
	/**
	 * May be null. It is passed to the viewers and run after a share.
	 */
	private final Runnable onRefreshList;
	
	private final Border border;
	private final CnTextView contentTitle;
	private final CnTextView columnName;
	private final ImageButton share;
	private final ImageButton firstPic;
	private final ImageTable otherPics;
	private final LinearLayout picLine;
	private final CnTextView choiceText;
	private final CnTextView userName;
	private final CnTextView choiceDate;
	private final ImageView optionIndex;
	private final CnTextView optionText;
	private final LinearLayout optionLine;
	
	public MemoryItemView(
			UpLayout upLayout,
			HashMap<String, SoftReference<Bitmap>> bitmapCache,
			HashMap<String, LinearLayout.LayoutParams> firstParams,
			Runnable onRefreshList
	) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.bitmapCache = bitmapCache;
		this.firstParams = firstParams;
		this.onRefreshList = onRefreshList;
		final int p = UpLayout.scale(15);
		final int p20 = UpLayout.scale(20);
		final int p25 = UpLayout.scale(25);
		
		// The bottom padding is zero, so stacked cards are separated only by the next card's top
		// padding.
		this.setPadding(p, p, p, 0);
		this.setBackgroundColor(Skin.BG);
		
		border = new Border(context, Skin.LINE);
		border.setBackgroundColor(Color.WHITE);
		border.setOrientation(LinearLayout.VERTICAL);
		
		contentTitle = new CnTextView(context);
        contentTitle.setTextSize(17);
        contentTitle.setTextColor(Skin.COLOR);
        contentTitle.setBold(true);
        contentTitle.setPadding(p25, p20, p25, UpLayout.scale(3));
        
		columnName = new CnTextView(context);
		columnName.setTextSize(12);
		columnName.setTextColor(Skin.COLOR);
		columnName.setSingleLine();
		columnName.setPadding(p25, 0, p25, p20);
		
		final LinearLayout t = new LinearLayout(context);
		t.setOrientation(LinearLayout.VERTICAL);
		t.setBackgroundColor(Color.TRANSPARENT);
		t.addView(contentTitle, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		t.addView(columnName, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		share = new ImageButton(context, R.drawable.web_share, null);
		share.setPadding(p20, p20, p20, p20);
		
		final LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setBackgroundColor(Color.TRANSPARENT);
		// Weight 1 lets the title block take all the width left beside the share button, which is
		// fixed at 72 scaled pixels.
		header.addView(t, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1));
		header.addView(share, UpLayout.scale(72), UpLayout.scale(72));
		
		// A light gray placeholder stays until a cached bitmap, the loading image or a freshly
		// decoded bitmap replaces it.
		firstPic = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
		
		final int width = UpLayout.SCREEN_WIDTH;
		// Four columns. Cell width is (screen width − scale(36)) / 4; for example, a 1080-pixel
		// screen where scale(36) is 36 gives 261-pixel cells.
		otherPics = new ImageTable(upLayout.user, 4, (width - UpLayout.scale(36)) / 4, Color.WHITE);

		picLine = new LinearLayout(context);
		picLine.setOrientation(LinearLayout.VERTICAL);
		picLine.setGravity(Gravity.CENTER_HORIZONTAL);
		picLine.setBackgroundColor(Color.TRANSPARENT);
		picLine.addView(firstPic, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		picLine.addView(otherPics);
		
		choiceText = new CnTextView(context);
        choiceText.setTextSize(16);
        choiceText.setTextColor(Skin.COLOR);
        choiceText.setPadding(p25, p20, p25, p20);
        
        userName = new CnTextView(context);
        userName.setTextSize(10);
        userName.setTextColor(Skin.COLOR);
        
        choiceDate = new CnTextView(context);
        choiceDate.setTextSize(10);
        choiceDate.setTextColor(Skin.COLOR_DARK);
        choiceDate.setSingleLine();
        choiceDate.setPadding(UpLayout.scale(10), 0, 0, 0);
        
        optionIndex = new ImageView(context);
        
        optionText = new CnTextView(context);
        optionText.setTextSize(10);
        optionText.setTextColor(Skin.COLOR_DARK);
        optionText.setPadding(UpLayout.scale(5), 0, 0, 0);
        
        optionLine = new LinearLayout(context);
        optionLine.setOrientation(LinearLayout.HORIZONTAL);
        optionLine.setGravity(Gravity.CENTER_VERTICAL);
        optionLine.setBackgroundColor(Color.TRANSPARENT);
        optionLine.addView(userName, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        // The weight pushes the option icon and text to the right end of the line.
        optionLine.addView(choiceDate, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		1));
        optionLine.addView(optionIndex, UpLayout.scale(24), UpLayout.scale(24));
        optionLine.addView(optionText, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        optionLine.setPadding(p, p, p, p);
        
        border.addView(header, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        border.addView(new Line(context));
        border.addView(picLine, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        border.addView(new Line(context));
        border.addView(choiceText, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        border.addView(new Line(context));
        border.addView(optionLine, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        this.addView(border, new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Returns the stored params object for a known image. Otherwise it returns a full-width box
	 * 240 scaled pixels tall, sized for an image not yet decoded.
	 */
	private LinearLayout.LayoutParams getLayoutParams(String firstPic) {
		if (firstParams.containsKey(firstPic)) {
			return firstParams.get(firstPic);
		} else {
			return new LinearLayout.LayoutParams(
	        	LinearLayout.LayoutParams.FILL_PARENT, UpLayout.scale(240));
		}
	}
	
	/**
	 * Only entries that FileInfo reports as images are shown. The first gets a large,
	 * aspect-correct view and the rest go into the thumbnail table.
	 */
	private void setPics(ArrayList<String> pics, final boolean isWaitingForFile) {
		final ArrayList<String> images = new ArrayList<String>();
		for (int i=0; i<pics.size(); i++) {
			if (FileInfo.isImage(pics.get(i))) images.add(pics.get(i));
		}
		// The table is cleared before any branch because the view may still hold the previous
		// item's thumbnails.
		otherPics.clear();
		if (images.size() == 0) {
			firstPic.setVisibility(GONE);
			otherPics.setVisibility(GONE);
		} else {
			final String first = images.get(0);
			final SoftReference<Bitmap> sr = bitmapCache.get(first);
			final String cachePath = Utils.getCachePath(first, upLayout.user.id);
			// The tag records which cache file this view currently expects. The asynchronous
			// callback compares against it so a late result for an older item is discarded.
			setTag(cachePath);
			// There are three cases: a live cached bitmap is shown at once; while files are still
			// arriving and the cache file is not yet valid, the loading drawable is shown;
			// otherwise Cacher fetches the file and decodes it.
			if (sr != null && sr.get() != null) {
				firstPic.setImageBitmap(sr.get());
				firstPic.setLayoutParams(getLayoutParams(first));
			} else if (isWaitingForFile && !FileInfo.isFileOk(cachePath)) {
				firstPic.setImageResource(R.drawable.loading);
				firstPic.setLayoutParams(getLayoutParams(first));
			} else {
				setTag(cachePath);
				new Cacher(upLayout.context).run(first, cachePath, new Runnable() {
					public void run() {
						// Skip if this view was recycled for another item meanwhile
						if (cachePath.equals(getTag())) {
							// The bitmap is decoded inside the Cacher callback at screen width,
							// and only the view updates are posted with runOnUiThread.
							final Bitmap bitmap = Drawables.createBitmapByOrientationByWidth(cachePath, UpLayout.SCREEN_WIDTH);
							if (bitmap != null) {
								final SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bitmap);
								bitmapCache.put(first, sr);
								// The params are stored before posting, so getLayoutParams on the
								// UI thread finds the size of this bitmap rather than the
								// 240-pixel default.
								firstParams.put(first, getLayoutParamsByBitmap(bitmap));
								((Activity) upLayout.context).runOnUiThread(new java.lang.Runnable() {
					      	    	public void run() {
					      	    		firstPic.setImageBitmap(sr.get());
					      	    		firstPic.setLayoutParams(getLayoutParams(first));
					      			}
					      	    });
							} else {
								// A file that fails to decode is deleted from the cache.
								Utils.removeFiles(cachePath);
							}
						}
					}
				});
			}
			// The viewer opens on the full image list at position 0.
			firstPic.setClickRunnable(new Runnable() {
				public void run() {
					ImageViewer.view(upLayout, images, 0, onRefreshList);
				}
			});
			firstPic.setVisibility(VISIBLE);
			
			if (images.size() == 1) {
				otherPics.setVisibility(GONE);
			} else {
				// The remaining images shift down by one. For example, images [a, b, c] give
				// otherImages [b, c], and tapping index 1 (c) opens the viewer at position 2,
				// which is why index + 1 is used below.
				final String[] otherImages = new String[images.size() - 1];
				for (int i=1; i<images.size(); i++) {
					otherImages[i - 1] = images.get(i);
				}
				otherPics.set(otherImages, new ImageTable.ObjectGetter() {
					public Object run(int index, String image) {
						// Thumbnails are requested at size 96 for the user.
						return Url.getThumbnailPath(upLayout.user, image, 96);
					}
				}, new ImageTable.ObjectGetter() {
					public Object run(final int index, String image) {
						return new Runnable() {
							public void run() {
								ImageViewer.view(upLayout, images, index + 1, onRefreshList);
							}
						};
					}
				}, null, -1, null, isWaitingForFile, bitmapCache);
				otherPics.setVisibility(VISIBLE);
			}
		}
	}
	
	/**
	 * Binds one item. The option data is parsed through a callback that fills the choice text and
	 * pictures. The column name and user name arrive through their own retrieve callbacks, so
	 * those two fields keep their previous values until the callbacks run.
	 */
	public void set(final ActionItem item, final String icon, final Runnable iconRunnable, final boolean isWaitingForFile) {
		Option.parseOptionData(item.action_data, new PromptImagesAndEmoji.OnImagesAndEmojiReady() {
			public void run(ArrayList<String> images, String text) {
				// Null, empty or whitespace-only text hides the choice text.
				if (text != null && text.trim().length() > 0) {
					choiceText.setEmojiText(text);
					choiceText.setVisibility(VISIBLE);
				} else {
					choiceText.setVisibility(GONE);
				}
				setPics(images, isWaitingForFile);
			}
		});
		
		choiceDate.setText(item.action_date);
		optionIndex.setImageResource(Option.getIndexDrawable(item.action_choice));
		optionText.setEmojiText(item.action_choice_text);
        
        contentTitle.setEmojiText(item.content_title);
        // Tapping the title fetches the content by column, domain and id, then opens it in
        // TaskDialog. Both Errors and Exceptions become a toast instead of propagating.
        contentTitle.setOnTouchListener(new TouchListener(contentTitle, new Runnable() {
			public void run() {
				Content.retrieve(upLayout.user, item.column_id, item.src_domain, item.content_id, new Doc.OnDocReady() {
					public void run(Doc doc) {
						try {
							TaskDialog.open(upLayout, (Content)doc, null);
						} catch (Error e) {
							Alert.toast(upLayout.context, e.getLocalizedMessage());
						} catch (Exception e) {
							Alert.toast(upLayout.context, e.getLocalizedMessage());
						}
					}
				});
			}
		}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED_DARK));
        
        Column.retrieve(upLayout.user, item.column_id, new Column.OnColumnReady() {
			public void run(final Column column) {
				columnName.setEmojiText(column.name);
				// The tap handler holds the retrieved column and opens the viewer by its id.
				columnName.setOnTouchListener(new TouchListener(columnName, new Runnable() {
	        		public void run() {ColumnViewer.open(upLayout, column.id, onRefreshList);}
	        	}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED_DARK));
			}
		});
        
        UserItem.retrieve(upLayout.user, item.user_id, new UserItem.OnUserItemReady() {
			public void run(UserItem userItem) {
				userName.setEmojiText(userItem.profile.getUserName(context));
				userName.setOnTouchListener(new TouchListener(userName, new Runnable() {
                    public void run() {UserProfile.open(upLayout, item.user_id);}
                }, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED_DARK));
			}
        });
		
		this.setVisibility(VISIBLE);
		
		share.setClickRunnable(new Runnable() {
			public void run() {
				try {
					// The share button is hidden so it does not appear in the captured image. It
					// is restored on success and in each catch branch.
					share.setVisibility(INVISIBLE);
					final Bitmap bitmap = Drawables.getBitmapFromView(border);
					// The file name depends only on the column and the user, so sharing the same
					// pair again overwrites the earlier JPEG.
					final String path = Utils.getCacheDir(upLayout.user.id) + "/taskmemory_" + item.column_id + "_" + item.user_id + ".jpg";
					ImageViewer.saveBitmap(bitmap, path);
					share.setVisibility(VISIBLE);
					// The refresh callback runs after the file is saved and before the share is
					// started.
					if (onRefreshList != null) onRefreshList.run();
					ImageViewer.shareImage(upLayout, path);
				} catch (Error e) {
					share.setVisibility(VISIBLE);
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				} catch (Exception e) {
					share.setVisibility(VISIBLE);
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
			}
		});
	}
	
	/**
	 * Scales the bitmap to a width of screen width − scale(30) and keeps its aspect ratio. For
	 * example, with a 2000×1000 bitmap and a target of 1050, s ≈ 1.905, w ≈ 1050 and h ≈ 525; the
	 * int casts truncate, so a result can come out one pixel short.
	 */
	public static LinearLayout.LayoutParams getLayoutParamsByBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float s = (float)w / (UpLayout.SCREEN_WIDTH - UpLayout.scale(30));
		w = (int)((float)w / s);
		h = (int)((float)h / s);
		return new LinearLayout.LayoutParams(w, h);
	}
	
}
