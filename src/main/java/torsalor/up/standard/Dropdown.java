/*
 * Shows a pop-up menu anchored to the top right of the screen. Each Command becomes a CommandLine
 * row with a separator line above it, inside a dialog that closes on back or on a touch outside
 * it. Command only holds an icon resource, a label, an action and a sign flag. CommandLine is an
 * inner class: it takes the dialog's context and dismisses the dialog before running the row's
 * action. The caller gives the vertical offset, and the horizontal offset is a fixed scale(5) from
 * the right edge.
 */
package torsalor.up.standard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.SignTextView;

public class Dropdown extends Dialog {
	private final Context context;
	/**
	 * y is the window's offset in pixels from the top. Because the gravity is TOP|RIGHT, x is
	 * measured from the right edge.
	 */
	public Dropdown(final NozaLayout upLayout,final ArrayList<Command> commandList,final int y) {
		super(upLayout.context, android.R.style.Theme_Panel);
		LinearLayout mLinearLayout;
		LinearLayout.LayoutParams lp;
		context = upLayout.context;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Skin.TITLE_BG);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		mLinearLayout.setLayoutParams(lp);
		// Every row, including the first, gets a separator above it. An empty list gives an empty
		// dialog.
		for (int i=0;i<commandList.size();i++) {
			mLinearLayout.addView(new Line(context,Skin.TITLE_BG_PRESSED));	
			mLinearLayout.addView(new CommandLine(commandList.get(i)),lp);
		}
		Window mWindow = this.getWindow();
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(mLinearLayout);
		// The window is shown first, then its attributes are set, as in Alert and Confirm.
		this.show();
		//set layout parameters
		WindowManager.LayoutParams lp2 = mWindow.getAttributes();
		lp2.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		lp2.windowAnimations = android.R.style.Animation_Dialog;
		lp2.alpha = 1f;
		lp2.gravity = Gravity.TOP|Gravity.RIGHT;
		lp2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp2.x = Noza.scale(5);
		lp2.y = y;
		mWindow.setAttributes(lp2);
	}
	/**
	 * The public constructor always sets drawSign to false. The four-argument constructor is
	 * private, so only code inside Dropdown can ask for a sign.
	 */
	public static class Command {
		final int icon;
		final String text;
		final Runnable runnable;
		final boolean drawSign;
		public Command(final int icon,final String text,final Runnable runnable) {
			this(icon,text,runnable,false);
		}
		private Command(final int icon,final String text,final Runnable runnable,final boolean drawSign) {
			this.icon = icon;
			this.text = text;
			this.runnable = runnable;
			this.drawSign = drawSign;
		}
	}
	/**
	 * The class is non-static because it reads the dialog's context field and calls
	 * Dropdown.this.dismiss.
	 */
	public class CommandLine extends LinearLayout {
		private final ImageButton iconView;
		private final SignTextView valueView;
		public CommandLine(final Command command) {
			this(command.icon,command.text,command.runnable,command.drawSign);
		}
		private CommandLine(final int icon,final String text,final Runnable runnable,final boolean drawSign) {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setGravity(Gravity.CENTER_VERTICAL);
			// An icon value of 0 or less means no icon. The row then uses a left padding of 40
			// instead of 25, and iconView stays null.
			if (icon>0) {
				this.setPadding(Noza.scale(25), Noza.scale(15), Noza.scale(25), Noza.scale(15));
				iconView = new ImageButton(context,new ColorDrawable(Color.TRANSPARENT),null);
				iconView.setBackgroundColor(Color.TRANSPARENT);
				iconView.setImageResource(icon);
				this.addView(iconView,Noza.scale(28), Noza.scale(28));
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
			final LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			this.addView(valueView,lp);
			this.setOnTouchListener(new TouchListener(this,new Runnable(){
				@Override
				public void run() {
					Dropdown.this.dismiss();
					// The dialog closes first, then the action runs. The action is called with no
					// null check, so every Command needs a non-null runnable.
					runnable.run();
				}
			},null).setBg(Skin.TITLE_BG, Skin.TITLE_BG_PRESSED));
			// With drawSign set, the text gets a wider right padding of 40 and setSign is called
			// on it.
			if (drawSign) {
				if (valueView!=null) {
					valueView.setPadding(Noza.scale(15), 0, Noza.scale(40), 0);
					valueView.setSign();
				} else if (iconView!=null) {
					iconView.setSign();
				}
			} else {
				// Without a sign, the text gets an even padding of 15 on both sides.
				valueView.setPadding(Noza.scale(15), 0, Noza.scale(15), 0);
			}
			
		}
	}
	
}
