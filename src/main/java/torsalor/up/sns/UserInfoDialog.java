/*
 * Shows another user's details in a dialog with four swipeable pages (match list, DNA list,
 * profile, photos) under a slider tab header, plus a two-button bar and a title-bar menu whose
 * actions depend on the viewer's relationship with that user. open sends the current user's own id
 * to MyProfile and every other id to this dialog. Pages load lazily when first shown and still
 * empty, while the user item is fetched 150 ms after construction to fill the profile page and
 * title. Relationship actions (follow, block, rename, delete, accept) send a request through the
 * layout, then update the layout's friend and black lists and call refreshButton so the buttons
 * match the new status.
 */
package torsalor.up.sns;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.dialog.QuestionPager;
import torsalor.up.sns.user.MyProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.PinYin;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.SliderTabHeader;

public class UserInfoDialog extends UpDialog {
	
	/**
	 * Stays null until the delayed retrieve in the constructor delivers a result, so menu and
	 * button actions that read it must supply a fallback nickname.
	 */
	private UserItem userItem = null;
	
	/**
	 * Id of the user being shown; every request and every findFriend lookup in this dialog uses
	 * it.
	 */
	private final String userid;
	private final FriendHeader tab;
	private final UserDNAMatchList matchList;
	private final UserDNAList societyList;
	private final PhotoList photoList;
	private final UserProfileLayout profileLayout;
	private final ViewPager pager;
	/**
	 * Two-button bar whose texts and click actions refreshButton rewrites for each relationship
	 * status.
	 */
	private final Prompt.YesNo yesno;
	
	static public void open(final NozaLayout upLayout, final String userid) {
		open(upLayout, userid, null);
	}
	
	static public void open(final NozaLayout upLayout, final String userid, final Runnable onDismiss) {
		// The own-id check keeps this dialog from ever being built for the current user.
		if (upLayout.user.id.equals(userid)) {
			MyProfile.open(upLayout);
		} else {
			// The instance is not kept; the constructor does all setup, including the dismiss
			// listener.
			new UserInfoDialog(upLayout, userid, onDismiss);
		}
	}
	
