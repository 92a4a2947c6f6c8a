/*
 * Shows one question as a list row: a padded mix summary with a cover sign on top. set fills the
 * row once the item's mix is present. Outside scrolling it wires a tap that loads the mix and
 * opens the question dialog, and for managers or the author a manage menu. setBlank hides the row
 * while its data is not yet cached.
 */
package torsalor.noza.question;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.doc.Doc;
import torsalor.up.mix.MixSummaryView;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.layout.CoverSign;

@SuppressWarnings("unused")
public class QuestionItemView extends FrameLayout {
	
	private final UpLayout upLayout;
	private final MixSummaryView content;
	private final CoverSign sign;
	/**
	 * Passed to the manage menu; the list sets it to its own mode when it creates the row.
	 */
	int mode = Question.MODE_NEW;
	
	public QuestionItemView(UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		
		setBackgroundColor(Skin.BG);
		
		content = new MixSummaryView(upLayout, Skin.BG, UpLayout.scale(10));
		content.setPadding(UpLayout.scale(35), UpLayout.scale(35), UpLayout.scale(35), UpLayout.scale(35));
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		sign = new CoverSign(upLayout.context);
		sign.setVisibility(View.GONE);
		// The sign covers only the top 128 scaled pixels of the row.
		addView(sign, new LayoutParams(LayoutParams.MATCH_PARENT, UpLayout.scale(128)));
	}
	
	public void setBlank() {
		// INVISIBLE keeps the row's space in the list while hiding its old contents.
		this.setVisibility(View.INVISIBLE);
	}
	
	public void set(final Doc item, final ArrayList<Doc> docs, final Runnable onRefresh, boolean isScrolling, final HashMap<String, SoftReference<Bitmap>> bitmapCache) {
		// Without a mix nothing changes, so a blanked row stays hidden.
		if (item.getMix() != null) {
			// Errors and exceptions from filling the content appear as a toast, and the row is
			// still wired and made visible.
			try {
				setSign(item);
				content.setMix(item.getMix(), isScrolling, bitmapCache);
			} catch (Error e) {
				Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
			} catch (Exception e) {
				Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
			}
			// While the list scrolls, touch handling is removed, so a row filled then has no tap
			// action until set runs again with isScrolling false.
			if (isScrolling) {
				setClickable(false);
				setOnTouchListener(null);
			} else {
				setClickable(true);
				setOnTouchListener(new TouchListener(this, new Runnable() {
				    public void run() {
					item.loadMix(new Runnable() {
					    public void run() {
						QuestionDialog.open(upLayout, (Question)item, new Runnable() {
							public void run() {
								// Refreshes the list after the dialog closes.
								if (onRefresh != null) onRefresh.run();
								}
						    });
						}
					    });
				    }
				}, (item.canManage() || upLayout.user.id.equals(item.getUserId())) ? new Utils.OnMotionEvent() {
					public void run(MotionEvent e) {
						((Question)item).showManageMenu(upLayout, mode, docs, new Runnable(){
							public void run() {
								if (onRefresh != null) onRefresh.run();
							}
						});
					}
				} : null).setBg(Skin.BG, Skin.BG_PRESSED));
			}
			this.setVisibility(View.VISIBLE);
		}
	}
	
	private void setSign(final Doc item) {
		// A null item gives -1, and only a positive resource shows the sign.
		sign.res = item == null ? -1 :item.getSign();
		sign.postInvalidate();
		sign.setVisibility(sign.res > 0 ? View.VISIBLE : View.GONE);
	}
}
