/*
 * Opens a packaged media collection read from a zip archive through ZipParser and MdcParser. It
 * first applies a static or device-derived password check, then shows the collection's items in a
 * list dialog. The static entry points resolve the source (a local file or a cached download),
 * parse it off the UI thread and choose a password path before building the dialog on the UI
 * thread. Inside the dialog, play, stop and playVideoInDialog share playingItemPosition, the two
 * players and the play bar; stop resets all of them and runs before each new play. Audio and video
 * stream out of the archive through a StreamPlayer URI, decoded by ByteFilters keyed by the
 * parser's key, while nested ebook, gallery and collection entries open their own viewers.
 */
package torsalor.up.media.mdc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.zip.ZipEntry;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.Storage.IntRunnable;
import torsalor.noza.Storage.OnLog;
import torsalor.noza.Storage.StringRunnable;
import torsalor.up.file.FileListeners;
import torsalor.up.file.ImageViewerS;
import torsalor.up.log.Log;
import torsalor.up.media.DrawableVoice;
import torsalor.up.media.DynamicPasswordPrompt;
import torsalor.up.media.RandomAccessStream;
import torsalor.up.media.RandomAccessStream.StreamGetter;
import torsalor.up.media.StreamPlayer;
import torsalor.up.media.ZipParser;
import torsalor.up.media.ZipParser.ByteFilter;
import torsalor.up.media.ZipParser.FilterDesc;
import torsalor.up.media.ZipParser.OnUriReady;
import torsalor.up.media.ebook.EboParser;
import torsalor.up.media.ebook.EboViewer;
import torsalor.up.media.gallery.GalParser;
import torsalor.up.media.gallery.GalViewer;
import torsalor.up.media.util.AudioPlayer;
import torsalor.up.media.util.PlayBar;
import torsalor.up.media.util.VideoPlayer;
import torsalor.up.media.util.VideoPlayerDialog;
import torsalor.up.media.util.VideoPlayerDialog.OnPlayedFinished;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.CoverDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.DeviceInfo;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Line;

public class MdcViewer extends UpDialog {
	
	/**
	 * Overload with no password, so a collection with a static password goes straight to the
	 * prompt.
	 */
	public static void view(final NozaLayout upLayout, final String url) {
		view(upLayout, url, null);
	}
	
