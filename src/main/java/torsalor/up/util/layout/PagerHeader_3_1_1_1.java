/*
 * A ViewAnimator header for six pager pages. Pages 0–2 share child 0, a three-tab SliderTabHeader;
 * pages 3, 4 and 5 each have a title-only child. titles needs at least six entries. onScroll moves
 * the tab indicator only for pages 0–2. setCurrent also slides to the matching child, and tab taps
 * report their page index through onSetIndex.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class PagerHeader_3_1_1_1 extends ViewAnimator {
	
	private final Context context;
	private final MainHeader header1;
	private final OtherHeader header2;
	private final OtherHeader header3;
	private final OtherHeader header4;
	
	private final Utils.IntRunnable onSetIndex;
	
	public PagerHeader_3_1_1_1(UpLayout upLayout, String[] titles, Utils.IntRunnable onSetIndex) {
		super(upLayout.context);
		this.context = upLayout.context;
		this.onSetIndex = onSetIndex;
		header1 = new MainHeader(titles[0], titles[1], titles[2]);
		// Building header3 before header2 has no effect on order; the addView calls below make
		// header2 (titles[3]) child 1 and header3 (titles[4]) child 2.
		header3 = new OtherHeader(titles[4]);
		header2 = new OtherHeader(titles[3]);
		header4 = new OtherHeader(titles[5]);
		setBackgroundColor(Color.TRANSPARENT);
		addView(header1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(header2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(header3, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(header4, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void onScroll(int position, float positionOffset, int positionOffsetPixels) {
		if (position==0||position==1||position==2) header1.tabs.onScroll(position, positionOffset, positionOffsetPixels);
	}

	public void setCurrent(int position) {
		if (position==0||position==1||position==2) header1.tabs.setCurrent(position);
		changeHeader(position);
	}
	
	private void changeHeader(int position) {
		int current = getDisplayedChild();
		int newChild;
		// Maps a page to a child. For example, page 4 gives child 2, and any other value outside
		// 0–4, negative ones included, gives child 3.
		if (position==0||position==1||position==2) {
			newChild = 0;
		} else if (position==3) {
			newChild = 1;
		} else if (position==4) {
			newChild = 2;
		} else {
			newChild = 3;
		}
		// Moving to a later child brings the new one in from the right while the old one leaves to
		// the left, and the reverse for an earlier child. Equal children skip the call, so moving
		// between pages 0–2 does not slide.
		if (newChild>current) {
			setInAnimation(getAnimation(1.0f,0.0f));
			setOutAnimation(getAnimation(0.0f,-1.0f));
			setDisplayedChild(newChild);
		} else if (newChild<current) {
			setInAnimation(getAnimation(-1.0f,0.0f));
			setOutAnimation(getAnimation(0.0f,1.0f));
			setDisplayedChild(newChild);
		}
	}
	
	private Animation getAnimation(float from, float to) {
		// Only the vertical offset moves, in fractions of the view's own height, over 250 ms. For
		// example, 1.0 to 0.0 enters from one full height below.
		final Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				from, Animation.RELATIVE_TO_SELF, to);
		anim.setDuration(250);
		anim.setRepeatCount(0);
		return anim;
	}

	private class MainHeader extends LinearLayout {
		SliderTabHeader tabs;

		public MainHeader(String titleLeft, String titleMiddle, String titleRight) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);

			tabs = new SliderTabHeader(context, Skin.BG);
			tabs.addTab(titleLeft, new Runnable() {
				@Override
				public void run() {
					onSetIndex.run(0);
				}
			});
			tabs.addTab(titleMiddle, new Runnable() {
				@Override
				public void run() {
					onSetIndex.run(1);
				}
			});
			tabs.addTab(titleRight, new Runnable() {
				@Override
				public void run() {
					onSetIndex.run(2);
				}
			});
			this.addView(tabs, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}

	private class OtherHeader extends CnTextView {
		public OtherHeader(String title) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			this.setTextSize(18.0f);
			this.setTextColor(Skin.TITLE_COLOR);
			this.setSingleLine(true);
			this.setEllipsize(TextUtils.TruncateAt.END);
			this.setText(title);
			this.setPadding(UpLayout.scale(10), 0, 0, 0);
		}
	}
	
	/**
	 * Indices 0–2 return the tab views cast to CnTextView, which requires SliderTabHeader's
	 * children to be of that type. 3 and 4 map to header2 and header3, and any larger index to
	 * header4.
	 */
	public CnTextView getView(int index) {
		return index<=2 ? (CnTextView) header1.tabs.getChildAt(index) : 
			(index==3 ? header2 : (index==4 ? header3 : header4));
	}

}
