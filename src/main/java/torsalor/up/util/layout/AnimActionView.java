/*
 * Builds a list row with an icon, a bold one-line title, and an Animator that flips between a
 * message text (child 0) and a row of command buttons (child 1). A tap on the row depends on the
 * number of commands. With none, the row gets no touch listener; with one, the tap runs that
 * command directly; with two or more, it toggles the button row with a vertical slide. set
 * replaces the title and the message, parsing the message as HTML, and hideMenu lets callers slide
 * the buttons away.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Dropdown;

public class AnimActionView extends LinearLayout {
	
    final public UpLayout upLayout;
    final public Context context;
    final public CnTextView title;
    private final Animator animator;
    final public ImageButton icon;
    
    /**
     * Wraps a single click action as a one-entry command list with an empty label, which sends the
     * main constructor down its direct-click path.
     */
    private static ArrayList<Dropdown.Command> getCommands(final Runnable onClick) {
    	final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
    	commands.add(new Dropdown.Command(R.drawable.icon, "", onClick));
    	return commands;
    }
    
    public AnimActionView(final UpLayout upLayout, final int iconResId, final int titleResId, final int messageResId, final Runnable onClick) {
    	this(upLayout, iconResId, titleResId, messageResId, getCommands(onClick));
    }
    
    public AnimActionView(final UpLayout upLayout, final int iconResId, final int titleResId, final int messageResId, final ArrayList<Dropdown.Command> commands) {
    	super(upLayout.context);
    	this.upLayout = upLayout;
    	this.context = upLayout.context;
    	final int padding = UpLayout.scale(10);
    	this.setBackgroundColor(Skin.BG);
    	this.setOrientation(LinearLayout.HORIZONTAL);
    	this.setGravity(Gravity.CENTER_VERTICAL);
    	this.setPadding(padding, padding, padding, padding);
    	
    	title = new SignTextView(context); 
		title.setTextColor(Skin.COLOR);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setTextSize(16);
		title.setSingleLine();
		title.setBold(true);
		title.setText(titleResId);
		title.setEllipsize(TextUtils.TruncateAt.END);
    	
		// The button row is built from every command, but it is shown only on the two-or-more
		// path.
		animator = new Animator(messageResId, commands);
		
    	LinearLayout layout = new LinearLayout(this.context);
    	layout.setBackgroundColor(Color.TRANSPARENT);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setGravity(Gravity.CENTER_VERTICAL);
    	layout.setPadding(padding, 0, 0, 0);
		layout.addView(title, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(animator, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		icon = new ImageButton(this.context, iconResId, null);
		icon.setBackgroundColor(Skin.BG);
		// The icon is added first so it sits at the left; the text column then gets weight 1 to
		// take the remaining width.
		addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
		this.addView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1));
		// An empty list adds no listener, so the row does not react to taps.
		if (commands.size() != 0) {
			if (commands.size() == 1) {
				this.setOnTouchListener(new TouchListener(
					this, commands.get(0).runnable, null)
					.setBg(Skin.BG, Skin.BG_PRESSED));
			} else {
				this.setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						// Child 0 is the message, so showing it means the menu is closed and this
						// tap opens it.
						if (animator.getDisplayedChild() == 0) {
							animator.showMenu();
						} else {
							animator.hideMenu();
						}
					}
				}, null).setBg(Skin.BG, Skin.BG_PRESSED));
			}
		}
    }
    
    public void set(int titleResId, int messageResId) {
    	this.title.setText(titleResId);
    	this.animator.message.setText(Html.fromHtml(context.getString(messageResId)));
    }
    
    public void set(String titleStr, String messageStr) {
    	this.title.setText(titleStr);
    	this.animator.message.setText(Html.fromHtml(messageStr));
    }
    
    public void hideMenu() {
    	// Acts only while the button row is showing, so callers may call it at any time.
    	if (this.animator.getDisplayedChild() == 1) {
    		this.animator.hideMenu();
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
		Paint p = new Paint();
		p.setColor(Skin.COLOR_DARK);
        p.setStyle(Style.STROKE);
        p.setStrokeWidth(1);
        // Draws a one-pixel separator in the last pixel row inside the view, along its bottom
        // edge.
        canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, p);
    }
    
    private class Animator extends ViewAnimator {
    	
    	private final CnTextView message;
    	private final Actions actions;
    	
    	public Animator(final int messageResId, final ArrayList<Dropdown.Command> commands) {
    		super(AnimActionView.this.context);
    		message = new CnTextView(context);
    		message.setTextColor(Skin.COLOR);
    		message.setBackgroundColor(Color.TRANSPARENT);
    		message.setTextSize(12);
    		message.setText(Html.fromHtml(upLayout.context.getString(messageResId)));
    		actions = new Actions(commands);
	    	this.addView(message, new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.FILL_PARENT, 
	    			LinearLayout.LayoutParams.FILL_PARENT));
	    	this.addView(actions, new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.FILL_PARENT, 
	    			LinearLayout.LayoutParams.FILL_PARENT));
    	}
    	
    	public void showMenu() {
			this.setInAnimation(getAnimation(1, 0));
			this.setOutAnimation(getAnimation(0, -1));
			this.setDisplayedChild(1);
    	}
    	
    	public void hideMenu() {
	    	this.setInAnimation(getAnimation(-1, 0));
			this.setOutAnimation(getAnimation(0, 1));
			this.setDisplayedChild(0);
    	}
    	
    	/**
    	 * Builds a vertical-only slide whose from and to values are fractions of the view's own
    	 * height: 1 is one full height below the resting place and -1 one height above. showMenu
    	 * uses 1→0 for the buttons coming in and 0→-1 for the message leaving; hideMenu mirrors
    	 * both.
    	 */
    	private Animation getAnimation(final float from, final float to) {
    		Animation rtn = new TranslateAnimation(
    	        TranslateAnimation.RELATIVE_TO_SELF, 0,
    	        TranslateAnimation.RELATIVE_TO_SELF, 0,
    	        TranslateAnimation.RELATIVE_TO_SELF, from,
    	        TranslateAnimation.RELATIVE_TO_SELF, to);
    		rtn.setDuration(250);
    		rtn.setRepeatCount(0);
    	    return rtn;
    	}
    }
    
    private class Actions extends LinearLayout {
    	
    	public Actions(final ArrayList<Dropdown.Command> commands) {
    		super(context);
    		this.setBackgroundColor(Color.TRANSPARENT);
	    	this.setOrientation(LinearLayout.HORIZONTAL);
	    	this.setGravity(Gravity.CENTER_VERTICAL);
	    	
	    	final Context context = upLayout.context;
	    	final int height = UpLayout.scale(48);
	    	for (int i = 0; i < commands.size(); i ++) {
	    		final Dropdown.Command command = commands.get(i);
	    		FrameButton button = new FrameButton(context, command.text, Skin.COLOR_DARK, Skin.BG, 0.1f, command.runnable);
	    		// Labels of up to five characters use size 11; longer ones use size 10.
	    		button.setTextSize(command.text.length() <= 5 ? 11 : 10);
	    		// Weight 1 with FILL_PARENT width shares the row equally among all buttons, each a
	    		// fixed 48 units tall.
	    		this.addView(button, new LinearLayout.LayoutParams(
	    				LinearLayout.LayoutParams.FILL_PARENT, 
	    				height, 1));
	    	}
    	}
    }
}
