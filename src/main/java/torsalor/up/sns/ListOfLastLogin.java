/*
 * Shows a dialog that lists users fetched from a server. Two title-bar dropdowns choose sex and
 * location filters, which are stored on upLayout.user, saved, and sent as query arguments.
 * Changing a filter, pulling down, or tapping the list footer all reach UserList.loadMore.
 * loadMore builds the request URL and either replaces the users list or appends to it, using the
 * last row's hint as a paging cursor. Each returned line becomes a Friend whose nickname field is
 * split into city and coordinates to produce display text and distance. Recycled UserItemView
 * cells are tagged with the friend id so that late photo callbacks fill only the cell still
 * showing that friend.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.LineVertical;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.PLA_AbsListView;
import torsalor.up.standard.layout.PulldownRefreshListViewX;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.SurpriseCover;
import torsalor.up.standard.layout.TextButton;

public class ListOfLastLogin extends UpDialog {

	final TextButton sex;
	final TextButton location;
	final UserListFrame list;
	
	public ListOfLastLogin(final NozaLayout upLayout) {
		super(upLayout, false);
		frame.title.setText(R.string.chemical_title_lastlogin);
		
		final int padding = Noza.scale(12);
		// Tapping builds a three-entry Dropdown in which the checkmark marks the current
		// lastLoginSex value (0, 1 or 2).
		sex = new TextButton(context, "", 13, Skin.TITLE_COLOR_DARK, 
				Skin.TITLE_BG, Skin.TITLE_BG_PRESSED,
				new Runnable(){
					@Override
					public void run() {
						final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
						commands.add(new Dropdown.Command(upLayout.user.lastLoginSex == 0 ? R.drawable.sign_ok : R.drawable.sign_blank,
								context.getString(R.string.chemical_sex_all),
								new Runnable(){
									@Override
									public void run() {
										// Choosing the value already selected does nothing, so
										// there is no save and no reload.
										if(upLayout.user.lastLoginSex != 0){
											sex.setText(R.string.chemical_sex_all);
											upLayout.user.lastLoginSex = 0;
											upLayout.user.save();
											// list is assigned later in the constructor, but this
											// runs only on a tap, after construction has finished.
											list.list.refresh();
										}
									}
								}));
						commands.add(new Dropdown.Command(upLayout.user.lastLoginSex == 1 ? R.drawable.sign_ok : R.drawable.sign_blank,
								context.getString(R.string.chemical_sex_diff),
								new Runnable(){
									@Override
									public void run() {
										if(upLayout.user.lastLoginSex != 1){
											sex.setText(R.string.chemical_sex_diff);
											upLayout.user.lastLoginSex = 1;
											upLayout.user.save();
											list.list.refresh();
										}
									}
								}));
						commands.add(new Dropdown.Command(upLayout.user.lastLoginSex == 2 ? R.drawable.sign_ok : R.drawable.sign_blank,
								context.getString(R.string.chemical_sex_same),
								new Runnable(){
									@Override
									public void run() {
										if(upLayout.user.lastLoginSex != 2){
											sex.setText(R.string.chemical_sex_same);
											upLayout.user.lastLoginSex = 2;
											upLayout.user.save();
											list.list.refresh();
										}
									}
								}));
						// The title bar height is passed so the dropdown opens beneath the title.
						new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
					}
				});
		sex.setPadding(padding, padding, padding, padding);
		
		// Works the same way as the sex button, over lastLoginLocation 0 to 2.
		location = new TextButton(context, "", 13, Skin.TITLE_COLOR_DARK, 
				Skin.TITLE_BG, Skin.TITLE_BG_PRESSED,
				new Runnable(){
					@Override
					public void run() {
						final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
						commands.add(new Dropdown.Command(upLayout.user.lastLoginLocation == 0 ? R.drawable.sign_ok : R.drawable.sign_blank,
								context.getString(R.string.chemical_location_all),
								new Runnable(){
									@Override
									public void run() {
										if(upLayout.user.lastLoginLocation != 0){
											location.setText(R.string.chemical_location_all);
											upLayout.user.lastLoginLocation = 0;
											upLayout.user.save();
											list.list.refresh();
										}
									}
								}));
						commands.add(new Dropdown.Command(upLayout.user.lastLoginLocation == 1 ? R.drawable.sign_ok : R.drawable.sign_blank,
								context.getString(R.string.chemical_location_sameprovince),
								new Runnable(){
									@Override
									public void run() {
										if(upLayout.user.lastLoginLocation != 1){
											location.setText(R.string.chemical_location_sameprovince);
											upLayout.user.lastLoginLocation = 1;
											upLayout.user.save();
											list.list.refresh();
										}
									}
								}));
						commands.add(new Dropdown.Command(upLayout.user.lastLoginLocation == 2 ? R.drawable.sign_ok : R.drawable.sign_blank,
								context.getString(R.string.chemical_location_samecity),
								new Runnable(){
									@Override
									public void run() {
										if(upLayout.user.lastLoginLocation != 2){
											location.setText(R.string.chemical_location_samecity);
											upLayout.user.lastLoginLocation = 2;
											upLayout.user.save();
											list.list.refresh();
										}
									}
								}));
						new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
					}
				});
		location.setPadding(padding, padding, padding * 2, padding);
		
		// Only stored values 0 to 2 set a label; any other value leaves the button with the empty
		// text given at construction.
		if(upLayout.user.lastLoginSex == 0) sex.setText(R.string.chemical_sex_all);
		else if(upLayout.user.lastLoginSex == 1) sex.setText(R.string.chemical_sex_diff);
		else if(upLayout.user.lastLoginSex == 2) sex.setText(R.string.chemical_sex_same);
		
		if(upLayout.user.lastLoginLocation == 0) location.setText(R.string.chemical_location_all);
		else if(upLayout.user.lastLoginLocation == 1) location.setText(R.string.chemical_location_sameprovince);
		else if(upLayout.user.lastLoginLocation == 2) location.setText(R.string.chemical_location_samecity);
		
		frame.titleLayout.addView(sex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.titleLayout.addView(new LineVertical(context, Skin.COLOR_DARK), new LinearLayout.LayoutParams(Noza.scale(2), Noza.scale(24)));
		frame.titleLayout.addView(location, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		list = new UserListFrame(upLayout);
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// The first load goes through refresh, so it starts after a 300 ms delay and replaces any
		// rows.
		list.list.refresh();
	}

	/**
	 * A card with a photo, a row holding the sex name and the login time, and a distance line
	 * beneath.
	 */
	public static class UserItemView extends FrameLayout{
		
		public final ImageView icon;
		public final CnTextView sex;
		public final CnTextView login;
		public final LinearLayout line1;
		public final CnTextView distance;
		/**
		 * This is the image width for one of three columns after a scaled 40 margin; for example,
		 * a 1000 px screen with scale(40)=40 gives 320.
		 */
		final int w = (Noza.screenWidth - Noza.scale(40)) / 3;
		
		public UserItemView(Context context) {
			super(context);
			final int padding = Noza.scale(5);
			final int padding10 = Noza.scale(10);
			setBackgroundColor(Color.TRANSPARENT);
			setPadding(padding, padding, padding, padding);
			
			final Border border = new Border(context, Skin.LINE);
			border.setBackgroundColor(Color.WHITE);
			border.setOrientation(LinearLayout.VERTICAL);

			icon = new ImageView(context);
			
			sex = new CnTextView(context);
			sex.setTextColor(Skin.COLOR);
			sex.setTextSize(14);
			sex.setBold(true);
			
			login = new CnTextView(context);
			login.setTextColor(Skin.COLOR);
			login.setTextSize(12);
			login.setGravity(Gravity.RIGHT);
			
			line1 = new LinearLayout(context);
			line1.setBackgroundColor(Color.TRANSPARENT);
			line1.setOrientation(LinearLayout.HORIZONTAL);
			line1.setGravity(Gravity.BOTTOM);
			line1.setPadding(padding10, padding10, padding10, 0);
			line1.addView(sex, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			line1.addView(login, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			
			distance = new CnTextView(context);
			distance.setTextColor(Skin.COLOR);
			distance.setTextSize(12);
			distance.setPadding(padding10, padding, padding10, padding10);
			
			// The icon starts as a w by w square until setBitmap gives it a height that matches
			// the photo.
			border.addView(icon, new LinearLayout.LayoutParams(w, w));
			border.addView(line1);
			border.addView(distance);

			addView(border, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));			
		}
		
		public void setBitmap(final Bitmap bitmap){
			// A null bitmap keeps whatever image the cell already shows.
			if(bitmap == null) return;
			((Activity)getContext()).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The height keeps the photo's aspect ratio at width w; a 480x640 bitmap with
					// w=320 gives 640/(480/320)=426.67, which rounds to 427.
					final int h = Math.round((float)bitmap.getHeight() / ((float)bitmap.getWidth() / w));
					icon.setLayoutParams(new LinearLayout.LayoutParams(w, h));
					icon.setImageBitmap(bitmap);
				}});
		}
	}
	
	public static class UserList extends PulldownRefreshListViewX{

		final ListLoadMore loadMore;
		final BaseAdapter adapter;
		/**
		 * Rows in display order; the hint of the last row is sent as the cursor for the next page.
		 */
		public ArrayList<Friend> users;
		final NozaLayout upLayout;
		final Context context;
		
		public UserList(final NozaLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
			context = upLayout.context;
			
			users = new ArrayList<Friend>();
			setPadding(Noza.scale(5), Noza.scale(5), Noza.scale(5), Noza.scale(5));
			setBackgroundColor(Skin.BG);
			setCacheColorHint(Color.TRANSPARENT);
			setFadingEdgeLength(0);
			setOnRefreshListener(new OnRefreshListener(){
				@Override
				public void onRefresh() {
					// Pull-down uses mode 2 and replaces the rows; in this mode an error also
					// hides the pull-down indicator.
					loadMore(2, true);
				}
			});
			
			loadMore = new ListLoadMore(context, new Runnable(){
				@Override
				public void run() {
					// A footer tap appends older rows, because getNewest is false.
					loadMore(3, false);
				}
			});
			addFooterView(loadMore);
			
			adapter = new BaseAdapter(){
				@Override
				public int getCount() {
					return users.size();
				}

				@Override
				public Object getItem(int position) {
					// Returns the position itself, not the Friend.
					return position;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int i, View v, ViewGroup parent) {
					// Android passes a recycled view when one is available, so a new card is built
					// only when v is null.
					if(v == null) v = new UserItemView(context);
					try{
						final UserItemView frame = (UserItemView)v;
						final Friend friend = users.get(i);
						frame.sex.setText(Profile.getSexName(context, friend.sex));
						frame.login.setText(Storage.string2Before(context, friend.hint));
						frame.distance.setText(friend.distance);
						// The tag records which friend this cell currently shows, for the photo
						// check below.
						frame.setTag(friend.id);
						friend.retrievePhoto(upLayout.user, new Storage.BitmapRunnable(){
							@Override
							public void run(Bitmap bitmap) {
								// If the cell was reused for another friend before the photo
								// arrived, the tags differ and the old photo is dropped.
								if(friend.id.equals(frame.getTag())) frame.setBitmap(bitmap);
							}}, 240, false, R.drawable.sign_blank);						
						// A new listener is set on each bind, so a tap opens the friend the cell
						// shows now.
						frame.setOnTouchListener(new TouchListener(frame, new Runnable(){
							@Override
							public void run() {
								UserProfile.open(upLayout, friend.id);
							}
						}, null).setBg(Color.TRANSPARENT, Color.LTGRAY));
					}catch(Exception e){
						// A binding failure is shown as a toast, and the view is still returned to
						// the list.
						Alert.toast(upLayout.context, e.getLocalizedMessage());
					}
					return v;
				}
			};
			setAdapter(adapter);
		}
		
		public void refresh(){
			// new Handler() attaches to the calling thread's looper, so refresh must be called
			// from a thread that has one, such as the UI thread.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					loadMore(3, true);
				}}, 300);			
		}
		
		final void loadMore(final int refreshMode, final boolean getNewest){
			// Modes 0 and 3 (and any other value) show footer progress; modes 1 and 2 show nothing
			// here.
			if(refreshMode == 0){
				loadMore.showProgress();
			}else if(refreshMode == 1){
				
			}else if(refreshMode == 2){
				
			}else{
				loadMore.showProgress();
			}
			String url = "https://user.sns.example/list.php?" + upLayout.user.getUrlArgu();
			url += "&province="  + Uri.encode(upLayout.user.profile.province);
			url += "&city=" + Uri.encode(upLayout.user.profile.city);
			url += "&csex=" + upLayout.user.lastLoginSex;
			url += "&clocation=" + upLayout.user.lastLoginLocation;
			// The cursor is added only when appending to a non-empty list; otherwise the request
			// has no lastid.
			if(!getNewest && users.size() > 0){
				url += "&lastid=" + Storage.encode(users.get(users.size() - 1).hint);
			}
			upLayout.getLines(url, new Storage.StringRunnable(){
				@Override
				public void run(String rtn) {
					// Error path: mode 2 closes the pull-down indicator, and modes 0 and 3 show
					// the error in the footer; every mode ends with the toast below.
					if(refreshMode == 0){
						loadMore.showError(rtn);
						Alert.toast(upLayout.context, rtn);
					}else if(refreshMode == 1){
						Alert.toast(upLayout.context, rtn);
					}else if(refreshMode == 2){
						hideRefresh();
						Alert.toast(upLayout.context, rtn);
					}else{
						loadMore.showError(rtn);
					}
					Alert.toast(upLayout.context, rtn);
				}
			}, new Storage.StringListRunnable(){
				@Override
				public void run(ArrayList<String> rtn) {
					try{
						// On success both indicators are reset whatever the mode, and the
						// last-update time is stamped.
						hideRefresh();
						loadMore.hideProgress();
						setLastUpdate();
						// Rows are cleared only after a successful reply, so a failed refresh
						// keeps the old list.
						if(getNewest) users.clear();
						for(int i = 0; i < rtn.size(); i++){
							Friend item = new Friend(rtn.get(i));
							// Lines that parse without an id are skipped.
							if(item.id != null){
								// getDistance must run before getNickname, because getNickname
								// overwrites the nickname field it reads.
								item.distance = getDistance(item.nickname);
								item.nickname = getNickname(item.nickname, item.sex);
								users.add(item);
							}
						}
						adapter.notifyDataSetChanged();
					}catch(Exception e){
						Alert.toast(upLayout.context, e.getLocalizedMessage());
					}
				}
			});
		}
		
		/**
		 * A null value yields just the sex name; otherwise the nickname_default template gets the
		 * text before the first slash for {city} and the sex name for {sex}.
		 */
		final String getNickname(String value, final int sex){
			if(value == null){
				return Profile.getSexName(context, sex);
			}else{
				// split always returns at least one element, so parts[0] exists even for an empty
				// string.
				final String[] parts = value.split("\\/");
				value = context.getString(R.string.nickname_default);
				value = value.replace("{city}", parts[0]);
				value = value.replace("{sex}", Profile.getSexName(context, sex));
				return value;
			}
		}
		
		// value is "city/latitude/longitude"; falls back to the city when no distance can be computed
		final String getDistance(final String value){
			final User me = upLayout.user;
			// A null value gives an empty distance line.
			if(value == null) return "";
			final String[] parts = value.split("\\/");
			String rtn = parts[0];
			// Coordinates are read only when there are at least three parts; a value holding just
			// a city returns that city.
			if(parts.length > 2){
				final double loc_latitude = Utilities.getDouble(parts[1], 0);
				final double loc_lontitude = Utilities.getDouble(parts[2], 0);
				// Zero on any coordinate counts as unknown (getDouble falls back to 0), so the
				// city text is kept.
				if(loc_latitude != 0 && loc_lontitude != 0 && me.profile.loc_latitude != 0 && me.profile.loc_lontitude != 0){
					final float[] distance = new float[1];
					Location.distanceBetween(me.profile.loc_latitude, me.profile.loc_lontitude, loc_latitude, loc_lontitude, distance);
					final float dis = distance[0];
					// For example, 850.6 m is truncated to "850" followed by the meter string.
					if(dis <= 1000){
						rtn = (int)dis + me.context.getString(R.string.meter);
					}else if(dis <= 10000){
						// This keeps one truncated decimal: 4567 m gives (int)45.67=45, then
						// 45/10, shown as 4.5 kilometres.
						rtn = (float)(int)(dis / 100) / 10 + me.context.getString(R.string.kilometer);
					}else if(dis <= 3000000){
						// Up to 3000 km, whole kilometres are shown. Beyond that, the city text
						// from parts[0] is kept.
						rtn = (int)(dis / 1000f) + me.context.getString(R.string.kilometer);
					}
				}
			}
			return rtn;
		}
	}
	
	public static class UserListFrame extends FrameLayout{

		public final SurpriseCover surprise;
		public final UserList list;
		
		public UserListFrame(final NozaLayout upLayout) {
			super(upLayout.context);
			surprise = new SurpriseCover(upLayout.context);
			list = new UserList(upLayout){
				@Override
				public void onScroll (PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
					super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
					// Runs on every scroll event: the go-to-top button shows once the first
					// visible row is past index 3 and hides otherwise.
					if(firstVisibleItem > 3){
						surprise.showGoTop(
								new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), 
								new Runnable(){
									@Override
									public void run() {
										// Jumps back to the first row.
										UserListFrame.this.list.setSelection(0);
									}
								});						
					}else{
						surprise.hideGoTop();
					}
				}
			};
			
			setBackgroundColor(Skin.BG);
			addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The cover is added after the list, so it draws on top of it.
			addView(surprise, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
}
