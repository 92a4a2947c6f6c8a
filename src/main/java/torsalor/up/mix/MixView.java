/*
 * Shows a Mix's items as a scrolling list of MixItemView rows, under a header holding the title
 * (or a title editor) and an author and date hint. The adapter reads the mix field directly, so
 * every change to the mix is followed by notifyDataSetChanged. During a fling, rows are bound in a
 * light mode without listeners, and onScrollStateChanged rebinds them fully once scrolling
 * settles. In editable mode each row gets an edit action that opens a menu for editing, inserting
 * before or after, and moving, plus a delete action. Scroll position also drives a go-to-top
 * button on the cover.
 */
package torsalor.up.mix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.mix.buttons.ItemButtonsEditor;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.mix.choice.ItemSingleChoiceEditor;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Alarm;
import torsalor.up.util.alarm.AlarmEditor;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.FuntionsDialog;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.CoverSurprise;
import torsalor.up.util.layout.HintWithButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.ResourceButton;
import torsalor.up.util.layout.TextDistributed;
import torsalor.up.util.layout.TitleInputer;

public class MixView extends ListView implements AbsListView.OnScrollListener{
	
	/**
	 * preStat holds SCROLL_STATE_FLING from the end of a fling until the next idle state, so the rebind can be detected.
	 */
	private int preStat = SCROLL_STATE_IDLE, stat = SCROLL_STATE_IDLE;
	
	/**
	 * Replaced by set(). The adapter always reads this field, so the list follows whichever mix it
	 * holds.
	 */
	public Mix mix = new Mix();
	/**
	 * Listeners are keyed by id and handed to every fully bound row.
	 */
	private final MixItemView.ShowItemListeners showItemListeners = new MixItemView.ShowItemListeners();
	/**
	 * Passed both to row binding and to the alarm and button editors.
	 */
	public boolean showDayOnSetAlarm = true;
	
	private final UpLayout upLayout;
	private final Context context;
	private final CoverSurprise cover;
	private final TextDistributed hintView;
	private final TitleInputer titleInputer;
	/**
	 * Fixed at construction. It decides between the title editor and the read-only title, and
	 * whether rows get edit and delete actions.
	 */
	private boolean editable;
	private final CnTextView titleView;
	private final FuntionsDialog.OnShowFunctionsDialog onInsert;
	
	private final BaseAdapter adapter;
	
