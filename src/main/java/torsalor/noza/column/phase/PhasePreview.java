/*
 * Shows one phase as a payable item: the title and intro come from a PayItem built from the column
 * and phase, laid out in a MixView with a padded footer. Managers, coaches and assistants get
 * actions to see paying members, see the purchase list, or edit. The body content loads from the
 * pay item's mix address when it is a web URL; otherwise an empty Mix is shown at once.
 */
package torsalor.noza.column.phase;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnMembers;
import torsalor.noza.wxapi.PayItem;
import torsalor.noza.wxapi.WXPayLayout;
import torsalor.up.mix.Mix;
import torsalor.up.mix.MixView;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;

public class PhasePreview extends UpDialog {

	public PhasePreview(final UpLayout upLayout, final Column column, final Phase phase, final Runnable onRefreshList) {
		super(upLayout, false);
		
		final PayItem payItem = new PayItem(column, phase);
		frame.title.setText(payItem.title);
		
		final FrameLayout footer = new FrameLayout(context);
		footer.setBackgroundColor(Color.TRANSPARENT);
		footer.setPadding(0, UpLayout.scale(20), 0, 0);

		final MixView mixList = new MixView(upLayout, null, new WXPayLayout.IntroLayout(context, payItem), footer, false, false, null, null);
		mixList.hideTitleAndHint();
		this.frame.content.addView(mixList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		if (upLayout.user.canManage || column.isCoachOrAssistant()) {
			// A phase is current when its id matches the column's current phase id, ignoring case;
			// only then can paying members be viewed.
			final boolean isCurrent = column.current_phase_id != null && column.current_phase_id.equalsIgnoreCase(phase.id);
			if (isCurrent) {
				this.setTextButton(R.string.view_pay_members, new Runnable() {
					@Override
					public void run() {
						ColumnMembers.open(upLayout, column, phase, 0, onRefreshList);
					}
				});
			}
			this.setYesNo(context.getString(R.string.phase_purchase_list), new Runnable() {
				@Override
				public void run() {
					new PhasePurchase(upLayout, 999, null, true, column, phase);
				}
			}, context.getString(R.string.edit_phase_), new Runnable() {
				@Override
				public void run() {
					// Editing needs a coach or assistant role; a manager without one gets an error
					// alert instead.
					if (!column.isCoachOrAssistant()) {
						Alert.alert(PhasePreview.this.context, R.string.edit_phase_err);
					} else {
						// The preview closes before the editor opens, and onRefreshList is handed
						// on so the list updates after saving.
						PhasePreview.this.dismiss();
						new PhaseEditor(upLayout, column, phase, onRefreshList);
					}
				}
			});
		}
		MobclickAgent.onEvent(getContext(), "dialog_phase_preview");
		
		if (payItem.mix != null && (payItem.mix.trim().toLowerCase().startsWith("http://") || payItem.mix.trim().toLowerCase().startsWith("https://"))) {
			Mix.loadMix(upLayout.user, payItem.mix, new Mix.OnMixReady() {
				@Override
				public void run(final Mix rtn) {
					((Activity) PhasePreview.this.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mixList.set(rtn);
						}
					});
				}
			}, null);
		} else {
			final Mix mix = new Mix();
			mixList.set(mix);
		}
	}
}