	private UserInfoDialog(final NozaLayout upLayout, final String userid, final Runnable onDismiss) {
		super(upLayout, false);
		
		this.userid = userid;
		
		frame.title.setText(R.string.detail);
		// The menu is rebuilt from findFriend on every tap, so it reflects status changes made
		// after the dialog opened. If the friend matches none of the checked states, commands
		// stays empty and MenuDialog gets an empty list.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
				final Friend friend = upLayout.findFriend(userid);
				if (friend == null || friend.isFake()) {
					commands.add(new MenuDialog.Command(R.drawable.web_addfriend, context.getString(R.string.friend_attention), new Runnable() {
						@Override
						public void run() {
							// Following falls back to an empty nickname when the user item has not
							// arrived yet, while blocking below falls back to the raw userid.
							attention(userid, userItem == null ? "" : userItem.getDefaultNickname(context), false);
						}
					}));
					commands.add(new MenuDialog.Command(R.drawable.web_black, context.getString(R.string.friend_black), new Runnable() {
						@Override
						public void run() {
							attention(userid, userItem == null ? userid : userItem.getDefaultNickname(context), true);
						}
					}));
				} else if (friend.isFriend() || friend.isUnAccept() || friend.isWaiting()) {
					commands.add(new MenuDialog.Command(R.drawable.web_change, context.getString(R.string.change_nickname), new Runnable() {
						@Override
						public void run() {
							changeNickname(friend);
						}
					}));
					commands.add(new MenuDialog.Command(R.drawable.web_black, context.getString(R.string.friend_black), new Runnable() {
						@Override
						public void run() {
							setBlack(friend);
						}
					}));
					commands.add(new MenuDialog.Command(R.drawable.web_delete, context.getString(R.string.friend_delete), new Runnable() {
						@Override
						public void run() {
							remove(friend);
						}
					}));
				} else if (friend.isBlack()) {
					// Blacklisted users get a single entry whose action does nothing, used only as
					// a label.
					commands.add(new MenuDialog.Command(R.drawable.web_black, context.getString(R.string.black_user_noaction), new Runnable() {
						@Override
						public void run() {
							//do nothing
						}
					}));
				}
				// The title bar height is passed so the menu can be placed relative to it.
				new MenuDialog(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		tab = new FriendHeader();
		frame.header.setBackgroundColor(Skin.TITLE_BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(new Line(context, Skin.TITLE_BG_PRESSED));
		frame.header.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Noza.scale(54.0F)));
		
		matchList = new UserDNAMatchList(upLayout, userid);
		societyList = new UserDNAList(upLayout, userid);
		photoList = new PhotoList(upLayout, userid, false, null);
		profileLayout = new UserProfileLayout(upLayout);
		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		// Keeps the tab header in step with swipes: onPageSelected moves the highlight and
		// triggers the lazy load, and onPageScrolled forwards offsets so the indicator slides with
		// the finger.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				tab.setCurrent(position);
				refresh();
			}
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				tab.onScroll(position, positionOffset, positionOffsetPixels);
			}
			@Override
			public void onPageScrollStateChanged(final int arg0) {
				//do nothing
			}
		});
		
		// Fixed four-page adapter over views built once in this constructor. instantiateItem
		// returns the view itself, which is why isViewFromObject compares identity. Position 0 is
		// the match list, 1 the DNA list, 2 the profile and anything else the photos. The same
		// mapping appears in destroyItem, refresh and FriendHeader, so all four must change
		// together.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {return 4;}
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {return arg0 == arg1;}
			@Override
			public void startUpdate(View arg0) {}
			@Override
			public Object instantiateItem(View item, int arg1) {
				View view;
				if (arg1 == 0) view = matchList;
				else if (arg1 == 1) view = societyList;
				else if (arg1 == 2) view = profileLayout;
				else view = photoList;
				((ViewPager)item).addView(view);
				return view;
			}
			@Override
			public void destroyItem(View arg0, int arg1, Object arg2) {
				View view;
				if (arg1 == 0) view = matchList;
				else if (arg1 == 1) view = societyList;
				else if (arg1 == 2) view = profileLayout;
				else view = photoList;
				((ViewPager)arg0).removeView(view);
			}
			@Override
			public void finishUpdate(View arg0) {}
			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {}
			@Override
			public Parcelable saveState() {return null;}
		});
		
		frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Created with empty texts and null actions; refreshButton fills both buttons before the
		// user can act.
		yesno = new Prompt.YesNo(context, "", null, "", null, true);
		yesno.paint.setStrokeWidth(0);
		frame.buttons.addView(yesno, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		MobclickAgent.onEvent(getContext(), "dialog_chemical_dialog");
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// The photo list is destroyed before the caller's onDismiss runs.
				photoList.destroy();
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
		});
		
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				UserItem.retrieve(upLayout, userid, new UserItem.OnUserItemReady() {
					@Override
					public void run(final UserItem userItem) {
						UserInfoDialog.this.userItem = userItem;
						profileLayout.set(userItem);
						Friend friend = upLayout.findFriend(userid);
						frame.title.setText(friend != null ? friend.nickname : userItem.getDefaultNickname(context));
					}
				});
			}
		}, 150);
		
		// setIndex also calls refresh, which loads the match list if it is empty.
		setIndex(0); //self-refresh
		// The DNA list is loaded now even though page 0 is shown; the chat button reads
		// societyList.dna, which is otherwise loaded only when page 1 is opened.
		societyList.refresh(false);
		refreshButton();
	}
	
	/**
	 * Chooses button texts and actions from the friend status found by findFriend. If no branch
	 * matches, both buttons keep whatever the previous call set, and no branch hides the bar.
	 */
	private void refreshButton() {
		final Friend friend = upLayout.findFriend(userid);
		if (friend == null || friend.isFake()) {
			yesno.confirm.setText(R.string.friend_chat);
			yesno.confirm.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					// Chat with a stranger needs totals of at least 10 in both lists. For example,
					// a DNA total of 12 with a match total of 8 asks to open QuestionPager
					// instead, and a DNA total of 9 shows an alert whatever the match total is.
					if (societyList.dna != null && societyList.dna.total >= 10) {
						if (matchList.dnaMatch != null && matchList.dnaMatch.total >= 10) {
							ChatDialog.chat(upLayout, userid, new Runnable() {
								@Override
								public void run() {
									dismiss();
								}
							});
						} else {
							Confirm.confirm(context, context.getString(R.string.chemical_cant_chat2), new Runnable() {
								@Override
								public void run() {
									dismiss();
									new QuestionPager(upLayout, userid);
								}
							}, new Runnable() {
								@Override
								public void run() {
									//do nothing
								}
							});
						}
					} else {
						Alert.alert(context, R.string.chemical_cant_chat);
					}
				}
			});
			yesno.cancel.setText(R.string.friend_attention);
			yesno.cancel.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					attention(userid, userItem == null ? "" : userItem.getDefaultNickname(context), false);
				}
			});
			frame.buttons.setVisibility(View.VISIBLE);
		} else if (friend.isFriend()) {
			yesno.confirm.setText(R.string.friend_chat);
			yesno.confirm.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					dismiss();
					// The dialog is dismissed before the chat opens, using the friend's id, domain
					// and sex.
					ChatDialog.start(upLayout, friend.id, friend.domain, friend.sex);
				}
			});
			yesno.cancel.setText(R.string.friend_delete);
			yesno.cancel.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					remove(friend);
				}
			});
			frame.buttons.setVisibility(View.VISIBLE);
		} else if (friend.isUnAccept()) {
			yesno.confirm.setText(R.string.friend_attention);
			yesno.confirm.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					// A pending request from the other user is answered through accept, and the
					// other button denies it through remove.
					accept(friend);
				}
			});
			yesno.cancel.setText(R.string.friend_deny);
			yesno.cancel.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					remove(friend);
				}
			});
			frame.buttons.setVisibility(View.VISIBLE);
		} else if (friend.isWaiting()) {
			yesno.confirm.setText(R.string.friend_wait);
			yesno.confirm.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			yesno.cancel.setText(R.string.friend_delete);
			yesno.cancel.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					remove(friend);
				}
			});
			frame.buttons.setVisibility(View.VISIBLE);
		} else if (friend.isBlack()) {
			yesno.confirm.setText(R.string.black_user_noaction);
			yesno.confirm.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					//do nothing
				}
			});
			yesno.cancel.setText(android.R.string.cancel);
			yesno.cancel.setClickRunnable(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			frame.buttons.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Moves the tab highlight, scrolls the pager smoothly to the page and runs the lazy load for
	 * it.
	 */
	private void setIndex(final int index) {
		tab.setCurrent(index);
		pager.setCurrentItem(index, true);
		refresh();
	}
	
	/**
	 * Each page is loaded only while its list is empty. The profile page never loads here because
	 * the user item callback fills it.
	 */
	private void refresh() {
		if (pager.getCurrentItem() == 0) {
			if (matchList.isEmpty()) matchList.refresh();
		} else if (pager.getCurrentItem() == 1) {
			if (societyList.isEmpty()) societyList.refresh(false);
		} else if (pager.getCurrentItem() == 2) {
			//do nothing
		} else {
			if (photoList.isEmpty()) photoList.refresh();
		}
	}
	
	/**
	 * The prompt is prefilled with the current nickname, and the new one is encoded before it goes
	 * into the request. The exec callback updates the friend's nickname, its PinYin first letter
	 * and the title. The analytics event is logged as soon as the request is sent, not in the
	 * callback.
	 */
	private void changeNickname(final Friend friend) {
		new Prompt(context, R.string.hint_changenickname, friend.nickname, new Storage.StringRunnable() {
			@Override
			public void run(String newNickName) {
				String url = "http://friend.sns-host.example/nickname.php?friend_id=" + friend.id + "&friend_nickname=" + Storage.encode(newNickName) + "&" + upLayout.user.getUrlArgu();
				upLayout.exec(url, new Runnable() {
					@Override
					public void run() {
						friend.nickname = newNickName;
						friend.firstLetter = PinYin.getFirst(newNickName);
						upLayout.refreshNotice();
						frame.title.setText(friend.nickname);
					}
				});
				MobclickAgent.onEvent(context, "friend_changenickname");
			}
		});
	}
	
	/**
	 * After confirmation the exec callback marks the friend BLACK, moves it from friendList to
	 * blackList, refreshes notices and closes the dialog.
	 */
	private void setBlack(final Friend friend) {
		Confirm.confirm(context, R.string.cfm_black, new Runnable() {
			@Override
			public void run() {
				String url = "http://friend.sns-host.example/setBlack.php?friend_id=" + friend.id + "&" + upLayout.user.getUrlArgu();
				upLayout.exec(url, new Runnable() {
					@Override
					public void run() {
						friend.status = Friend.BLACK;
						upLayout.friendList.remove(friend);
						upLayout.blackList.add(friend);
						upLayout.refreshNotice();
						dismiss();
					}
				});
				MobclickAgent.onEvent(context, "friend_black");
			}
		}, null);
	}
	
	/**
	 * Shared by delete and deny. The exec callback only removes the friend from friendList and
	 * then closes the dialog.
	 */
	private void remove(final Friend friend) {
		Confirm.confirm(context, R.string.cfm_delete, new Runnable() {
			@Override
			public void run() {
				String url = "http://friend.sns-host.example/delete.php?friend_id=" + friend.id + "&" + upLayout.user.getUrlArgu();
				upLayout.exec(url, new Runnable() {
					@Override
					public void run() {
						upLayout.friendList.remove(friend);
						upLayout.refreshNotice();
						dismiss();
					}
				});
				MobclickAgent.onEvent(context, "friend_remove");
			}
		}, null);
	}
	
	/**
	 * Fetches a fresh user item, whose parameter shadows the field, because the request needs its
	 * id, domain and sex. setBlack sends attention=-1, otherwise 1. The prompt starts with the
	 * nickname passed in.
	 */
	private void attention(final String friendId, final String nickname, final boolean setBlack) {
		UserItem.retrieve(upLayout, friendId, new UserItem.OnUserItemReady() {
			@Override
			public void run(final UserItem userItem) {
				new Prompt(context, R.string.hint_addfriendnickname, nickname, new Storage.StringRunnable() {
					@Override
					public void run(String newNickName) {
						Progress.show(context, context.getString(R.string.waiting));
				    	
						String url = "http://friend.sns-host.example/add.php";
						url += "?friend_id=" + userItem.id;
						url += "&friend_domain=" + userItem.domain;
						url += "&friend_sex=" + userItem.sex;
						url += "&friend_nickname=" + Storage.encode(newNickName);
						url += "&counterpart_nickname=" + Storage.encode(upLayout.user.getDefaultNickname());
						url += "&attention=" + (setBlack ? -1 : 1);
						url += "&" + upLayout.user.getUrlArgu();
						url += "&score_access=" + upLayout.user.profile.score_access;
						
						// getResult takes two handlers. The first shows returned text, as a modal
						// alert with the "Alert:" prefix stripped, or as a toast. The second
						// parses a Friend from the returned string. Both hide the progress shown
						// above.
						upLayout.getResult(url, new Storage.StringRunnable(){
							@Override
							public void run(String rtn) {
						    	Progress.hide(context);
						    	if (rtn.startsWith("Alert:")) {
						    		Alert.alert(context, rtn.substring("Alert:".length()));
						    	} else {
						    		Alert.toast(upLayout.context, rtn);
						    	}
							}
						}, new Storage.StringRunnable(){
							@Override
							public void run(String rtn) {
						    	Progress.hide(context);
						    	Friend f = new Friend(rtn);
						    	// A parsed friend without an id changes no lists.
						    	if (f.id == null) {
						    		Alert.toast(upLayout.context, "Return friend is null.");
						    	} else if (setBlack) {
						    		// Blocking moves the friend out of friendList into blackList,
						    		// and following does the reverse. refreshButton then reads the
						    		// new status through findFriend.
						    		upLayout.friendList.remove(f);
						    		upLayout.blackList.add(f);
						    		upLayout.refreshNotice();
						    		refreshButton();
						    		Alert.alert(context, context.getString(R.string.black_added));
						    	} else {
						    		upLayout.blackList.remove(f);
						    		upLayout.friendList.add(f);
						    		upLayout.refreshNotice();
						    		refreshButton();
							    	// A user without a photo is offered an upload through
							    	// PhotoListDialog instead of the plain confirmation.
							    	if (upLayout.user.hasPhoto()) {
							    		Alert.alert(context, context.getString(R.string.friend_attention_submit));
							    	} else {
							    		Confirm.confirm(context, context.getString(R.string.friend_attention_submit_askphoto), context.getString(R.string.uploadnow), new Runnable() {
							    			@Override
							    			public void run() {
							    				PhotoListDialog.open(upLayout, null);
							    			}
							    		}, context.getString(R.string.iknow), new Runnable() {
							    			@Override
							    			public void run() {
							    				//do nothing
							    			}
							    		});
							    	}
						    	}
							}
						});
						MobclickAgent.onEvent(context, "friend_attention");
					}});
			}
		});
	}
	
	/**
	 * The prompt is prefilled with the friend's nickname. The exec callback updates the same
	 * Friend object in place, setting status FRIEND, nickname and first letter, rather than moving
	 * it between lists. It then rebuilds the buttons and offers to start a chat.
	 */
	private void accept(final Friend friend) {
		new Prompt(context, R.string.hint_addfriendnickname, friend.nickname, new Storage.StringRunnable() {
			@Override
			public void run(final String nickname) {
				String url = "http://friend.sns-host.example/accept.php?friend_id=" + friend.id + "&friend_nickname=" + Storage.encode(nickname) + "&" + upLayout.user.getUrlArgu();
				upLayout.exec(url, new Runnable() {
					@Override
					public void run() {
						friend.status = Friend.FRIEND;
						friend.nickname = nickname;
						friend.firstLetter = PinYin.getFirst(nickname);
						upLayout.refreshNotice();
						refreshButton();
						Confirm.confirm(context, context.getString(R.string.friend_accept_ok), context.getString(R.string.friend_chat), new Runnable() {
							@Override
							public void run() {
								dismiss();
								ChatDialog.start(upLayout, friend.id, friend.domain, friend.sex);
							}
						}, context.getString(android.R.string.cancel), new Runnable() {
							@Override
							public void run() {
								//do nothing
							}
						});
					}
				});
				MobclickAgent.onEvent(context, "friend_attention_accept");
			}
		});
	}
	
	/**
	 * Four tabs in the same order as the pager positions, each calling setIndex with its position,
	 * so a tap and a swipe end in the same state.
	 */
	private class FriendHeader extends SliderTabHeader {
		
		public FriendHeader() {
			super(UserInfoDialog.this.context, Skin.BG);
			addTab(UserInfoDialog.this.context.getString(R.string.chemical_match), 14, new Runnable() {
				@Override
				public void run() {
					setIndex(0);
				}
			});
			addTab("DNA", 14, new Runnable() {
				@Override
				public void run() {
					setIndex(1);
				}
			});
			addTab(UserInfoDialog.this.context.getString(R.string.userinfo), 14, new Runnable() {
				@Override
				public void run() {
					setIndex(2);
				}
			});
			addTab(UserInfoDialog.this.context.getString(R.string.taphoto), 14, new Runnable() {
				@Override
				public void run() {
					setIndex(3);
				}
			});
		}
		
	}
	
}
