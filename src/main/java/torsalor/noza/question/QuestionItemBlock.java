/*
 * Builds one card of a two-column question grid: a rounded white panel holding a cover image, the
 * title or summary text and a row with the date and counts, with a recommendation sign laid over
 * it. set fills the card from a Doc whose mix is loaded. It takes the cover from the shared
 * soft-reference bitmap cache, or starts a download through loadImage. The view tag holds the path
 * of the download the card is waiting for, so a late result meant for an earlier item is dropped.
 * Finished bitmaps are scaled to the card width, rounded, cached and shown on the UI thread by
 * setBitmap.
 */
package torsalor.noza.question;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.doc.Doc;
import torsalor.up.mix.ItemImage;
import torsalor.up.mix.Mix;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.finger.Effects;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.CoverSign;

public class QuestionItemBlock extends FrameLayout {
	/**
	 * Shared by the inner layout's onDraw, which switches its color and style between the fill
	 * pass and the outline pass on each draw.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int radius = UpLayout.scale(10);
	/**
	 * Card content width is half the screen width less 30 scaled pixels of gaps, so two cards fit
	 * side by side; for example, if scale(30) gives 30 on a 1080-pixel screen, w is (1080 - 30) /
	 * 2 = 525.
	 */
	private final int w = (UpLayout.SCREEN_WIDTH - UpLayout.scale(30)) / 2;
	
	private final UpLayout upLayout;
	private final Context context;
	private final LinearLayout layout;
	private final ImageView icon;
	private final CnTextView summary;
	private final CoverSign sign;
	private final CnTextView title;
	private final CnTextView imageNumber;
	private final CnTextView zanNumber;
	private final CnTextView commentNumber;
	
	@SuppressWarnings("deprecation")
	public QuestionItemBlock(UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = this.upLayout.context;
		final int paddingSmall = UpLayout.scale(5);
		final int paddingNormal = UpLayout.scale(10);
		
		// Transparent, so only the rounded panel drawn by the inner layout shows, with the padding
		// left as a gap around it.
		setBackgroundColor(Color.argb(0, 0, 0, 0));
		setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
		
		layout = new LinearLayout(context) {
			// onDraw runs before the children are drawn, so the white rounded panel and its
			// Skin.LINE outline sit behind the image and texts.
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				final RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawRoundRect(rect, radius, radius, paint);
				paint.setColor(Skin.LINE);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(rect, radius, radius, paint);
			}
		};
		layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		icon = new ImageView(context);
		// Placeholder shown until a cover bitmap arrives, and kept when the item has no images.
		icon.setImageResource(R.drawable.sign_blank);
		
		summary = new CnTextView(context);
		summary.setTextColor(Skin.COLOR);
		summary.setTextSize(14);
		summary.setPadding(paddingNormal, paddingNormal, paddingNormal, paddingNormal);
		
		sign = new CoverSign(context);
		// Stays hidden until set finds a positive priority.
		sign.res = R.drawable.sign_recommendation;
		sign.setVisibility(View.GONE);
		   
		title = new CnTextView(context);
		title.setTextColor(Skin.COLOR_DARK);
		title.setTextSize(10);
		title.setPadding(paddingSmall, 0, 0, 0);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		
		final ImageView imageNumberIcon = new ImageView(context);
		imageNumberIcon.setImageResource(R.drawable.web_image);
		imageNumber = new CnTextView(context);
		imageNumber.setTextColor(Skin.COLOR_DARK);
		imageNumber.setTextSize(10);
		imageNumber.setPadding(paddingSmall, 0, paddingNormal, 0);
		
		final ImageView zanNumberIcon = new ImageView(context);
		zanNumberIcon.setImageResource(R.drawable.web_invite);
		zanNumber = new CnTextView(context);
		zanNumber.setTextColor(Skin.COLOR_DARK);
		zanNumber.setTextSize(10);
		zanNumber.setPadding(paddingSmall, 0, paddingNormal, 0);
		
		final ImageView commentNumberIcon = new ImageView(context);
		commentNumberIcon.setImageResource(R.drawable.web_pencil);
		commentNumber = new CnTextView(context);
		commentNumber.setTextColor(Skin.COLOR_DARK);
		commentNumber.setTextSize(10);
		commentNumber.setPadding(paddingSmall, 0, paddingNormal, 0);
		
