/*
 * Shows a dialog listing notices fetched from a feedback server, lets the user send feedback, and
 * marks notices read one at a time or all at once. The constructor wires the two buttons and a
 * dismiss listener, then starts a list refresh; the list base class calls loadItems, which parses
 * each server line into a NoticeItem and stores it in the shared items list. getItemCount and
 * getItemView read that list, and each row is bound through NoticeItemView.set, whose tap handler
 * opens the notice link and calls reportRead. The static check queries the unread flag without
 * opening the dialog.
 */
package torsalor.up.sns.user;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.noza.manager.Feedback;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringListRunnable;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageHeader;
import torsalor.up.util.layout.RoundRectText;

@SuppressLint("ViewConstructor")
public class MyNotice extends UpListDialog {
	
	public static final String SHORTCUT = "torsalor:notice";
	
	/**
	 * The new instance is not kept, because the constructor sets up everything the dialog does,
	 * including the first load.
	 */
	public static void open(UpLayout upLayout){
		new MyNotice(upLayout);
	}
	
	/**
	 * Holds the notices in server order. loadItems fills it or appends to it, and "set all read"
	 * empties it. The id of its last element is the paging cursor sent as lastid.
	 */
	private final ArrayList<NoticeItem> items;
	
	private MyNotice(final UpLayout upLayout) {
		super(upLayout, R.string.nonotice, false, false, true);
		Utils.hideNotification(context, 40001);
		
		items = new ArrayList<NoticeItem>();
		
		frame.title.setText(R.string.systemnotice);
		// The first button prompts for feedback text and posts it through Feedback. Its completion
		// callback is empty, so the result is not shown.
		setYesNo(context.getString(R.string.feedback), new Runnable(){
			@Override
			public void run() {
				new Prompt(context, context.getString(R.string.hint_addfeedback), null, "", InputType.TYPE_CLASS_TEXT, false, true, new StringRunnable(){
					@Override
					public void run(String input) {
						Feedback.addFeedback(upLayout, Feedback.TYPE_FEEDBACK, input, new Runnable(){
							@Override
							public void run() {
							}
						});
					}
				});
			}
		}, context.getString(R.string.set_all_read), new Runnable(){
			@Override
			public void run() {
				Progress.show(context, context.getString(R.string.waiting));
				final String url = "http://feedback.example/notice/setread.php?mode=all&&" + upLayout.user.getUrlArgu();
				Network.exec(upLayout.user, url, new Runnable(){
					@Override
					public void run() {
						Progress.hide(context);
						try{
							// Once the server has handled the all-read request, the local rows are
							// dropped and the list is asked to reload. Statuses then come back
							// from the server instead of being patched on each item.
							items.clear();
							list.refreshData(-1);
						}catch(final Error e){
						}catch(final Exception e){
						}
					}
				});
			}
		});
		
		MobclickAgent.onEvent(getContext(), "feature_notice");

		// On dismiss the unread flag is fetched again. A reply of exactly 1 sets it, and anything
		// else clears it, since a non-numeric reply becomes 0 through getInt. The user is then
		// saved and the sign redrawn.
		setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(final DialogInterface dialog) {
				try{
					Network.getResult(upLayout.user, "http://feedback.example/notice/hasunread.php?" + upLayout.user.getUrlArgu(), null, new StringRunnable(){
						@Override
						public void run(final String rtn) {
							try{
								if(Utils.getInt(rtn, 0)==1){
									upLayout.user.signSystemNotice = true;
								}else{
									upLayout.user.signSystemNotice = false;
								}
								upLayout.user.save();
								upLayout.refreshSign();
							}catch(final Error e){
							}catch(final Exception e){
							}
						}
					});
				}catch(final Error e){
				}catch(final Exception e){
				}
			}
		});
		
		list.refreshData(150);
	}

	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected View getItemView(final int position, View convertView, final ViewGroup parent) {
		// Row views are recycled, so set must reset every field, visibility and padding on each
		// call.
		if(convertView==null){
			convertView = new NoticeItemView();
		}
		final NoticeItem item = items.get(position);
		((NoticeItemView)convertView).set(item);
		return convertView;
	}
	
	/**
	 * One notice is parsed from a line of ";"-separated key=value pairs, such as
	 * "id=7;user_id=3;status=1;title=...". Missing keys leave the field null, or 0 for status.
	 * Title, content, icon and url go through Encode.decode, while id, user_id and date are kept
	 * raw.
	 */
	public class NoticeItem{
		public String id = null;
		public String userId = null;
		public String date = null;
		public String title = null;
		public String content = null;
		public String icon = null;
		public String url = null;
		public int status = 0;
		public NoticeItem(final String line){
			final HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
			if(map!=null){
				if(map.containsKey("id")) this.id = map.get("id");
				if(map.containsKey("user_id")) this.userId = map.get("user_id");
				if(map.containsKey("date")) this.date = map.get("date");
				if(map.containsKey("title")) this.title = Encode.decode(map.get("title"));
				if(map.containsKey("content")) this.content = Encode.decode(map.get("content"));
				if(map.containsKey("icon")) this.icon = Encode.decode(map.get("icon"));
				if(map.containsKey("url")) this.url = Encode.decode(map.get("url"));
				if(map.containsKey("status")) this.status = Utils.getInt(map.get("status"), 0);
			}
		}
	}

	@Override
	protected final void loadItems(final int loadMode) {
		// When getNewest is true, the list is replaced from the top. Otherwise the page after the
		// last held id is requested: with 20 items whose last id is "85", "&lastid=85" is
		// appended.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://feedback.example/notice/list.php?" + upLayout.user.getUrlArgu();
		if(!getNewest && items.size()>0) url += "&lastid=" + items.get(items.size() - 1).id;
		Network.getLines(upLayout.user, url, new StringRunnable(){
			@Override
			public void run(final String rtn) {
				// A failed fetch shows the returned text as the list error.
				list.showError(rtn);
			}
		}, new StringListRunnable(){
			@Override
			public void run(final ArrayList<String> lines) {
				try{
					if(getNewest) items.clear();
					for(int i = 0; i < lines.size(); i++) {
						final NoticeItem item = new NoticeItem(lines.get(i));
						// Lines that yield no id are dropped, so every stored item can serve as
						// the lastid cursor.
						if(item.id != null) items.add(item);
					}
					list.refreshList();
					// Only a full reload records the update time and scrolls back to the first
					// row. An appended page keeps the current position.
					if(getNewest){
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
				}catch(final Error e){
					list.showError(e.toString());
				}catch(final Exception e){
					list.showError(e.toString());
				}
			}
		});
	}
	
	/**
	 * Only notices addressed to the current user are reported. The status is set to 1 and the list
	 * redrawn before the request is sent, and the server's reply is ignored.
	 */
	private void reportRead(final NoticeItem item){
		if(upLayout.user.id.equals(item.userId)){
			item.status = 1;
			list.refreshList();
			final String url = "http://feedback.example/notice/setread.php?" + upLayout.user.getUrlArgu() + "&nid=" + item.id;
			Network.exec(upLayout.user, url, new Runnable(){
				@Override
				public void run() {
				}
			});
		}
	}
	
	private class NoticeItemView extends LinearLayout {
		
		private final ImageHeader imageHeader;
		private final CnTextView title, content, date, click;
		private final RoundRectText sign;
		private final LinearLayout footer;
		
		public NoticeItemView() {
			super(context);
			final int margin = UpLayout.scale(5);
			final int padding = UpLayout.scale(15);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(padding, padding, padding, padding);
			setBackgroundColor(Skin.BG);
			setGravity(Gravity.CENTER);
			
			imageHeader = new ImageHeader(upLayout, null, "");
			// The header fills the screen width minus twice the margin and twice the padding, at
			// half that height. If the scaled values were 10 and 30, a width of 1080 gives 1000 by
			// 500.
			final int w = UpLayout.SCREEN_WIDTH - margin * 2 - padding * 2;
			final int h = (int)(w * 0.5);
			addView(imageHeader, w, h);
			
			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(16);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine(false);
			title.setBold(true);
			addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			content = new CnTextView(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setTextSize(14);
			content.setTextColor(Skin.COLOR);
			content.setSingleLine(false);
			addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			sign = new RoundRectText(context);
			sign.setTextSize(9);
			sign.setPadding(UpLayout.scale(3), UpLayout.scale(0), UpLayout.scale(3), UpLayout.scale(1));
			
			date = new CnTextView(context);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(11);
			date.setTextColor(Skin.COLOR_DARK);
			date.setSingleLine(true);
			
			click = new CnTextView(context);
			click.setBackgroundColor(Color.TRANSPARENT);
			click.setTextSize(12);
			click.setSingleLine(true);
			click.setTextColor(Skin.COLORFUL);
			click.setText(R.string.click_for_detail);
			
			footer = new LinearLayout(context);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setGravity(Gravity.CENTER_VERTICAL);
			footer.addView(date, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			footer.addView(new Blank(context, UpLayout.scale(5), 10, 0));
			footer.addView(sign, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			footer.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
			footer.addView(click, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			this.setClickable(true);
		}
		
		private void set(final NoticeItem item){
			try{
				if(item.icon!=null && (item.icon.trim().toLowerCase().startsWith("http://") || item.icon.trim().toLowerCase().startsWith("https://"))){
					imageHeader.setTitle(item.title);
					Cacher.setEmergingImage(upLayout.user, imageHeader.image, item.icon);
					imageHeader.setVisibility(View.VISIBLE);
					title.setVisibility(View.GONE);
					content.setPadding(0, UpLayout.scale(15), 0, UpLayout.scale(15));
				}else{
					imageHeader.setVisibility(View.GONE);
					if(item.title!=null && item.title.length()>0){
						title.setText(item.title);
						title.setVisibility(View.VISIBLE);
						content.setPadding(0, UpLayout.scale(5), 0, UpLayout.scale(5));
					}else{
						title.setVisibility(View.GONE);
						content.setPadding(0, 0, 0, UpLayout.scale(5));
					}
				}
				// When there is no content, the footer takes the top padding instead, so the date
				// line does not touch the heading.
				if(item.content!=null && item.content.length()>0){
					content.setText(item.content);
					content.setVisibility(View.VISIBLE);
					footer.setPadding(0, 0, 0, 0);
				}else{
					content.setVisibility(View.GONE);
					footer.setPadding(0, UpLayout.scale(5), 0, 0);
				}
				date.setText(item.date);
				click.setVisibility((item.url!=null && item.url.trim().length()>0 ? View.VISIBLE : View.GONE));
				// A user id that is missing, non-numeric or negative parses to below 0 and gets
				// the system badge. Only notices with a user id show read or unread, based on
				// status.
				if(Utils.getInt(item.userId, -1)<0){
					sign.paint.setColor(Skin.ORANGE);
					sign.setText(R.string.system);
				}else{
					if(item.status<=0){
						sign.paint.setColor(Skin.COLORFUL);
						sign.setText(R.string.unread);
					}else{
						sign.paint.setColor(Color.LTGRAY);
						sign.setText(R.string.hasread);
					}
				}
				// The listener is replaced on every bind, so a recycled view acts on the notice it
				// now shows. The link opens first, and then the notice is reported read if it is
				// still unread and belongs to this user.
				setOnTouchListener(new TouchListener(this, new Runnable(){
					@Override
					public void run() {
						if(item.url!=null && item.url.trim().length()>0){
							Url.open(upLayout, item.url);
						}
						if(item.status<=0 && upLayout.user.id.equals(item.userId)){
							reportRead(item);
						}
					}
				}, null).setBg(Skin.BG, Skin.BG_PRESSED));
			}catch(final Error e){
			}catch(final Exception e){
			}
		}
		
	}
	
	/**
	 * Unlike the dismiss listener, this only sets the flag when the reply is 1 and never clears
	 * it. refreshSign runs either way.
	 */
	public static void check(final UpLayout upLayout) {
		final String url = "http://feedback.example/notice/hasunread.php?" + upLayout.user.getUrlArgu();
		Network.getResult(upLayout.user, url, null, new StringRunnable(){
			@Override
			public void run(final String rtn) {
				if(Utils.getInt(rtn, 0)==1){
					upLayout.user.signSystemNotice = true;
					upLayout.user.save();
				}
				upLayout.refreshSign();
			}
		});
	}
	
}