	public MixView(final UpLayout upLayout, final CoverSurprise cover, final View header, final View footer, 
			boolean editable, boolean editTitle, 
			final FuntionsDialog.OnShowFunctionsDialog onInsert, final Runnable onRemove){
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.editable = editable;
		this.onInsert = onInsert;
		this.cover = cover;
		this.setBackgroundColor(Skin.BG);
		this.setFadingEdgeLength(0);
		this.setDividerHeight(0);
		this.setCacheColorHint(Color.TRANSPARENT);
		if(header!=null) this.addHeaderView(header);
		// Tapping opens a prompt filled with the current title. The result is stored in the mix,
		// and then read back from the mix for display.
		titleInputer = new TitleInputer(context, R.string.title, R.string.title_hint, new Runnable(){
			@Override
			public void run() {
				new Prompt(context, context.getString(R.string.hint_title), null, mix.getTitle(), InputType.TYPE_CLASS_TEXT, true, true, new Utils.StringRunnable(){
					@Override
					public void run(String input) {
						mix.setTitle(input);
						titleInputer.setText(mix.getTitle());
					}
				});
			}
		});
		titleView = new CnTextView(context);
		titleView.setBackgroundColor(Skin.BG);
		titleView.setTextColor(Skin.COLOR);
		titleView.setTextSize(17);
		titleView.setLineSpacing(UpLayout.scale(8), 1);
		titleView.setBold(true);
		titleView.setTextSelectable(true);
    	final LinearLayout titleLayout = new LinearLayout(context);
    	titleLayout.setBackgroundColor(Skin.BG);
    	titleLayout.setOrientation(LinearLayout.VERTICAL);
    	// The hint view exists only in read-only mode, so code that can run in editable mode
    	// checks it for null.
    	if(editable){
    		if(editTitle){
    			final LinearLayout titleInputerLayout = new LinearLayout(context);
    			titleInputerLayout.setBackgroundColor(Skin.BG);
    			titleInputerLayout.setOrientation(LinearLayout.VERTICAL);
    			titleInputerLayout.addView(titleInputer);
    			titleInputerLayout.addView(new Line(context));
    			titleInputerLayout.addView(new HintWithButton(context, R.string.content, null),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    			titleInputerLayout.addView(new Line(context));
    			titleLayout.addView(titleInputerLayout);
    		}
			this.hintView = null;
    	}else{
			this.hintView = new TextDistributed(context);
			this.hintView.setPadding(UpLayout.scale(35), 0, UpLayout.scale(35), UpLayout.scale(15));
    	}
    	titleLayout.addView(titleView);
    	if(this.hintView!=null) titleLayout.addView(this.hintView);
    	// The caller's header, if any, is added first, so the title layout comes after it.
    	this.addHeaderView(titleLayout);
    	if(footer!=null) this.addFooterView(footer);
		adapter = new BaseAdapter(){
			public int getCount() {return mix.size();}
			public Object getItem(int position) {return position;}
			public long getItemId(int position) {return position;}
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused. The cast happens inside the try, so a wrong row type
				// ends in a toast.
				if(convertView==null) convertView = new MixItemView(upLayout);
				try{
					final MixItemView view = (MixItemView)convertView;
					final int position_ = position;
					final Item item = mix.get(position);
					// During a fling the row gets the light bind, with no listeners, touch handler
					// or edit actions. Clearing them stops a recycled row from keeping another
					// item's actions.
					if(stat==SCROLL_STATE_FLING){
						view.set(item, showDayOnSetAlarm, true, null, null);
						view.setOnTouchListener(null);
						view.setEdit(null, null);
					}else{
						// The callback lets a row ask for the whole list to be rebound.
						view.set(item, showDayOnSetAlarm, false, showItemListeners, new Runnable(){
							public void run(){adapter.notifyDataSetChanged();}
						});
						if(editable){
							view.setEdit(new Runnable(){
								@Override
								public void run() {
									// Passes the edit icon's position, used to place the insert
									// dialog, and the row position captured at bind time.
									edit(item, view.getEditIconPosition(), position_);
								}
							}, new Runnable(){
								@Override
								public void run() {
									// Delete removes the item, rebinds the list, and only then
									// notifies the caller.
									mix.remove(item);
									adapter.notifyDataSetChanged();
									if(onRemove!=null) onRemove.run();
								}
							});
						}else{
							view.setEdit(null, null);
						}
					}
				}catch (Error e) {
					// A failed bind is reported as a toast, and the row is still returned.
					Alert.toast(upLayout.context, e.getLocalizedMessage());
		        }catch(Exception e){
		        	Alert.toast(upLayout.context, e.getLocalizedMessage());
		        }
	            return convertView;
			}
		};
		this.setAdapter(adapter);
		this.setOnScrollListener(this);
	}
	
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// firstVisibleItem counts header rows as well, so the button appears only once the list
		// has scrolled past position 1.
		if(cover!=null){
			if(firstVisibleItem>1){
				cover.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable(){
					@Override
					public void run() {
						setSelection(0);
					}
				});
			}else{
				cover.hideGoTop();
			}
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		if(stat==SCROLL_STATE_FLING) preStat = stat;
		stat = scrollState;
		// Only reaching idle after a fling, even through a touch-scroll, triggers the rebind. A
		// touch-scroll alone does not, since those rows were bound normally.
		if(stat==SCROLL_STATE_IDLE && preStat==SCROLL_STATE_FLING){
			// Resetting here stops a later idle state without a fling from rebinding again.
			preStat = SCROLL_STATE_IDLE;
			adapter.notifyDataSetChanged();
		}
	}
	
	public void hideTitleAndHint(){
		this.titleView.setVisibility(View.GONE);
    	if(this.hintView!=null) this.hintView.setVisibility(View.GONE);
	}
	
	public void hideHint(){
    	if(this.hintView!=null) this.hintView.setVisibility(View.GONE);
	}
	
	/**
	 * The refresh is posted to the UI thread, so it can be called from any thread.
	 */
	public void refresh(){
		((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {adapter.notifyDataSetChanged();}
		});
	}
	
	public void set(final Mix mix){
		// A null or empty mix is ignored and the current content stays, so this cannot clear the
		// list.
		if(mix==null || mix.size()==0) return;
		this.mix = mix;
		// A visible title is shown only in read-only mode with a non-blank title. Otherwise the
		// title is emptied and left with top padding only.
		if(editable || mix.getTitle().trim().equals("")){
			this.titleView.setPadding(0, UpLayout.scale(15), 0, 0);
			this.titleView.setText("");
		}else{
			this.titleView.setPadding(UpLayout.scale(35), UpLayout.scale(35), UpLayout.scale(35), UpLayout.scale(15));
			this.titleView.setEmojiText(mix.getTitle());
		}
		if(editable){
			this.titleInputer.setText(mix.getTitle());
		}else{
			if(mix.getAuthorId()!=null && mix.getAuthorId().trim().length()>0){
				// The author hint is filled in later, when the user item arrives. It shows the
				// date, then the name in a coloured font.
				UserItem.retrieve(upLayout.user, mix.getAuthorId(), new UserItem.OnUserItemReady(){
					@Override
					public void run(UserItem userItem) {
						String hintText = userItem.getShownName(upLayout.user);
						hintText = "<FONT COLOR=#3289A3>"+hintText+"</FONT>";
						String date = mix.getAuthor().getCreateDate();
						if(date.length()>0){
							// Only the text before the first space is kept, and four non-breaking
							// spaces separate it from the name. For example, "X Y" becomes
							// "X&nbsp;&nbsp;&nbsp;&nbsp;".
							if(date.contains(" ")) date = date.substring(0,date.indexOf(" "));
							date += "&nbsp;&nbsp;&nbsp;&nbsp;";
						}
						hintView.leftText.setText(Html.fromHtml(date+hintText));
					}
				});
			}
			// Tapping the hint opens the author's profile. The handler is removed when there is no
			// author, so a reused view does not keep the previous one.
			final String authorId = mix.getAuthorId();
			if(authorId!=null && authorId.trim().length()>0){
				hintView.leftText.setOnTouchListener(new TouchListener(hintView.leftText, new Runnable(){
					@Override
					public void run() {
						UserProfile.open(upLayout, authorId);
					}
				},null));
			}else{
				hintView.leftText.setOnTouchListener(null);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Has no effect in editable mode, where the hint view is null.
	 */
	public void setHint(final String hintRight){
    	if(this.hintView!=null){
			((Activity)context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					hintView.setRight(hintRight);
				}
			});
    	}
	}
	
	/**
	 * A non-negative index inserts the batch there, keeping its order, by adding from last to
	 * first at the same index. For example, inserting [A, B] at 1 into [X, Y] gives [X, B, Y] and
	 * then [X, A, B, Y]. A negative index appends instead.
	 */
	public void addItems(ArrayList<Item> items,int index){
		if(items==null || items.size()==0) return;
		if(index>=0){
			for(int i=items.size()-1;i>=0;i--){
				mix.add(index, items.get(i));
			}
		}else{
			for(int i=0;i<items.size();i++){
				mix.add(items.get(i));
			}
		}
		refresh();
	}
	
	/**
	 * Adding or removing a listener rebinds the rows so they pick up the change.
	 */
	public void addShowItemListener(String id,MixItemView.ShowItemListener listener){
		showItemListeners.add(id, listener);
		adapter.notifyDataSetChanged();
	}
	
	public void removeShowItemListener(String id){
		showItemListeners.remove(id);
		adapter.notifyDataSetChanged();
	}

	/**
	 * position is the row index captured when the row was bound. It is used for inserting and for
	 * the move bounds.
	 */
	private void edit(final Item item,final Point point,final int position){
		final MenuList menu = new MenuList(context);
		menu.addLine(R.string.edit, new Runnable(){
			@Override
			public void run() {
				Menu.hide(context);
				final Item.OnItemReady onReady = new Item.OnItemReady(){
					@Override
					public void run(Item rtn) {
						adapter.notifyDataSetChanged();
					}
				};
				// The editor is chosen by the item's runtime type, and an item of any other type
				// gets no editor. Every editor reports back through onReady, which rebinds the
				// list.
				if(item instanceof ItemImage){
					new ItemImageEditor(upLayout, (ItemImage)item, onReady);
				}else if(item instanceof ItemLink){
					new ItemLinkEditor(upLayout, (ItemLink)item, onReady);
				}else if(item instanceof ItemText){
					new ItemTextEditor(upLayout, (ItemText)item, onReady);
				}else if(item instanceof ItemSingleChoice){
					new ItemSingleChoiceEditor(upLayout, (ItemSingleChoice)item, onReady);
				}else if(item instanceof ItemAlarm){
					new AlarmEditor(upLayout, (ItemAlarm)item, false, showDayOnSetAlarm, new Alarm.OnAlarmReady(){
						@Override
						public void run(Alarm alarm) {
							onReady.run((ItemAlarm)alarm);
						}
					});
				}else if(item instanceof ItemButtons){
					new ItemButtonsEditor(upLayout, (ItemButtons)item, showDayOnSetAlarm, onReady);
				}
			}
		});
		menu.addLine(R.string.mixcontent_insertbefore, new Runnable(){
			public void run() {
				Menu.hide(context);
				// onInsert runs 100 ms after the menu is hidden, not right away.
				new Handler().postDelayed(new Runnable(){
					public void run() {
						if(onInsert!=null) onInsert.run(point, position);
					}
				}, 100);
			}
		});
		menu.addLine(R.string.mixcontent_insertafter, new Runnable(){
			public void run() {
				Menu.hide(context);
				new Handler().postDelayed(new Runnable(){
					public void run() {
						// Inserting after targets the next index, for example 4 for the row at 3.
						if(onInsert!=null) onInsert.run(point, position + 1);
					}
				}, 100);
			}
		});
		// Move up is offered only when the row is not first, and move down only when it is not
		// last.
		if(position>0){
			menu.addLine(R.string.mixcontent_movebefore, new Runnable(){
				public void run() {
					Menu.hide(context);
					// The item is removed, then added back one index earlier, so a row at 3 moves
					// to 2.
					mix.remove(item);
					mix.add(position-1,item);
					adapter.notifyDataSetChanged();
				}
			});
		}
		if(position<mix.size()-1){
			menu.addLine(R.string.mixcontent_moveafter, new Runnable(){
				public void run() {
					Menu.hide(context);
					mix.remove(item);
					mix.add(position+1,item);
					adapter.notifyDataSetChanged();
				}
			});
		}
		Menu.show(menu);
	}
	
}
