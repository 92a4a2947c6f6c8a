/*
 * Shows the signed-in user's non-blacklisted friends from the shared FriendCache, as a list dialog
 * with an alphabet bar for jumping. open() syncs the cache with the server first and builds the
 * dialog only once that finishes, so the first render uses fresh data. An optional selector turns
 * the list into a picker. In multiple-selection mode, taps toggle entries in selection and the OK
 * button delivers them; in single mode, one tap delivers and closes. Long-pressing a row offers
 * rename, blacklist and delete. Each of these sends a request, then re-syncs the cache and redraws
 * the list.
 */
package torsalor.up.sns;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Alpha;
import torsalor.up.util.layout.ListItemView;
import torsalor.up.util.layout.MenuList;

public class FriendList extends UpListDialog {

	public static void open(final UpLayout upLayout, final Friend.OnFriendsSelected selector) {
		upLayout.user.friendCache.syncWithServer(true, new Runnable() {
			@Override public void run() {
				upLayout.refreshSign();
				new FriendList(upLayout, selector);
			}
		});
	}
	
	/**
	 * When null, the dialog is browse-only: tapping an accepted friend just dismisses it.
	 */
	private final Friend.OnFriendsSelected selector;
	/**
	 * The same list instance is handed to selector.run, both in multiple mode on OK and in single
	 * mode on tap.
	 */
	private final ArrayList<Friend> selection = new ArrayList<Friend>();
	private final Alpha sort;
	
