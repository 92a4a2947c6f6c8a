/*
 * Builds the main screen: a title bar with back, dropdown-menu and add buttons sits above a task
 * list, and the screen is kept current after background syncs. The constructor wires each title
 * action to a dialog or page that takes this layout as its host. The task-list type is chosen
 * once, from the user's skin setting. sync runs the cache syncs on a worker thread. refreshMain
 * and refreshSign post their view updates to the activity's UI thread, so they can be called from
 * any thread. The title text and the menu sign follow the user's company profile and unread/notice
 * flags as they stand at each refresh.
 */
package torsalor.noza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnList;
import torsalor.noza.column.ColumnPager;
import torsalor.noza.manager.Manager;
import torsalor.noza.question.QuestionPager;
import torsalor.up.sns.UserList;
import torsalor.up.sns.chat.SessionList;
import torsalor.up.sns.user.My;
import torsalor.up.sns.user.MyNotice;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.alarm.AlarmList;
import torsalor.up.util.browser.WebLink;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.QuitDialog;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.ImageFrameButton;
import torsalor.up.util.layout.MenuList;

public class NozaLayout extends UpLayout {
	
	/**
	 * Task list chosen in the constructor by user.skin; refreshMain reloads it with
	 * refreshData(-1).
	 */
	private final CnListFrame tasks;
	private final LinearLayout taskLayout;
	
	/**
	 * Title bar shared by the constructor, setTitle and refreshSign; created with the field so
	 * setTitle can run at the start of the constructor.
	 */
	private final UpDialog.TitleLayout title = new UpDialog.TitleLayout(context);
	
