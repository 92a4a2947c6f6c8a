/*
 * Abstract full-screen dialog whose content area holds a CnFlowView with the given column count.
 * It calls the superclass with contentScrollable false, so the flow goes straight into the content
 * region rather than inside a ScrollView. The anonymous flow forwards item count, item views and
 * loading to three abstract methods that a subclass implements. The flow is created after the
 * superclass constructor has already shown the dialog, and it is destroyed when the dialog is
 * dismissed.
 */
package torsalor.up.util.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CnFlowView;

public abstract class UpFlowDialog extends UpDialog {
	
	protected final CnFlowView flow;
	protected final FrameLayout container;
	
	public UpFlowDialog(final UpLayout upLayout, int columnNumber, int nothingHint, boolean canLoadMore) {
		super(upLayout, false);
		
		// frame.surprise is passed in so the flow uses the dialog's own overlay layer. loadItems
		// is final here, so subclasses change loading only through UpFlowDialog.loadItems.
		flow = new CnFlowView(upLayout, columnNumber, frame.surprise, nothingHint, canLoadMore) {
			@Override
			public int getItemCount() {
				return UpFlowDialog.this.getItemCount();
			}
			@Override
			protected View getItemView(int position, View convertView, ViewGroup parent) {
				return UpFlowDialog.this.getItemView(position, convertView, parent);
			}
			@Override
			protected final void loadItems(int loadMode) {
				UpFlowDialog.this.loadItems(loadMode);
			}
		};
		container = new FrameLayout(context);
		container.setBackgroundColor(Skin.BG);
		container.addView(flow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Dialog keeps a single dismiss listener. If a subclass calls setOnDismissListener, it
		// replaces this one and the flow is no longer destroyed on dismiss.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				flow.destroy();
				System.gc();
			}
		});
	}
	
	/**
	 * These three methods are the subclass contract, reached only through the flow's forwarding
	 * overrides.
	 */
	protected abstract int getItemCount();
	protected abstract View getItemView(int itemIndex, View convertView, ViewGroup parent);
	protected abstract void loadItems(int loadMode);
	
}
