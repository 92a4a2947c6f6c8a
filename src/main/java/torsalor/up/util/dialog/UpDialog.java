/*
 * Builds a full-screen dialog that forces the host activity into portrait and shows itself from
 * the constructor. Its view tree is one UpDialogLayout, a vertical stack of a title bar, a header,
 * a content area (optionally inside a ScrollView), a footer and a button bar, with a CoverSurprise
 * overlay drawn over the stack. After construction, callers fill these regions through setHelp,
 * setQuery and the button setters, each of which appends views to a region of the shared frame.
 * The back key goes through goBack, which runs dismissRunnable if one is set and otherwise
 * dismisses. Configuration changes reach the frame and are forwarded to this dialog's
 * onConfigurationChanged, so subclasses override only that method.
 */
package torsalor.up.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.CoverSurprise;
import torsalor.up.util.layout.ImageFrameButton;
import torsalor.up.util.layout.InputerLayout;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.LineVertical;
import torsalor.up.util.layout.ResourceButton;
import torsalor.up.util.layout.ResourceButton.ButtonResource;
import torsalor.up.util.layout.TextButton;

public class UpDialog extends Dialog {
	
	/**
	 * Optional replacement for the back key's default action; while it is null, goBack simply
	 * dismisses the dialog.
	 */
	private Runnable dismissRunnable = null;
	public final UpLayout upLayout;
	public final UpDialogLayout frame;
	public final Context context;
	  
	/**
	 * Takes the context from upLayout, turns hardware acceleration on and passes false for
	 * isSecure.
	 */
	public UpDialog(final UpLayout upLayout, boolean contentScrollable) {
		this(upLayout.context, upLayout, contentScrollable, true, false);
	}
	
