/*
 * Builds a menu dialog of column entries in three groups, each separated by a scaled blank and
 * framed by divider lines. Each entry runs a runnable that opens another dialog: the owned,
 * followed or all columns list, the column editor, the author application or the feed-flow mode.
 * The owned and create entries first check the user's column_author status and show the
 * application hint unless it equals AUTHOR_APPROVED. Dismissing the dialog requests a garbage
 * collection.
 */
package torsalor.noza.question.column;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.dialog.ModeDialog;
import torsalor.noza.question.layout.QList;
import torsalor.up.sns.user.MyProfile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;

public class MyColumn extends UpDialog {

	public static final String SHORTCUT = "torsalor:column";
	
	public MyColumn(final NozaLayout upLayout) {
		super(upLayout.context, true);
		
		frame.title.setText(R.string.column);
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Height of the gap between groups, 30 scaled by Noza.scale.
		final int blank = Noza.scale(30);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Line(context));
		frame.content.addView(new MyProfile.ListLine(context, R.drawable.column_myowned, R.string.myownedcolumn, new Runnable() {
			@Override
			public void run() {
				// Owned-column and create entries open only for an approved author. Any
				// other value shows the application hint instead.
				if (upLayout.user.profile.column_author != AuthorApplication.AUTHOR_APPROVED) {
					Alert.alert(context, R.string.columnapplication_hint);
				} else {
					ColumnsDialog.open(upLayout, ColumnsDialog.MODE_OWNED, null, null);
				}
			}
		}), params);
		frame.content.addView(new Line(context));
		frame.content.addView(new MyProfile.ListLine(context, R.drawable.column_create, R.string.columncreate, new Runnable() {
			@Override
			public void run() {
				// Same approval gate as the owned-columns entry.
				if (upLayout.user.profile.column_author != AuthorApplication.AUTHOR_APPROVED) {
					Alert.alert(context, R.string.columnapplication_hint);
				} else {
					// The runnable handed to ColumnEditor opens the owned-columns list, so the
					// user lands on their columns once the editor calls it.
					new ColumnEditor(upLayout, null, new Runnable() {
						@Override
						public void run() {
							ColumnsDialog.open(upLayout, ColumnsDialog.MODE_OWNED, null, null);
						}
					});
				}
			}
		}), params);
		frame.content.addView(new Line(context));
		// The application entry is not gated, so users who are not approved can reach it.
		frame.content.addView(new MyProfile.ListLine(context, R.drawable.column_application, R.string.columnapplication, new Runnable() {
			@Override
			public void run() {
				new AuthorApplication(upLayout);
			}
		}), params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Line(context));
		// Followed columns use MODE_FOLLOW, while the next entry lists every column with MODE_ALL.
		frame.content.addView(new MyProfile.ListLine(context, R.drawable.column_myordered, R.string.myorderedcolumn, new Runnable() {
			@Override
			public void run() {
				ColumnsDialog.open(upLayout, ColumnsDialog.MODE_FOLLOW, null, null);
			}
		}), params);
		frame.content.addView(new Line(context));
		frame.content.addView(new MyProfile.ListLine(context, R.drawable.column_order, R.string.columnorder, new Runnable() {
			@Override
			public void run() {
				ColumnsDialog.open(upLayout, ColumnsDialog.MODE_ALL, null, null);
			}
		}), params);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Line(context));
		
		// This entry takes a literal label instead of a string resource and reuses the
		// column_order icon.
		frame.content.addView(new MyProfile.ListLine(context, R.drawable.column_order, "Feed flow", new Runnable() {
			@Override
			public void run() {
				ModeDialog.open(upLayout, QList.MODE_FEEDFLOW);
			}
		}), params);
		frame.content.addView(new Line(context));
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Only a hint to the VM to collect garbage once the dialog closes.
				System.gc();
			}
		});
	}	
}
