/*
 * Shows a pull-to-refresh indicator for the top (header) or bottom (footer) of a scrolling view,
 * and slides itself into sight by changing its padding. The host must call measure() once to learn
 * the natural height and hide the view, then forward touch events to processTouchEvent. That
 * method turns the drag distance into a padding offset and drives a state machine from DONE
 * through PULL_TO_REFRESH and RELEASE_TO_REFRESH to REFRESHING. Releasing while armed runs the
 * refresh listener; hide() later returns to DONE, whose changeByState step animates the padding
 * back to minus the height through handler posts.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Progress;

public class RefreshHeader extends LinearLayout {

	/**
	 * Gesture states kept in state; REFRESHING and LOADING both freeze move handling and make a
	 * release do nothing.
	 */
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	private static final int LOADING = 4;
	/**
	 * Drag distance is divided by this before it becomes padding, so the finger must travel three
	 * times the measured height to arm a refresh.
	 */
	private static final int PADDING_RATIO = 3;

	private final ImageView icon;
	private final Progress.MyProgress progress;
	private final CnTextView lastUpdateText;
	private final CnTextView hint;

	private final RotateAnimation animation;
	private final RotateAnimation animationReverse;

	private Runnable refreshListener;
	/**
	 * Starts hidden and idle; changeByState reads this to pick icons, texts and padding.
	 */
	private int state = DONE;
	/**
	 * Set when the drag first arms a refresh, so that sliding back to PULL_TO_REFRESH plays the
	 * reverse arrow rotation; cleared by that reverse step and on release.
	 */
	private boolean isBack;
	/**
	 * True once startY holds the Y where the current gesture began; reset on ACTION_UP so the next
	 * gesture records a fresh start.
	 */
	private boolean isRecored;
	private int startY;
	/**
	 * Touch events are ignored until setRefreshListener or setRefreshable(true) turns this on.
	 */
	private boolean isRefreshable = false;

	/**
	 * Epoch milliseconds of the last setLastUpdate call; 0 means never, which
	 * getSecondSinceLastUpdate reports as -1.
	 */
	private long lastUpdate = 0;
	/**
	 * Natural height from measure(); minus this as padding hides the view fully. It stays 0 until
	 * measure() runs, and then any positive drag meets the arm threshold.
	 */
	private int height;

	/**
	 * Created on the constructing thread; runs the delayed close steps posted from changeByState
	 * and by the close loops.
	 */
	private final Handler handler = new Handler();
	
	private boolean isFooter = false;
	/**
	 * String resource ids for the hint text; the pull text differs between header and footer, and
	 * setText can replace all three.
	 */
	private int refreshPull;
	private int refreshRelease;
	private int refreshOngoing;
	
	public RefreshHeader(Context context) {
		this(context, false);
	}
	
	public RefreshHeader(Context context, boolean isFooter) {
		super(context);
		
		this.isFooter = isFooter;
		if(isFooter) {
			refreshPull = R.string.refresh_pullup;
		} else {
			refreshPull = R.string.refresh_pulldown;
		}
		refreshRelease = R.string.refresh_release;
		refreshOngoing = R.string.refresh_ongoing;

		progress = new Progress.MyProgress(context);

		icon = new ImageView(context);
		icon.setImageResource(isFooter ? R.drawable.arrow_up : R.drawable.arrow_down);
		icon.setMinimumWidth(70);
		icon.setMinimumHeight(50);

		lastUpdateText = new CnTextView(context);
		lastUpdateText.setTextColor(Skin.COLOR);
		lastUpdateText.setTextSize(12);

		hint = new CnTextView(context);
		hint.setTextColor(Skin.COLOR);
		hint.setTextSize(15);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, UpLayout.scale(30));
		
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		textLayout.setPadding(UpLayout.scale(15), UpLayout.scale(15), 0, UpLayout.scale(15));
		textLayout.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textLayout.addView(lastUpdateText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.HORIZONTAL);
		inner.setGravity(Gravity.CENTER);
		inner.setBackgroundColor(Color.TRANSPARENT);
		inner.addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(64), UpLayout.scale(64)));
		inner.addView(progress, new LinearLayout.LayoutParams(UpLayout.scale(42), UpLayout.scale(42)));
		inner.addView(textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The arrow turns upside down over 250 ms when a refresh is armed, and fillAfter keeps it
		// turned; animationReverse turns it back over 200 ms.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		animationReverse = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animationReverse.setInterpolator(new LinearInterpolator());
		animationReverse.setDuration(200);
		animationReverse.setFillAfter(true);
	}
	
	/**
	 * Measures against an unspecified parent size, using an exact height only when the layout
	 * params give a positive one. It stores the result in height and hides the view by setting the
	 * same amount as negative top padding. Call this before any touch is processed.
	 */
	public void measure() {
		ViewGroup.LayoutParams p = getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		measure(childWidthSpec, childHeightSpec);
		height = this.getMeasuredHeight();
		setPadding(0, height * -1, 0, 0);
		invalidate();
	}

	/**
	 * Handles one touch event forwarded by the host. ACTION_DOWN records where the gesture starts,
	 * ACTION_MOVE converts the distance since then into state and padding, and ACTION_UP either
	 * closes the view or starts a refresh. onSelectFirst is passed on to the move handlers, which
	 * run it on moves while pulled.
	 */
	public void processTouchEvent(MotionEvent event, Runnable onSelectFirst) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A running refresh is left alone here; only hide() ends it.
				if (state == REFRESHING || state == LOADING) {
				} else {
					// Releasing before the threshold snaps back through the DONE close; releasing
					// while armed shows the spinner first and then runs the listener on this
					// thread.
					if (state == PULL_TO_REFRESH) {
						state = DONE;
						changeByState();
					} else if (state == RELEASE_TO_REFRESH) {
						state = REFRESHING;
						changeByState();
						if (refreshListener != null) {
							refreshListener.run();
						}
					}
				}
				isRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture whose ACTION_DOWN was not forwarded starts from its first move
				// instead.
				if (!isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				if (state != REFRESHING && isRecored && state != LOADING) {
					if(isFooter) {
						// Footer distance counts upward movement and header distance downward, so
						// both handlers see a positive value while pulling away from the edge.
						processMoveInFooter(startY - (int) event.getY(), onSelectFirst);
					} else {
						processMoveInHeader((int) event.getY() - startY, onSelectFirst);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Updates state from the downward drag distance and places the view. The checks are separate
	 * ifs run in order, so a state set by one block is tested again by the next:
	 * RELEASE_TO_REFRESH falling to PULL_TO_REFRESH still gets its padding in this call. A jump
	 * from DONE straight to release needs a second move, because the PULL_TO_REFRESH check comes
	 * before the DONE one.
	 */
	private void processMoveInHeader(final int topPadding, Runnable onSelectFirst) {
		if (state == RELEASE_TO_REFRESH) {
			onSelectFirst.run();
			if (topPadding / PADDING_RATIO < height && topPadding > 0) {
				state = PULL_TO_REFRESH;
				changeByState();
			} else if (topPadding <= 0) {
				state = DONE;
				changeByState();
			}
		} 
		if (state == PULL_TO_REFRESH) {
			onSelectFirst.run();
			if (topPadding / PADDING_RATIO >= height) {
				state = RELEASE_TO_REFRESH;
				isBack = true;
				changeByState();
			} else if (topPadding <= 0) {
				state = DONE;
				changeByState();
			}
		}
		if (state == DONE) {
			if (topPadding > 0) {
				state = PULL_TO_REFRESH;
				changeByState();
			}
		}
		if (state == PULL_TO_REFRESH) {
			// Padding grows by a third of the drag from fully hidden: with height 120, a 300 px
			// drag gives 300/3 = 100 < 120, so the state is PULL_TO_REFRESH with top padding -120
			// + 100 = -20; a 360 px drag reaches 120 and arms the refresh.
			setPadding(0, height * -1 + topPadding / PADDING_RATIO, 0, 0);
		}
		if (state == RELEASE_TO_REFRESH) {
			// Same formula once armed; past the threshold the padding turns positive and pushes
			// the content further down, e.g. a 480 px drag gives 160 - 120 = 40.
			setPadding(0, topPadding / PADDING_RATIO - height, 0, 0);
		}
	}
	/**
	 * Mirror of processMoveInHeader that uses the upward drag and moves the view through its
	 * bottom padding instead of its top.
	 */
	private void processMoveInFooter(final int footerPadding, Runnable onSelectFirst) {
		if (state == RELEASE_TO_REFRESH) {
			onSelectFirst.run();
			if (footerPadding / PADDING_RATIO < height && footerPadding > 0) {
				state = PULL_TO_REFRESH;
				changeByState();
			} else if (footerPadding <= 0) {
				state = DONE;
				changeByState();
			}
		} 
		if (state == PULL_TO_REFRESH) {
			onSelectFirst.run();
			if (footerPadding / PADDING_RATIO >= height) {
				state = RELEASE_TO_REFRESH;
				isBack = true;
				changeByState();
			} else if (footerPadding <= 0) {
				state = DONE;
				changeByState();
			}
		}
		if (state == DONE) {
			if (footerPadding > 0) {
				state = PULL_TO_REFRESH;
				changeByState();
			}
		}
		if (state == PULL_TO_REFRESH) {
			setPadding(0, 0, 0, height * -1 + footerPadding / PADDING_RATIO);
		}
		if (state == RELEASE_TO_REFRESH) {
			setPadding(0, 0, 0, footerPadding / PADDING_RATIO - height);
		}
	}
	
	/**
	 * Also enables touch handling; the listener runs on the thread delivering ACTION_UP, once per
	 * armed release.
	 */
	public void setRefreshListener(Runnable refreshListener) {
		this.refreshListener = refreshListener;
		isRefreshable = true;
	}

	public void setLastUpdate() {
		lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Whole seconds since setLastUpdate, truncated, or -1 if it was never called.
	 */
	public long getSecondSinceLastUpdate() {
		if (lastUpdate <= 0) {
			return -1;
		} else {
			return (System.currentTimeMillis() - lastUpdate) / 1000;
		}
	}

	/**
	 * Ends a refresh from any thread by posting to the UI thread, so the view's context must be an
	 * Activity or the cast throws. Switching to DONE refreshes the last-update text and starts the
	 * animated close.
	 */
	public void hide() {
		((Activity) this.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				state = DONE;
				setLastUpdateText();
				changeByState();
			}
		});
	}

	public void setRefreshable(boolean isRefreshable) {
		this.isRefreshable = isRefreshable;
	}

	public void setLastUpdateText() {
		lastUpdateText.setText(this.getContext().getString(R.string.refresh_lasttime)
				+ Utils.string2Before(this.getContext(), Utils.getStandardTime(lastUpdate)));
	}
	
	/**
	 * Takes the ids in release, pull, ongoing order. The hint already shown is not updated; the
	 * new texts appear at the next state change.
	 */
	public void setText(final int refreshRelease, final int refreshPull, final int refreshOngoing) {
		this.refreshRelease = refreshRelease;
		this.refreshPull = refreshPull;
		this.refreshOngoing = refreshOngoing;
	}

	/**
	 * Applies the current state to the icon, spinner and texts, so callers set state first. Only
	 * REFRESHING and DONE touch the padding: REFRESHING shows the view fully at once, and DONE
	 * schedules the close animation.
	 */
	private void changeByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			icon.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			hint.setVisibility(View.VISIBLE);
			lastUpdateText.setVisibility(View.VISIBLE);

			icon.clearAnimation();
			icon.startAnimation(animation);

			lastUpdateText.setText(this.getContext().getString(R.string.refresh_lasttime)
					+ Utils.string2Before(this.getContext(), Utils.getStandardTime(lastUpdate)));
			hint.setText(refreshRelease);
			break;
		case PULL_TO_REFRESH:
			progress.setVisibility(View.GONE);
			hint.setVisibility(View.VISIBLE);
			lastUpdateText.setVisibility(View.VISIBLE);
			icon.clearAnimation();
			icon.setVisibility(View.VISIBLE);
			// Coming back from the armed state turns the arrow upright again; a first pull shows
			// it without animation.
			if (isBack) {
				isBack = false;
				icon.clearAnimation();
				icon.startAnimation(animationReverse);
				lastUpdateText.setText(this.getContext().getString(R.string.refresh_lasttime)
						+ Utils.string2Before(this.getContext(), Utils.getStandardTime(lastUpdate)));
				hint.setText(refreshPull);
			} else {
				lastUpdateText.setText(this.getContext().getString(R.string.refresh_lasttime)
						+ Utils.string2Before(this.getContext(), Utils.getStandardTime(lastUpdate)));
				hint.setText(refreshPull);
			}
			break;
		case REFRESHING:
			setPadding(0, 0, 0, 0);
			progress.setVisibility(View.VISIBLE);
			icon.clearAnimation();
			icon.setVisibility(View.GONE);
			hint.setText(refreshOngoing);
			lastUpdateText.setVisibility(View.VISIBLE);
			break;
		case DONE:
			progress.setVisibility(View.GONE);
			icon.clearAnimation();
			icon.setImageResource(isFooter ? R.drawable.arrow_up : R.drawable.arrow_down);
			hint.setText(refreshPull);
			lastUpdateText.setVisibility(View.VISIBLE);
			// The close starts 50 ms later on the handler; every DONE transition, including one
			// from a drag moving back past its start, schedules its own close.
			handler.postDelayed(new Runnable() {
				public void run() {
					if(isFooter) {
						closeFooter();
					} else {
						closeHeader();
					}
				}
			}, 50);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides the view at once by padding, without animation and without changing state.
	 */
	public void close() {
		if(isFooter) {
			setPadding(0, 0, 0, height * -1);
		} else {
			setPadding(0, height * -1, 0, 0);
		}
	}
	
	/**
	 * Moves the top padding toward minus height, one step every 10 ms until it gets there.
	 */
	private void closeHeader() {
		try {
			int headerPadding = getPaddingTop();
			if (headerPadding != height * -1) {
				if (headerPadding > height * -1) {
					// Each step subtracts half the padding's magnitude once it is negative, and 1
					// while it is zero, slightly negative or positive, so the close speeds up.
					// With height 120, starting from 0 the padding runs -1, -2, -3, -4, -6, -9,
					// -13 and so on up to -94 and -141; the overshoot is then snapped to -120.
					setPadding(0, headerPadding - Math.max(-headerPadding / 2, 1), 0, 0);
					handler.postDelayed(new Runnable() {
						public void run() {
							closeHeader();
						}
					}, 10);
				} else {
					setPadding(0, height * -1, 0, 0);
				}
			}
		} catch (Error e) {
			// Any failure while stepping leaves the view fully hidden.
			setPadding(0, height * -1, 0, 0);
		} catch (Exception e) {
			setPadding(0, height * -1, 0, 0);
		}
	}

	/**
	 * Bottom-padding counterpart of closeHeader with the same steps; when the padding is already
	 * exactly minus height, it is just set again.
	 */
	private void closeFooter() {
		try {
			int footerPadding = getPaddingBottom();
			if (footerPadding > height * -1) {
				setPadding(0, 0, 0, footerPadding - Math.max(-footerPadding / 2, 1));
				handler.postDelayed(new Runnable() {
					public void run() {
						closeFooter();
					}
				}, 10);
			} else {
				setPadding(0, 0, 0, height * -1);
			}
		} catch (Error e) {
			setPadding(0, 0, 0, height * -1);
		} catch (Exception e) {
			setPadding(0, 0, 0, height * -1);
		}
	}

}
