/*
 * Builds a display summary of a chat session: the counterpart's id, domain and sex, a name, the
 * last message, and lazy loading of the counterpart's photo into a button. Callers use create
 * rather than the private constructor, which also drops blacklisted counterparts.
 */
package torsalor.up.sns;

import android.graphics.Bitmap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.layout.ImageButton;

public class SessionSummary {

	private final NozaLayout upLayout;
	private Friend localFriend = null;

	public final String counterpartId;
	public final String counterpartDomain;
	public final int counterpartSex;
	public final String nickname;
	public final String lastMessage;
	
	public static SessionSummary create(final NozaLayout upLayout, final Session session) {
		// Returns null for a null session, for any Error or Exception while building, and for a
		// blacklisted counterpart, whose unread count and session are also removed.
		if (session == null) return null;
		SessionSummary summary = null;
		try {
			summary = new SessionSummary(upLayout, session);
			if (summary.localFriend != null && summary.localFriend.isBlack()) {
				upLayout.user.removeUnRead(session.counterpartId);
				session.remove();
				return null;
			}
		} catch (Error e) {
			summary = null;
		} catch (Exception ne) {
			summary = null;
		}
		return summary;
	}
	
	private SessionSummary(final NozaLayout upLayout, final Session session) {
		this.upLayout = upLayout;
		counterpartId = session.counterpartId;
		counterpartDomain = session.counterpartDomain;
		counterpartSex = session.counterpartSex;
		localFriend = upLayout.findFriend(counterpartId);
		// Counterparts not in the friend list show the random-chat label with their sex name in
		// parentheses.
		nickname = localFriend == null ? (upLayout.context.getString(
				R.string.randomchat) + "(" + Profile.getSexName(upLayout.context, counterpartSex) + ")")
				: localFriend.nickname;
		lastMessage = session.getLastMessage(upLayout.context);
		if (localFriend == null) {
			// Counterparts not in the friend list get a Friend built from the session, so setImage
			// can fetch their photo the same way.
			localFriend = new Friend();
			localFriend.id = counterpartId;
			localFriend.domain = counterpartDomain;
			localFriend.sex = counterpartSex;
			localFriend.status = -100;
		}
	}
	
	public void setImage(final ImageButton view) {
		// The tag records which counterpart the view shows; the callback sets the bitmap only if
		// the tag still matches, so a view reused for another session doesn't get a late image.
		view.setTag(localFriend.id);
		localFriend.retrievePhoto(upLayout.user, new Storage.BitmapRunnable() {
			@Override
			public void run(final Bitmap bitmap) {
				if (localFriend.id.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}, 128, true, R.drawable.file_unknown);
	}

}
