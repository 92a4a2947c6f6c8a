/*
 * Displays one column's details: icon, name, follow status, intro, author, author link, labels,
 * and a confirm/cancel button pair. What the dialog offers depends on whether the current user
 * owns the column. The owner gets a menu (followers list, disable column) and an edit button;
 * other users get a follow toggle. The toggle sends a follow add/remove request and flips
 * column.isFollowed in the callback, and refreshFollow relabels the button and status line. The
 * icon, labels and follow status are loaded 100 ms after construction. A column with disabled == 1
 * gets no menu, and its confirm button does nothing.
 */
package torsalor.noza.question.column;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.dialog.ModeDialog;
import torsalor.noza.question.layout.QList;
import torsalor.up.file.FileListeners;
import torsalor.up.file.ImageViewer;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.TextButton;
import torsalor.up.standard.layout.TextViewBorder;

public class ColumnViewer extends UpDialog {

	final LinearLayout titleLayout;
	final ImageButton icon;
	final TextView name;
	final TextView follow;
	final TextView intro;
	final TextViewBorder author;
	final TextButton authorLink;
	final ColumnLabels labels;
	final Column column;
	/**
	 * Confirm/cancel pair; the confirm text is rewritten by refreshFollow for non-owners.
	 */
	final UpDialog.YesNo yesno;
	
	public ColumnViewer(final NozaLayout upLayout, final Column column, final Runnable onRefresh, final Runnable onRemoveFollow, final Runnable onRemoveColumn) {
		super(upLayout, true);
		this.column = column;
		frame.title.setText(R.string.columndetail);
		frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(112));
		
		titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setGravity(Gravity.CENTER_VERTICAL);
		titleLayout.setBackgroundColor(Color.TRANSPARENT);
		
		// The menu is only offered to the column's owner, and only while the column is not
		// disabled.
		if (upLayout.user.id.equals(column.user_id) && column.disabled != 1) {
			frame.titleLayout.setMenu(new Runnable() { public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(
					new Dropdown.Command(R.drawable.web_addfriend, context.getString(R.string.orderedusers), new Runnable() {
						public void run() { FollowsDialog.open(upLayout, column); }
					})
				);
				commands.add(
					new Dropdown.Command(R.drawable.web_delete, context.getString(R.string.disablecolumn), new Runnable() { public void run() {
						// The dialog closes before the caller's removal callback runs.
						dismiss();
						if (onRemoveColumn != null) { onRemoveColumn.run(); }
					}})
				);
				// The dropdown is positioned using the title bar's height.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}});
		}
		
		// Grey placeholder until the bitmap arrives; a tap opens the full image only when
		// column.icon is set.
		icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), new Runnable() { public void run() {
			if (column.icon != null) ImageViewer.view(upLayout, column.icon);
		}});
		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		icon.setImageDrawable(new ColorDrawable(Color.LTGRAY));
		
		name = new TextView(context);
		name.setTextColor(Skin.COLOR);
		name.setTextSize(18);
		name.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		name.setPadding(0, 0, 0, Noza.scale(5));
		name.setText(column.name);
		
		follow = new TextView(context);
		follow.setTextColor(Skin.COLORFUL);
		follow.setTextSize(12);
		// The follow status line is hidden for the owner, whose confirm button edits instead of
		// following.
		follow.setVisibility(upLayout.user.id.equals(column.user_id) ? View.GONE : View.VISIBLE);
		
		final LinearLayout nameLayout = new LinearLayout(context);
		nameLayout.setOrientation(LinearLayout.VERTICAL);
		nameLayout.setGravity(Gravity.CENTER_VERTICAL);
		nameLayout.setPadding(Noza.scale(15), 0, 0, 0);
		nameLayout.setBackgroundColor(Color.TRANSPARENT);
		
