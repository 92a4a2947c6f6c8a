/*
 * Shows a read-only preview dialog of a task that is about to be submitted. The header can hold
 * two things: a strip for the task's scope, and an HTML hint, each followed by a divider. The
 * content area holds a MixView. The constructor builds the layout right away. A runnable posted
 * 150 ms later fills in the mix and the scope strip, so both scope fields must already be set
 * before it runs.
 */
package torsalor.noza.column.content;

import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.mix.MixView;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageTable;
import torsalor.up.util.layout.Line;

public class TaskSubmitterPreview extends UpDialog {
	
	/**
	 * Stays null when the task has no scope string. The delayed runnable checks it for null before
	 * adding anything.
	 */
	private LinearLayout scopeView = null;
	/**
	 * Holds one entry per bracketed scope element. A single entry that starts with "label:" names
	 * a label rather than a list of users.
	 */
	private ArrayList<String> scopeList = null;
	
	protected final MixView mixList;
	
	public TaskSubmitterPreview(final UpLayout upLayout, final TaskSubmitter.TaskToSubmit task) {
		super(upLayout.context, upLayout, false, false, true);
		frame.title.setEmojiText(task.mix.getTitleOrSummary());
		frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(96));
		frame.header.setBackgroundColor(Color.WHITE);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		
		// Drops the first and last characters and splits on "][". For example, "[u1][u2]" becomes
		// "u1][u2", which gives ["u1", "u2"]. "[label:Team]" gives ["label:Team"].
		if (task.scopeString!=null&&task.scopeString.trim().length()>0) {
			String scope = task.scopeString.substring(1, task.scopeString.length()-1);
			String[] arr = scope.split("\\]\\[");
			scopeList = new ArrayList<String>();
			for (int i=0; i<arr.length; i++) scopeList.add(arr[i]);
			scopeView = new LinearLayout(context);
			scopeView.setBackgroundColor(Color.TRANSPARENT);
			scopeView.setOrientation(LinearLayout.HORIZONTAL);
			scopeView.setGravity(Gravity.CENTER_VERTICAL);
			scopeView.setPadding(UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5));
			// Tapping the strip opens TaskScope with the parsed list. A single label entry is left
			// without a tap action.
			scopeView.setOnTouchListener((new TouchListener(scopeView, new Runnable() {
				@Override
				public void run() {
					if (scopeList.size()==1&&scopeList.get(0).startsWith("label:")) return;
					new TaskScope(upLayout, scopeList, null);
				}			
			}, null)).setBg(Color.WHITE, Skin.BG_PRESSED));
			frame.header.addView(scopeView);
			frame.header.addView(new Line(context));
		}
		
		// The hint is rendered as HTML. A null hint leaves out both the hint view and its divider.
		String hint = task.getHint(context);
		if (hint!=null) {
			CnTextView hintView = new CnTextView(context);
			hintView.setTextSize(15);
			hintView.setTextColor(Skin.COLOR);
			hintView.setText(Html.fromHtml(hint));
			hintView.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			frame.header.addView(hintView);
			frame.header.addView(new Line(context));
		}
		
		mixList = new MixView(upLayout, frame.surprise, null, null, false, false, null, null);
		mixList.hideHint();
		frame.content.addView(mixList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		(new Handler()).postDelayed(new Runnable() {					
			@Override
			public void run() {
				mixList.set(task.mix);
				if (scopeList!=null&&scopeList.size()>0&&scopeView!=null) {
					// For a single label entry, the label text after the prefix is put into the
					// {scopelabel} placeholder. For example, "label:Team" inserts "Team".
					if (scopeList.size()==1&&scopeList.get(0).startsWith("label:")) {
						CnTextView hint = new CnTextView(context);
						hint.setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
						hint.setBackgroundColor(Color.TRANSPARENT);
						hint.setTextColor(Skin.COLOR);
						hint.setTextSize(14);
						hint.setHtml(context.getString(R.string.select_task_scope_label_hint).replace("{scopelabel}", scopeList.get(0).substring("label:".length())));
						scopeView.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					} else {
						// Shows avatars for at most the first 10 users. Each square is added at
						// once, and its icon is set whenever UserItem.retrieve hands back that
						// user.
						for (int i=0; i<Math.min(scopeList.size(), 10); i++) {
							try {
								final ImageTable.BorderImage photo = new ImageTable.BorderImage(context, -1, Color.TRANSPARENT);
								scopeView.addView(photo, UpLayout.scale(72), UpLayout.scale(72));
								UserItem.retrieve(upLayout.user, scopeList.get(i), new UserItem.OnUserItemReady() {
									@Override
									public void run(UserItem user) {
										Cacher.setRectIcon(upLayout.user, photo.view, user.profile.photo);
									}
								});
							} catch (Error e) {
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}, 150);
	}
}
