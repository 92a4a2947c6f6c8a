/*
 * Lets the user deliver coupons or discounts to a chosen set of users. The header collects an
 * expiry date, a value, a scope (all, the coach's own, or one column) and a column, and the list
 * below shows users picked through column member selection, each removable by long press. The OK
 * action checks the selection, and for coupons compares the total with the balance, then builds a
 * request carrying value, expiry, scope limitation and comma-joined user ids and runs it with
 * Network.exec. Selector callbacks write deliverMode, column and users, which the OK action reads.
 */
package torsalor.up.sns.user;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnMembers;
import torsalor.noza.column.ColumnSelectorOwned;
import torsalor.noza.column.Follow;
import torsalor.up.sns.UserProfile;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.DatePicker;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.HintWithButton;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.InputerWithTitle;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.SignTextView;
import torsalor.up.util.layout.TextButton;

public class CouponDeliver extends UpListDialog {

	/**
	 * couponMode picks the title, whether the "all" scope is offered, whether the balance check
	 * runs, and the type sent with the request.
	 */
	final public static int COUPON_MODE_COUPON = 1;
	final public static int COUPON_MODE_DISCOUNT = 2;

	/**
	 * Scope values stored in deliverMode; each maps to a different consume_limitation in the
	 * request.
	 */
	final public static int DELIVER_MODE_ALL = 0;
	final public static int DELIVER_MODE_COACH = 1;
	final public static int DELIVER_MODE_COLUMN = 2;

	private final DropDownSelector deliverModeSelector;
	/**
	 * Starts at DELIVER_MODE_COACH, matching the selector's initial "my" choice.
	 */
	private int deliverMode = 1;

	private final DropDownSelector columnSelector;
	/**
	 * Defaults to the first cached column the user coaches or assists.
	 */
	private Column column = null;
	/**
	 * Replaced wholesale by each member selection rather than merged, and shrunk by row deletion.
	 */
	private ArrayList<Follow> users = new ArrayList<Follow>();

	final int couponMode;
	/**
	 * Only compared with the coupon total; discounts do not check it.
	 */
	final float balance;

	final DropDownSelector.InputerWithOption cashWant;
	final InputerWithTitle expire;

