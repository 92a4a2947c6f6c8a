/*
 * Builds a scrollable profile page. The outer scroll view holds one vertical list, which stacks a
 * user header and a series of tappable rows, with separator lines and blank gaps between them.
 * Each row shows an icon and a title and runs its own action when touched. The rows open the
 * photo, answer, question, favourite and game-day screens through the shared layout object that is
 * passed into every constructor. The header is the only part of the page that is updated later:
 * refreshSign and the photo screen's callback both call setMe on it, while the rows stay fixed
 * from construction.
 */
package torsalor.up.sns.user;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.dialog.ModeDialog;
import torsalor.up.file.FileListeners;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.SignTextView;

/**
 * A ScrollView takes a single direct child, so every row is added to the MeList and not to this
 * view.
 */
public class MyProfile extends ScrollView {
	
	final NozaLayout upLayout;
	final MeList list;
	
	public MyProfile(final NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.setBackgroundColor(Skin.BG);
		// A fading edge length of 0 turns off the fade at the scroll edges.
		this.setFadingEdgeLength(0);
		list = new MeList(upLayout);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		lp.weight = 1;
		this.addView(list, lp);
	}
	
	/**
	 * Redraws only the header, through setMe. Call this after the data the header shows has
	 * changed.
	 */
	public void refreshSign() {
		list.userHeader.setMe();
	}
	
	public static class ListLine extends LinearLayout {
		public static int TITLE_WIDTH = 135;
		public final ImageView icon;
		public final SignTextView titleView;
		/**
		 * Looks up the title string resource and then uses the String constructor, so both
		 * overloads build the same row.
		 */
		public ListLine(Context context,int icon_res,int title_res,final Runnable runnable) {
			this(context,icon_res,context.getString(title_res),runnable);
		}
		public ListLine(Context context,int icon_res,String title_str,final Runnable runnable) {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(Color.WHITE);
			this.setGravity(Gravity.CENTER_VERTICAL);
			// All sizes go through Noza.scale, so the padding and the 48x48 icon scale with the
			// screen.
			this.setPadding(Noza.scale(20), Noza.scale(15), Noza.scale(20), Noza.scale(15));
			this.icon = new ImageView(context);
			this.icon.setImageResource(icon_res);
			this.addView(this.icon,Noza.scale(48), Noza.scale(48));
			this.titleView = new SignTextView(context);
			this.titleView.setBackgroundColor(Color.TRANSPARENT);
			this.titleView.setGravity(Gravity.LEFT);
			this.titleView.setTextSize(16);
			this.titleView.setTextColor(Skin.COLOR);
			this.titleView.setText(title_str);
			this.titleView.setPadding(Noza.scale(16), 0, Noza.scale(10), 0);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			// A weight of 1 lets the title take whatever width the icon leaves in the row.
			lp.weight = 1;
			this.addView(this.titleView,lp);
			// The action is wrapped in a null check, so a row may be built with no action.
			// Touching it then does nothing except the background change given to setBg.
			this.setOnTouchListener(new TouchListener(this,new Runnable(){
				@Override
				public void run() {
					if (runnable != null) runnable.run();
				}
			},null).setBg(Color.WHITE, Color.LTGRAY));
		}
	}
	
	/**
	 * The rows form groups that are separated by blanks of scale(30). Each group has a Line above
	 * and below it, so the separators stay consistent if a row is moved between groups.
	 */
	public static class MeList extends LinearLayout {
		final UserHeader userHeader;
		public MeList(final NozaLayout upLayout) {
			super(upLayout.context);
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(LinearLayout.VERTICAL);
			final Context context = upLayout.context;
			userHeader = new UserHeader(upLayout);
			final LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			final int sp30 = Noza.scale(30);
			this.addView(new Blank(context,sp30));
			this.addView(new Line(context));
			this.addView(userHeader,lp);
			this.addView(new Line(context));
			this.addView(new Blank(context,sp30));
			this.addView(new Line(context));
			// MyPhotos.open receives a callback that calls setMe, so the header is refreshed
			// whenever that screen runs the callback.
			this.addView(new ListLine(context,R.drawable.me_photo,R.string.myphoto,new Runnable(){
				@Override
				public void run() {
					MyPhotos.open(upLayout,new Runnable(){
						@Override
						public void run() {
							userHeader.setMe();
						}
					});
				}
			}),lp);
			this.addView(new Line(context));
			this.addView(new ListLine(context,R.drawable.me_dna,R.string.mydna,new Runnable(){
				@Override
				public void run() {
					// The MyAnswers object is created only for what its constructor does, and no
					// reference to it is kept.
					new MyAnswers(upLayout,false);
				}
			}),lp);
			this.addView(new Line(context));
			this.addView(new Blank(context,sp30));
			this.addView(new Line(context));
			this.addView(new ListLine(context,R.drawable.me_question,R.string.myquestion,new Runnable(){
				@Override
				public void run() {
					ModeDialog.openMy(upLayout);
				}
			}),lp);
			this.addView(new Line(context));
			this.addView(new ListLine(context,R.drawable.me_favorite,R.string.myfavorite,new Runnable(){
				@Override
				public void run() {
					MyFavorite.open(upLayout);
				}
			}),lp);
			this.addView(new Line(context));
			this.addView(new Blank(context,sp30));
			this.addView(new Line(context));
			this.addView(new ListLine(context,R.drawable.me_game,R.string.gameday,new Runnable(){
				@Override
				public void run() {
					// Opens a popup keyed by a fixed string, using the same shared layout.
					FileListeners.popup(upLayout, "torsalor:gameday");
				}
			}),lp);
			this.addView(new Line(context));
			this.addView(new Blank(context,sp30));
		}
	}
	
}