	public UpDialog(Context context, final UpLayout upLayout, boolean contentScrollable, boolean hardwarAccelarate, boolean isSecure) {
		super(context, android.R.style.Theme_Panel);
		this.context = context;
		this.upLayout = upLayout;
		
		((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The anonymous subclass forwards the frame's configuration callback to the dialog, so a
		// subclass can react by overriding UpDialog.onConfigurationChanged.
		frame = new UpDialogLayout(context, contentScrollable) {
			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				UpDialog.this.onConfigurationChanged(newConfig);
			}
		};
		// The title bar's close button calls dismiss() directly, so unlike the back key it does
		// not consult dismissRunnable.
		frame.titleLayout.setBack(new Runnable() {
			public void run() { dismiss(); }
		});
		
		final Window window = getWindow();
		// Android requires requestFeature before content is added, so this must stay ahead of
		// setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Together with the next flag, this lets the dialog appear over the lock screen and ask
		// for the keyguard to be dismissed.
		window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (hardwarAccelarate) {
			// Any exception from setting the flag is swallowed, and the dialog carries on without
			// hardware acceleration.
			try {
				window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			} catch(final Exception ex) {}
		}
		// Because the dialog is not cancelable, the framework will not cancel it on back or
		// outside touches; back is handled explicitly in onKeyDown.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
	    setContentView(frame);
	    // The dialog becomes visible during construction, so a subclass's constructor body and any
	    // setters run after it is already on screen. Callers never need to call show().
	    show();
	    
        // These attributes are applied after show(). They make the window a centred application
        // window that fills the screen in both directions, with the standard dialog animation and
        // full opacity.
        WindowManager.LayoutParams attr = window.getAttributes();
    	attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    	attr.windowAnimations = android.R.style.Animation_Dialog;
    	attr.alpha = 1.0f;
    	attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
	}
	
	/**
	 * Empty hook, reached through the frame's override whenever the frame's configuration changes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Invoked when the dialog frame's configuration changes.
	}
	
	public void setDismissRunnable(final Runnable runnable) {
		dismissRunnable = runnable;
	}
	
	/**
	 * Back runs goBack. Menu and Search are reported as handled but do nothing, which keeps them
	 * from reaching anything else. Every other key returns false without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			handled = true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
			handled = true;
		}
		return handled;
	}
	
	/**
	 * A non-null dismissRunnable takes over completely: the dialog stays open unless that runnable
	 * dismisses it.
	 */
	private void goBack() {
		if (dismissRunnable != null) dismissRunnable.run();
		else dismiss();
	}
	
	//*****************
	//*** Decorating
	//*****************
	
	public static class TitleLayout extends LinearLayout {
		
		/**
		 * Every button in the bar uses this padding. size is both the width and height of each
		 * square slot and also the height of the whole bar.
		 */
		private final int padding = UpLayout.scale(12);
		private final int size = UpLayout.scale(72);
		
		public final ImageFrameButton back;
		public final CnTextView title;
		public final FrameLayout progress;
		public final ImageFrameButton menu;
		
		/**
		 * Both fields are read at click time, so they can be assigned after construction. A null
		 * value makes the click do nothing.
		 */
		Runnable onBack = null;
		Runnable onMenu = null;
		
		public TitleLayout(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(Skin.TITLE_BG);
			
			back = new ImageFrameButton(context, R.drawable.menu_close, new Runnable() {
				public void run() {
					if (onBack != null) onBack.run();
				}
			});
			back.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			back.normalColor = Skin.TITLE_BG;
			back.pressedColor = Skin.TITLE_BG_PRESSED;
			back.setPadding(padding, padding, UpLayout.scale(8), padding);
	        addView(back, new LinearLayout.LayoutParams(size, size));
	        
	        title = new CnTextView(context);
	        title.setBackgroundColor(Color.TRANSPARENT);
	        title.setGravity(Gravity.LEFT);
	        title.setTextSize(16);
	        title.setTextColor(Skin.TITLE_COLOR);
	        title.setSingleLine(true);
	        title.setEllipsize(TextUtils.TruncateAt.END);
	        int titlePadding = UpLayout.scale(5);
	        title.setPadding(titlePadding, titlePadding, titlePadding, titlePadding);
	        // With weight 1 the title takes all leftover width, which pushes progress and menu to
	        // the right edge. Long titles stay on one line and are cut with an ellipsis.
	        addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	        
	        progress = new FrameLayout(context);
	        int progresspadding = UpLayout.scale(22);
	        progress.setPadding(progresspadding, progresspadding, progresspadding, progresspadding);
	        // The spinner slot starts GONE and takes no space until a caller makes the public
	        // progress field visible.
	        progress.addView(new Progress.MyProgress(context), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        progress.setVisibility(View.GONE);
	        addView(progress, new LinearLayout.LayoutParams(size, size));
	        
	        menu = new ImageFrameButton(context, R.drawable.menu_dropdown, new Runnable() {
				public void run() {
					if (onMenu != null) onMenu.run();
				}
			});
	        menu.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			menu.normalColor = Skin.TITLE_BG;
			menu.pressedColor = Skin.TITLE_BG_PRESSED;
			menu.setPadding(padding, padding, padding, padding);
			menu.setVisibility(View.GONE);
	        addView(menu, new LinearLayout.LayoutParams(size, size));
	        
	        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, size));
		}
		
		/**
		 * The fixed children sit at indices back 0, title 1, progress 2 and menu 3. Inserting at 3
		 * therefore places the new button just before the menu. A second call inserts again at 3,
		 * so it lands before the first added button: added A then B, the order becomes A→B
		 * reversed, i.e. B, A, menu.
		 */
		public void addButton(final int res, final Runnable runnable) {
			final ImageFrameButton button = new ImageFrameButton(getContext(), res, runnable);
			button.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			button.normalColor = Skin.TITLE_BG;
			button.pressedColor = Skin.TITLE_BG_PRESSED;
			button.setPadding(padding, padding, padding, padding);
			addView(button, 3, new LinearLayout.LayoutParams(size, size));
		}
		
		public void setBack(Runnable runnable) {
			onBack = runnable;
		}
		
		/**
		 * Setting a handler also reveals the menu button, which is GONE by default.
		 */
		public void setMenu(Runnable runnable) {
			onMenu = runnable;
			menu.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Children stack vertically in this order: title bar, header, content frame, footer, buttons.
	 * The content frame has weight 1, so it takes whatever height the other four leave. surprise
	 * is added last to the outer FrameLayout, so it draws over all of them.
	 */
	public static class UpDialogLayout extends FrameLayout {
		
		public final TitleLayout titleLayout;
		public final CnTextView title;
		public final LinearLayout header;
		public final LinearLayout content;
		public final LinearLayout footer;
		public final LinearLayout buttons;
		public final CoverSurprise surprise;
		
		/**
		 * Stays null when contentScrollable is false; content then goes straight into the frame.
		 */
		private final ScrollView contentScroller;
		
		public UpDialogLayout(Context context, boolean contentScrollable) {
			super(context);
			setBackgroundColor(Skin.BG);
			
			LinearLayout layout = new LinearLayout(context);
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
	        
	        FrameLayout frame = new FrameLayout(context);
			frame.setBackgroundColor(Color.TRANSPARENT);
	        
	        content = new LinearLayout(context);
	        content.setBackgroundColor(Color.TRANSPARENT);
	        content.setOrientation(LinearLayout.VERTICAL);
	        content.setGravity(Gravity.LEFT | Gravity.TOP);
	        
	        surprise = new CoverSurprise(context);
	        
	        // With scrolling on, content sits in a ScrollView wrapped in a LinearLayout, and the
	        // scroller's fading edges are turned off.
	        if (contentScrollable) {
	        	contentScroller = new ScrollView(context) {
	        		@Override
	        		protected void onScrollChanged(int l, int t, int oldl, int oldt) {}
	        	};
	        	contentScroller.setFadingEdgeLength(0);
	        	contentScroller.setBackgroundColor(Color.TRANSPARENT);
	        	contentScroller.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        	LinearLayout contentFrame = new LinearLayout(context);
	        	contentFrame.setGravity(Gravity.TOP);
	        	contentFrame.setBackgroundColor(Color.TRANSPARENT);
	        	contentFrame.addView(contentScroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        	frame.addView(contentFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        } else {
	        	contentScroller = null;
	        	frame.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        }
	        	
	        // MATCH_PARENT combined with weight 1 makes this frame take the remaining space rather
	        // than pushing the footer and buttons off screen.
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
			
	        addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        addView(surprise, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

	}
	
	/**
	 * Parses text as HTML and switches the header to vertical. Each call appends another help
	 * block followed by a divider; earlier blocks are never removed.
	 */
	public void setHelp(String text) {
	   final CnTextView help = new CnTextView(context);
	   help.setBackgroundColor(Color.WHITE);
	   int padding = UpLayout.scale(20);
	   help.setPadding(padding, padding, padding, padding);
	   help.setTextSize(14);
	   help.setLineSpacing(UpLayout.scale(6), (float)1);
       help.setTextColor(Color.BLACK);
       help.setText(Html.fromHtml(text));
       frame.header.setOrientation(LinearLayout.VERTICAL);
       frame.header.addView(help, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
       frame.header.addView(new Line(context));
	}

	/**
	 * hint is a string resource ID. The input line is added invisible and revealed 300 ms later by
	 * a Handler bound to the calling thread's Looper, so this must run on a thread that has one,
	 * such as the UI thread. The returned line is still invisible when this method returns.
	 */
	public InputerLayout setQuery(final Utils.StringRunnable runnable, int hint, boolean allowEmpty) {
		frame.header.setBackgroundColor(Skin.BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.setGravity(Gravity.CENTER_HORIZONTAL);
		final InputerLayout queryLine = new InputerLayout(upLayout.context, runnable, new ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed), upLayout.context.getString(hint), allowEmpty);
		queryLine.setBackgroundColor(Color.WHITE);
		queryLine.setVisibility(View.INVISIBLE);
		frame.header.addView(queryLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.header.addView(new Line(context, Color.LTGRAY));
		// Reveal the query line after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				queryLine.setVisibility(View.VISIBLE);
			}
		}, 300);
		return queryLine;
	}
	
	/**
	 * setOk, setSubmit and setStart each add a 150-by-50 rectangular image button through
	 * setRectButton, and setConfirm adds a 50-by-50 button through setCycleButton. Every call adds
	 * a new button rather than replacing an earlier one.
	 */
	public void setOk(Runnable runnable) {
		setRectButton(new ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), runnable);
	}
	
	public void setSubmit(Runnable runnable) {
		setRectButton(new ButtonResource(R.drawable.button_submit, R.drawable.button_submit_pressed), runnable);
	}
	
	public void setStart(Runnable runnable) {
		setRectButton(new ButtonResource(R.drawable.button_start, R.drawable.button_start_pressed), runnable);
	}
	
	public void setConfirm(Runnable runnable) {
		setCycleButton(new ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), runnable);
	}
	
	/**
	 * Resolves the string resource, then delegates to the String overload.
	 */
	public TextButton setTextButton(int text, Runnable runnable) {
		return setTextButton(context.getString(text), runnable);
	}
	
	/**
	 * The button is appended at the end of the title bar, after the menu slot. Buttons added
	 * through TitleLayout.addButton at index 3 still land before it.
	 */
	public TextButton setTextButton(String text, Runnable runnable) {
		final TextButton button = new TextButton(context, text, 13, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, runnable);
		button.setPadding(UpLayout.scale(20), UpLayout.scale(10), UpLayout.scale(20), UpLayout.scale(10));
		button.setEllipsize(TextUtils.TruncateAt.END);
		frame.titleLayout.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}
	
	/**
	 * The button is appended to the bottom bar at full width and a slightly larger text size than
	 * title-bar text buttons.
	 */
	public TextButton setBottomButton(int text, Runnable runnable) {
		final TextButton button = new TextButton(context, context.getString(text), 15, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, runnable);
		button.setPadding(UpLayout.scale(20), UpLayout.scale(15), UpLayout.scale(20), UpLayout.scale(15));
		frame.buttons.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return button;
	} 
	
	/**
	 * Each call restyles the whole button bar and adds one 50-by-50 button. It also insets the
	 * overlay by 40 scaled units on each side and 112 at the bottom; repeated calls just reapply
	 * the same padding.
	 */
	public void setCycleButton(ButtonResource res, Runnable runnable) {
		frame.buttons.setBackgroundColor(Skin.TITLE_BG);
		frame.buttons.setOrientation(LinearLayout.HORIZONTAL);
		frame.buttons.setPadding(UpLayout.scale(10), UpLayout.scale(12), UpLayout.scale(10), UpLayout.scale(10));
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        frame.buttons.addView(new ResourceButton(context, res, runnable), new LinearLayout.LayoutParams(UpLayout.scale(50), UpLayout.scale(50)));  
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(112));
	}
	
	/**
	 * Same styling as setCycleButton, but the button is 150 wide by 50 high.
	 */
	public void setRectButton(ButtonResource res, Runnable runnable) {
		frame.buttons.setBackgroundColor(Skin.TITLE_BG);
		frame.buttons.setOrientation(LinearLayout.HORIZONTAL);
		frame.buttons.setPadding(UpLayout.scale(10), UpLayout.scale(12), UpLayout.scale(10), UpLayout.scale(10));
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        frame.buttons.addView(new ResourceButton(context, res, runnable), new LinearLayout.LayoutParams(UpLayout.scale(150), UpLayout.scale(50)));  
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(112));
	}
	
	/**
	 * Same as setRectButton, but it targets the footer, which sits just above the button bar.
	 */
	public void setRectButtonInFooter(ButtonResource res, Runnable runnable) {
		frame.footer.setBackgroundColor(Skin.TITLE_BG);
		frame.footer.setOrientation(LinearLayout.HORIZONTAL);
		frame.footer.setPadding(UpLayout.scale(10), UpLayout.scale(12), UpLayout.scale(10), UpLayout.scale(10));
		frame.footer.setGravity(Gravity.CENTER_HORIZONTAL);
        frame.footer.addView(new ResourceButton(context, res, runnable), new LinearLayout.LayoutParams(UpLayout.scale(150), UpLayout.scale(50)));  
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(112));
	}
	
