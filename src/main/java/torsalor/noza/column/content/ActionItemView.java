/*
 * Row view that shows an action as an icon button at the left and a ReportItemBody filling the
 * rest of the width. The constructor builds the empty row, and set later fills it from an
 * ActionItem together with the author's icon and name. The comment dialog uses it as a header and
 * ActionsLayout uses it for each row.
 */
package torsalor.noza.column.content;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.mix.choice.ReportItemBody;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.ImageButton;

public class ActionItemView extends LinearLayout {
	
	private final UpLayout upLayout;
	private final Context context;
	public final ImageButton columnIcon;
	public final ReportItemBody body;
	
	public ActionItemView(final UpLayout upLayout, final Column column, final Content doc) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		final int padding = UpLayout.scale(10);
		this.setPadding(padding, padding, padding, padding);
		this.setGravity(Gravity.CENTER_VERTICAL);
		columnIcon = new ImageButton(context, R.drawable.sign_blank, null);
		body = new ReportItemBody(upLayout);
		this.addView(columnIcon, UpLayout.scale(96), UpLayout.scale(96));
		// Weight 1 lets the body take all the width left after the fixed 96-scaled icon.
		this.addView(body, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	}
	public void set(final ActionItem item, final String icon, final Runnable iconRunnable, final String text, final Runnable onClick, final boolean lowTraffic) {
		// In low-traffic mode an icon that is not already cached shows a waiting image instead of
		// being loaded.
		if (lowTraffic && !Cacher.isCacheReady(upLayout.user, icon)) {
			columnIcon.setImageResource(R.drawable.file_waiting);
		} else {
			Cacher.setRectIcon(upLayout.user, columnIcon, icon);
		}
		columnIcon.setClickRunnable(iconRunnable);
		// Replaces any earlier touch listener; presses run onClick and swap between the normal and
		// pressed backgrounds.
		this.setOnTouchListener(new TouchListener(this, onClick, null).setBg(Skin.BG, Skin.BG_PRESSED));
		body.setTitle(R.drawable.sign_ok, text, null);
		// A negative action_choice shows an empty choice text.
		body.setChoice(item.action_choice, (item.action_choice >= 0) ? item.action_choice_text : "");
		body.setDate(item.action_date);
		body.setData(item.action_data);
		this.setVisibility(View.VISIBLE);
	}
	
}
