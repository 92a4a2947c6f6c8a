/*
 * Builds a withdrawal dialog that shows the user's bank card, takes an amount and a password, and
 * sends a cash refund request. The constructor builds the content hidden. About 100 ms later it
 * reveals the content and calls refreshCardInfo, which fills BankCardInfo from the server or
 * offers to open CoachEditor. The OK handler reads the card that was loaded and checks the
 * password hash. It then checks the amount against the balance and sends the request through
 * Network.exec. On success it alerts the user, dismisses the dialog and runs onDismiss.
 */
package torsalor.up.sns.user;

import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.noza.column.CoachEditor;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.TextButton;
import torsalor.up.util.layout.TextViewBorderLeft;

public class MyCashRefundRequest extends UpDialog {
	
	/**
	 * Typed text is hashed with Encode.md5 and compared with the stored profile password; the
	 * typed text itself is never sent.
	 */
	final DropDownSelector.InputerWithOption password;
	/**
	 * Accepts decimal numbers only; the OK handler parses the text with a default of 0.
	 */
	final DropDownSelector.InputerWithOption cashWant;
	
	/**
	 * Its card stays null until refreshCardInfo succeeds, and the OK handler reads it to decide
	 * whether a card exists.
	 */
	final BankCardInfo cardInfo;
	
