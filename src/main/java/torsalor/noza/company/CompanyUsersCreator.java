/*
 * Collects a batch of company user records and registers each one with a remote endpoint. Records
 * reach the shared names list in three ways: typed in through CompanyUserNameGetter, parsed from a
 * chosen text file, or edited in place from a list row. The list rows are drawn by
 * CompanyUserView. The OK action walks names on a background thread and sends one request per
 * record that has not yet succeeded. It stores each outcome in the record's created and error
 * fields, then redraws the list on the UI thread.
 */
package torsalor.noza.company;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.user.Profile;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.SexSelectorLayout;
import torsalor.up.util.layout.Splitter;

public class CompanyUsersCreator extends UpListDialog {
	
	/**
	 * Form dialog that builds or edits one CompanyUserName. It hands the result to an
	 * OnCompanyUserNameReady callback only after validation passes.
	 */
	public static class CompanyUserNameGetter extends UpDialog {
		/**
		 * Starts at -1, meaning nothing has been picked yet. The OK handler refuses to finish
		 * while it stays negative.
		 */
		int sex = -1;
		final DropDownSelector.InputerWithOption nameInputer = new DropDownSelector.InputerWithOption(context, R.string.username, "", null);
		final DropDownSelector.InputerWithOption passwordInputer = new DropDownSelector.InputerWithOption(context, R.string.password, "", null);
		final DropDownSelector.InputerWithOption birthdayInputer = new DropDownSelector.InputerWithOption(context, R.string.birthday, "", null);
		final DropDownSelector.InputerWithOption phoneInputer = new DropDownSelector.InputerWithOption(context, R.string.phonenumber, "", null);
		final DropDownSelector.InputerWithOption emailInputer = new DropDownSelector.InputerWithOption(context, R.string.email, "", null);
		/**
		 * The selection callback only records a new value and echoes it back to the selector, so
		 * choosing the current option again does nothing.
		 */
		final SexSelectorLayout sexSelector = new SexSelectorLayout(context, new Utils.IntRunnable() {
			@Override
			public void run(int selection) {
				if (selection != sex) {
					sex = selection;
					sexSelector.setSelection(sex);
				}
			}
		});
		/**
		 * When user is non-null, the fields and sex are prefilled from it and the title switches
		 * to edit. The callback still receives a fresh object, not the one passed in.
		 */
		public CompanyUserNameGetter(final UpLayout upLayout, CompanyUserName user, final OnCompanyUserNameReady onCompanyUserNameReady) {
			super(upLayout, false);
			if (user != null) {
				nameInputer.setText(user.name);
				passwordInputer.setText(user.password);
				birthdayInputer.setText(user.birthday);
				phoneInputer.setText(user.phone);
				emailInputer.setText(user.email);
				sex = user.sex;
				sexSelector.setSelection(sex);
				frame.title.setText(R.string.edit);
			} else {
				frame.title.setText(R.string.addonebyone);
			}
			frame.content.setBackgroundColor(Skin.BG);
			frame.content.setOrientation(LinearLayout.VERTICAL);
			frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
			frame.content.setPadding(
					UpLayout.scale(40),
					UpLayout.scale(40),
					UpLayout.scale(40),
					UpLayout.scale(40)
			);
			frame.content.addView(nameInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			frame.content.addView(passwordInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			frame.content.addView(birthdayInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			frame.content.addView(phoneInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			frame.content.addView(emailInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			frame.content.addView(new Blank(context, UpLayout.scale(40)));
			frame.content.addView(new Splitter(context, context.getString(R.string.sex), Skin.COLOR_DARK));
			frame.content.addView(new Blank(context, UpLayout.scale(10)));
			frame.content.addView(sexSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			frame.content.addView(new Blank(context, UpLayout.scale(40)));
			
			this.setOk(new Runnable() {
				@Override
				public void run() {
					// With a null callback, OK does nothing at all, so the dialog stays open.
					if (onCompanyUserNameReady != null) {
						// Validation order: an empty name, then a name shorter than 2 characters
						// after trimming, then a missing sex. Only the sex check uses a modal
						// alert; the name checks use toasts.
						String username = nameInputer.getText().trim();
						if (username.length() == 0) {
							Alert.toast(upLayout.context, R.string.hint_username);
						} else if (username.length() < 2) {
							Alert.toast(upLayout.context, R.string.error_username_toosimple);
						} else if (sex < 0) {
							Alert.alert(upLayout.context, R.string.hint_selectsex);
						} else {
							CompanyUserName u = new CompanyUserName();
							u.name = username;
							// Goes through setBirthday, so separators are normalised the same way
							// as for file imports.
							u.setBirthday(getContext(), birthdayInputer.getText().trim()); 
							u.phone = phoneInputer.getText().trim();
							u.email = emailInputer.getText().trim();
							u.password = passwordInputer.getText().trim();
							// An empty password falls back to the same value CompanyUserName uses
							// as its field default.
							if (u.password.trim().length() == 0) u.password = "123456";
							u.sex = sex;
							// Dismisses before calling back, so the callback runs after the form
							// is gone.
							dismiss();
							onCompanyUserNameReady.run(u);
						}
					}
				}
			});
		}
	}
	
	public static abstract class OnCompanyUserNameReady {
		public abstract void run(CompanyUserName u);
	}
	
	/**
	 * Backing data for the list adapter. The menus and edit/delete actions append to it, remove
	 * from it and change it in place, and the upload thread writes status into its entries.
	 */
	private final ArrayList<CompanyUserName> names = new ArrayList<CompanyUserName>();
	
	/**
	 * Counts records whose created is not 1, so failed (-1) records count as well as new (0) ones.
	 * The OK handler uses this count to decide whether there is anything to send.
	 */
	private int getNumber() {
		int rtn = 0;
		for (int i = 0; i < names.size(); i++) {
			CompanyUserName u = names.get(i);
			if (u.created != 1) ++rtn;
		}
		return rtn;
	}
	
	// One user per line: name, sex, birthday, email, phone, password
	private void parseFileSrc(String content) {
		// Strips carriage returns so files with Windows-style line endings split cleanly on
		// newline.
		String[] lines = content.replace("\r", "").split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().length() == 0) continue;
			// Full-width commas, full-width semicolons and ASCII semicolons are all turned into
			// commas first. The split then accepts a comma with optional spaces or tabs around it,
			// or any run of spaces or tabs. For example, "Li, X；1990/1/2" becomes ["Li", "X",
			// "1990/1/2"].
			String[] tmp = line.trim()
					.replace("，", ",")
					.replace("；", ",")
					.replace(";", ",")
					.split("[ \t]*,[ \t]*|[ \t]+");
			CompanyUserName u = new CompanyUserName();
			u.name = tmp[0];
			// A name with no second column gets sex 2. A second column equal to either the nv or
			// the female string gets 3, and any other text gets 2.
			if (tmp.length == 1) {
				u.sex = 2;
			} else if (tmp[1].equals(context.getString(R.string.nv))) {
				u.sex = 3;
			} else if (tmp[1].equals(context.getString(R.string.female))) {
				u.sex = 3;
			} else {
				u.sex = 2;
			}
			// Columns past the sex column are optional. Missing ones keep the CompanyUserName
			// defaults, so a two-column line keeps the default password.
			if (tmp.length >= 3) u.setBirthday(context, tmp[2]);
			if (tmp.length >= 4) u.email = tmp[3];
			if (tmp.length >= 5) u.phone = tmp[4];
			if (tmp.length >= 6) u.password = tmp[5];
			names.add(u);
		}
		// The list is redrawn once after every line has been added, not after each line.
		list.refreshList();
	}

	/**
	 * Sets up the company title, an add menu and the OK upload action, then triggers the first
	 * list load.
	 */
	public CompanyUsersCreator(final UpLayout upLayout, final Company company) {
		super(upLayout, R.string.nocontent, false, false, false);
		
		frame.title.setText(company.shortname);
		frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.addonebyone, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Passing null opens the form blank, and each accepted form is appended as
						// a new pending record.
						new CompanyUserNameGetter(upLayout, null, new OnCompanyUserNameReady() {
							@Override
							public void run(CompanyUserName u) {
								names.add(u);
								list.refreshList();
							}
						});
					}
				});
				menu.addLine(R.string.addfromfile, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Single-file picker limited to txt files. The chosen path is then decoded
						// using whichever charset the user picks.
						new FileManager(upLayout, null, FileManager.MODE_SELECTOR_FILE_SINGLE, new String[]{"txt"}, null, new FileManager.OnFilesSelected() {
							@Override
							public void run(ArrayList<String> files) {
								// Only the first path is used, matching the single-selection mode.
								final String file = files.get(0);
								MenuList menu = new MenuList(context);
								menu.addLine("UTF-8", new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										try {
											// A file can be imported more than once; each import
											// appends its lines after the existing records.
											parseFileSrc(new String(Utils.getFileContent(file), "UTF-8"));
										} catch (UnsupportedEncodingException e) {
											Alert.alert(context, e.getLocalizedMessage());
										}
									}
								});
								menu.addLine("GBK", new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										try {
											parseFileSrc(new String(Utils.getFileContent(file), "GBK"));
										} catch (UnsupportedEncodingException e) {
											Alert.alert(context, e.getLocalizedMessage());
										}
									}
								});
								Menu.show(menu);
							}
						});
					}
				});
				Menu.show(menu);
			}
		});
		
		this.setOk(new Runnable() {
			@Override
			public void run() {
				if (getNumber() == 0) {
					Alert.alert(context, context.getString(R.string.no_valid_data));
				} else {
					// Company and requester arguments are shared by every request. Per-user
					// parameters are appended to a copy of this string inside the loop.
					final String baseUrl = "http://user.app.example/register_company.php?"
							+ upLayout.user.getUrlArgu()
							+ "&company=" + Encode.encode(company.shortname)
							+ "&company_site=" + Encode.encode(company.site);
					
					Progress.show(context, context.getString(R.string.waiting));
					// Requests run off the UI thread, one after another in list order. Only the
					// final redraw is posted back through runOnUiThread, because Android views
					// must be updated on the UI thread.
					new Thread() {
						@Override
						public void run() {
							for (int i = 0; i < names.size(); i++) {
								CompanyUserName u = names.get(i);
								// Records that already succeeded are skipped, so pressing OK again
								// retries only new and failed ones.
								if (u.created == 1) continue;
								String url = baseUrl;
								url += "&username=" + Encode.encode(u.name);
								url += "&userpassword=" + Encode.encode(u.password);
								url += "&usersex=" + u.sex;
								url += "&userbirthday=" + Encode.encode(u.birthday);
								url += "&userphone=" + Encode.encode(u.phone);
								url += "&useremail=" + Encode.encode(u.email);
								Progress.show(context, company.shortname + u.name);
								String rtn = Network.getContent(context, url);
								// A null response is recorded as a refresh error. Any body other
								// than "_OK_" (compared ignoring case) is stored verbatim as the
								// error text.
								if (rtn == null) {
									u.created = -1;
									u.error = context.getString(R.string.error_refresh);
								} else {
									if (rtn.equalsIgnoreCase("_OK_")) {
										u.created = 1;
									} else {
										u.created = -1;
										u.error = rtn;
									}
								}
							}
							Progress.hide(context);
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									list.refreshList();
								}
							});
						}
					}.start();
				}
			}
		});
		
		// Starts the list's first load, which reaches loadItems and draws the rows.
		list.refreshData(0);
	}
	
	@Override
	protected int getItemCount() {
		return names.size();
	}

	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row view when one is offered, so set() must reset every colour and
		// text rather than relying on earlier values.
		final CompanyUserView itemView = (convertView == null) ?
				new CompanyUserView(context) : (CompanyUserView)convertView;
		final CompanyUserName u = names.get(position);
		itemView.set(u);
		itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
				public void run(){
				// Edits open the form prefilled from this record, and the result is copied back
				// into the same object.
				new CompanyUserNameGetter(upLayout, u, new OnCompanyUserNameReady() {
					@Override
					public void run(CompanyUserName nu) {
						u.name = nu.name;
						u.password = nu.password;
						u.phone = nu.phone;
						u.email = nu.email;
						u.birthday = nu.birthday;
						u.sex = nu.sex;
						// An edited record goes back to pending and will be sent again on the next
						// OK, even if it had succeeded before.
						u.created = 0;
						list.refreshList();
					}
				});
			}
		}, new Utils.OnMotionEvent() {
			@Override
			public void run(MotionEvent event) {
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.delete, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
							@Override
							public void run() {
								// Removes by the position captured when this row was bound.
								names.remove(position);
								list.refreshList();
							}
						}, null);
					}
				});
				Menu.show(menu);
			}
		}).setBg(Skin.BG, Skin.BG_PRESSED));
		return itemView;
	}
	
	@Override
	protected void loadItems(int loadMode) {
		list.refreshList();
	}
	
	/**
	 * Row view with a bold name line and three rows of two cells each: sex/birthday, email/phone
	 * and password/status.
	 */
	public static class CompanyUserView extends LinearLayout {
		private final CnTextView realname, sex, birthday, phone, email, password, status;
		public CompanyUserView(Context context) {
			super(context);
			realname = new CnTextView(context);
			realname.setTextSize(15);
			realname.setBold(true);
			sex = new CnTextView(context);
			sex.setTextSize(10);
			birthday = new CnTextView(context);
			birthday.setTextSize(10);
			phone = new CnTextView(context);
			phone.setTextSize(10);
			email = new CnTextView(context);
			email.setTextSize(10);
			password = new CnTextView(context);
			password.setTextSize(10);
			status = new CnTextView(context);
			status.setTextSize(10);
			status.setGravity(Gravity.RIGHT);
			
			// The single params object with weight 1 is shared by every cell, so each pair splits
			// its row width equally.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			LinearLayout line2 = new LinearLayout(context);
			line2.setOrientation(LinearLayout.HORIZONTAL);
			line2.addView(sex, params);
			line2.addView(birthday, params);
			
			LinearLayout line3 = new LinearLayout(context);
			line3.setOrientation(LinearLayout.HORIZONTAL);
			line3.addView(email, params);
			line3.addView(phone, params);
			
			LinearLayout line4 = new LinearLayout(context);
			line4.setOrientation(LinearLayout.HORIZONTAL);
			line4.addView(password, params);
			line4.addView(status, params);
			
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Skin.BG);
			setPadding(
					UpLayout.scale(15),
					UpLayout.scale(15),
					UpLayout.scale(15),
					UpLayout.scale(15)
			);
			addView(realname);
			addView(line2);
			addView(line3);
			addView(line4);
		}
		
		public void set(CompanyUserName u) {
			// created selects the style: 1 is dark with a success label, -1 is red with the stored
			// error, and anything else is the normal colour with a waiting label.
			if (u.created == 1) {
				realname.setTextColor(Skin.COLOR_DARK);
				password.setTextColor(Skin.COLOR_DARK);
				sex.setTextColor(Skin.COLOR_DARK);
				birthday.setTextColor(Skin.COLOR_DARK);
				phone.setTextColor(Skin.COLOR_DARK);
				email.setTextColor(Skin.COLOR_DARK);
				status.setTextColor(Skin.COLOR_DARK);
				status.setText("Succeed!");
			} else if (u.created == -1) {
				realname.setTextColor(Color.RED);
				password.setTextColor(Color.RED);
				sex.setTextColor(Color.RED);
				birthday.setTextColor(Color.RED);
				phone.setTextColor(Color.RED);
				email.setTextColor(Color.RED);
				status.setTextColor(Color.RED);
				status.setText("Error:" + u.error);
			} else {
				realname.setTextColor(Skin.COLOR);
				password.setTextColor(Skin.COLOR);
				sex.setTextColor(Skin.COLOR);
				birthday.setTextColor(Skin.COLOR);
				phone.setTextColor(Skin.COLOR);
				email.setTextColor(Skin.COLOR);
				status.setTextColor(Skin.COLOR);
				status.setText("Waiting...");
			}
			realname.setText(u.name);
			password.setText("Password:" + u.password);
			sex.setText("Sex:" + Profile.getSexName(getContext(), u.sex));
			birthday.setText("Birthday:" + ((u.birthday.equals("")) ? "" : u.birthday));
			phone.setText("Phone:" + ((u.phone.equals("")) ? "" : u.phone));
			email.setText("Email:" + ((u.email.equals("")) ? "" : u.email));
		}
	}
	
	/**
	 * One pending registration. created is 0 while untried, 1 after the server accepts it and -1
	 * after a failure, and error holds that failure's message.
	 */
	public static class CompanyUserName {
		public String name = null;
		public String password = "123456";
		public String birthday = "";
		public String email = "";
		public String phone = "";
		public int sex = 2;
		public int created = 0;
		public String error = null;
		
		/**
		 * Turns slashes, backslashes, spaces and the localised year and month words into hyphens,
		 * and drops the localised day word. For example, "1990/1/2" becomes "1990-1-2".
		 */
		public void setBirthday(Context context, String birthday) {
			this.birthday = birthday
				.replace("/", "-")
				.replace("\\", "-")
				.replace(" ", "-")
				.replace(context.getString(R.string.year), "-")
				.replace(context.getString(R.string.month), "-")
				.replace(context.getString(R.string.date), "");
		}
	}

}
