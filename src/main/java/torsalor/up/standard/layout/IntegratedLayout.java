/*
 * Shows a post-like block stacked vertically: a bold title, the body text, then either one framed
 * image or a grid of pictures, then a grid of attachment links. Two set overloads fill it. The
 * first is list-style: it passes a limit of 9 with a count hint and a shared soft-reference bitmap
 * cache, and it hides the links. The second is detail-style: it makes title and text selectable
 * and shows every picture and link. Each private setter hides its view on null or empty input and
 * swallows any Error or Exception, so a failure leaves that part blank instead of crashing.
 */
package torsalor.up.standard.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.QuestionBody;
import torsalor.up.file.FileListeners;
import torsalor.up.file.ImageSelector;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.layout.ImageTable.BorderImage;
import torsalor.up.standard.layout.ImageTable.ObjectGetter;

@SuppressLint("ViewConstructor")
public class IntegratedLayout extends LinearLayout {
	
	private final NozaLayout upLayout;
	
	/**
	 * The background color handed to both image tables and the single image, and used as the fill
	 * when the single thumbnail is scaled.
	 */
	private final int bg;
	/**
	 * The placeholder drawn in the single-image slot while its thumbnail is missing or still
	 * loading, so an earlier picture is not left showing.
	 */
	private final Drawable blank;
	
	private final CnTextView title;
	private final CnTextView text;
	private final BorderImage singleImage;
	private final ImageTable pictures;
	private final ImageTable links;
	
	public IntegratedLayout(final NozaLayout upLayout, int bg, int titleBottomPadding) {
		super(upLayout.context);
		this.upLayout = upLayout;
		
		this.bg = bg;
		this.blank = new ColorDrawable(bg);
		
		final Context context = upLayout.context;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		
		title = new CnTextView(context);
		title.setTextColor(Skin.COLOR);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextSize(17);
		title.setLineSpacing(Noza.scale(8), 1f);
		title.setBold(true);
		title.setPadding(0, 0, 0, titleBottomPadding);
		
		text = new CnTextView(context);
		text.setTextColor(Skin.COLOR);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setTextSize(17);
		text.setLineSpacing(Noza.scale(8), 1f);
		
		singleImage = new BorderImage(context, 200, bg);
		singleImage.setVisibility(View.GONE);
		int singleImagePadding = Noza.scale(6);
		singleImage.setPadding(singleImagePadding, singleImagePadding, singleImagePadding, singleImagePadding);
		singleImage.setBackgroundColor(Color.TRANSPARENT);
		pictures = new ImageTable(upLayout.user, Noza.scale(118), bg);
		
		links = new ImageTable(upLayout.user, Noza.scale(118), bg);
		
		addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Only the single image gets a fixed 240-unit square; the text views and tables wrap their
		// content.
		addView(singleImage, Noza.scale(240), Noza.scale(240));
		addView(pictures);
		addView(links);
	}
	
	/**
	 * List-style fill: the limit 9, the updateImages flag and the bitmap cache go to setImages,
	 * and the link table is always hidden because setLinks gets null.
	 */
	public void set(final String titleStr, final String textStr, String[] pictureArr, final boolean updateImages, final HashMap<String, SoftReference<Bitmap>> mImages) {
		setTitle(titleStr);
		setText(textStr);
		setImages(pictureArr, 9, updateImages, mImages);
		setLinks(null);
	}
	
	/**
	 * Detail-style fill: title and body become selectable, pictures are passed with no limit (-1)
	 * and no cache, and the link table is filled from linkArr.
	 */
	public void set(final String titleStr, final String textStr, String[] pictureArr, String[] linkArr) {
		setTitle(titleStr);
		title.setTextSelectable(true);
		setText(textStr);
		text.setTextSelectable(true);
		setImages(pictureArr, -1, false, null);
		setLinks(linkArr);
	}
	
