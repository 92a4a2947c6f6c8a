/*
 * Pops up a drop-down menu at the top-right of the screen, listing one touchable row per Command
 * with a separator line above each row. The constructor builds the list and shows the dialog at
 * once, then positions the window using the caller's y offset. Each row is a CommandLine, an inner
 * class that borrows the dialog's context. Touching a row dismisses the menu and then runs that
 * command's Runnable.
 */
package torsalor.up.standard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.Skin;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.SignTextView;

public class MenuDialog extends Dialog {
	
    /**
     * Context of the owning NozaLayout, kept so the inner CommandLine rows can build their views
     * with it.
     */
    private final Context context;
    
	public MenuDialog(NozaLayout upLayout, ArrayList<Command> commands, int y) {
		super(upLayout.context, android.R.style.Theme_Panel);
		this.context = upLayout.context;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		LinearLayout mLinearLayout = new LinearLayout(context);
        mLinearLayout.setBackgroundColor(Skin.TITLE_BG);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setLayoutParams(params);
		
        // A separator goes before each row, so an empty list gives an empty panel. Three commands
        // give three separators, the first at the very top.
        for (int i = 0; i < commands.size(); i++) {
        	mLinearLayout.addView(new Line(context, Skin.TITLE_BG_PRESSED));
        	mLinearLayout.addView(new CommandLine(commands.get(i)), params);
        }
		
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
	    setCancelable(true);
	    setCanceledOnTouchOutside(true);
	    setContentView(mLinearLayout);
	    show();
	    // With Gravity.RIGHT, attr.x counts inward from the right edge, so the menu sits
	    // Noza.scale(5) px from it. attr.y is the caller's offset from the top.
	    final WindowManager.LayoutParams attr = window.getAttributes();
	    attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
	    attr.windowAnimations = android.R.style.Animation_Dialog;
	    attr.alpha = 1.0f;
	    attr.gravity = Gravity.TOP | Gravity.RIGHT;
	    attr.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	    attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    attr.x = Noza.scale(5); 
	    attr.y = y;
	    window.setAttributes(attr);
    }
	
	/**
	 * Immutable description of one menu entry: icon resource id (0 or less for none), label and
	 * action. The public constructor sets drawSign to false.
	 */
	public static class Command {
		final int icon;
		final String text;
		final Runnable runnable;
		final boolean drawSign;
		public Command(final int icon, final String text, final Runnable runnable) {
			this(icon, text, runnable, false);
		}
		private Command(final int icon, final String text, final Runnable runnable, final boolean drawSign) {
			this.icon = icon;
			this.text = text;
			this.runnable = runnable;
			this.drawSign = drawSign;
		}
	}
	
	/**
	 * Non-static so it can reach MenuDialog.this for its context and for dismissal, which means it
	 * can only be created through an existing MenuDialog.
	 */
	public class CommandLine extends LinearLayout {
		private final ImageButton iconView;
		private final SignTextView valueView;
		public CommandLine(final Command command) {
			this(command.icon, command.text, command.runnable, command.drawSign);
		}
		private CommandLine(final int icon, final String text, final Runnable runnable, final boolean drawSign) {
			super(context);
			
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setGravity(Gravity.CENTER_VERTICAL);
			
			// A positive icon id adds a square icon Noza.scale(28) px on each side. Without one,
			// the row's left padding is 40 instead of 25.
			if (icon > 0) {
				this.setPadding(Noza.scale(25), Noza.scale(15), Noza.scale(25), Noza.scale(15));
				iconView = new ImageButton(context, new ColorDrawable(Color.TRANSPARENT), null);
				iconView.setBackgroundColor(Color.TRANSPARENT);
				iconView.setImageResource(icon);
				addView(iconView, Noza.scale(28), Noza.scale(28));
			} else {
				this.setPadding(Noza.scale(40), Noza.scale(15), Noza.scale(25), Noza.scale(15));
				iconView = null;
			}
			
			valueView = new SignTextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(16);
			valueView.setTextColor(Skin.TITLE_COLOR);
			valueView.setText(text);
			valueView.setSingleLine(false);
			// Weight 1 lets the label take whatever width is left after the icon.
			addView(valueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			
			// The menu is dismissed before the command's Runnable runs. setBg supplies the normal
			// and pressed background colours for touch feedback.
			this.setOnTouchListener(new TouchListener(this, new Runnable(){
				@Override
				public void run() {
					MenuDialog.this.dismiss();
					runnable.run();
				}
			}, null).setBg(Skin.TITLE_BG, Skin.TITLE_BG_PRESSED));
			
			// Rows with a sign give the label 40 units of right padding. Plain rows use 15 on both
			// sides.
			if (drawSign) {
				if (valueView != null) {
					valueView.setPadding(Noza.scale(15), 0, Noza.scale(40), 0);
					valueView.setSign();
				} else if (iconView != null) {
					iconView.setSign();
				}
			} else {
				valueView.setPadding(Noza.scale(15), 0, Noza.scale(15), 0);
			}
		}
	}
}
