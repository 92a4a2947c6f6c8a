/*
 * Renders the body of one chat message as a vertical stack: a text block, an accept/refuse button
 * row for friend requests, and at most one attachment view. Which attachment view shows depends on
 * the message kind: audio, jpg/png, gif, link, action card, map image or generic file. setContent
 * drives everything in a fixed order: store the content, pick background and padding, toggle the
 * buttons, fill the text, then the attachment. Images and gifs missing from the per-user cache are
 * downloaded asynchronously. The result is applied on the UI thread only if the view still holds
 * the same content. onDraw paints a rounded background whose colour setBg chooses, and the
 * friend-request handlers send a reply message and mark the request as processed.
 */
package torsalor.up.sns.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.column.Column;
import torsalor.noza.column.content.ActionItem;
import torsalor.noza.column.content.DocumentDialog;
import torsalor.up.mix.ItemImage;
import torsalor.up.mix.ItemLink;
import torsalor.up.mix.ItemLinkView;
import torsalor.up.mix.choice.ReportItemBody;
import torsalor.up.sns.Friend;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.AudioPlayerDialog;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.GifDecoder;
import torsalor.up.util.file.GifView;
import torsalor.up.util.file.GifViewer;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.TextButton;
import torsalor.up.util.layout.TextWithIcon;

public class ChatItemBody extends LinearLayout {
	
	/**
	 * Largest edge, in pixels, of any shown image: the screen width minus a scaled 152 margin. For
	 * example, 1080 minus 304 gives 776.
	 */
	private final int IMAGE_SIZE = UpLayout.SCREEN_WIDTH - UpLayout.scale(152);
	
	private final UpLayout upLayout;
	private final Context context;
	/**
	 * Map from a cached gif path to its parsed decoder, supplied by the caller so several bodies
	 * can share it. Values are held softly, so getDecoder rebuilds any entry whose decoder has
	 * been collected.
	 */
	private final HashMap<String, SoftReference<GifDecoder>> decoders;
	private final Utils.BooleanRunnable onRefresh;
	/**
	 * Corner radius in unscaled units; onDraw scales it before use.
	 */
	private final int radius = 5;
	/**
	 * Fill paint for the rounded background drawn in onDraw. setBg replaces its white default with
	 * the colour for each message.
	 */
	private final Paint paint;
	/**
	 * Thick stroke in the skin's accent colour, used only to outline the action report card.
	 */
	private final Paint paint2;
	
	private final CnTextView text;
	private final TextButton acceptNewFriend;
	private final TextButton refuseNewFriend;
	private final LinearLayout buttonLayout;
	private final ImageButton jpg;
	private final GifView gif;
	private final TextWithIcon attach;
	private final ItemLinkView link;
	private final ReportItemBody report;
	/**
	 * Message currently bound to this view. The button runnables read it, and the async image
	 * callbacks compare against it to drop results for a message that is no longer shown.
	 */
	private ChatContent content = null;
	
