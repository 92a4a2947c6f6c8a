/*
 * One row in a poll report: a 96-unit avatar on the left and a body showing the voter's name,
 * their choice, the date and the comment text. set() fills the row from a Comment. While isWaiting
 * is true, it avoids starting loads for avatars or user data that are not already cached and shows
 * a waiting icon in their place. Tapping the name or the avatar opens the voter's profile.
 */
package torsalor.up.mix.choice;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.doc.Comment;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.ImageButton;

public class ChoiceReportItemView extends LinearLayout {
	
	private final UpLayout upLayout;
	private final Context context;
	
	private final ImageButton columnIcon;
	private final ReportItemBody body;
	
	public ChoiceReportItemView(UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		
		setBackgroundColor(Skin.BG);
		setOrientation(LinearLayout.HORIZONTAL);
		int padding = UpLayout.scale(10);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER_VERTICAL);
		
		this.columnIcon = new ImageButton(context, R.drawable.sign_blank, null);
		this.body = new ReportItemBody(upLayout);
		
		addView(columnIcon, UpLayout.scale(96), UpLayout.scale(96));
		addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	
	/**
	 * The row tag is the user id and choice joined by "_", for example "42_3". There are three
	 * cases. The current user is shown as "me" using the local profile photo. Another user whose
	 * data is cached, or any user when not waiting, is looked up through UserItem.retrieve, and
	 * the name and avatar are filled in by its callback. Otherwise a waiting icon and an empty
	 * name are shown.
	 */
	public void set(final Comment comment, String optionText, boolean isWaiting) {
		final Runnable openUser = new Runnable() {
			public void run() {
				UserProfile.open(upLayout, comment.getUserId());
			}
		};
		String tag = comment.getUserId() + "_" + comment.getTypeOrChoice();
		this.setTag(tag);
		if (comment.getUserId().equals(upLayout.user.id)) { //Me.
			body.setTitle(R.drawable.sign_ok, context.getString(R.string.me), openUser);
			if (isWaiting && !Cacher.isCacheReady(upLayout.user, upLayout.user.profile.photo)) {
				columnIcon.setImageResource(R.drawable.file_waiting);
			} else {
				Cacher.setRectIcon(upLayout.user, columnIcon, upLayout.user.profile.photo);
			}
		} else if (!isWaiting || UserItem.isCacheReady(upLayout.user, comment.getUserId())) {
			UserItem.retrieve(upLayout.user, comment.getUserId(), new UserItem.OnUserItemReady() {
				public void run(UserItem userItem) {
					body.setTitle(R.drawable.sign_ok, userItem.getShownName(upLayout.user), openUser);
					Cacher.setRectIcon(upLayout.user, columnIcon, userItem.profile.photo);
				}
			});
		} else {
			columnIcon.setImageResource(R.drawable.file_waiting);
			body.setTitle(R.drawable.sign_ok, "", openUser);
		}
		columnIcon.setOnTouchListener(new TouchListener(columnIcon, openUser, null));
		
		// Choice, date and comment text are set right away in every case, independent of the user
		// lookup.
		body.setChoice(comment.getTypeOrChoice(), optionText);
		body.setDate(comment.getDate());
		body.setData(comment.getComment());
		
		this.setVisibility(View.VISIBLE);
	}
	
}