	public CouponDeliver(final UpLayout upLayout, final int couponMode, final float balance, final Runnable onDismiss) {
		super(upLayout, R.string.nouser, false, false, false);
		this.couponMode = couponMode;
		this.balance = balance;
		if (couponMode == COUPON_MODE_COUPON) {
			frame.title.setText(R.string.deliver_coupon);
		} else if (couponMode == COUPON_MODE_DISCOUNT) {
			frame.title.setText(R.string.deliver_discount);
		}

		cashWant = new DropDownSelector.InputerWithOption(context, R.string.delivercouponvalue, "", null)
				.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		expire = new InputerWithTitle(context, R.string.expire, R.string.expire, new Runnable() {
			@Override
			public void run() {
				new DatePicker(upLayout, expire.edit.getText().toString(), null,
						new Utils.StringRunnable() {
							@Override
							public void run(String date) {
								expire.edit.setText(date);
							}
						});
			}
		});
		// Defaults to 90 days ahead; the L suffix makes the product long, since 90 * 86,400,000 =
		// 7,776,000,000 exceeds the int range.
		expire.edit.setText(Utils.getStandardDate(System.currentTimeMillis()
				+ 90 * 24 * 60 * 60 * 1000L));

		final ArrayList<String> deliverModeList = new ArrayList<String>();
		// The "all" scope is offered only for coupons, so a discount offers two choices.
		if (couponMode == COUPON_MODE_COUPON)
			deliverModeList.add(context.getString(R.string.deliver_coupon_all));
		deliverModeList.add(context.getString(R.string.deliver_coupon_my));
		deliverModeList.add(context.getString(R.string.deliver_coupon_my_column));
		deliverModeSelector = new DropDownSelector(context, R.string.deliver_coupon_scope,
				deliverModeList, context.getString(R.string.deliver_coupon_my), new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						// Matching is by display text: anything other than the "all" or "my" label
						// means column scope, and the column selector is visible only in that
						// scope.
						if (rtn.equalsIgnoreCase(context.getString(R.string.deliver_coupon_all))) {
							deliverMode = DELIVER_MODE_ALL;
						} else if (rtn.equalsIgnoreCase(context
								.getString(R.string.deliver_coupon_my))) {
							deliverMode = DELIVER_MODE_COACH;
						} else {
							deliverMode = DELIVER_MODE_COLUMN;
						}
						columnSelector.setVisibility(deliverMode == DELIVER_MODE_COLUMN ? View.VISIBLE
								: View.GONE);
					}
				});
		final ArrayList<String> columnList = new ArrayList<String>();
		for (int i = 0; i < upLayout.user.columnCache.size(); i++) {
			final Column c = upLayout.user.columnCache.get(i);
			if (c.isCoachOrAssistant()) {
				if (this.column == null) {
					this.column = c;
				}
				columnList.add(c.name);
			}
		}
		// columnList.get(0) requires at least one column the user coaches or assists; with none it
		// throws and the dialog cannot be built.
		columnSelector = new DropDownSelector(context, R.string.deliver_coupon_column, columnList,
				columnList.get(0), new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						// Searches only coach or assistant columns and takes the first name match;
						// no match sets column to null, which the OK action rejects in column
						// scope.
						for (int i = 0; i < upLayout.user.columnCache.size(); i++) {
							final Column c = upLayout.user.columnCache.get(i);
							if (!c.isCoachOrAssistant()) {
								continue;
							}
							if (c.name.equals(rtn)) {
								column = c;
								return;
							}
						}
						column = null;
					}
				});
		columnSelector.setVisibility(View.GONE);

		final int padding = UpLayout.scale(25);
		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Skin.BG);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		layout.addView(expire, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		layout.addView(new Blank(context, UpLayout.scale(10)));

		layout.addView(cashWant, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		layout.addView(new Blank(context, UpLayout.scale(10)));

		layout.addView(deliverModeSelector, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		layout.addView(new Blank(context, UpLayout.scale(10)));

		layout.addView(columnSelector, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		final TextButton addUser = new TextButton(context, context.getString(R.string.chooseuser),
				13, Skin.COLOR, Color.TRANSPARENT, Color.LTGRAY,
				new Runnable() {
					@Override
					public void run() {
						// In column scope with a chosen column, members come from that column
						// directly; otherwise the user first picks one of their owned columns.
						// Either way the multi-selection replaces users and the list is redrawn.
						if (deliverMode == DELIVER_MODE_COLUMN && column != null) {
							ColumnMembers.select(upLayout, column, null,
									new Follow.OnFollowsReady() {
										@Override
										public void run(ArrayList<Follow> follows) {
											users = follows;
											list.refreshList();
										}

										@Override
										public boolean isMultipleSelection() {
											return true;
										}
									}, true);
						} else {
							new ColumnSelectorOwned(upLayout, context.getString(R.string.myownedcolumn), null, new Column.OnColumnReady() {
								@Override
								public void run(final Column column) {
									ColumnMembers.select(upLayout, column, null, new Follow.OnFollowsReady() {
												@Override
												public void run(ArrayList<Follow> follows) {
													users = follows;
													list.refreshList();
												}
										
												@Override
												public boolean isMultipleSelection() {
													return true;
												}
											}, true);
								}
							});
						}
					}
				});
		addUser.setPadding(UpLayout.scale(15), UpLayout.scale(5), UpLayout.scale(15),
				UpLayout.scale(5));

		frame.header.setBackgroundColor(Skin.BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		frame.header.addView(new Line(context));
		frame.header.addView(new HintWithButton(context, R.string.user, addUser),
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.header.addView(new Line(context));

		setOk(new Runnable() {
			@Override
			public void run() {
				// At least one user is required before any other check.
				if (users.size() == 0) {
					Alert.alert(context, R.string.chooseuser_hint);
					return;
				}

				// Unparseable input becomes 0, and the value is rounded to two decimals: 3.456
				// gives 345.6, rounds to 346, then 3.46.
				float cash_want = Utils
						.getFloat(cashWant.getText().toString(), 0.0f);
				cash_want = Math.round(cash_want * 100.0f) / 100.0f;
				
				if (couponMode == COUPON_MODE_COUPON) {
					// 检查余额是否足够
					float cash_want_total = cash_want * users.size();
					// The total is the per-user value times the user count; 5.00 for 4 users needs
					// a balance of at least 20.00.
					if (cash_want_total > balance) {
						Alert.alert(context, R.string.deliver_coupon_err_not_enough);
						return;
					}
				}

				String userIds = "";
				// Builds "a,b,c": a comma goes before every id except the first.
				for (int i = 0; i < users.size(); i++) {
					if (userIds.length() > 0) {
						userIds += ",";
					}
					userIds += users.get(i).user_id;
				}

				String url = "http://user.service.example/pay/coupon_delivery.php?" + upLayout.user.getUrlArgu();
				url += "&username=" + Encode.encode(upLayout.user.profile.username);
				url += "&password=" + upLayout.user.profile.userpassword;
				url += "&type=" + (couponMode == COUPON_MODE_COUPON ? "coupon" : "discount");
				url += "&price=" + cash_want;
				url += "&expire=" + Encode.encode(expire.edit.getText().toString());
				// The limitation is "[column:id]" for column scope or "[coach:id]" with the user's
				// own id, both encoded, and empty for the all scope; a missing column aborts
				// before the progress dialog appears.
				if (deliverMode == DELIVER_MODE_COLUMN) {
					if (column == null) {
						Alert.alert(context, "Column is null.");
						return;
					}
					url += "&consume_limitation=" + Encode.encode("[column:" + column.id + "]");
				} else if (deliverMode == DELIVER_MODE_COACH) {
					url += "&consume_limitation=" + Encode.encode("[coach:" + upLayout.user.id + "]");
				} else {
					url += "&consume_limitation=";
				}
				url += "&users=" + Encode.encode(userIds);

				// The runnable given to Network.exec dismisses this dialog, which in turn runs the
				// caller's onDismiss.
				Progress.show(context, context.getString(R.string.waiting));
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						CouponDeliver.this.dismiss();
					}
				});
			}
		});
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				// onDismiss may be null.
				if (onDismiss != null) {
					onDismiss.run();
				}
				System.gc();
			}
		});
		list.refreshList();
	}

	@Override
	protected int getItemCount() {
		// Rows come only from the selected users list.
		return users.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are reused; setFollow rebinds icon, name and listeners each time.
		if (convertView == null) {
			convertView = new MemberItemView();
		}
		final MemberItemView item = (MemberItemView) convertView;
		item.setFollow(users.get(position));
		return convertView;
	}

	@Override
	protected void loadItems(int loadMode) {
		// Nothing is fetched here; users change only through selection and deletion, so loading
		// just redraws.
		list.refreshList();
	}

	private class MemberItemView extends LinearLayout {

		public final ImageButton icon;
		public final SignTextView name;

		public MemberItemView() {
			super(context);
			final int padding = UpLayout.scale(10);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, padding, padding);

			this.name = new SignTextView(context);
			name.setTextColor(Skin.COLOR);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setPadding(UpLayout.scale(15), 0, 0, 0);
			name.setTextSize(16);

			icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
			icon.setBackgroundColor(Skin.BG);

			final int iconSize = UpLayout.scale(72);
			addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
			addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		public void setFollow(final Follow follow) {
			// A follow without a loaded user item has it fetched and stored on the follow, so
			// later binds of the same entry skip the fetch.
			if (follow.userItem != null) {
				Cacher.setRectIcon(upLayout.user, icon, follow.userItem.profile.photo);
				name.setEmojiText(follow.userItem.getShownName(upLayout.user));
			} else {
				UserItem.retrieve(upLayout.user, follow.user_id, new UserItem.OnUserItemReady() {
					@Override
					public void run(UserItem userItem) {
						follow.userItem = userItem;
						Cacher.setRectIcon(upLayout.user, icon, userItem.profile.photo);
						name.setEmojiText(userItem.getShownName(upLayout.user));
					}
				});
			}
			final Runnable openUser = new Runnable() {
				@Override
				public void run() {
					UserProfile.open(upLayout, follow.user_id, false, false, null);
				}
			};
			icon.setClickRunnable(openUser);
			final Utils.OnMotionEvent onMotion = new Utils.OnMotionEvent() {
				@Override
				public void run(MotionEvent event) {
					final MenuList menu = new MenuList(context);
					menu.addLine(R.string.delete, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							// ArrayList.remove drops the first entry equal to follow; the refresh
							// then shows one row fewer.
							users.remove(follow);
							list.refreshList();
						}
					});
					Menu.show(menu);
				}
			};
			// A tap on the row opens the profile as the icon does, and a long press offers removal
			// from the selection.
			this.setOnTouchListener(new TouchListener(this, openUser, onMotion));
		}

	}

}