	/**
	 * When showNo is set, the row holds cancel, a 2-by-32 vertical divider, then confirm; both
	 * buttons have weight 1, so they split the width equally. Without it, cancel is null and
	 * confirm fills the row. A null yes or no runnable makes the matching tap do nothing.
	 */
	public static class YesNo extends LinearLayout {
		
		public final TextButton cancel;
		public final TextButton confirm;
		
		public YesNo(Context context, String yesStr, final Runnable yes, String noStr, final Runnable no, boolean showNo) {
			super(context);
			setBackgroundColor(Skin.TITLE_BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER);
			setPadding(0, UpLayout.scale(6), 0, 0);
			if (showNo) {
				this.cancel = new TextButton(context, noStr, 16, Skin.TITLE_COLOR, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
					@Override
					public void run() {
						if (no != null) no.run();
					}
				});
				this.cancel.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(20));
				addView(cancel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				addView(new LineVertical(context, Skin.TITLE_COLOR_DARK), new LinearLayout.LayoutParams(UpLayout.scale(2), UpLayout.scale(32)));
			} else {
				this.cancel = null;
			}
			this.confirm = new TextButton(context, yesStr, 16, Skin.TITLE_COLOR, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
				@Override
				public void run() {
					if (yes != null) yes.run();
				}
			});
			confirm.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(20));
			addView(confirm, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		}
	}
	
	/**
	 * Always shows both buttons and appends the row to the button bar. It applies the same overlay
	 * insets as the image-button setters.
	 */
	public YesNo setYesNo(String yesStr, final Runnable yesRunnable, String noStr, final Runnable noRunnable) {
		YesNo yesno = new YesNo(context, yesStr, yesRunnable, noStr, noRunnable, true);
		frame.buttons.addView(yesno, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(112));
		return yesno;
	}
	
}
