/*
 * Shows the cash refund requests as a paged list, either the pending queue or, when finished is
 * set, the closed ones, and lets a manager approve or deny pending requests. loadItems fetches
 * text lines from the server, and each line becomes a CashRefundItem in the shared items list.
 * getItemCount and getItemView read that list, and each row is a CashRefundItemView bound through
 * set(). Approving or denying calls CashRefundItem.changeStatus. Once its callback runs, the row's
 * item is removed from items and the list is redrawn, so it leaves the pending queue without a
 * reload.
 */
package torsalor.noza.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.phase.PhasePurchase;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.User;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Block;
import torsalor.up.util.layout.CnTextView;

public class CashRefundQueue extends UpListDialog{
	public static final String SHORTCUT = "torsalor:cashrefundqueue";
	
	/**
	 * Chosen once per dialog; it picks the title, adds the finished query flag and decides which
	 * status widget each row view builds. Because it never changes, a recycled row always has the
	 * layout this dialog needs.
	 */
	private final boolean finished;
	/**
	 * Kept in server order: a refresh replaces it, while a paging load appends to it, and its last
	 * entry gives the paging cursor.
	 */
	private final ArrayList<CashRefundItem> items;
	public CashRefundQueue(UpLayout upLayout, boolean finished) {
		super(upLayout,R.string.nocashrefundrequest,false,false,true);
		this.finished=finished;
		items=new ArrayList<CashRefundItem>();
		frame.title.setText(finished ? R.string.cash_refund_queue_finished : R.string.cash_refund_queue);
		list.setDividerHeight(0);
		list.refreshData(150);
	}
	
	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		// Rows are reused through convertView, so set() must overwrite every field shown,
		// including the asynchronously filled user line.
		if (convertView == null) convertView = new CashRefundItemView();
		CashRefundItem item = items.get(position);
		((CashRefundItemView)convertView).set(item);
		return convertView;
	}
	
	@Override
	protected final void loadItems(final int loadMode) {
		// True for a refresh, which rebuilds the list from the top; false for a request for the
		// next page after the entries already held.
		final boolean getNewest=list.shouldGetLatest(loadMode);
		String url="https://user.service.example/pay/cash_refund_queue.php?"+upLayout.user.getUrlArgu();
		if(finished) url=url+"&finished=true";
		// Paging is keyed on the last held id: if the final item has id 57, the request gets
		// lastid=57, and the returned lines are added after it. An empty list always asks from the
		// start.
		if(!getNewest && items.size()>0) url=url+"&lastid="+items.get(items.size()-1).id;
		// The first callback shows its string as the list's error; the second receives the
		// response split into lines.
		Network.getLines(upLayout.user, url,
		new Utils.StringRunnable(){
			@Override
			public void run(String rtn) {
				list.showError(rtn);
			}
		},
		new Utils.StringListRunnable(){
			@Override
			public void run(ArrayList<String> lines) {
				try {
					// Cleared only inside the success callback, so a failed refresh leaves the old
					// rows on screen.
					if(getNewest) items.clear();
					for(int i=0;i<lines.size();i++){
						CashRefundItem item=new CashRefundItem(lines.get(i));
						// A line that cannot be parsed or has no id key leaves id null and is
						// skipped instead of becoming a blank row.
						if(item.id!=null) items.add(item);
					}
					list.refreshList();
					// After a refresh the header time is updated and the view scrolls back to the
					// first row; after paging, the scroll position is kept.
					if(getNewest){
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
				}catch(Error e){}
				catch(Exception e){}
			}
		});
	}

	/**
	 * One refund request parsed from a single server line; any field the line lacks keeps the
	 * default given here.
	 */
	public static class CashRefundItem{
		public String id=null;
		public String user_id=null;
		public String request_date=null;
		public float total_value=0;
		public float cash_value=0;
		public float commission=0;
		public int finished=0;//-1=denied;0=processing;1=finished
		public String finish_date=null;
		public String finish_manager=null;
		public String deny_reason=null;
		public String card_bank=null;
		public String card_bank_branch=null;
		public String card_no=null;
		public String card_owner=null;
		public CashRefundItem(String line){
			// The line is split by Utils.string2map into key=value pairs separated by ";". Numbers
			// go through Utils.getFloat or Utils.getInt with 0 as the fallback, and text fields go
			// through Encode.decode.
			HashMap<String,String> map=Utils.string2map(line, ";", "=", false);
			// With no map, every field stays at its default, id included, so loadItems drops the
			// item.
			if(map==null) return;
			if(map.containsKey("id")) id=map.get("id");
			if(map.containsKey("user_id")) user_id=map.get("user_id");
			if(map.containsKey("request_date")) request_date=Encode.decode(map.get("request_date"));
			if(map.containsKey("total_value")) total_value=Utils.getFloat(map.get("total_value"), 0);
			if(map.containsKey("cash_value")) cash_value=Utils.getFloat(map.get("cash_value"), 0);
			if(map.containsKey("commission")) commission=Utils.getFloat(map.get("commission"), 0);
			if(map.containsKey("finished")) finished=Utils.getInt(map.get("finished"), 0);
			if(map.containsKey("finish_date")) finish_date=Encode.decode(map.get("finish_date"));
			if(map.containsKey("finish_manager")) finish_manager=Encode.decode(map.get("finish_manager"));
			if(map.containsKey("deny_reason")) deny_reason=Encode.decode(map.get("deny_reason"));
			if(map.containsKey("card_bank")) card_bank=Encode.decode(map.get("card_bank"));
			if(map.containsKey("card_bank_branch")) card_bank_branch=Encode.decode(map.get("card_bank_branch"));
			if(map.containsKey("card_no")) card_no=Encode.decode(map.get("card_no"));
			if(map.containsKey("card_owner")) card_owner=Encode.decode(map.get("card_owner"));
		}
		/**
		 * Sends the new status for this request's id, with an optional extra text encoded into the
		 * query. It only updates the local fields after Network.exec calls back, then runs
		 * onReady.
		 */
		public void changeStatus(final User user, final int finished, final String extra, final Runnable onReady){
			String url="https://user.service.example/pay/cash_refund_status.php?"+user.getUrlArgu();
			url=url+"&refund_id="+id;
			url=url+"&finished="+finished;
			// The approve path passes an empty string rather than null, so the extra parameter is
			// still sent and deny_reason is overwritten there too.
			if(extra!=null) url=url+"&extra="+Encode.encode(extra);
			Progress.show(user.context,user.context.getString(R.string.waiting));
			Network.exec(user, url,new Runnable(){
				@Override
				public void run() {
					CashRefundItem.this.finished=finished;
					if(extra!=null) deny_reason=extra;
					if(onReady!=null) onReady.run();
				}});
		}
	}
	
	/**
	 * Row view for one request. It is an inner class because it reads the dialog's finished flag,
	 * items, list and upLayout.
	 */
	private class CashRefundItemView extends FrameLayout{
		final Block block=new Block(context);
		final CnTextView id=PhasePurchase.getTextView(context);
		final CnTextView user=PhasePurchase.getTextView(context);
		final CnTextView date=PhasePurchase.getTextView(context);
		final CnTextView value=PhasePurchase.getTextView(context);
		final CnTextView bank=PhasePurchase.getTextView(context);
		final CnTextView branch=PhasePurchase.getTextView(context);
		final CnTextView cardNo=PhasePurchase.getTextView(context);
		final CnTextView cardName=PhasePurchase.getTextView(context);
		final UserProfile.YesNoLight process;
		final CnTextView finish;
		/**
		 * The item this view shows now; the asynchronous user lookup compares against it before
		 * writing.
		 */
		CashRefundItem current;
		public CashRefundItemView(){
			super(context);
			user.setTextColor(Skin.COLORFUL);
			block.inner.setOrientation(LinearLayout.VERTICAL);
			block.inner.addView(user);
			block.inner.addView(id);
			block.inner.addView(date);
			block.inner.addView(value);
			block.inner.addView(bank);
			block.inner.addView(branch);
			block.inner.addView(cardNo);
			block.inner.addView(cardName);
			// Closed requests get a read-only status text, and pending ones get a confirm/deny
			// pair. Exactly one of finish and process is non-null, matching finished.
			if(finished){
				process=null;
				finish=new CnTextView(context);
				finish.setBackgroundColor(Skin.BG_LIGHT);
				finish.setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
				finish.setTextColor(Skin.COLOR);
				finish.setTextSize(15);
				finish.setBold(true);
				block.addView(new Blank(context,UpLayout.scale(8)));
				block.addView(finish, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}else{
				finish=null;
				// The runnables given here do nothing; set() installs the real click actions on
				// confirm and cancel for each item bound.
				process=new UserProfile.YesNoLight(context,
				context.getString(R.string.refunded),new Runnable(){@Override public void run(){}},
				context.getString(R.string.refund_deny), new Runnable(){@Override public void run(){}});
				block.addView(new Blank(context,UpLayout.scale(8)));
				block.addView(process, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			setBackgroundColor(Skin.BG);
			setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), 0);
			addView(block, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		public void set(final CashRefundItem item){
			current=item;
			id.setText(context.getString(R.string.request_id)+item.id);
			date.setText(context.getString(R.string.request_date)+item.request_date);
			value.setText(context.getString(R.string.cashrefund_value)+item.cash_value);
			bank.setText(context.getString(R.string.bank)+item.card_bank);
			branch.setText(context.getString(R.string.bankbranch)+item.card_bank_branch);
			cardNo.setText(context.getString(R.string.bankno)+item.card_no);
			cardName.setText(context.getString(R.string.bankusername)+item.card_owner);
			// The user name arrives later through UserItem.retrieve; until then the user line
			// keeps whatever text it had.
			UserItem.retrieve(upLayout.user,item.user_id,new UserItem.OnUserItemReady() {
				@Override
				public void run(final UserItem userItem) {
					// If the view was rebound to another item before the lookup returned, this
					// result is dropped so it cannot overwrite the newer row.
					if(current!=item) return;
					// When the lookup yields no user, the raw user_id is shown and tapping does
					// nothing.
					user.setText(context.getString(R.string.request_user)+(userItem==null? item.user_id : userItem.profile.username));
					user.setOnTouchListener(new TouchListener(user,new Runnable(){
						@Override
						public void run() {
							if(userItem!=null) UserProfile.open(upLayout,userItem,false,false,null);
						}},null).setBg(Skin.BG_LIGHT, Skin.BG_PRESSED));
				}
			});
			// Status 1 shows the completion date, -1 shows the denial date with the reason on a
			// new line, and any other value gets the red error text.
			if(finished){
				if(item.finished==1){
					finish.setTextColor(Skin.COLOR);
					finish.setText(context.getString(R.string.refund_date)+item.finish_date);
				}else if(item.finished==-1){
					finish.setTextColor(Skin.SIGN_RED);
					finish.setText(context.getString(R.string.refund_deny_date)+item.finish_date+"\r\n"+item.deny_reason);
				}else{
					finish.setTextColor(Skin.SIGN_RED);
					finish.setText("Error occured.");
				}
			}else{
				// Approving asks for confirmation first, then sets status 1.
				process.confirm.setClickRunnable(new Runnable(){
					@Override
					public void run() {
						Confirm.confirm(context,context.getString(R.string.refund_queue_cfm),
						new Runnable(){
							@Override
							public void run() {
								item.changeStatus(upLayout.user,1,"",new Runnable(){
									@Override
									public void run() {
										// The item is removed by identity from the shared list, so
										// the row disappears from the pending queue without a
										// server reload.
										items.remove(item);
										list.refreshList();
									}});
							}},null);
					}});
				// Denying first prompts for a reason; the text entered becomes the extra parameter
				// and the local deny_reason.
				process.cancel.setClickRunnable(new Runnable(){
					@Override
					public void run() {
						new Prompt(context,context.getString(R.string.hint_inputdenyreason),null,"",
							new Utils.StringRunnable(){
								@Override
								public void run(String rtn) {
									item.changeStatus(upLayout.user,-1,rtn,new Runnable(){
										@Override
										public void run() {
											items.remove(item);
											list.refreshList();
										}});
								}});
					}});
			}
		}
	}
}
