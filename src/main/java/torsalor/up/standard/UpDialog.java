/*
 * Builds a full-screen dialog that cannot be cancelled by touching outside it. Its view is a fixed
 * vertical column of title bar, header, content area (optionally scrollable), footer and button
 * row, with a SurpriseCover overlay stacked on top. The constructor builds the UpDialogLayout,
 * sets window flags, calls show() and then stretches the window to fill the screen, so the dialog
 * is already visible when construction returns. Callers then fill slots with the set methods,
 * which append views to the header, title bar, button row or footer and pad the overlay. The title
 * bar's back arrow always dismisses, while the hardware back key runs the dismiss runnable instead
 * when one is set.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ImageFrameButton;
import torsalor.up.standard.layout.InputerLayout;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.LineVertical;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.ResourceButton.ButtonResource;
import torsalor.up.standard.layout.SurpriseCover;
import torsalor.up.standard.layout.TextButton;

public class UpDialog extends Dialog {
	
	/**
	 * Null when built through the Context-only constructor; setQuery reads upLayout.context, so it
	 * needs a dialog built with a layout.
	 */
	public final NozaLayout upLayout;
	
	/**
	 * The constructor casts this to Activity to lock orientation, so it must be an Activity.
	 */
	public final Context context;
	/**
	 * When non-null, replaces dismiss() for the hardware back key only; the title bar's back arrow
	 * still calls dismiss() directly.
	 */
	private Runnable dismissRunnable = null;
	
	/**
	 * Takes its context from the layout and turns hardware acceleration on and the screenshot
	 * block off.
	 */
	public UpDialog(NozaLayout upLayout, boolean contentScrollable) {
		this(upLayout.getContext(), upLayout, contentScrollable, true, false);
	}
	
	/**
	 * Leaves upLayout null, so setQuery cannot be used on this dialog.
	 */
	public UpDialog(Context upContext, boolean contentScrollable) {
		this(upContext, null, contentScrollable, true, false);
	}
	
	/**
	 * Theme_Panel gives a bare window; the following code sets the title, flags and size
	 * explicitly.
	 */
	public UpDialog(Context upContext, NozaLayout upLayout, boolean contentScrollable, boolean hardwarAccelarate, boolean isSecure) {
		super(upContext, android.R.style.Theme_Panel);
		this.context = upContext;
		this.upLayout = upLayout;
		
		((Activity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		frame = new UpDialogLayout(context, contentScrollable);
		frame.titleLayout.setBack(new Runnable() { @Override public void run() { UpDialog.this.dismiss(); } });
		
		final Window window = this.getWindow();
		
		// requestFeature must come before setContentView below, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		if (isSecure) window.setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE); //防截屏
		// These two flags let the dialog show over the lock screen and dismiss the keyguard.
		window.setFlags(LayoutParams.FLAG_DISMISS_KEYGUARD, LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.setFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED, LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Any exception from setting the flag is swallowed, so the dialog then runs without
		// hardware acceleration.
		if (hardwarAccelarate) { try { window.setFlags(LayoutParams.FLAG_HARDWARE_ACCELERATED, LayoutParams.FLAG_HARDWARE_ACCELERATED); } catch (final Exception e) {} }
		
		// With cancel off, the back key does not cancel the dialog itself; onKeyDown handles it
		// instead.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(frame);
		
		// Attributes are adjusted after show(), so the window is resized to full screen once it is
		// already displayed.
		show();
		
		final LayoutParams param = window.getAttributes();
		param.type = LayoutParams.TYPE_APPLICATION;
		param.windowAnimations = android.R.style.Animation_Dialog;
		param.alpha = 1.0f;
		param.gravity = Gravity.CENTER;
		param.width = LayoutParams.MATCH_PARENT;
		param.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(param);
	}
	
	public void setDismissRunnable(final Runnable runnable) {
		this.dismissRunnable = runnable;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU: break;
		case KeyEvent.KEYCODE_SEARCH: break;
		case KeyEvent.KEYCODE_BACK: goBack(); break;
		default: consumed = false; break;
		}
		return consumed;
	}
	
	private void goBack() {
		if (dismissRunnable != null) dismissRunnable.run();
		else dismiss();
	}
	
	/**
	 * The text is parsed as HTML. Each call switches the header to vertical and appends another
	 * help block plus a divider, so calling it twice stacks two blocks.
	 */
	public void setHelp(final String text) {
		final CnTextView help = new CnTextView(context);
		help.setBackgroundColor(Color.WHITE);
		final int padding = Noza.scale(20);
		help.setPadding(padding, padding, padding, padding);
		help.setTextSize(14);
		help.setLineSpacing(Noza.scale(6), 1.0f);
		help.setTextColor(Color.BLACK);
		help.setText(Html.fromHtml(text));
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(help, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.header.addView(new Line(context));
	}
	
	/**
	 * hint is a string resource id. The input row is added invisible and made visible 300 ms later
	 * by a Handler bound to the calling thread's Looper, so this must be called on a thread with a
	 * Looper, normally the UI thread. The returned layout lets the caller reach the input
	 * afterwards.
	 */
	public InputerLayout setQuery(final Storage.StringRunnable runnable, final int hint, final boolean allowEmpty) {
		frame.header.setBackgroundColor(Skin.BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.setGravity(Gravity.CENTER_HORIZONTAL);
		
		final InputerLayout queryLine = new InputerLayout(upLayout.context, runnable, new ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed), upLayout.context.getString(hint), allowEmpty);
		queryLine.setBackgroundColor(Color.WHITE);
		queryLine.setVisibility(View.INVISIBLE);
		frame.header.addView(queryLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.header.addView(new Line(context, Color.LTGRAY));
		
		(new Handler()).postDelayed(new Runnable() { @Override public void run() { queryLine.setVisibility(View.VISIBLE); } }, 300);
		
		return queryLine;
	}
	
	/**
	 * setOk, setSubmit and setStart differ only in drawables; each appends a 150x50 scaled button
	 * to the button row.
	 */
	public void setOk(final Runnable runnable) {
		setRectButton(new ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), runnable);
	}
	
	public void setSubmit(final Runnable runnable) {
		setRectButton(new ButtonResource(R.drawable.button_submit, R.drawable.button_submit_pressed), runnable);
	}
	
	public void setStart(final Runnable runnable) {
		setRectButton(new ButtonResource(R.drawable.button_start, R.drawable.button_start_pressed), runnable);
	}
	
	/**
	 * Uses the square 50x50 scaled button instead of the wide one.
	 */
	public void setConfirm(final Runnable runnable) {
		setCycleButton(new ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), runnable);
	}
	
	/**
	 * text is a string resource id. The button is appended at the end of the title bar, after the
	 * hidden menu slot. Ellipsizing is applied only above API level 10.
	 */
	public void setTextButton(final int text, final Runnable runnable) {
		final TextButton button = new TextButton(context, context.getString(text), 13, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, runnable);
		button.setPadding(Noza.scale(20), Noza.scale(10), Noza.scale(20), Noza.scale(10));
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) button.setEllipsize(TruncateAt.END);
		frame.titleLayout.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Each call appends another button, so repeated calls give a centered row of buttons. The
	 * row's style and the overlay padding are reapplied each time with the same values, so
	 * repeating them changes nothing.
	 */
	public void setCycleButton(final ButtonResource res, final Runnable runnable) {
		frame.buttons.setBackgroundColor(Skin.TITLE_BG);
		frame.buttons.setOrientation(LinearLayout.HORIZONTAL);
		frame.buttons.setPadding(Noza.scale(10), Noza.scale(12), Noza.scale(10), Noza.scale(10));
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new ResourceButton(context, res, runnable), new LinearLayout.LayoutParams(Noza.scale(50), Noza.scale(50)));
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(112));
	}
	public void setRectButton(final ButtonResource res, final Runnable runnable) {
		frame.buttons.setBackgroundColor(Skin.TITLE_BG);
		frame.buttons.setOrientation(LinearLayout.HORIZONTAL);
		frame.buttons.setPadding(Noza.scale(10), Noza.scale(12), Noza.scale(10), Noza.scale(10));
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new ResourceButton(context, res, runnable), new LinearLayout.LayoutParams(Noza.scale(150), Noza.scale(50)));
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(112));
	}
	/**
	 * Same as setRectButton, but targets the footer, which sits between the content area and the
	 * button row.
	 */
	public void setRectButtonInFooter(final ButtonResource res, final Runnable runnable) {
		frame.footer.setBackgroundColor(Skin.TITLE_BG);
		frame.footer.setOrientation(LinearLayout.HORIZONTAL);
		frame.footer.setPadding(Noza.scale(10), Noza.scale(12), Noza.scale(10), Noza.scale(10));
		frame.footer.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.footer.addView(new ResourceButton(context, res, runnable), new LinearLayout.LayoutParams(Noza.scale(150), Noza.scale(50)));
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(112));
	}
	
	/**
	 * Creates the pair with the cancel half shown. It fills the row's width but, unlike the other
	 * button setters, does not restyle the row itself.
	 */
	public YesNo setYesNo(final String yesStr, final Runnable yesRunnable, final String noStr, final Runnable noRunnable) {
		final YesNo yesno = new YesNo(context, yesStr, yesRunnable, noStr, noRunnable, true);
		frame.buttons.addView(yesno, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(112));
		return yesno;
	}
	
	/**
	 * Assigned in the constructor before the back handler and content view are wired to it.
	 */
	public final UpDialogLayout frame;
	
	/**
	 * A FrameLayout that stacks the vertical column under the SurpriseCover; surprise is added
	 * last, so it draws above the column.
	 */
	public static class UpDialogLayout extends FrameLayout {
		
		public final TitleLayout titleLayout;
		public final CnTextView title;
		public final LinearLayout header;
		public final SurpriseCover surprise;
		
		public final LinearLayout footer;
		
		public final LinearLayout buttons;
		
		public UpDialogLayout(final Context context, final boolean contentScrollable) {
			super(context);
			
			this.setBackgroundColor(Skin.BG);
			
			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			titleLayout = new TitleLayout(context);
			title = titleLayout.title;
			layout.addView(titleLayout);
			
			header = new LinearLayout(context);
			header.setOrientation(LinearLayout.HORIZONTAL);
			header.setGravity(Gravity.CENTER);
			header.setBackgroundColor(Color.TRANSPARENT);
			layout.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			final FrameLayout frame = new FrameLayout(context);
			frame.setBackgroundColor(Color.TRANSPARENT);
			
			content = new LinearLayout(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.TOP | Gravity.LEFT);
			surprise = new SurpriseCover(context);
			
			// In scroll mode the content sits inside a ScrollView that is wrapped in a
			// LinearLayout. Each scroll event compares the vertical offset with GOTOP_THRESHOLD:
			// above it the go-top button is shown, otherwise it is hidden. For example, if the
			// threshold scales to 200 px, an offset of 201 shows the button and 200 hides it. The
			// button scrolls back to 0,0, and that scroll change fires this callback again and
			// hides the button.
			if (contentScrollable) {
				contentScroller = new ScrollView(context) {
					@Override
					protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
						if (t > GOTOP_THRESHOLD) 
							surprise.showGoTop(
								new ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), 
								new Runnable() { public void run() { contentScroller.scrollTo(0, 0); } }
							);
						else surprise.hideGoTop();
					}
				};
				contentScroller.setFadingEdgeLength(0);
				contentScroller.setBackgroundColor(Color.TRANSPARENT);
				contentScroller.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				final LinearLayout contentFrame = new LinearLayout(context);
				contentFrame.setGravity(Gravity.TOP);
				contentFrame.setBackgroundColor(Color.TRANSPARENT);
				contentFrame.addView(contentScroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				frame.addView(contentFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			} else {
				// Without scrolling there is no go-top button and content is clipped to the frame.
				contentScroller = null;
				frame.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			// Weight 1 gives the content frame all height left over by the title, header, footer
			// and button row.
			layout.addView(frame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			
			footer = new LinearLayout(context);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setGravity(Gravity.CENTER);
			footer.setBackgroundColor(Color.TRANSPARENT);
			layout.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.CENTER);
			buttons.setBackgroundColor(Color.TRANSPARENT);
			layout.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			this.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			this.addView(surprise, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
		}
		
		public final LinearLayout content;
		/**
		 * Null when the layout was built without scrolling.
		 */
		final ScrollView contentScroller;
		
		public static final int GOTOP_THRESHOLD_LIST = 1;
		/**
		 * Scaled once at class initialisation via Noza.scale.
		 */
		public static final int GOTOP_THRESHOLD = Noza.scale(200);
		
	}
	
	/**
	 * A horizontal bar of square slots sized by the scaled 72: back arrow, title, a hidden
	 * progress spinner and a hidden menu button, all on the title background.
	 */
	public static class TitleLayout extends LinearLayout {
		
		public final static int padding = Noza.scale(12);
		public final static int size = Noza.scale(72);
		
		public final ImageFrameButton back;
		public final CnTextView title;
		public final FrameLayout progress;
		public final ImageFrameButton menu;
		
		public TitleLayout(final Context context) {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(Skin.TITLE_BG);
			// The click reads onBack when it fires, so setBack can be called after construction;
			// while it is null, clicking does nothing.
			back = new ImageFrameButton(context, R.drawable.menu_back, new Runnable() {
				@Override
				public void run() {
					if (onBack != null) onBack.run();
				}
			});
			back.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			back.pressedColor = Skin.TITLE_BG_PRESSED;
			back.setPadding(padding, padding, Noza.scale(8), padding);
			this.addView(back, new LinearLayout.LayoutParams(size, size));
			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setGravity(Gravity.LEFT);
			title.setTextSize(18);
			title.setTextColor(Skin.TITLE_COLOR);
			title.setSingleLine(true);
			title.setEllipsize(TruncateAt.END);
			final int titlePadding = Noza.scale(10);
			title.setPadding(0, titlePadding, 0, titlePadding);
			// Weight 1 lets the title take the width left by the square slots, and it ellipsizes
			// at the end on overflow.
			this.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			progress = new FrameLayout(context);
			final int progresspadding = Noza.scale(22);
			progress.setPadding(progresspadding, progresspadding, progresspadding, progresspadding);
			progress.addView(new ProgressBar(context), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Public and hidden by default; callers toggle its visibility to show activity.
			progress.setVisibility(View.GONE);
			this.addView(progress, new LinearLayout.LayoutParams(size, size));
			menu = new ImageFrameButton(context, R.drawable.menu_dropdown, new Runnable() {
				@Override
				public void run() {
					if (onMenu != null) onMenu.run();
				}
			});
			menu.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			menu.pressedColor = Skin.TITLE_BG_PRESSED;
			menu.setPadding(padding, padding, padding, padding);
			// Stays hidden until setMenu supplies a handler.
			menu.setVisibility(View.GONE);
			this.addView(menu, new LinearLayout.LayoutParams(size, size));
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, size));
		}
		
		public void setBack(final Runnable runnable) {
			this.onBack = runnable;
		}
		
		Runnable onBack = null;
		/**
		 * Setting a handler also reveals the menu button; passing null reveals it but makes clicks
		 * do nothing.
		 */
		public void setMenu(final Runnable runnable) {
			this.onMenu = runnable;
			this.menu.setVisibility(View.VISIBLE);
		}
		Runnable onMenu = null;
		
	}
	
	/**
	 * A two-button row of cancel and confirm text buttons, built through setYesNo, which always
	 * passes showNo as true.
	 */
	public static class YesNo extends LinearLayout {
		
		public final TextButton confirm;
		public final TextButton cancel;
		
		private YesNo(final Context context, final String yesStr, final Runnable yes, final String noStr, final Runnable no, final boolean showNo) {
			super(context);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER);
			this.setPadding(0, Noza.scale(6), 0, 0);
			// Both buttons use weight 1, so with cancel shown they split the width equally around
			// a vertical divider. Without it, cancel is null and confirm takes the full width.
			if (showNo) {
				// Each click is wrapped in a null check, so a null runnable gives a button that
				// does nothing.
				cancel = new TextButton(context, noStr, 16, Skin.TITLE_COLOR, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() { @Override public void run() { if (no != null) no.run(); } });
				cancel.setPadding(0, Noza.scale(15), 0, Noza.scale(20));
				this.addView(cancel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				this.addView(new LineVertical(context, Skin.TITLE_COLOR_DARK), new LayoutParams(Noza.scale(2), Noza.scale(32)));
			} else {
				cancel = null;
			}
			confirm = new TextButton(context, yesStr, 16, Skin.TITLE_COLOR, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() { @Override public void run() { if (yes != null) yes.run(); } });
			confirm.setPadding(0, Noza.scale(15), 0, Noza.scale(20));
			this.addView(confirm, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
	}
	
}