	public NozaLayout(User user) {
		super(user);
		// One scaled height used for the title row, the square add button and the Dropdown opened
		// from the menu.
		final int titleHeight = scale(72);
		
		setTitle();
		
		title.back.icon.setImageResource(R.drawable.menu_back);
		// Back does not close the screen directly; it opens a QuitDialog hosted by this layout.
		title.setBack(new Runnable() {
			@Override
			public void run() {
				new QuitDialog(NozaLayout.this);
			}
		});
		
		// A fresh command list is built on every tap, so the flags, company and canManage are read
		// at the moment the menu opens rather than at construction.
		title.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_user, context.getString(R.string.me), new Runnable() {
					@Override
					public void run() {
						My.open(NozaLayout.this, new Runnable() {
							@Override
							public void run() {
								refreshSign();
							}
						});
					}
				}, false));
				// The flag passed with Chat, Articles and System notice uses the same conditions
				// that refreshSign combines to put a sign on the menu icon.
				commands.add(new Dropdown.Command(R.drawable.web_chat, context.getString(R.string.chat), new Runnable() {
					@Override
					public void run() {
						new SessionList(NozaLayout.this);
					}
				}, user.hasUnRead()));
				commands.add(new Dropdown.Command(R.drawable.web_plaza, context.getString(R.string.articals), new Runnable() {
					@Override
					public void run() {
						new QuestionPager(NozaLayout.this);
					}
				}, user.signQuestionCoach || user.signQuestionMember));
				commands.add(new Dropdown.Command(R.drawable.web_task, context.getString(R.string.alarm), new Runnable() {
					@Override
					public void run() {
						new AlarmList(NozaLayout.this);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_notice, context.getString(R.string.systemnotice), new Runnable() {
					@Override
					public void run() {
						MyNotice.open(NozaLayout.this);
					}
				}, user.signSystemNotice));
				// The company entry appears only when the company is non-null and not blank after
				// trimming; a value of "   " is skipped.
				if (user.profile.company != null && user.profile.company.trim().length() > 0) {
					commands.add(new Dropdown.Command(R.drawable.web_company, context.getString(R.string.company), new Runnable() {
						@Override
						public void run() {
							// Each submenu line hides the menu first, then opens its page with
							// this layout as host.
							MenuList menu = new MenuList(context);
							menu.addLine(user.profile.company + context.getString(R.string.column), new Runnable() {
								@Override
								public void run() {
									Menu.hide(context);
									new ColumnList(NozaLayout.this, Column.MODE_COMPANY, null, user.profile.company, false);
								}
							});
							menu.addLine(user.profile.company + context.getString(R.string.gym), new Runnable() {
								@Override
								public void run() {
									Menu.hide(context);
									// The company name is URL-encoded and the user's URL arguments
									// are appended after "&".
									new WebLink(NozaLayout.this, "http://user.fitapp.example/gyms.php?company=" + Encode.encode(user.profile.company) + "&" + user.getUrlArgu());
								}
							});
							menu.addLine(user.profile.company + context.getString(R.string.colleague), new Runnable() {
								@Override
								public void run() {
									Menu.hide(context);
									new UserList(NozaLayout.this, UserList.MODE_COMPANY, user.profile.company, true, null);
								}
							});
							menu.addLine(user.profile.company + context.getString(R.string.companybodytest), new Runnable() {
								@Override
								public void run() {
									Menu.hide(context);
									new WebLink(NozaLayout.this, "http://user.fitapp.example/inbody_result_by_company.php?company=" + Encode.encode(user.profile.company) + "&" + user.getUrlArgu());
								}
							});
							menu.addLine(R.string.mybodytest, new Runnable() {
								@Override
								public void run() {
									Menu.hide(context);
									// The personal body-test page is keyed by user.id rather than
									// by the company.
									new WebLink(NozaLayout.this, "http://user.fitapp.example/inbody_result_by_user.php?userid=" + user.id + "&" + user.getUrlArgu());
								}
							});
							Menu.show(menu);
						}
					}));
				}
				commands.add(new Dropdown.Command(R.drawable.web_invite, context.getString(R.string.invite_friend), new Runnable() {
					@Override
					public void run() {
						
						// The icon is copied onto an opaque white ARGB_8888 bitmap of the same
						// size, so its transparent pixels become white in the shared image. The
						// source bitmap is recycled once drawn, because only the copy is passed
						// on.
						Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
						Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						canvas.drawColor(Color.WHITE);
						canvas.drawBitmap(icon, 0, 0, null);
						icon.recycle();
						
						WebWindow.shareWebpage(NozaLayout.this, bitmap, context.getString(R.string.app_name), context.getString(R.string.app_slogan), "http://fitapp.example", false);
					}
				}));
				// The Manage entry is added only for users with canManage.
				if (user.canManage) {
					commands.add(new Dropdown.Command(R.drawable.icon, context.getString(R.string.manage), new Runnable() {
						@Override
						public void run() {
							new Manager(NozaLayout.this);
						}
					}));
				}
				new Dropdown(NozaLayout.this, commands, titleHeight);
			}
		});
		
		ImageFrameButton add = new ImageFrameButton(context, R.drawable.menu_add, new Runnable() {
			@Override
			public void run() {
				// This uses the same company check as the menu: with a company it offers a
				// two-line choice, and without one it goes straight to ColumnPager.
				if (user.profile.company != null && user.profile.company.trim().length() > 0) {
					MenuList menu = new MenuList(context);
					menu.addLine(user.profile.company + context.getString(R.string.column), new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							new ColumnList(NozaLayout.this, Column.MODE_COMPANY, null, user.profile.company, false);
						}
					});
					menu.addLine(R.string.morecolumn, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							ColumnPager.open(NozaLayout.this);
						}
					});
					Menu.show(menu);
				} else {
					ColumnPager.open(NozaLayout.this);
				}
			}
		});
		
		add.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		add.normalColor = Skin.TITLE_BG;
		add.pressedColor = Skin.TITLE_BG_PRESSED;
		add.setPadding(scale(12), scale(12), scale(8), scale(12));
		// Added at child index 3 of the title row, as a titleHeight-by-titleHeight square.
		title.addView(add, 3, new LinearLayout.LayoutParams(titleHeight, titleHeight));
		
		// Tasks
		
		if (user.skin == 0) {
			// A skin value of 0 gets the full TasksLayout; any other value gets the simple
			// variant.
			tasks = new TasksLayout(this);
		} else {
			tasks = new TasksLayout_Simple(this);
		}
		
		taskLayout = new LinearLayout(context);
		taskLayout.setBackgroundColor(Skin.BG);
		taskLayout.setOrientation(LinearLayout.VERTICAL);
		taskLayout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight));
		// With the title at a fixed height, the MATCH_PARENT task list fills the rest of the
		// vertical layout.
		taskLayout.addView(tasks, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		addView(taskLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * With a non-blank company the title becomes app name + "~" + company + a suffix string;
	 * otherwise it shows the slogan. This runs from the constructor and, on the UI thread, from
	 * refreshMain.
	 */
	private void setTitle() {
		if (user.profile.company != null && user.profile.company.trim().length() > 0) {
			title.title.setText(context.getString(R.string.app_name) + "~" + user.profile.company + context.getString(R.string.app_engeroffice));
		} else {
			title.title.setText(R.string.app_slogan);
		}
	}
	
	@Override
	public void sync() {
		try {
			new Thread() {
				@Override
				public void run() {
					// Each cache syncs and then drops invalid entries, in the order sessions,
					// columns, tasks. The pending columns are refreshed only after that. Any
					// throwable is swallowed, so a failure in one step skips every later step,
					// including hiding Progress.
					try {
						user.sessionCache._sync();
						user.sessionCache.clearInvalideSessions();
						user.columnCache._sync();
						user.columnCache.clearInvalideColumns();
						user.taskCache._sync();
						user.taskCache.clearInvalideTasks();
						user.columnCache.refreshPending();
						Progress.hide(context);
						refreshMain();
						checkColumnAndTask();
					} catch (Error e) {
					} catch (Exception e) {
					}
				}
			}.start();
			// Runs on the calling thread right after the worker starts, without waiting for the
			// sync.
			setIgnoreBatteryoptimizations();
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	@TargetApi(23)
	private void setIgnoreBatteryoptimizations() {
		// API 23 and above only; the request is made only when the package is not already exempt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			String packageName = context.getPackageName();
			if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				// Fall back to the battery saver settings if the request screen is unavailable
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					// The fallback switches to the general battery saver screen and clears the
					// data, since that screen is not given the package URI.
					try {
						intent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
						intent.setData(null);
						context.startActivity(intent);
					} catch (Exception e2) {
					} catch (Error e2) {
					}
				} catch (Error e) {
					// Same fallback for an Error thrown by startActivity.
					try {
						intent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
						intent.setData(null);
						context.startActivity(intent);
					} catch (Exception e2) {
					} catch (Error e2) {
					}
				}
			}
		}
	}
	
	@Override
	public void refreshMain() {
		// refreshSign posts its own UI runnable, so the sign update is queued before the title and
		// task refresh.
		refreshSign();
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setTitle();
				tasks.refreshData(-1);
			}
		});
	}
	
	@Override
	public void refreshSign() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The menu icon shows a sign if any of the question, notice or unread flags is
					// set, and clears it only when all are false.
					if (user.signQuestionCoach || user.signQuestionMember || user.signSystemNotice || user.hasUnRead()) {
						title.menu.icon.setSign();
					} else {
						title.menu.icon.clearSign();
					}
					// The static sign state on My and SessionList is refreshed in the same pass.
					My.refreshSign();
					SessionList.refreshSign();
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		});
	}
	
	@Override
	public void refreshPending() {
		// The pending-column refresh runs off the UI thread. refreshMain then queues the UI
		// updates, and it already calls refreshSign once before the explicit second call.
		new Thread() {
			@Override
			public void run() {
				user.columnCache.refreshPending();
				refreshMain();
				refreshSign();
			}
		}.start();
	}
	
	private void checkColumnAndTask() {
		
	}
	
}