		nameLayout.addView(name, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		nameLayout.addView(follow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		titleLayout.addView(icon, Noza.scale(96), Noza.scale(96));
		titleLayout.addView(nameLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		intro = new TextView(context);
		intro.setTextColor(Skin.COLOR);
		intro.setTextSize(16);
		intro.setPadding(Noza.scale(5), Noza.scale(30), Noza.scale(5), Noza.scale(30));
		intro.setText(column.intro);
		
		author = new TextViewBorder(context);
		// A null or blank author hides the bordered author line.
		if (column.author == null || column.author.trim().length() == 0) {
			author.setVisibility(View.GONE);
		} else {
			author.setText(column.author);
		}
		
		authorLink = new TextButton(context, context.getString(R.string.author_link), 14, Skin.COLORFUL_TEXT, Color.TRANSPARENT, Color.LTGRAY, new Runnable() { public void run() {
			if (column.author_link != null && column.author_link.trim().length() > 0) FileListeners.popup(upLayout, column.author_link);
		}});
		authorLink.setPadding(Noza.scale(5), Noza.scale(15), Noza.scale(5), Noza.scale(15));
		authorLink.setGravity(Gravity.LEFT);
		// The link button is hidden when there is no link, matching the check in its click
		// handler.
		if (column.author_link == null || column.author_link.trim().length() == 0) authorLink.setVisibility(View.GONE);
		
        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int padding = Noza.scale(30);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
	    frame.content.addView(titleLayout, param);
	    frame.content.addView(intro, param);
	    frame.content.addView(author, param);
	    frame.content.addView(authorLink, param);
	    // Labels start empty and are filled by retrieve in the delayed runnable below.
	    labels = new ColumnLabels(upLayout, false);
	    frame.content.addView(new Blank(context, Noza.scale(20)));
	    frame.content.addView(labels, param);
	    
	    // The confirm text starts as "edit" for the owner and "follow" for others; refreshFollow
	    // may later switch it to "cancel follow".
	    yesno = setYesNo(
    		context.getString(upLayout.user.id.equals(column.user_id) ? R.string.editcolumn : R.string.ordercolumn),
    		new Runnable() { public void run() {
    			// For disabled columns the confirm button is a no-op; it is also greyed out below.
    			if (column.disabled != 1) {
    				if (upLayout.user.id.equals(column.user_id)) {
    					// The editor opens first, then this dialog closes; onRefresh is handed to
    					// the editor rather than run here.
    					new ColumnEditor(upLayout, column, onRefresh);
    					dismiss();
    				} else {
    					// The toggle direction follows the cached isFollowed flag, which is only
    					// flipped in the callback passed to exec.
    					if (column.isFollowed) {
    						final String url = "http://column.qa-app.example/follow/remove.php?" + upLayout.user.getUrlArgu() + "&column_id=" + column.id;
    						upLayout.exec(url, new Runnable() { public void run() {
    		    				column.isFollowed = false;
    		    				refreshFollow();
    						}});
    					} else {
    						final String url = "http://column.qa-app.example/follow/add.php?" + upLayout.user.getUrlArgu() + "&column_id=" + column.id;
    						upLayout.exec(url, new Runnable() { public void run() {
    		    				column.isFollowed = true;
    		    				refreshFollow();
    						}});
    					}
    				}
    			}
    		}},
    		context.getString(R.string.viewcolumn),new Runnable() { public void run() {
    			// The second button opens the question list in column mode, titled with the column
    			// name.
    			ModeDialog.open(upLayout, QList.MODE_COLUMN, column, column.name);
    		}});
	    if (column.disabled == 1) yesno.confirm.setTextColor(Skin.TITLE_COLOR_DARK);
	    
	    setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(final DialogInterface dialog) {
	    	// Runs whenever isFollowed is false at close, for example after the user unfollows, so
	    	// the caller can drop the column from its list.
	    	if (!column.isFollowed && onRemoveFollow != null) onRemoveFollow.run();
	    }});
	    
		// The delayed load requests the icon at size 240 and fetches labels; follow status is only
		// fetched for non-owners.
		new Handler().postDelayed(new Runnable() { public void run() {
			column.retrieveIcon(upLayout.user, 240, new Storage.BitmapRunnable() { public void run(final Bitmap bitmap) {
				icon.setImageBitmap(bitmap);
			}});
			labels.retrieve(column);
			if (!upLayout.user.id.equals(column.user_id)) {
				column.retrieveFollowStatus(upLayout, new Runnable() { public void run() {
					refreshFollow();
				}});
			}
		}}, 100);
	}
	
	/**
	 * Sets both the confirm button text and the status line from isFollowed; called after each
	 * toggle and after the status fetch.
	 */
	private void refreshFollow() {
		if (column.isFollowed) {
			yesno.confirm.setText(R.string.ordercolumncancel);
			follow.setText(R.string.ordered);
		} else {
			yesno.confirm.setText(R.string.ordercolumn);
			follow.setText(R.string.notordered);
		}
	}
}