	/**
	 * Builds every child view once and adds them in a fixed order: text block, jpg, gif, attach,
	 * link, report. Later calls only toggle visibility and contents, so this view can be rebound
	 * to a new message through setContent.
	 */
	public ChatItemBody(UpLayout upLayout, HashMap<String, SoftReference<GifDecoder>> decoders, ChatContent.ChatContentGetter contentGetter, ChatContent.OnChatContentsReady onContentReady, Utils.BooleanRunnable onRefresh) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.decoders = decoders;
		this.onRefresh = onRefresh;
		final int mPadding2 = UpLayout.scale(2);
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint2 = new Paint();
		paint2.setColor(Skin.COLORFUL_TEXT);
		paint2.setStrokeWidth(UpLayout.scale(7));
		paint2.setStyle(Paint.Style.STROKE);
		setBackgroundColor(Color.TRANSPARENT);
		setOrientation(VERTICAL);
		final int mPadding = UpLayout.scale(10);
		setPadding(mPadding, mPadding, mPadding, mPadding);
		text = new CnTextView(context);
		text.setTextColor(Skin.COLOR);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setTextSize(15);
		text.setAutoLinkMask(Linkify.ALL);
		// The null check covers a click arriving before setContent has bound any message.
		acceptNewFriend = new TextButton(context, context.getString(R.string.accept), 13, Color.BLACK, Color.WHITE, Color.LTGRAY, new Runnable() {
			@Override
			public void run() {
				if (content != null) {
					acceptFriendRequest(content);
				}
			}
		});
		acceptNewFriend.setPadding(mPadding, mPadding2, mPadding, mPadding2);
		refuseNewFriend = new TextButton(context, context.getString(R.string.refuse), 13, Color.BLACK, Color.WHITE, Color.LTGRAY, new Runnable() {
			@Override
			public void run() {
				if (content != null) {
					refuseFriendRequest(content);
				}
			}
		});
		refuseNewFriend.setPadding(mPadding, mPadding2, mPadding, mPadding2);
		buttonLayout = new LinearLayout(context);
		buttonLayout.setPadding(0, mPadding, 0, mPadding);
		buttonLayout.setOrientation(HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
		buttonLayout.addView(acceptNewFriend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.addView(new Blank(context, mPadding, mPadding, 0));
		buttonLayout.addView(refuseNewFriend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Hidden by default; setContent shows the row only when shouldShowButton accepts the
		// message.
		buttonLayout.setVisibility(View.GONE);
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(VERTICAL);
		textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		textLayout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textLayout.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		jpg = new ImageButton(context, R.drawable.sign_blank, null);
		jpg.setBackgroundColor(Skin.BG);
		jpg.setRoundRect(UpLayout.scale(6));
		jpg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		gif = new GifView(context);
		gif.setBackgroundColor(Color.TRANSPARENT);
		attach = new TextWithIcon(context);
		link = new ItemLinkView(context);
		link.borderLink.setMinimumWidth(UpLayout.DIALOG_WIDTH);
		// The border is drawn before the card's own content. The stroke is centred on the view
		// edge, so only its inner half falls inside the view's bounds.
		report = new ReportItemBody(upLayout) {
    		@Override
    		protected void onDraw(Canvas canvas) {
    			canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint2);
    			super.onDraw(canvas);
    		}
    	};
		report.setBackgroundColor(Color.WHITE);
		report.setPadding(UpLayout.scale(17), UpLayout.scale(17), UpLayout.scale(17), UpLayout.scale(17));
    	report.setMinimumWidth(UpLayout.DIALOG_WIDTH);
		addView(textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(jpg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(gif, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(attach, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(link, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(report, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * content is assigned first because setGif and setJpgOrPng capture it as the owner of their
	 * async loads, and getImageLayoutParams reads its declared image size. Every Error and
	 * Exception is swallowed, so a malformed message leaves the view partly updated instead of
	 * crashing the list.
	 */
	public void setContent(ChatContent content, Runnable onLongPress, boolean isWaiting) {
		try {
			this.content = content;
			setBg(content);
			// Buttons appear only for a received, unprocessed friend request.
			buttonLayout.setVisibility(shouldShowButton(content) ? View.VISIBLE : View.GONE);
			setText(content, onLongPress);
			setAttach(content, onLongPress, isWaiting);
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	private void setAttach(ChatContent content, final Runnable onLongPress, boolean isWaiting) {
		try {
			final String path = content.getPath();
			// A message with no path that is not a link, action or map is plain text, so every
			// attachment view is hidden.
			if (path == null && !content.isLink() && !content.isAction() && !content.isMap()) {
				jpg.setVisibility(View.GONE);
				gif.setVisibility(View.GONE);
				attach.setVisibility(View.GONE);
				link.setVisibility(View.GONE);
				report.setVisibility(View.GONE);
			} else if (content.isAudio()) {
				final long length = content.getAudioLength();
				attach.set(R.drawable.message_audio, "  " + length / 1000 + "'  ");
				attach.setOnTouchListener(new TouchListener(attach, new Runnable(){
					@Override
					public void run() {
						// A tap first saves the audio into the user's cache, then opens the player
						// on the cached file.
						Network.saveCacheAndRun(getContext(), path, new Utils.StringRunnable() {
							@Override
							public void run(String cache) {
								new AudioPlayerDialog(upLayout.context, false, length, cache);
							}
						}, upLayout.user.id);
					}
				}, onLongPress != null ? new Utils.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						onLongPress.run();
					}
				} : null));
				jpg.setVisibility(View.GONE);
				gif.setVisibility(View.GONE);
				attach.setVisibility(View.VISIBLE);
				link.setVisibility(View.GONE);
				report.setVisibility(View.GONE);
			} else if (FileInfo.isJpgOrPng(path)) {
				attach.setVisibility(View.GONE);
				gif.setVisibility(View.GONE);
				link.setVisibility(View.GONE);
				report.setVisibility(View.GONE);
				setJpgOrPng(path, isWaiting);
				jpg.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						// The full file is cached before the viewer opens. When the viewer closes,
						// the thumbnail is reloaded with isWaiting false, so it now comes from the
						// cached file.
						Network.saveCacheAndRun(upLayout.context, path, new Utils.StringRunnable() {
							@Override
							public void run(String photoPath) {
								ImageViewer.view(upLayout, photoPath, new Runnable() {
									@Override
									public void run() {
										setJpgOrPng(path, false);
									}
								});
							}
						}, upLayout.user.id);
					}
				});
				jpg.setLongPressRunnable(onLongPress);
				jpg.setVisibility(View.VISIBLE);
			} else if (FileInfo.isGif(path)) {
				attach.setVisibility(View.GONE);
				jpg.setVisibility(View.GONE);
				link.setVisibility(View.GONE);
				report.setVisibility(View.GONE);
				setGif(path, isWaiting);
				gif.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Network.saveCacheAndRun(upLayout.context, path, new Utils.StringRunnable() {
							@Override
							public void run(String photoPath) {
								GifViewer.view(upLayout, path, new Runnable() {
									@Override
									public void run() {
										setGif(path, false);
									}
								});
							}
						}, upLayout.user.id);
					}
				});
				// The long-press listener is set only when a handler is given; returning true
				// consumes the event.
				gif.setOnLongClickListener(onLongPress == null ? null : new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						onLongPress.run();
						return true;
					}
				});
				gif.setVisibility(View.VISIBLE);
			} else if (content.isLink()) {
				// The text after "link:" is parsed as ';'-separated key=value pairs. For example,
				// "link:a=1;b=2" gives {a=1, b=2}, which ItemLink reads.
				final HashMap<String, String> map = Utils.string2map(content.message.substring("link:".length()), ";", "=", false);
				final ItemLink itemLink = new ItemLink(map);
				link.set(upLayout, itemLink, isWaiting);
				link.setVisibility(View.VISIBLE);
	    		// Without an icon the whole link view is the touch target on the skin background.
	    		// With an icon, only borderLink reacts, on white, and it can fall back to viewing
	    		// the icon.
	    		if (itemLink.icon == null || itemLink.icon.trim().length() == 0) {
	    			// While a message is waiting, no touch listener is attached, so the link
	    			// cannot be opened.
	    			link.setOnTouchListener(isWaiting ? null : new TouchListener(link, new Runnable() {
						@Override
						public void run() {
							Url.open(upLayout, itemLink.link);
						}
					}, onLongPress == null ? null : new Utils.OnMotionEvent() {
						@Override
						public void run(MotionEvent event) {
							onLongPress.run();
						}
					}).setBg(Skin.BG, Skin.BG_PRESSED));
	    		} else {
	    			link.borderLink.setOnTouchListener(isWaiting ? null : new TouchListener(link.borderLink, new Runnable() {
						@Override
						public void run() {
							if (itemLink.link.trim().length() > 0 && !itemLink.link.trim().equalsIgnoreCase("http://") && !itemLink.link.trim().equalsIgnoreCase("https://")) {
								Url.open(upLayout, itemLink.link);
							} else {
								ImageViewer.view(upLayout, itemLink.icon);
							}
						}
					}, onLongPress == null ? null : new Utils.OnMotionEvent() {
						@Override
						public void run(MotionEvent event) {
							onLongPress.run();
						}
					}).setBg(Color.WHITE, Skin.BG_PRESSED));
	    		}
				jpg.setVisibility(View.GONE);
				gif.setVisibility(View.GONE);
				attach.setVisibility(View.GONE);
				report.setVisibility(View.GONE);
			} else if (content.isAction()) {
				link.setVisibility(View.GONE);
				jpg.setVisibility(View.GONE);
				gif.setVisibility(View.GONE);
				attach.setVisibility(View.GONE);
				// The text after "alarmaction:" is decoded with Encode and parsed into an
				// ActionItem.
				final ActionItem action = new ActionItem(Encode.decode(content.message.substring("alarmaction:".length())));
				report.setOnTouchListener(new TouchListener(report, new Runnable() {
					@Override
					public void run() {
						// A progress dialog stays up until the column is retrieved. The document
						// is then opened as "task:" plus domain, column id and content id joined
						// by '/'.
						Progress.show(context, context.getString(R.string.waiting));
						Column.retrieve(upLayout.user, action.column_id, new Column.OnColumnReady() {
							@Override
							public void run(Column column) {
								Progress.hide(context);
								String url = "task:" + column.domain + "/" + column.id + "/" + action.content_id;
								DocumentDialog.open(upLayout, url, null);
							}
						});
					}
				}, onLongPress == null ? null : new Utils.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						onLongPress.run();
					}
				}).setBg(Color.WHITE, Skin.BG_PRESSED));
				report.setTitle(R.drawable.sign_ok, action.content_title, null);
				report.setChoice(action.action_choice, action.action_choice_text);
				// A non-blank hint takes the footer in place of the action date.
				if (action.hint != null && action.hint.trim().length() > 0) {
					report.setFooter(action.hint);
				} else {
					report.setDate(action.action_date);
				}
				report.setData(action.action_data);
				report.setVisibility(View.VISIBLE);
			} else if (content.isMap()) {
				attach.setVisibility(View.GONE);
				gif.setVisibility(View.GONE);
				link.setVisibility(View.GONE);
				report.setVisibility(View.GONE);
				// Map messages use the same key=value format as links. The ItemImage icon is shown
				// as a picture, and a tap opens its link or, when that is bare, the icon itself.
				final HashMap<String, String> map = Utils.string2map(content.message.substring("map:".length()), ";", "=", false);
				final ItemImage itemMap = new ItemImage(map);
				setJpgOrPng(itemMap.icon, isWaiting);
				jpg.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						if (itemMap.link.trim().length() > 0 && !itemMap.link.trim().equalsIgnoreCase("http://") && !itemMap.link.trim().equalsIgnoreCase("https://")) {
							Url.open(upLayout, itemMap.link);
						} else {
							ImageViewer.view(upLayout, itemMap.icon);
						}
					}
				});
				jpg.setLongPressRunnable(onLongPress);
				jpg.setVisibility(View.VISIBLE);
			} else {
				attach.setVisibility(View.GONE);
				gif.setVisibility(View.GONE);
				link.setVisibility(View.GONE);
				report.setVisibility(View.GONE);
				// Any other file shows its type icon in a fixed scaled 96 square, and a tap opens
				// the path as a URL.
				jpg.setImageResource(FileInfo.getIconRes(path));
				jpg.setLayoutParams(new LinearLayout.LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
				jpg.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						Url.open(upLayout, path);
					}
				});
				jpg.setLongPressRunnable(onLongPress);
				jpg.setVisibility(View.VISIBLE);
			}
		} catch (Error e) {
			// On any failure every attachment view is hidden rather than left showing stale
			// content.
			hideAttach();
		} catch (Exception e) {
			hideAttach();
		}
	}
	
	private void hideAttach() {
		jpg.setVisibility(View.GONE);
		gif.setVisibility(View.GONE);
		attach.setVisibility(View.GONE);
		link.setVisibility(View.GONE);
		report.setVisibility(View.GONE);
	}
	
	/**
	 * While waiting, the gif is cleared and sized from the message's declared dimensions.
	 * Otherwise it is decoded from the cache when the file is present, or downloaded first and
	 * applied when the download finishes.
	 */
	private void setGif(final String path, boolean isWaiting) {
		try {
			if (isWaiting) {
				gif.destroy();
				gif.setLayoutParams(getImageLayoutParams(null));
			} else {
				final String cache = Utils.getCachePath(path, upLayout.user.id);
				if (FileInfo.isFileOk(cache)) {
					gif.setLayoutParams(getImageLayoutParams(cache));
					gif.setGif(getDecoder(cache));
				} else {
		    		gif.destroy();
		    		// The message bound now is captured so the callback can tell whether this view
		    		// was rebound during the download.
		    		final ChatContent owner = content;
		    		new Cacher(upLayout.context).run(path, cache, new Runnable() {
						@Override
						public void run() {
							((Activity)upLayout.context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// This drops the result if the view now shows another message,
									// so an old gif never lands on a new row.
									if (content != owner) return;
									gif.setLayoutParams(getImageLayoutParams(cache));
									gif.setGif(getDecoder(cache));
								}
							});
						}
		    		});
				}
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Mirrors setGif for still images. The bitmap is bounded to IMAGE_SIZE, and when the file is
	 * not yet cached a placeholder is shown at the declared size, so the row keeps its height
	 * while the download runs.
	 */
	private void setJpgOrPng(final String path, boolean isWaiting) {
		try {
			if (isWaiting) {
				jpg.setLayoutParams(getImageLayoutParams(null));
				jpg.setImageResource(R.drawable.sign_blank);
			} else {
				final String cache = Utils.getCachePath(path, upLayout.user.id);
				if (FileInfo.isFileOk(cache)) {
					jpg.setLayoutParams(getImageLayoutParams(cache));
					jpg.setImageBitmap(Drawables.getBoundedBitmap(cache, IMAGE_SIZE));
				} else {
					// Because the cache file is missing, getImageLayoutParams falls back to the
					// message's declared size here.
					jpg.setLayoutParams(getImageLayoutParams(cache));
					jpg.setImageResource(R.drawable.sign_blank);
					final ChatContent owner = content;
		    		new Cacher(upLayout.context).run(path, cache, new Runnable() {
						@Override
						public void run() {
							// The bitmap is decoded inside the download callback, before posting
							// to the UI thread. A null result leaves the placeholder in place.
							final Bitmap b = Drawables.getBoundedBitmap(cache, IMAGE_SIZE);
							if (b != null) {
								((Activity)upLayout.context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (content != owner) return;
										jpg.setLayoutParams(getImageLayoutParams(cache));
										jpg.setImageBitmap(b);
									}
								});
							}
						}
		    		});
				}
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sizes an image from the cached file's real dimensions, or from the message's declared size
	 * when no cached file exists. The longer side is capped at IMAGE_SIZE and the other side is
	 * scaled to keep the aspect ratio.
	 */
	private LinearLayout.LayoutParams getImageLayoutParams(String cache) {
		try {
    		float w; float h;
    		if (cache == null || !FileInfo.isFileOk(cache)) {
    			Point size = content.getImageSize(IMAGE_SIZE);
    			w = size.x;
    			h = size.y;
    		} else {
    			Rect rect = Drawables.getImageRect(cache);
    			w = rect.width();
    			h = rect.height();
    		}
    		// A square image takes the height branch. With IMAGE_SIZE 500, a 1000x600 image
    		// becomes 500x300, and a 300x900 image becomes 166x500. Images smaller than the cap
    		// keep their natural size.
    		boolean imageByWidth;
    		if (w > h) imageByWidth = true;
    		else imageByWidth = false;
    		int width; int height;
    		if (imageByWidth) {
    			width = Math.min(IMAGE_SIZE, (int)w);
    			height = (int)(width * h / w);
    		} else {
    			height = Math.min(IMAGE_SIZE, (int)h);
    			width = (int)(height * w / h);
    		}
    		return new LinearLayout.LayoutParams(width, height);
    	} catch (Error e) {
    		// Any failure falls back to a full IMAGE_SIZE square.
    		return new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
		} catch (Exception e) {
    		return new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
		}
	}
	
	/**
	 * System notices are matched by prefix or by case-insensitive equality and shown as fixed
	 * strings. The sent or received wording is picked by comparing the sender with the current
	 * user. Every branch resets size, colour, clickability and long-press, because the view may
	 * still hold settings from an earlier message.
	 */
	private void setText(ChatContent content, final Runnable onLongPress) {
		try {
			if (content.message != null && content.message.startsWith(":newfriendrequest:")) {
				text.setTextSize(15);
	    		text.setTextColor(Skin.COLOR);
				text.setText(content.fromId.equals(content.user.id) ? R.string.session_newfriend_send : R.string.session_newfriend_receive);
				text.setClickable(false);
				text.setOnLongClickListener(null);
				text.setVisibility(View.VISIBLE);
			} else if (content.message != null && content.message.equalsIgnoreCase(":newfriendaccept")) {
				text.setTextSize(15);
	    		text.setTextColor(Skin.COLOR);
				text.setText(content.fromId.equals(content.user.id) ? R.string.session_newfriend_accept_send : R.string.session_newfriend_accept_receive);
				text.setClickable(false);
				text.setOnLongClickListener(null);
				text.setVisibility(View.VISIBLE);
			} else if (content.message != null && content.message.equalsIgnoreCase(":newfriendrefuse")) {
				text.setTextSize(15);
	    		text.setTextColor(Skin.COLOR);
				text.setText(content.fromId.equals(content.user.id) ? R.string.session_newfriend_refuse_send : R.string.session_newfriend_refuse_receive);
				text.setClickable(false);
				text.setOnLongClickListener(null);
				text.setVisibility(View.VISIBLE);
			} else if (content.message != null && content.message.equalsIgnoreCase(":finish")) {
				text.setTextSize(13);
	    		text.setTextColor(Skin.COLOR_DARK);
				text.setText(content.fromId.equals(content.user.id) ? R.string.session_finish_hint : R.string.session_finish_message);
				text.setClickable(false);
				text.setOnLongClickListener(null);
				text.setVisibility(View.VISIBLE);
			} else if (content.message != null && content.message.equalsIgnoreCase(":start")) {
				text.setTextSize(13);
	    		text.setTextColor(Skin.COLOR_DARK);
				text.setText(R.string.session_start_hint);
				text.setClickable(false);
				text.setOnLongClickListener(null);
				text.setVisibility(View.VISIBLE);
			} else if (content.message != null && content.message.startsWith(":columnuserdelete:")) {
				text.setTextSize(13);
	    		text.setTextColor(Skin.COLOR_DARK);
				text.setText(content.getSummary());
				text.setClickable(false);
				text.setOnLongClickListener(null);
				text.setVisibility(View.VISIBLE);
			} else if (content.message != null && content.message.startsWith(":columnuserblack:")) {
				text.setTextSize(13);
	    		text.setTextColor(Skin.COLOR_DARK);
				text.setText(content.getSummary());
				text.setClickable(false);
				text.setOnLongClickListener(null);
				text.setVisibility(View.VISIBLE);
			} else {
				// Ordinary messages display getMessage, not the raw field. A null or blank result
				// hides the text view entirely.
				final String message = content.getMessage();
				if (message != null && message.trim().length() > 0) {
					text.setTextSize(15);
		    		text.setTextColor(Skin.COLOR);
					// The auto-link mask is set again before the emoji text is applied.
					text.setAutoLinkMask(Linkify.ALL);
					text.setEmojiText(message);
					text.setClickMethod(upLayout);
					text.setVisibility(View.VISIBLE);
					if (onLongPress != null) {
						text.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								onLongPress.run();
								return true;
							}
						});
					} else {
						text.setOnLongClickListener(null);
					}
				} else {
					text.setClickable(false);
					text.setOnLongClickListener(null);
					text.setVisibility(View.GONE);
				}
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * This accepts only a friend request received from someone else whose suffix is not
	 * ":processed:". For example, ":newfriendrequest:abc" gives true, while
	 * ":newfriendrequest::processed:" gives false.
	 */
	private boolean shouldShowButton(ChatContent content) {
		if (content.fromId.equals(content.user.id)) return false;
		if (content.message == null) return false;
		if (!content.message.startsWith(":newfriendrequest:")) return false;
		String userName = content.message.substring(":newfriendrequest:".length());
		if (userName.equalsIgnoreCase(":processed:")) return false;
		return true;
	}
	
	/**
	 * Notices, links, actions and file attachments get a transparent, unpadded background.
	 * Friend-request notices always get CHAT_BG. Audio and plain text get CHAT_BG only when
	 * received and stay white when sent by the current user. Link and action are tested before
	 * getPath, and audio before the generic path branch, so those kinds take their own styling.
	 */
	private void setBg(ChatContent content) {
		try {
			int color = Color.WHITE;
			final int mPadding = UpLayout.scale(10);
			if (content.message != null && content.message.startsWith(":newfriendrequest:")) {
				color = Skin.CHAT_BG;
				setPadding(mPadding, mPadding, mPadding, mPadding);
			} else if (content.message != null && content.message.equalsIgnoreCase(":newfriendaccept")) {
				color = Skin.CHAT_BG;
				setPadding(mPadding, mPadding, mPadding, mPadding);
			} else if (content.message != null && content.message.equalsIgnoreCase(":newfriendrefuse")) {
				color = Skin.CHAT_BG;
				setPadding(mPadding, mPadding, mPadding, mPadding);
			} else if (content.message != null && content.message.equalsIgnoreCase(":finish")) {
				color = Color.TRANSPARENT;
				setPadding(0, 0, 0, 0);
			} else if (content.message != null && content.message.equalsIgnoreCase(":start")) {
				color = Color.TRANSPARENT;
				setPadding(0, 0, 0, 0);
			} else if (content.message != null && content.message.startsWith(":columnuserdelete:")) {
				color = Color.TRANSPARENT;
				setPadding(0, 0, 0, 0);
			} else if (content.message != null && content.message.startsWith(":columnuserblack:")) {
				color = Color.TRANSPARENT;
				setPadding(0, 0, 0, 0);
			} else if (content.isLink()) {
				color = Color.TRANSPARENT;
				setPadding(0, 0, 0, 0);
			} else if (content.isAction()) {
				color = Color.TRANSPARENT;
				setPadding(0, 0, 0, 0);
			} else if (content.isAudio()) {
				if (!content.fromId.equals(content.user.id)) {
					color = Skin.CHAT_BG;
				}
				setPadding(mPadding, mPadding, mPadding, mPadding);
			} else if (content.getPath() != null) {
				color = Color.TRANSPARENT;
				setPadding(0, 0, 0, 0);
			} else {
				if (!content.fromId.equals(content.user.id)) {
					color = Skin.CHAT_BG;
				}
				setPadding(mPadding, mPadding, mPadding, mPadding);
			}
			// Only the paint changes here; onDraw applies it on the next draw.
			paint.setColor(color);
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns null when the file is not usable. Otherwise it reuses the shared decoder for the
	 * path, reparsing and re-storing it when the soft reference was cleared or stored as null.
	 */
	private GifDecoder getDecoder(String path) {
		GifDecoder decoder = null;
		if (FileInfo.isFileOk(path)) {
			if (decoders.containsKey(path)) {
				SoftReference<GifDecoder> ref = decoders.get(path);
				if (ref == null || ref.get() == null) {
					decoders.remove(path);
					decoder = new GifDecoder();
					decoder.parse(path);
					decoders.put(path, new SoftReference<GifDecoder>(decoder));
				} else {
					decoder = ref.get();
				}
			} else {
				decoder = new GifDecoder();
				decoder.parse(path);
				decoders.put(path, new SoftReference<GifDecoder>(decoder));
			}
		}
		return decoder;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		final int mRadius = UpLayout.scale(radius);
    	canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRadius, mRadius, paint);
        super.onDraw(canvas);
    }
	
	/**
	 * Checks that the message is a friend request from someone else, then decodes the requester's
	 * nickname from the text after the prefix. An empty nickname is rejected with a toast.
	 */
	private void acceptFriendRequest(final ChatContent content) {
		if (content.fromId.equals(upLayout.user.id) || content.message == null || !content.message.startsWith(":newfriendrequest:")) {
			Alert.toast(upLayout.context, "The share content is not a friend request.");
			return;
		}
		final String counterpartNickname = Uri.decode(content.message.substring(":newfriendrequest:".length()));
		if (counterpartNickname.length() == 0) {
			Alert.toast(upLayout.context, "counterpartNickname is null.");
			return;
		}
		Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		// The sender's user record is fetched first, because the request needs the name as the
		// current user shows it. The remaining fields are URL-encoded and followed by the user's
		// own URL arguments.
		UserItem.retrieve(upLayout.user, content.fromId, new UserItem.OnUserItemReady() {
			@Override
			public void run(UserItem userItem) {
				String url = "http://friend.chatapp.example/add.php";
				url += "?friend_id=" + Encode.encode(String.valueOf(content.fromId));
				url += "&friend_domain=" + Encode.encode(String.valueOf(content.fromDomain));
				url += "&friend_sex=" + Encode.encode(String.valueOf(content.fromSex));
				url += "&friend_nickname=" + Encode.encode(userItem.getShownName(upLayout.user));
				url += "&counterpart_nickname=" + Encode.encode(counterpartNickname);
				url += "&" + upLayout.user.getUrlArgu();
				// The first callback only hides the progress dialog and toasts the returned text.
				// The second parses the reply as a Friend.
				Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						Progress.hide(upLayout.context);
						Alert.toast(upLayout.context, rtn);
					}
				}, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						Progress.hide(upLayout.context);
						Friend friend = new Friend(rtn);
						if (friend.id == null) {
							Alert.toast(upLayout.context, "Return friend is null.");
						} else {
							// On success the friend is cached and the list refreshed. The request
							// is rewritten as processed, so shouldShowButton now hides the
							// buttons, and that change is saved to the session cache. Then a
							// ":newfriendaccept" reply addressed back to the requester is sent.
							upLayout.user.friendCache.addFriend(friend);
							if (onRefresh != null) onRefresh.run(true);
							content.message = ":newfriendrequest::processed:";
							upLayout.user.sessionCache.update(content);
							//send confirm
							ChatContent confirm = new ChatContent(upLayout.user);
							confirm.fromId = upLayout.user.id;
							confirm.fromDomain = upLayout.user.domain;
							confirm.fromSex = upLayout.user.profile.sex;
							confirm.toId = content.fromId;
							confirm.toDomain = content.fromDomain;
							confirm.toSex = content.fromSex;
							confirm.message = ":newfriendaccept";
							ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
							contents.add(confirm);
							// The send callback posts the refresh to the UI thread before touching
							// the list.
							ChatContent.send(upLayout.user, contents, null, new Runnable() {
								@Override
								public void run() {
									if (onRefresh != null) {
										((Activity)upLayout.context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												onRefresh.run(true);
											}
										});
									}
								}
							}, false);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Refusing makes no server call. A ":newfriendrefuse" reply is sent to the requester, and only
	 * in the send callback is the request marked processed and saved. Accepting, by contrast,
	 * marks the request before its reply is sent.
	 */
	private void refuseFriendRequest(final ChatContent content) {
		if (content.fromId.equals(upLayout.user.id) || content.message == null || !content.message.startsWith(":newfriendrequest:")) {
			Alert.toast(upLayout.context, "The share content is not a friend request.");
			return;
		}
		ChatContent rtn = new ChatContent(upLayout.user);
		rtn.fromId = upLayout.user.id;
		rtn.fromDomain = upLayout.user.domain;
		rtn.fromSex = upLayout.user.profile.sex;
		rtn.toId = content.fromId;
		rtn.toDomain = content.fromDomain;
		rtn.toSex = content.fromSex;
		rtn.message = ":newfriendrefuse";
		ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
		contents.add(rtn);
		ChatContent.send(upLayout.user, contents, null, new Runnable() {
			@Override
			public void run() {
				// Marking the message processed makes shouldShowButton return false when the row
				// is rebound.
				content.message = ":newfriendrequest::processed:";
				upLayout.user.sessionCache.update(content);
				if (onRefresh != null) {
					((Activity)upLayout.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onRefresh.run(true);
						}
					});
				}
			}
		}, false);
	}
	
}