	/**
	 * The scheme test is case-insensitive. A null url returns silently, and any scheme other than
	 * file, http or https only shows a toast. For downloads the cache callback is posted back to
	 * the UI thread before start, which shows a progress dialog.
	 */
	public static void view(final NozaLayout upLayout, final String url, final String password) {
		if (url == null) return;
		if (url.toLowerCase().startsWith("file://")) {
			start(upLayout, url, password);
		} else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
			Storage.saveCacheAndRun(upLayout.getContext(), url, new StringRunnable() {
				public void run(final String mdcPath) {
					((Activity) upLayout.getContext()).runOnUiThread(new Runnable() {
						@Override public void run() { start(upLayout, mdcPath, password); }
					});
				}
			}, upLayout.user.id);
		} else {
			Alert.toast(upLayout.getContext(), "Invalid scheme!");
		}
	}
	
	/**
	 * Parsing runs on a worker thread and the progress dialog is hidden from that thread on both
	 * outcomes. The four-argument start posts its own work to the UI thread, so calling it from
	 * here is allowed. No filter description is passed for a top-level collection.
	 */
	private static void start(final NozaLayout upLayout, final String mdcPath, final String password) {
		Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
		new Thread() { @Override public void run() {
			final ZipParser zipParser = ZipParser.parse(upLayout.getContext(), null, mdcPath);
			if (zipParser == null) {
				Progress.hide(upLayout.getContext());
				Alert.toast(upLayout.getContext(), "Null ZipParser.");
			} else {
				final MdcParser parser = new MdcParser(upLayout.user, zipParser);
				Progress.hide(upLayout.getContext());
				MdcViewer.start(upLayout, parser, null, password);
			}
		}}.start();
	}
	
	/**
	 * Overload without a password, used when opening nested collections.
	 */
	public static void start(final NozaLayout upLayout, final MdcParser parser, final FilterDesc filterDesc) {
		start(upLayout, parser, filterDesc, null);
	}
	
	/**
	 * Chooses the access path from the parsed arguments. Type 1 needs a stored 32-character
	 * password hash to be checked against user input; a type 1 collection without one falls
	 * through and opens directly. Type 2 uses the device-bound prompt. The filter description is
	 * applied only in the final branch, before the dialog is built.
	 */
	public static void start(final NozaLayout upLayout, final MdcParser parser, final FilterDesc filterDesc, final String password) {
		((Activity) upLayout.getContext()).runOnUiThread(new Runnable() { @Override public void run() {
			if (parser.argu.passwordType == 1 && parser.argu.password != null && parser.argu.password.length() == 32) {
				startWithStaticPassword(upLayout.getContext().getString(R.string.media_password), upLayout, parser, password);
			} else if (parser.argu.passwordType == 2) {
				startWithDynamicPassword(upLayout, parser);
			} else {
				if (filterDesc != null) parser.applyFilterDesc(filterDesc);
				startCover(upLayout, parser);
			}
		}});
	}
	
	/**
	 * Builds the expected password from md5(deviceId + user id + mdc id), keeping the first three
	 * and last three characters of that hash. For example, a hash starting "a1b" and ending "9fe"
	 * gives "a1b9fe". The md5 of that six-character value replaces argu.password and is handed to
	 * the prompt with a query URL made of the user arguments, device, mdc id, owner id and owner
	 * name. Only the prompt's success runnable opens the viewer.
	 */
	private static void startWithDynamicPassword(
		final NozaLayout upLayout,
		final MdcParser parser
	) {
		final String deviceId = DeviceInfo.getUniqueId(upLayout.getContext());
		String dynamicPassword = Utilities.md5(deviceId + upLayout.user.id + parser.argu.mdcId, true);
		dynamicPassword = dynamicPassword.substring(0, 3) + dynamicPassword.substring(dynamicPassword.length() - 3);
		parser.argu.password = Utilities.md5(dynamicPassword, true);
		
		String url = "http://user.example/SecureMedia/mdc/dynamicPassword.php?" + upLayout.user.getUrlArgu()
			+ "&device=" + deviceId
			+ "&mdc=" + parser.argu.mdcId
			+ "&userid=" + parser.argu.userId
			+ "&username=" + parser.argu.userName;
		new DynamicPasswordPrompt(upLayout, parser.argu.password, url, new Runnable() {
			@Override public void run() { startCover(upLayout, parser); }
		}).show();
	}
	
	/**
	 * A supplied password opens the viewer at once if its md5 equals the stored hash. Otherwise
	 * the user is prompted. A wrong entry calls this method again with the error message and a
	 * null password, so the prompt reappears until the input matches. On a match, setPassword
	 * receives the plain text, not the hash.
	 */
	private static void startWithStaticPassword(
		final String message,
		final NozaLayout upLayout,
		final MdcParser parser,
		final String password
	) {
		if (password != null) {
			final String pre = Utilities.md5(password, true);
			if (pre.equals(parser.argu.password)) {
				parser.setPassword(password);
				startCover(upLayout, parser);
				return;
			}
		}
		new Prompt(upLayout.getContext(), message, "", new StringRunnable() {
			public void run(final String input) {
				final String password = Utilities.md5(input, true);
				if (password.equals(parser.argu.password)) {
					parser.setPassword(input);
					startCover(upLayout, parser);
				} else {
					startWithStaticPassword(upLayout.getContext().getString(R.string.media_password_error), upLayout, parser, null);
				}
			}
		});
	}
	

	/**
	 * Constructing the dialog is the whole step; the instance is not kept here.
	 */
	private static void startCover(final NozaLayout upLayout, final MdcParser parser) {
		new MdcViewer(upLayout, parser);
	}
	
	
	// Dialog
	
	private MdcViewer(final NozaLayout upLayout, final MdcParser mdcParser) {
		super(upLayout, false);
		// Must be assigned before the cover is decoded, because the ByteFilter below reads the key
		// and ensize through MdcViewer.this.parser.
		this.parser = mdcParser;
		
		// The cover entry is decoded whole with User.decode. If no bitmap results, the cover
		// dialog is skipped and the list opens directly.
		final Bitmap cover = parser.zipParser.getBitmap("cover", new ByteFilter() {
			@Override public byte[] run(byte[] data, long initOffset, int offset, int length) {
				return User.decode(
					data,
					MdcViewer.this.parser.getKey().getBytes(),
					MdcViewer.this.parser.argu.ensize
				);
			}
		});
		if (cover != null) new CoverDialog(upLayout.getContext(), new BitmapDrawable(cover), parser.argu.coverTime, null);
		
		String title = parser.argu.mdctitle;
		// A null or blank title hides the whole title bar instead of showing empty text.
		if (title == null || title.trim().equals("")) {
			frame.titleLayout.setVisibility(View.GONE);
		} else {
			title = title.trim();
			// Titles longer than 12 characters keep 11 and get "..." appended. For example, a
			// 15-character title displays as 11 characters plus the ellipsis.
			if (title.length() > 12) title = title.substring(0, 11) + "...";
			frame.title.setText(title);
		}
		
		listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Skin.BLOCK_LINE));
		listView.setDividerHeight(1);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		audioPlayer = new AudioPlayer(context, new OnLog() {
			@Override public void run(Context mContext, int type, String message) {
				Log.log("MdcViewer.AudioPlayer", type, message, upLayout.user.id);
			}
		});
		videoPlayer = new VideoPlayer(context, new OnLog() {
			@Override public void run(Context mContext, int type, String message) {
				Log.log("MdcViewer.VideoPlayer", type, message, upLayout.user.id);
			}
		});
		// The inline video view stays hidden until a video item plays. It sits in the footer at a
		// fixed scaled height of 320.
		videoPlayer.setVisibility(View.GONE);
		frame.footer.setOrientation(LinearLayout.VERTICAL);
		frame.footer.setBackgroundColor(Color.BLACK);
		frame.footer.addView(new Line(context));
		frame.footer.addView(videoPlayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Noza.scale(320)));
		frame.footer.setClickable(true);
		// A footer tap moves inline video into the full-screen dialog. stop resets
		// playingItemPosition to -1, so the position is saved first and restored afterwards, and
		// playVideoInDialog then starts a fresh stream from that item. Closing that dialog only
		// stops playback and leaves the list open.
		frame.footer.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (videoPlayer.getVisibility() == View.VISIBLE) {
					final int currentItemPosition = playingItemPosition;
					stop();
					playingItemPosition = currentItemPosition;
					playerDialog = new VideoPlayerDialog(context, new Runnable() {
						@Override public void run() {
							stop();
						}
					}, new OnLog() {
						@Override public void run(Context mContext, int type, String message) {
							Log.log("VideoPlayerDialog", type, message, upLayout.user.id);
						}
					});
					playVideoInDialog(playerDialog);
				}
			}
		});
		
		// Seek and pause act only on a player that is currently playing. Resume instead checks
		// isNull, because a paused player reports not playing. Audio is always checked before
		// video.
		playBar = new PlayBar(context, new IntRunnable() {
			@Override public void run(int progress) {
				if (audioPlayer.isPlaying()) {
					audioPlayer.seekTo(progress);
				} else if (videoPlayer.isPlaying()) {
					videoPlayer.seekTo(progress);
				}
			}
		}, new Runnable() {
			@Override public void run() {
				if (audioPlayer.isPlaying()) {
					audioPlayer.pause();
				} else if (videoPlayer.isPlaying()) {
					videoPlayer.pause();
				}
			}
		}, new Runnable() {
			@Override public void run() {
				if (!audioPlayer.isNull()) {
					audioPlayer.resume();
				} else if (!videoPlayer.isNull()) {
					videoPlayer.resume();
				}
			}
		}, new Runnable() {
			@Override public void run() {
				stop();
			}
		});
		playBar.setVisibility(View.GONE);
		frame.buttons.setBackgroundColor(Color.BLACK);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(playBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// On dismissal, playback is stopped and the stream server torn down before the parser is
		// destroyed and the dialog closed.
		setDismissRunnable(new Runnable() {
			@Override public void run() {
				stop();
				parser.destroy();
				MdcViewer.this.dismiss();
			}
		});
		
		// The list rows are driven by playingItemPosition. Each notifyDataSetChanged from play or
		// stop redraws the rows, so the animated icon follows the active item.
		mAdapter = new BaseAdapter() {
			@Override public int getCount() { return parser.countItem(); }
			@Override public Object getItem(int position) { return position; }
			@Override public long getItemId(int position) { return position; }
			@Override public View getView(final int position, View view, ViewGroup parent) {
				if (view == null) view = new MdcViewerItem(MdcViewer.this);
				final MdcViewerItem itemView = (MdcViewerItem) view;
				final MdcItem item = parser.getItem(position);
				
				// The playing row gets an animated voice drawable at a scaled size of 96. It
				// starts 500 ms after the row is bound.
				if (position == playingItemPosition) {
					final DrawableVoice voiceDrawable = new DrawableVoice(context);
					voiceDrawable.setBounds(0, 0, Noza.scale(96), Noza.scale(96));
					voiceDrawable.setOneShot(false);
					itemView.setDrawable(voiceDrawable, true);
					new Handler().postDelayed(new Runnable() {
						@Override public void run() {
							voiceDrawable.start();
						}
					}, 500);
				} else {
					Bitmap icon = null;
					// A thumbnail entry is decoded the same way as the cover. With no thumbnail,
					// or a failed decode, the row falls back to the item's icon resource.
					if (item.thumbnail != null && !item.thumbnail.trim().equals("")) {
						icon = parser.zipParser.getBitmap(item.thumbnail, new ByteFilter(){
							@Override public byte[] run(byte[] data, long initOffset, int offset, int length) {
								return User.decode(
									data,
									MdcViewer.this.parser.getKey().getBytes(),
									MdcViewer.this.parser.argu.ensize
								);
							}
						});
					}
					itemView.setDrawable((icon == null) ? context.getResources().getDrawable(item.getIconRes()) : new BitmapDrawable(icon), false);
				}
				
				itemView.set(item);
				// Tapping the active row stops it, and tapping any other row plays that row.
				itemView.setRunnable(new Runnable() {
					@Override public void run() {
						if (playingItemPosition == position) {
							stop();
						} else {
							play(position);
						}
					}
				}, null);
				return view;
			}
		};
		listView.setAdapter(mAdapter);
		
		streamPlayer = new StreamPlayer(context, new OnLog() {
			@Override public void run(Context mContext, int type, String message) {
				Log.log("StreamPlayer", type, message, upLayout.user.id);
			}
		});
		MobclickAgent.onEvent(upLayout.context, "feature_mdc");
		
		// Video play in dialog.
		if (parser.countItem() == 1) {
			playingItemPosition = 0;
			playerDialog = new VideoPlayerDialog(context, new Runnable() {
				@Override public void run() {
					stop();
					dismiss();
				}
			}, new OnLog() {
				@Override public void run(Context mContext, int type, String message) {
					Log.log("VideoPlayerDialog", type, message, upLayout.user.id);
				}
			});
			playVideoInDialog(playerDialog);
		}
	}
	
	/**
	 * Stops playback and ignores any exception thrown while doing so.
	 */
	final Runnable onPause = new Runnable() {
		@Override public void run() {
			try { stop(); } catch (Exception ex) { }
		}
	};
	
	
	// Play video in dialog

	VideoPlayerDialog playerDialog = null;
	/**
	 * Clamps the position into 0..count-1, then scans forward with wraparound for a video item,
	 * checking at most count items. For example, with three items (audio, audio, video) starting
	 * at 0, the scan lands on 2. With no video at all it calls stop after three checks. When a
	 * clip finishes, the position is incremented and this method recurses, so the videos play in
	 * order and wrap to the first.
	 */
	private void playVideoInDialog(final VideoPlayerDialog playerDialog) {
		if (playingItemPosition < 0 || playingItemPosition > parser.countItem() - 1) playingItemPosition = 0;
		int checkedItems = 0;
		while (!parser.getItem(playingItemPosition).isVideo()) {
			if (++checkedItems >= parser.countItem()) {
				stop();
				return;
			}
			playingItemPosition++;
			if (playingItemPosition < 0 || playingItemPosition > parser.countItem() - 1) playingItemPosition = 0;
		}
		final MdcItem item = parser.getItem(playingItemPosition);
		
		final ZipEntry ze = parser.zipParser.getEntry(item.url);
		// Only uncompressed (STORED) entries are streamed; any other method shows a toast and
		// nothing plays.
		if (ze.getMethod() != ZipEntry.STORED) {
			Alert.toast(context, "Illegal mdc format.");
			return;
		}
		playMedia(item.url, "video/mp4", new OnUriReady() {
			@Override public void run(final Uri uri) {
				playerDialog.play(uri, new OnPlayedFinished() {
					@Override public void run(VideoPlayerDialog player) {
						playingItemPosition++;
						playVideoInDialog(playerDialog);
					}
				});
			}
		});
	}
	
	
	// Play
	
	private final MdcParser parser;
	/**
	 * Destroyed by stop, so the previous item's stream ends before another one is served.
	 */
	private final StreamPlayer streamPlayer;

	private ListView listView;
	/**
	 * -1 means no item is active. Valid values are list positions, set by play for audio or video
	 * and by the dialog path.
	 */
	private int playingItemPosition = -1;
	private AudioPlayer audioPlayer;
	private VideoPlayer videoPlayer;
	private PlayBar playBar;
	
	private BaseAdapter mAdapter;
	
	/**
	 * Tears down in a fixed order: the stream server, both players (with exceptions swallowed),
	 * the active position, the list icons, the play bar's state and visibility, the inline video
	 * view and finally the full-screen dialog. play relies on this to start from a clean state.
	 */
	public void stop() {
		streamPlayer.destroy();
		try {
			audioPlayer.stop();
			videoPlayer.stop();
		} catch (Exception ex) { }
		
		playingItemPosition = -1;
		mAdapter.notifyDataSetChanged();
		playBar.restore();
		playBar.setVisibility(View.GONE);
		videoPlayer.setVisibility(View.GONE);
		if (playerDialog != null) {
			playerDialog.dismiss();
			playerDialog = null;
		}
	}
	
	private void play(final int position) {
		// Stopping first guarantees that only one item is ever active, even when switching from
		// one media item straight to another.
		stop();
		listView.setSelection(position);
		// Carries the password type, key and ensize into any nested viewer opened below.
		final FilterDesc filterDesc = new FilterDesc(parser.argu.passwordType, parser.getKey(), parser.argu.ensize);
		final MdcItem item = parser.getItem(position);
		// An ad item with a non-blank link opens that link instead of its media.
		if (item.isAd && item.link != null && item.link.trim().length() > 0) {
			FileListeners.popup(upLayout, item.link);
		} else if (item.isImage()) {
			// Images are decoded whole and shown in a separate image viewer; nothing is marked as
			// playing.
			final Bitmap bitmap = parser.zipParser.getBitmap(item.url, new ByteFilter() {
				@Override public byte[] run(byte[] data, long initOffset, int offset, int length) {
					return User.decode(
						data,
						MdcViewer.this.parser.getKey().getBytes(),
						MdcViewer.this.parser.argu.ensize
					);
				}
			});
			if (bitmap != null) {
				new ImageViewerS(upLayout, bitmap);
			} else {
				Alert.toast(context, "Null bitmap at:" + position);
			}
		} else if (item.isAudio() || item.isVideo()) {
			final ZipEntry ze = parser.zipParser.getEntry(item.url);
			if (ze.getMethod() != ZipEntry.STORED) {
				Alert.toast(context, "Illegal mdc format.");
				return;
			}
			
			// The row is marked active and the play bar reset before the stream is ready, so the
			// list shows the animated icon immediately.
			playingItemPosition = position;
			mAdapter.notifyDataSetChanged();
			playBar.setVisibility(View.VISIBLE);
			playBar.setProgress(0);
			// The MIME type is chosen only from the item kind, not from the entry's contents.
			final String mime = (item.isAudio()) ? "audio/x-mpeg" : "video/mp4";
			playMedia(item.url, mime, new OnUriReady() {
				@Override public void run(Uri uri) {
					final Runnable onFinish = new Runnable() {
						@Override public void run() {
							// Advances to the next audio or video item with wraparound. For
							// example, with 4 items, finishing item 3 moves to 0, and non-media
							// items are skipped.
							int newPosition = position + 1;
							if (newPosition >= parser.countItem()) newPosition = 0;
							while (!parser.getItem(newPosition).isVideo() && !parser.getItem(newPosition).isAudio()) {
								newPosition++;
								if (newPosition >= parser.countItem()) newPosition = 0;
							}
							play(newPosition);
						}
					};
					
					final IntRunnable onPrepared = new IntRunnable() {
						@Override public void run(int duration) {
							playBar.setMax(duration);
						}
					};
					
					final IntRunnable onProgress = new IntRunnable() {
						@Override public void run(int duration) {
							playBar.setProgress(duration);
						}
					};
					
					// Both players are stopped again here, so a clip from the other player cannot
					// keep running.
					audioPlayer.stop();
					videoPlayer.stop();
					
					if (item.isAudio()) {
						videoPlayer.setVisibility(View.GONE);
						audioPlayer.play(uri, onFinish, onPrepared, onProgress);
					} else if (item.isVideo()) {
						videoPlayer.setVisibility(View.VISIBLE);
						videoPlayer.play(uri, true, null, onFinish, onPrepared, onProgress);
					}
				}
			});
		} else {
			// Nested content is addressed by a name that has no entry of its own and is opened
			// with getChild. A name that resolves to a real entry is rejected.
			final ZipEntry ze = parser.zipParser.getEntry(item.url);
			if (ze == null) {
				if (item.isEbo()) {
					Progress.show(context, upLayout.getContext().getString(R.string.waiting));
					// Ebook parsing runs on a worker thread. The local parser variable hides the
					// field, which is why the outer parser is reached through MdcViewer.this.
					new Thread() { @Override public void run() {
						final EboParser parser = new EboParser(MdcViewer.this.parser.user, MdcViewer.this.parser.zipParser.getChild(item.url));
						EboViewer.start(upLayout, parser, filterDesc);
					}}.start();
					
				} else if (item.isGal()) {
					final GalParser parser2 = new GalParser(parser.user, parser.zipParser.getChild(item.url));
					GalViewer.start(upLayout, parser2, filterDesc);
				} else if (item.isMdc()) {
					final MdcParser parser2 = new MdcParser(parser.user, parser.zipParser.getChild(item.url));
					MdcViewer.start(upLayout, parser2, filterDesc);
				}
			} else {
				Alert.toast(context, "Illegal mdc format.");
			}
		}
	}
	
	/**
	 * Wraps one archive entry as a seekable stream source. Each get(position) opens a new input
	 * stream on the entry and skips to the requested byte, then wraps it with the key-based
	 * decoding filter. A failure is logged and yields null. The resulting URI is handed to the
	 * callback on the UI thread.
	 */
	private void playMedia(final String filename, final String mime, final OnUriReady runnable) {
		final long entrySize = parser.zipParser.getEntrySize(filename);
		StreamGetter streamGetter = new StreamGetter() {
			@Override public String getMimeType() { return mime; }
			@Override public long getLength() { return entrySize; }
			@Override public RandomAccessStream get(long position) {
				RandomAccessStream stream = null;
				try {
					final InputStream fin = parser.zipParser.getInputStream(filename);
					if (position > 0) fin.skip(position);
					stream = new RandomAccessStream(
						fin, position, getByteFilter(),
						new OnLog() {
							@Override public void run(Context mContext, int type, String message) {
								Log.log("RandomAccessStream", type, message, upLayout.user.id);
							}
						}
					);
				} catch (Exception ex) {
					Log.log("Play in zip", 1, ex.getLocalizedMessage(), upLayout.user.id);
				}
				return stream;
			}
		};
		
		// A null URI means playback cannot start, so the callback is never invoked and the play
		// bar stays as play left it.
		final Uri uri = streamPlayer.play(streamGetter);
		if (uri == null) {
			Alert.toast(context, "Can't retrieve Uri from StreamPlayer.");
		} else {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override public void run() {
					runnable.run(uri);
				}
			});
		}
	}
	
	/**
	 * The key is read once when the filter is built. sdecode receives the stream's initial offset
	 * along with the chunk offset and length, which lets a stream opened mid-entry decode at its
	 * true position, unlike the whole-buffer User.decode used for bitmaps.
	 */
	private ByteFilter getByteFilter() {
		final String key = parser.getKey();
		final ByteFilter byteFilter = new ByteFilter() {
			@Override public byte[] run(byte[] data, long initOffset, int offset, int length) {
				return User.sdecode(data, initOffset, offset, length, key.getBytes());
			}
		};
		return byteFilter;
	}
	
}