	private void setTitle(String textStr) {
		try {
			// A blank or whitespace-only title hides the view instead of leaving an empty gap;
			// setText below follows the same rule for the body.
			if (textStr != null && !textStr.trim().equals("")) {
				title.setEmojiText(textStr);
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.GONE);
			}
		} catch (Error err) {
		} catch (Exception e) {
		}
	}
	
	private void setText(String textStr) {
		try {
			if (textStr != null && !textStr.trim().equals("")) {
				text.setEmojiText(textStr);
				text.setVisibility(View.VISIBLE);
			} else {
				text.setVisibility(View.GONE);
			}
		} catch (Error err) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * There are three outcomes: one picture uses the framed singleImage, several go to the
	 * pictures table, and none hides both. The slot not in use is cleared each time, so stale
	 * content does not linger.
	 */
	private void setImages(String[] pictureArr, int limitCount, boolean updateImages, HashMap<String, SoftReference<Bitmap>> mImages) {
		try {
			if (pictureArr != null && pictureArr.length != 0) {
				if (pictureArr.length == 1) {
					// The old tap action is cleared first, so a tap before the new thumbnail is
					// shown cannot open the previous item's file.
					singleImage.setRunnable(null);
					final String url = pictureArr[0];
					final String thumb = QuestionBody.getThumnailPath(upLayout.user, url);
					final String thumbnail = Storage.getCachePath(thumb, upLayout.user.id);
					// The tag records which thumbnail this view currently wants. The load callback
					// compares against it and drops results for a path that has since been
					// replaced.
					singleImage.setTag(thumbnail);
					// Fast path: a live cached bitmap is shown at once and made tappable. A soft
					// reference may already have been cleared, hence the get() != null check.
					if (mImages != null && mImages.containsKey(thumbnail) && mImages.get(thumbnail) != null && mImages.get(thumbnail).get() != null) {
						singleImage.view.setImageBitmap(mImages.get(thumbnail).get());
						singleImage.setRunnable(new Runnable() {
							@Override
							public void run() {
								FileListeners.popup(upLayout, url);
							}
						});
					} else {
						// When updateImages is set and the thumbnail file is not ready, the view
						// only shows the blank and starts no load. Otherwise the cache entry is
						// dropped and CachableImage is run to produce the file.
						if (updateImages == true && !Storage.isFileOk(thumbnail)) {
							if (mImages != null) mImages.remove(thumbnail);
							singleImage.view.setImageDrawable(blank);
						} else {
							if (mImages != null) mImages.remove(thumbnail);
							if (!Storage.isFileOk(thumbnail)) singleImage.view.setImageDrawable(blank);
							singleImage.setTag(thumbnail);
							// The callback decodes a 200x200 thumbnail filled with bg, caches it,
							// and posts the display and the tap action to the UI thread. A file
							// that fails to decode is removed from storage.
							new CachableImage(getContext(), upLayout.user.id).run(thumb, thumbnail, new Runnable() {
								@Override
								public void run() {
									if (thumbnail.equals(singleImage.getTag())) {
										final Bitmap thumbnailImage = Drawables.getThumbBitmap(Drawables.getBoundedBitmap(thumbnail, 200), 200, 200, bg, true);
										if (thumbnailImage != null) {
											if (mImages != null) mImages.put(thumbnail, new SoftReference<Bitmap>(thumbnailImage));
											((Activity) getContext()).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													ImageSelector.setEmergingImage(singleImage.view, new BitmapDrawable(thumbnailImage), 150);
													singleImage.setRunnable(new Runnable() {
														@Override
														public void run() {
															FileListeners.popup(upLayout, url);
														}
													});
												}
											});
										} else {
											Storage.removeFiles(thumbnail);
										}
									}
								}
							});
						}
					}
					singleImage.setVisibility(View.VISIBLE);
					pictures.clear();
					pictures.setVisibility(View.GONE);
				} else {
					// The paths are copied into a list that is handed to ImageViewer together with
					// the tapped index.
					final ArrayList<String> pics = new ArrayList<String>();
					for (int i = 0; i < pictureArr.length; i++) {
						pics.add(pictureArr[i]);
					}
					
					singleImage.view.setImageDrawable(blank);
					singleImage.setVisibility(View.GONE);
					
					// A count hint is built only when a positive limit is exceeded. For example, a
					// limit of 9 with 12 pictures replaces {n} with 12; the -1 from the detail
					// overload never produces a hint.
					final String countHint = (limitCount > 0 && pictureArr.length > limitCount) ?
					upLayout.context.getString(R.string.hint_imagetable_pic).replace("{n}", String.valueOf(pictureArr.length)) : null;
					pictures.set(pictureArr, new ObjectGetter() {
						@Override
						public Object run(int index, String path) {
							return QuestionBody.getThumnailPath(upLayout.user, path);
						}
					}, new ObjectGetter() {
						@Override
						public Object run(final int index, final String input) {
							return new Runnable() {
								@Override
								public void run() {
									// GIFs open through the file popup instead of the image
									// viewer.
									if (input.toLowerCase().trim().endsWith(".gif")) {
										FileListeners.popup(upLayout, input);
									} else {
										ImageViewer.view(upLayout, pics, index);
									}
								}
							};
						}
					}, null, limitCount, countHint, updateImages, mImages);
					pictures.setVisibility(View.VISIBLE);
				}
			} else {
				// With no pictures, both image views are emptied and hidden.
				singleImage.view.setImageDrawable(blank);
				pictures.clear();
				singleImage.setVisibility(View.GONE);
				pictures.setVisibility(View.GONE);
			}
		} catch (Error err) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Links show a thumbnail for GIFs and a file-type icon for everything else, and tapping any
	 * link opens it through the file popup. No limit, hint or cache is used.
	 */
	private void setLinks(String[] linkArr) {
		try {
			if (linkArr != null && linkArr.length != 0) {
				links.set(linkArr, new ObjectGetter() {
					@Override
					public Object run(int index, String input) {
						if (input.toLowerCase().trim().endsWith(".gif")) return QuestionBody.getThumnailPath(upLayout.user, input);
						else return FileListeners.getFileIcon(upLayout, input);
					}
				}, new ObjectGetter() {
					@Override
					public Object run(int index, final String input) {
						return new Runnable() {
							@Override
							public void run() {
								FileListeners.popup(upLayout, input);
							}
						};
					}
				}, null, -1, null, false, null);
				links.setVisibility(View.VISIBLE);
			} else {
				links.clear();
				links.setVisibility(View.GONE);
			}
		} catch (Error err) {
		} catch (Exception e) {
		}
	}
	
}