	/**
	 * balance is the upper limit on the requested amount; onDismiss may be null and runs only
	 * after a successful request's alert is closed.
	 */
	public MyCashRefundRequest(final UpLayout upLayout, final float balance, final Runnable onDismiss) {
		super(upLayout, true);
		
		frame.title.setText(R.string.getmoney);
		
		final TextViewBorderLeft hint = new TextViewBorderLeft(context);
		hint.setText(R.string.cash_refund_commission);
		
		password = new DropDownSelector.InputerWithOption(
				context, R.string.userpassword, "", null);
		cashWant = new DropDownSelector.InputerWithOption(
				context, R.string.getmoney_cashwant, "", null).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		cardInfo = new BankCardInfo();
		
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int padding = UpLayout.scale(30);
		
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		
		frame.content.addView(hint, param);
		frame.content.addView(new Blank(context, UpLayout.scale(30)));
		frame.content.addView(cashWant, param);
		frame.content.addView(new Blank(context, UpLayout.scale(10)));
		frame.content.addView(password, param);
		frame.content.addView(new Blank(context, UpLayout.scale(30)));
		frame.content.addView(cardInfo, param);
		frame.content.addView(new Blank(context, UpLayout.scale(10)));
		
		// Stays invisible until the delayed runnable below shows it, which is also when the card
		// fetch starts.
		frame.content.setVisibility(View.INVISIBLE);
		
		setOk(new Runnable() {
			@Override
			public void run() {
				// A null card means no successful fetch has set it yet. The user is then offered
				// CoachEditor, and refreshCardInfo is passed as its callback.
				if (cardInfo.card == null || cardInfo.card.isNull()) {
					Confirm.confirm(context, context.getString(R.string.bankcardinfo_err), new Runnable() {
						@Override
						public void run() {
							dismiss();
							new CoachEditor(upLayout, new Runnable() {
								@Override
								public void run() {
									refreshCardInfo();
								}
							});
						}
					}, null);
				} else {
					final String pass = Encode.md5(password.getText(), true);
					if (!pass.equals(upLayout.user.profile.userpassword)) {
						Alert.alert(context, R.string.error_password);
					} else {
						// Empty or unparsable text yields 0. With balance 10, "12.5" gives 12.5 >
						// 10 and an alert, while "10" passes because the check is strictly
						// greater.
						final float cash_want = Utils.getFloat(cashWant.getText().toString(), 0);
						if (cash_want > balance) {
							Alert.alert(context, R.string.cash_refund_err_not_enough);
						} else {
							String url = "http://user.app.example/pay/cash_refund_request.php?" + upLayout.user.getUrlArgu();
							url += "&cash_want=" + cash_want;
							// Sends the stored profile value, which the check above has just shown
							// equals the hash of the typed password.
							url += "&password=" + upLayout.user.profile.userpassword;
							Progress.show(context, context.getString(R.string.waiting));
							// The runnable passed here is the success path: confirm, dismiss, then
							// notify the caller.
							Network.exec(upLayout.user, url, new Runnable() {
								@Override
								public void run() {
									Alert.alert(context, R.string.cash_refund_cfm, new Runnable() {
										@Override
										public void run() {
											dismiss();
											if (onDismiss != null) onDismiss.run();
										}
									});
								}
							});
						}
					}
				}
			}
		});
		
		// new Handler() binds to the constructing thread's looper, so the reveal and the fetch run
		// on that thread after 100 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				frame.content.setVisibility(View.VISIBLE);
				refreshCardInfo();
			}
		}, 100);
		
		MobclickAgent.onEvent(getContext(), "feature_my_cash_refund_request");
	}
	
	/**
	 * The first callback toasts the returned error text. The second parses a BankCard and accepts
	 * it only when user_id is present and isNull is false. Otherwise it asks whether to edit the
	 * card: accepting opens CoachEditor with this method as the callback, and declining just
	 * dismisses.
	 */
	private void refreshCardInfo() {
		String url = "http://user.app.example/bankcard_info.php?" + upLayout.user.getUrlArgu();
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Alert.toast(context, rtn);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				BankCard card = new BankCard(rtn);
				if (card.user_id != null && !card.isNull()) {
					cardInfo.set(card);
				} else {
					Confirm.confirm(context, context.getString(R.string.bankcardinfo_err), new Runnable() {
						@Override
						public void run() {
							dismiss();
							new CoachEditor(upLayout, new Runnable() {
								@Override
								public void run() {
									refreshCardInfo();
								}
							});
						}
					}, new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
				}
			}
		});
	}
	
	/**
	 * A Block holding four text lines for bank, branch, card number and holder name, with a title
	 * row that has an edit button.
	 */
	private class BankCardInfo extends Block {
		
		public BankCard card = null;
		
		/**
		 * Field initializers run after the Block super constructor, so getContext is already
		 * usable inside getTextView.
		 */
		final CnTextView bank = getTextView();
		final CnTextView branch = getTextView();
		final CnTextView cardNo = getTextView();
		final CnTextView cardName = getTextView();
		
		public BankCardInfo() {
			super(MyCashRefundRequest.this.context);
			inner.setOrientation(LinearLayout.VERTICAL);
			inner.addView(bank);
			inner.addView(branch);
			inner.addView(cardNo);
			inner.addView(cardName);
			
			final CnTextView title = new CnTextView(context);
			title.setBackgroundColor(Skin.BG_LIGHT);
			title.setTextColor(Skin.COLOR);
			title.setTextSize(15);
			title.setBold(true);
			title.setText(R.string.bankcardinfo);
			title.setPadding(UpLayout.scale(20), UpLayout.scale(10), UpLayout.scale(20), UpLayout.scale(10));
			
			final TextButton edit = new TextButton(context, 
					context.getString(R.string.edit), 13, Skin.COLORFUL,
					Color.TRANSPARENT, Skin.BG_PRESSED, new Runnable() {
						@Override
						public void run() {
							dismiss();
							// Passes no callback, unlike the other two editor paths, which pass
							// refreshCardInfo.
							new CoachEditor(upLayout, null);
						}
					});
			edit.setPadding(UpLayout.scale(20), UpLayout.scale(5), UpLayout.scale(20), UpLayout.scale(5));
			
			final LinearLayout titleLayout = new LinearLayout(context);
			titleLayout.setOrientation(LinearLayout.HORIZONTAL);
			titleLayout.setBackgroundColor(Skin.BG_LIGHT);
			titleLayout.setGravity(Gravity.CENTER_VERTICAL);
			titleLayout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			titleLayout.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// Indices 0 and 1 place the title row and a spacer ahead of the views Block already
			// holds.
			this.addView(titleLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.addView(new Blank(context, UpLayout.scale(8)), 1);
		}
		
		/**
		 * Keeps the card for the OK check and shows each value after its localized label.
		 */
		public void set(final BankCard card) {
			this.card = card;
			bank.setText(context.getString(R.string.bank) + card.card_bank);
			branch.setText(context.getString(R.string.bankbranch) + card.card_bank_branch);
			cardNo.setText(context.getString(R.string.bankno) + card.card_no);
			cardName.setText(context.getString(R.string.bankusername) + card.coach_name);
		}
		
		/**
		 * Creates the shared style for the four detail lines: 5-unit scaled padding, transparent
		 * background, size 14.
		 */
		private CnTextView getTextView() {
			final CnTextView rtn = new CnTextView(getContext());
			rtn.setPadding(
					UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5));
			rtn.setBackgroundColor(Color.TRANSPARENT);
			rtn.setTextColor(Skin.COLOR);
			rtn.setTextSize(14);
			return rtn;
		}
	}
	
}