		final LinearLayout dataLine = new LinearLayout(context);
		dataLine.setPadding(paddingNormal, 0, paddingNormal, paddingNormal);
		dataLine.setOrientation(LinearLayout.HORIZONTAL);
		dataLine.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// The date text takes the remaining width with weight 1, which pushes the image and
		// comment counts to the right edge.
		dataLine.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		dataLine.addView(imageNumberIcon, UpLayout.scale(18), UpLayout.scale(18));
		dataLine.addView(imageNumber, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dataLine.addView(commentNumberIcon, UpLayout.scale(18), UpLayout.scale(18));
		dataLine.addView(commentNumber, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Starts as a w by w square; setBitmap later resizes it to the bitmap's aspect ratio.
		layout.addView(icon, new LinearLayout.LayoutParams(w, w));
		layout.addView(summary, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(dataLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The sign covers the whole card and is drawn over the panel.
		addView(sign, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public void setBlank() {
	}
	
	/**
	 * Requires item to be a Question, since the counts and both touch actions cast to it;
	 * isScrolling is not read here.
	 */
	public void set(final Doc item, final ArrayList<Doc> docs, final Runnable onRefresh, boolean isScrolling, final HashMap<String, SoftReference<Bitmap>> bitmapCache) {
		final Mix mix = item.getMix();
		// A mix that failed to load leaves the block as it is, as in QuestionItemView.
		if (mix == null) return;
		// Only the first image's icon path is used as the cover, while the count covers all
		// images, so a mix with 3 images shows "3".
		ArrayList<ItemImage> images = mix.getImages();
		final String path;
		if (images != null && images.size() > 0) {
			path = images.get(0).icon;
		} else {
			path = null;
		}
		imageNumber.setText(images == null ? "0" : (images.size() + ""));
		// Clearing the tag makes a late loadImage result for this card's earlier item fail its
		// path check; loadImage sets the tag again when it starts a new download.
		setTag(null);
		if (path != null) {
			// A key whose soft reference was cleared by the garbage collector is removed, and the
			// image is downloaded again.
			if (bitmapCache.containsKey(path)) {
				final SoftReference<Bitmap> softReference = bitmapCache.get(path);
				final Bitmap bitmap = softReference.get();
				if (bitmap != null) {
					setBitmap(bitmap);
				} else {
					bitmapCache.remove(path);
					loadImage(path, bitmapCache);
				}
			} else {
				loadImage(path, bitmapCache);
			}
		} else {
			icon.setImageResource(R.drawable.sign_blank);
		}
		summary.setEmojiText(mix.getTitleOrSummary());
		zanNumber.setText(((Question)item).zan_number + "");
		commentNumber.setText(((Question)item).comment_number + "");
		title.setText(Utils.string2Before(context, item.getCreateDate()));
		
		// A priority above zero shows the recommendation sign.
		sign.setVisibility(item.getPriority() > 0 ? View.VISIBLE : View.GONE);
		// A tap opens the question dialog. The second action, the manage menu with mode 0, is
		// given only when the user can manage the item or wrote it; otherwise it is null.
		setOnTouchListener(new TouchListener(this, new Runnable() {
		    public void run() {
				QuestionDialog.open(upLayout, (Question)item, new Runnable() {
					public void run() {
					}
				});
		    }
		}, (!item.canManage() && !upLayout.user.id.equals(item.getUserId())) ? null : new Utils.OnMotionEvent() {
			public void run(MotionEvent e) {
				((Question)item).showManageMenu(upLayout, 0, docs, new Runnable(){
					public void run() {
						// Lets the owning list reload after the menu changes the data.
						if (onRefresh != null) onRefresh.run();
					}
				});
			}
		}).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
	}
	
	/**
	 * Downloads the 360-wide thumbnail for path into a cache file keyed by the user id, then
	 * decodes, scales and rounds it for the card.
	 */
	private void loadImage(final String path, final HashMap<String, SoftReference<Bitmap>> bitmapCache) {
		final String url = Url.getThumbnailPath(upLayout.user, path, 360);
		final String cachePath = Utils.getCachePath(url, upLayout.user.id);
		// Marks the path this card now waits for; set clears or replaces it when the card is
		// reused.
		setTag(path);
		new Cacher(getContext()).run(url, cachePath, new Runnable() {
			public void run() {
				// The view may have been recycled for another item meanwhile
				if (!path.equals(getTag())) return;
				try {
					// Decodes the cached file and scales it to the card width. A file that fails
					// to decode gives null and the blank placeholder, and any exception leaves the
					// icon as it was.
					final Bitmap ori = Drawables.scaleBitmapByWidth(BitmapFactory.decodeFile(Uri.parse(cachePath).getPath()), w, true);
					if (ori == null) {
						icon.setImageResource(R.drawable.sign_blank);
					} else {
						final Bitmap bitmap = Effects.round(ori, radius, Color.TRANSPARENT);
						// Storing the rounded bitmap lets the next set for the same path skip the
						// download while the reference lives.
						bitmapCache.put(path, new SoftReference<Bitmap>(bitmap));
						setBitmap(bitmap);
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The work is posted to the UI thread because the load callback may run on another thread, so
	 * the context must be an Activity; a null bitmap is ignored.
	 */
	private void setBitmap(final Bitmap bitmap) {
		if (bitmap != null) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					final float ratio = (float)bitmap.getWidth() / w;
					// Keeps the aspect ratio at width w: a 360 by 480 bitmap with w 525 gives
					// ratio 360 / 525 ≈ 0.686 and h = round(480 / 0.686) = 700.
					final int h = Math.round(bitmap.getHeight() / ratio);
					icon.setLayoutParams(new LinearLayout.LayoutParams(w, h));
					icon.setImageBitmap(bitmap);
				}
			});
		}
	}
}