	private FriendList(final UpLayout upLayout, final Friend.OnFriendsSelected selector) {
		super(upLayout, R.string.nofriend, false, false, false);
		this.selector = selector;
		frame.title.setText(R.string.friend);
		// The first Alpha callback does nothing; only the letter callback below acts.
		sort = new Alpha(context, new Utils.StringRunnable() {
    		@Override public void run(String rtn) {
    		}
    	}, new Utils.StringRunnable() {
    		@Override public void run(String rtn) {
    			// Jump to the first friend whose first letter matches
    			for (int i = 0; i < upLayout.user.friendCache.sizeOfFriend(); i++) {
    				final Friend friend = upLayout.user.friendCache.getFriend(i);
    				if (rtn.equalsIgnoreCase(friend.firstLetter)) {
    					list.setSelection(i);
    					break;
    				}
    			}
    		}
    	});
        container.addView(sort, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));			
		// The OK button exists only in multiple-selection mode. An empty selection shows a toast
		// and keeps the dialog open instead of delivering nothing.
		if (selector != null && selector.isMultipleSelection()) {
        	setOk(new Runnable() {
        		@Override public void run() {
        			if (selection.size() == 0) {
        				Alert.toast(context, R.string.choosefriend);
        			} else {
        				selector.run(selection);
        				dismiss();
        			}
        		}
        	});
        }
        // The cache was already synced by open(), so this only draws it.
        list.refreshList();
        MobclickAgent.onEvent(getContext(), "feature_friend");
	}
	
	/**
	 * Reads the cache size on every call, so the row count follows each sync without copying data.
	 */
	@Override public int getItemCount() {return upLayout.user.friendCache.sizeOfFriend();}
	@Override public View getItemView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. Every per-row handler and visibility flag below is re-set for
        // the new position.
        if (convertView == null) convertView = new ListItemView(upLayout);
		final ListItemView item = (ListItemView)convertView;
		final Friend friend = upLayout.user.friendCache.getFriend(position);
		// Three handlers are passed in: the first opens the profile, the second handles selection,
		// and the third forwards to onLongPress.
		item.setFriend(friend, new Runnable() {
    		@Override public void run() {
    			UserProfile.open(upLayout, friend.id, false, false, new Runnable() {
    				@Override public void run() {
    					// Reloads data after the profile closes, since actions there may have
    					// changed the friend's state.
    					list.refreshData(-1);
		        	}
    			});
    		}
    	}, new Runnable() {
    		@Override public void run() {
    			// Only accepted friends are selectable; entries in other states open their profile
    			// instead.
    			if (friend.isFriend()) {
    				if (selector != null) {
						if (selector.isMultipleSelection()) {
							// Toggles membership, then refreshList redraws every row so its
							// selector mark matches the new selection.
							if (selection.contains(friend)) {
			        			selection.remove(friend);
			        		} else {
			        			selection.add(friend);
			        		}
        					list.refreshList();
			        	} else {
			        		// Single mode: the selection is reset to exactly this friend before
			        		// delivery, so earlier picks never leak through.
			        		selection.clear();
			        		selection.add(friend);
			        		selector.run(selection);
			        		dismiss();
			        	}
        			} else {
        				dismiss();
        			}
    			} else {
    				UserProfile.open(upLayout, friend.id, false, false, new Runnable() {
        				@Override public void run() {
        					list.refreshData(-1);
    		        	}
        			});
    			}
    		}
    	}, new Utils.OnMotionEvent() {
    		@Override public void run(MotionEvent event) {onLongPress(friend);}
    	});
		// In multiple mode, INVISIBLE keeps the mark's space so rows stay aligned. In single mode,
		// GONE removes the mark entirely.
		if (selector != null) {
			if (selector.isMultipleSelection()) {
				if (selection.contains(friend)) {
					item.selector.setVisibility(View.VISIBLE);
				} else {
					item.selector.setVisibility(View.INVISIBLE);
				}
			} else {
				item.selector.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	/**
	 * Pull-to-refresh path: syncs without the progress dialog, then updates the header timestamp
	 * and scrolls back to the top.
	 */
	@Override protected final void loadItems(final int loadMode) {
		upLayout.user.friendCache.syncWithServer(false, new Runnable() {
			@Override public void run() {
				upLayout.refreshSign();
				list.setHeaderLastUpdate();
				list.refreshList();
				list.setSelection(0);
			}
		});
	}

	/**
	 * The menu is built for every entry but shown only when the entry is a friend, an unaccepted
	 * request or waiting. Blacklisted entries, or any other state, get no menu.
	 */
	private void onLongPress(final Friend friend) {
		final MenuList menu = new MenuList(context);
		menu.addLine(R.string.change_nickname, new Runnable() {
			// Each menu action hides the menu before starting its dialog, so the two never stack.
			@Override public void run() {Menu.hide(context);changeNickname(friend);}
		});
		menu.addLine(R.string.friend_black, new Runnable() {
			@Override public void run() {Menu.hide(context);setBlack(friend);}
		});
		menu.addLine(R.string.friend_delete, new Runnable() {
			@Override public void run() {Menu.hide(context);remove(friend);}
		});
		if (friend.isFriend()) {
			Menu.show(menu);
		} else if (friend.isUnAccept()) {
			Menu.show(menu);
		} else if (friend.isWaiting()) {
			Menu.show(menu);
		} else if (friend.isBlack()) {
		}
	}

	/**
	 * The prompt is prefilled with the current nickname.
	 */
	private void changeNickname(final Friend friend) {
    	new Prompt(context, context.getString(R.string.hint_changenickname), null,
    			friend.nickname, new Utils.StringRunnable() {
            @Override public void run(final String newNickName){
            	// Only the new nickname is URL-encoded; friend.id and the user arguments are
            	// appended as they are.
            	final String url = "http://friend.social.example/nickname.php?friend_id=" + friend.id + "&friend_nickname=" + Encode.encode(newNickName) + "&" + upLayout.user.getUrlArgu();
        		// Once the request completes, the cache is re-synced with progress and the list
        		// redrawn, so the new nickname comes from the server rather than being set
        		// locally.
        		Network.exec(upLayout.user, url, new Runnable() {
        			@Override public void run() {
        				Progress.show(context, context.getString(R.string.waiting));
        				upLayout.user.friendCache.syncWithServer(true, new Runnable() {
    	        			@Override public void run() {
    	        				upLayout.refreshSign();
    	        				list.refreshList();
    	        			}
    	        		});
        			}
        		});
            }
    	});
	}
	
	private void setBlack(final Friend friend) {
		// The null second argument means cancelling the confirmation does nothing.
		Confirm.confirm(context, R.string.cfm_black, new Runnable() {
			@Override public void run() {
				final String url = "http://friend.social.example/setBlack.php?friend_id=" + friend.id + "&" + upLayout.user.getUrlArgu();
				Network.exec(upLayout.user, url, new Runnable() {
        			@Override public void run() {
        				Progress.show(context, context.getString(R.string.waiting));
        				upLayout.user.friendCache.syncWithServer(true, new Runnable() {
    	        			@Override public void run() {
    	        				upLayout.refreshSign();
    	        				list.refreshList();
    	        			}
    	        		});
        			}
				});
			}
		}, null);
	}
	
	/**
	 * Same confirm, request and re-sync sequence as setBlack, against the delete endpoint.
	 */
	private void remove(final Friend friend) {
		Confirm.confirm(context, R.string.cfm_delete, new Runnable() {
			@Override public void run() {
				final String url = "http://friend.social.example/delete.php?friend_id=" + friend.id + "&" + upLayout.user.getUrlArgu();
				Network.exec(upLayout.user, url, new Runnable() {
        			@Override public void run() {
        				Progress.show(context, context.getString(R.string.waiting));
        				upLayout.user.friendCache.syncWithServer(true, new Runnable() {
    	        			@Override public void run() {
    	        				upLayout.refreshSign();
    	        				list.refreshList();
    	        			}
    	        		});
        			}
				});
			}
		}, null);
	}
	
}
