/*
 * Abstract full-screen dialog whose content area holds a CnListView. It calls the superclass with
 * contentScrollable false, so the list is placed directly in the content region. The anonymous
 * list forwards item count, item views and loading to abstract methods, and passes touch
 * interception and scroll start and stop to hooks that do nothing by default. The list is built
 * after the superclass constructor has already shown the dialog, and it is destroyed when the
 * dialog is dismissed.
 */
package torsalor.up.util.dialog;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CnListView;

public abstract class UpListDialog extends UpDialog {
	
	protected final CnListView list;
	protected final FrameLayout container;
	
	public UpListDialog(final UpLayout upLayout, int nothingHint, boolean canSearch, boolean canPullUp, boolean canLoadMore) {
		super(upLayout, false);
		
		// frame.surprise is handed to the list so it uses the dialog's overlay. The search,
		// pull-up and load-more switches are passed through unchanged.
		list = new CnListView (upLayout, frame.surprise, null, null, nothingHint, canSearch, canPullUp, canLoadMore) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				// The hook sees every intercepted event before the list does. Its result is
				// ignored, so it can observe touches but cannot change whether the list intercepts
				// them.
				UpListDialog.this.interceptTouchEvent(event);
				return super.onInterceptTouchEvent(event);
			}
			@Override
			public int getItemCount() {
				return UpListDialog.this.getItemCount();
			}
			@Override
			protected View getItemView(int position, View convertView, ViewGroup parent) {
				return UpListDialog.this.getItemView(position, convertView, parent);
			}
			@Override
			protected final void loadItems(int loadMode) {
				UpListDialog.this.loadItems(loadMode);
			}
			@Override
			protected void onStartScroll() {UpListDialog.this.onStartScroll();}
			@Override
			protected void onStopScroll() {UpListDialog.this.onStopScroll();}
		};
		container = new FrameLayout(context);
		container.setBackgroundColor(Skin.BG);
		container.addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// This is the dialog's only dismiss listener. Replacing it in a subclass would skip
		// list.destroy().
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				list.destroy();
				System.gc();
			}
		});
	}
	
	/**
	 * These no-op defaults let subclasses override only the touch or scroll events they need.
	 */
	protected void interceptTouchEvent(MotionEvent event) {}
	protected void onStartScroll() {}
	protected void onStopScroll() {}
	
	/**
	 * Required subclass contract, called back through the list's forwarding overrides.
	 */
	protected abstract int getItemCount();
	protected abstract View getItemView(int itemIndex, View convertView, ViewGroup parent);
	protected abstract void loadItems(int loadMode);
	
}
