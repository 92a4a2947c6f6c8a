/*
 * Builds the user's personal dialog: a header showing the user, a coach-status row, and grouped
 * rows that open columns, records, account, favorites, downloads and settings. While the dialog is
 * open, the instance is held in a static field so refreshSign can update the coach row from
 * outside. Dismissal clears that field before running the caller's callback. The coach row's label
 * and sign come from profile.is_coach through refresh, which also runs after either coach screen
 * closes. The header is filled 150 ms after construction and again whenever settings close.
 */
package torsalor.up.sns.user;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.noza.column.CoachEditor;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnList;
import torsalor.noza.column.content.RecordPagerByUser;
import torsalor.up.sns.UserProfile;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ListLine;

public class My extends UpDialog {
	
	private final ListLine coachStatus;
	private final UserHeader userHeader;
	
	/**
	 * The constructor does all the work, and the instance is not returned to the caller.
	 */
	public static void open(UpLayout layout, Runnable onDismiss) {
		new My(layout, onDismiss);
	}
	
	private My(final UpLayout layout, final Runnable onDismiss) {
		super(layout, true);
		
		frame.title.setText(R.string.me);
		
		frame.title.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long-pressing the title toasts the user id, and returning false leaves the event
				// unconsumed.
				Alert.toast(context, upLayout.user.id);
				return false;
			}
		});
		
		userHeader = new UserHeader(upLayout);
		
		// refresh() replaces this initial label at the end of construction, so the is_coach test
		// here only matters until then.
		coachStatus = new ListLine(context, R.drawable.icon_coach, upLayout.user.profile.is_coach==0 ? R.string.coach_request : R.string.coach_edit, new Runnable() {
			@Override
			public void run() {
				// Any nonzero status (approved, pending or denied) opens the user's own profile,
				// and only 0 opens the coach editor. Both paths re-run refresh() on close so the
				// row shows the new status.
				if (upLayout.user.profile.is_coach!=0) {
					UserProfile.open(upLayout, upLayout.user.id, true, false, new Runnable() {
						@Override
						public void run() {
							refresh();
						}
					});
				} else {
					new CoachEditor(upLayout, new Runnable() {
						@Override
						public void run() {
							refresh();
						}
					});
				}
			}
		});
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int margin = UpLayout.scale(20);
		
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		
		frame.content.addView(new Blank(context, margin));
		
		frame.content.addView(userHeader, params);
		
		frame.content.addView(new Blank(context, margin));
		
		frame.content.addView(new Line(context));
		frame.content.addView(coachStatus);
		frame.content.addView(new Line(context));
		
		frame.content.addView(new ListLine(context, R.drawable.icon_column, R.string.myownedcolumn, new Runnable() {
			@Override
			public void run() {
				new ColumnList(upLayout, Column.MODE_OWNED, null, null, false);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new ListLine(context, R.drawable.icon_record, R.string.myrecord, new Runnable() {
			@Override
			public void run() {
				// The user's item is retrieved first, and the record pager opens only once that
				// callback delivers it.
				UserItem.retrieve(upLayout.user, upLayout.user.id, new UserItem.OnUserItemReady() {
					@Override
					public void run(final UserItem userItem) {
						new RecordPagerByUser(upLayout, userItem);
					}
				});
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, margin));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_money, R.string.myaccount, new Runnable() {
			@Override
			public void run() {
				MyAccount.open(upLayout, null);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new ListLine(context, R.drawable.icon_favorite, R.string.myfavorite, new Runnable() {
			@Override
			public void run() {
				MyFavorite.open(upLayout);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new ListLine(context, R.drawable.icon_download, R.string.downloadmanager, new Runnable() {
			@Override
			public void run() {
				new MyDownload(upLayout);
			}
		}));
		frame.content.addView(new Line(context));

		frame.content.addView(new Blank(context, margin));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new ListLine(context, R.drawable.icon_settings, R.string.settings, new Runnable() {
			@Override
			public void run() {
				// Settings can change what the header shows, so the header is re-filled when they
				// close.
				MySettings.open(upLayout, new Runnable() {
					@Override
					public void run() {
						userHeader.setMe();
					}
				});
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, margin));		
		
		// This is set before the listener so refreshSign reaches this dialog while it is open.
		// Building a second My overwrites it.
		dialog = this;
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog_) {
				dialog = null;
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});
		
		refresh();
		
		// Handler() binds to the constructing thread's looper, so setMe runs on that thread about
		// 150 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				userHeader.setMe();
			}
		}, 150);
		
		MobclickAgent.onEvent(getContext(), "feature_my");
	}
	
	private static My dialog = null;
	
	/**
	 * Does nothing when no My dialog is open.
	 */
	public static void refreshSign() {
		if (dialog!=null) dialog.refresh();
	}
	
	private void refresh() {
		// is_coach 2 shows the coach-profile label with no sign, 1 shows pending with a warning
		// sign, and -1 shows denied with an attention sign. Only the fallback for 0 or any other
		// value also resets the icon before showing the request label.
		if (upLayout.user.profile.is_coach == 2) {
			coachStatus.titleView.setText(R.string.mycoachprofile);
			coachStatus.titleView.clearSign();
		} else if (upLayout.user.profile.is_coach == 1) {
			coachStatus.titleView.setText(R.string.coach_pending);
			coachStatus.titleView.setSign(R.drawable.sign_warning);
		} else if (upLayout.user.profile.is_coach == -1) {
			coachStatus.titleView.setText(R.string.coach_deny);
			coachStatus.titleView.setSign(R.drawable.sign_attention);
		} else {
			coachStatus.icon.setImageResource(R.drawable.icon_coach);
			coachStatus.titleView.setText(R.string.coach_request);
			coachStatus.titleView.clearSign();
		}
	}
}
