/*
 * Draws a bar of four equal tabs across the screen width and slides a filled highlight rectangle
 * under the tab that matches a pager's position. onPageScrolled and setCurrentItem map page
 * indexes to slots (pages 0–2 share slot 0; pages 3, 4 and 5 or more take slots 1–3). They store
 * the slot and a fractional offset, which onDraw turns into rectangle edges. Touching a tab runs
 * its Runnable, which passes a page index to the IntRunnable given at construction. selectTab
 * changes the tab icons at once and moves the highlight 150 ms later.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class PagerTabBar_3_1_1_1 extends LinearLayout {

public PagerTabBar_3_1_1_1(final Context context, final Utils.IntRunnable onSetIndex) {
super(context);
						 mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				         mPaint.setColor(Skin.TITLE_BG_PRESSED);
				         mPaint.setStyle(Paint.Style.FILL);
						setOrientation(LinearLayout.HORIZONTAL);
						setBackgroundColor(Skin.TITLE_BG);
						setGravity(Gravity.CENTER_VERTICAL);
                         // Tab 1 starts selected and sends currentMain, the last of pages 0–2
                         // recorded, so returning to it restores that page. The other three tabs
                         // first call remember() so the page in effect before leaving is kept,
                         // then send pages 3, 4 and 5.
                         Tab tab1 = new Tab(context, new Runnable(){@Override public void run() {onSetIndex.run(currentMain);}},true, true);
                         Tab tab2 = new Tab(context, new Runnable(){public void run() {remember();onSetIndex.run(3);}},true, false);
                         final Tab tab3 = new Tab(context, new Runnable(){public void run() {remember();onSetIndex.run(4);}},true, false);
                         final Tab tab4 = new Tab(context, new Runnable(){public void run() {remember();onSetIndex.run(5);}},true, false);
						tab2.setPadding(0, 0, 0, 0);
						tab3.setPadding(0, 0, 0, 0);
						// width and TABBAR_HEIGHT are already set here because Java runs field
						// initializers before the constructor body, even though they are declared
						// below it.
						addView(tab1, new LayoutParams(width, TABBAR_HEIGHT));
						addView(tab2, new LayoutParams(width, TABBAR_HEIGHT));
						addView(tab3, new LayoutParams(width, TABBAR_HEIGHT));
						addView(tab4, new LayoutParams(width, TABBAR_HEIGHT));
						
						}
						public  final int TABBAR_HEIGHT=UpLayout.scale(72);
						private final Paint mPaint;
						private final int blankWidth=0;
						/**
						 * Each slot is a quarter of the screen width, e.g. 1080 px gives 270 px;
						 * with blankWidth 0, both branches of onDraw's slot 1 and slot 2 cases
						 * compute the same edges.
						 */
						private final int width=(UpLayout.SCREEN_WIDTH-blankWidth)/4;
						private float mPositionOffset = 0;
						private int mCurrentPage = 0;
						private int currentMain=0;
						private int currentSelected = 0;

						/**
						 * Copies currentSelected into currentMain only when it is one of pages
						 * 0–2, so leaving from pages 3–5 keeps the earlier main page.
						 */
						private void remember(){if(currentSelected<=2){currentMain=currentSelected;}}
						
						@Override
						protected void onDraw(Canvas canvas){
						super.onDraw(canvas);
						float left=0;
						float right=0;
						if (mCurrentPage==0) {
						left=width * mPositionOffset;
						right=left+width;
						} else if(mCurrentPage==1) {
						if(mPositionOffset>0){left = width+(width+blankWidth) * mPositionOffset;} else {left = width+width * mPositionOffset;}
						right=left+width;
						}else if(mCurrentPage==2) {
if(mPositionOffset>0){right = getWidth()-width + width * mPositionOffset;}else {right = getWidth()-width + (width+blankWidth) * mPositionOffset;}
left=right-width;
						}else if(mCurrentPage==3) {
						right = getWidth() + width * mPositionOffset;
						left=right-width;
						}else {
						setCurrentItem(3);
						return;
						}
						Rect rect=new Rect((int)left, 0, (int)right, getHeight());
						canvas.drawRect(rect, mPaint);
						}

						/**
						 * Pages 0 and 1 never move the highlight, and page 2 moves it only for a
						 * positive offset, in slot 0; page 3 maps to slot 1, page 4 to slot 2 and
						 * every later page to slot 3. The offset is stored only when a slot was
						 * set, and postInvalidate allows calls from any thread.
						 */
						public void onPageScrolled(int page,float offset,int offsetPixel){
						if (page<=1) {return;}
						if (page==2) {
if(offset>0){mCurrentPage = 0;}else{return;}
}else if (page==3){
						mCurrentPage = 1;
						}else if (page==4){
						mCurrentPage = 2;
						}else {
						mCurrentPage =3;
						}
						mPositionOffset = offset;
						postInvalidate();
						}

						/**
						 * Uses the same page-to-slot mapping as selectTab, records the page as
						 * currentSelected and, for pages 0–2, as currentMain.
						 */
						private void setCurrentItem(int index){
						if(index==0||index==1||index==2){
						mCurrentPage = 0;
						}else if(index==3){
						mCurrentPage = 1;
						}else if(index==4){
						mCurrentPage = 2;
						}else{
						mCurrentPage =3;
						}
						currentSelected=index;
						if(index<=2){currentMain=index;}
						postInvalidate();
						}

						/**
						 * new Handler() binds to the calling thread's Looper, so this must be
						 * called from a thread that has one; until the delayed step runs, the
						 * highlight stays at its old slot.
						 */
						public void selectTab(final int index){
						if(index==0||index==1||index==2){
						execSelectTab(0);
						}else if(index==3){
						execSelectTab(1);
						}else if(index==4){
						execSelectTab(2);
						}else{
						execSelectTab(3);
						}
						new Handler().postDelayed(new Runnable(){public void run(){
						mPositionOffset = 0;
						setCurrentItem(index);
						}}, 150);

						}

						/**
						 * index here is a child position 0–3, not a page; every other child is
						 * reset to its normal icon and unselected state.
						 */
						private void execSelectTab(int index){
						try{
						for(int i=0;i<getChildCount();i++){
						final Tab view=(Tab)getChildAt(i);
						if(i==index){view.select();view.setSelected(true);}else{view.normal();view.setSelected(false);}
						}
						}catch(Exception e){}
						}

						/**
						 * Runs on the UI thread, so the context must be an Activity for the cast
						 * to work; an index outside 0–3 matches no child and changes nothing.
						 */
						public void signTab(final int index,final boolean enable){
						((Activity)getContext()).runOnUiThread(new Runnable(){public void run(){try{
						for(int i=0;i<getChildCount();i++){
						final Tab view=(Tab)getChildAt(i);
						if(i==index){if(enable){view.setSign();} else {view.clearSign();}}
						}
						}catch(Exception e){}}});
}

						/**
						 * Indexes outside 0–3 are ignored. The label shows at once, but the icons
						 * are only stored and appear on the tab's next normal, press or select
						 * call.
						 */
						public void set(int index,int label,int icon,int icon_selected){
						if(index<0||index>3){return;}
						Tab tab=(Tab)getChildAt(index);
						tab.set(label, icon, icon_selected);

						}

						/**
						 * An icon above a single-line label, with its own touch handling for press
						 * feedback and selection.
						 */
						static class Tab extends LinearLayout{

						public Tab(Context context,final Runnable onClick,final boolean selectable,boolean selected){

						super(context);
						setOrientation(LinearLayout.VERTICAL);
						setBackgroundColor(Color.TRANSPARENT);
						setGravity(Gravity.CENTER);

						tab=new SignImageView(context);
						tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						tab.setPadding(0, UpLayout.scale(8), 0,0);
						// icon still holds sign_blank here because field initializers run before
						// this body.
						tab.setImageResource(icon);

						text=new CnTextView(context);
						text.setTextSize(12);
						text.setTextColor(Skin.TITLE_COLOR_DARK);
						text.setGravity(Gravity.CENTER);
						text.setSingleLine();
						addView(tab, new LayoutParams(UpLayout.scale(68), UpLayout.scale(40)));
						addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

						this.setClickable(true);
						// A selectable tab that is already selected sets consume, swallowing
						// further touches so reselecting does nothing. Otherwise ACTION_DOWN shows
						// the pressed look, moving out of bounds or ACTION_CANCEL restores it, and
						// ACTION_UP inside the bounds selects this tab, plays a click and runs
						// onClick. Returning false lets the clickable view's own onTouchEvent keep
						// handling the gesture.
						setOnTouchListener(new OnTouchListener(){@Override public boolean onTouch(View v, MotionEvent event){
						boolean consume=false;if(selectable&&v.isSelected()){consume=true;}else{
						int action=event.getAction();
						float x=event.getX();
						float y=event.getY();
						if(action==MotionEvent.ACTION_DOWN){press();}
						else if(action==MotionEvent.ACTION_UP){
						if(x>0&&x<v.getWidth()&&y>0&&y<v.getHeight()){
						if(selectable){
						// Every child of the parent is cast to Tab, so the parent must hold only
						// Tabs.
						LinearLayout parent=(LinearLayout)v.getParent();
						for(int i=0;i<parent.getChildCount();i++){
						final Tab view=(Tab)parent.getChildAt(i);
						view.normal();view.setSelected(false);
						}
						setSelected(true);select();
						}else{normal();}
						if(onClick!=null){playSoundEffect(SoundEffectConstants.CLICK);onClick.run();}
						}
						}else if(action==MotionEvent.ACTION_MOVE){
						if(x<0||x>v.getWidth()||y<0||y>v.getHeight()){
						normal();
						}
						}else if(action==MotionEvent.ACTION_CANCEL){normal();}
						}
						return consume;
						}});

						if(selected){select();}

						}

						private final SignImageView tab;
						private final CnTextView text;
						private int icon=R.drawable.sign_blank;
						private int icon_selected=R.drawable.sign_blank;

						public void set(int label,int icon,int icon_selected){
						this.icon=icon;
						this.icon_selected=icon_selected;
						text.setText(label);
						}

						public void setSign(){tab.setSign(R.drawable.sign_new);}
						public void clearSign(){tab.clearSign();}
						/**
						 * press and select set the same icon and TITLE_COLOR text; normal returns
						 * to the plain icon and TITLE_COLOR_DARK.
						 */
						public void normal(){tab.setImageResource(icon);text.setTextColor(Skin.TITLE_COLOR_DARK);}
						public void press(){tab.setImageResource(icon_selected);text.setTextColor(Skin.TITLE_COLOR);}
						public void select(){tab.setImageResource(icon_selected);text.setTextColor(Skin.TITLE_COLOR);}

						}

						}
