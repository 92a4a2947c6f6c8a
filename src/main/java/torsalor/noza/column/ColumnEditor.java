/*
 * Builds the dialog that creates or edits a column: a picture, a name, a short intro, a detail Mix
 * edited in a sub-dialog, and drop-downs for two 0/1 flags, a sex limit and a location limit. The
 * selector callbacks write private fields that submit reads later. The form stays hidden until a
 * step delayed by 100 ms fills it from an existing column. submit checks the inputs, then on a
 * background thread uploads the picture and posts every field. On success it copies the values
 * back into the edited column and into the user's cached copy of it.
 */
package torsalor.noza.column;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.mix.Mix;
import torsalor.up.mix.Mix.OnMixReady;
import torsalor.up.mix.MixEditor;
import torsalor.up.mix.MixEditor.OnMixUpLoaded;
import torsalor.up.sns.UserLocations;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.DropDownSelector.InputerWithOption;
import torsalor.up.util.layout.ImagePicker;
import torsalor.up.util.layout.InputerWithTitle;
import torsalor.up.util.layout.Splitter;

public class ColumnEditor extends UpDialog {
	final Column column;
	/**
	 * Taken from the column when editing, otherwise from the argument; the value "fans" hides the
	 * two flag selectors and makes the intro optional.
	 */
	final String type;
	final ImagePicker imagePicker;
	final InputerWithOption name, intro;
	final InputerWithTitle xml;
	
	/**
	 * Defaults to 1 for a new column and is overwritten from the column when editing; the selector
	 * callbacks set these flags to only 1 or 0.
	 */
	private int needApproval = 1;
	private int actionToChat = 1;
	private final DropDownSelector actionToChatSelector, needApprovalSelector, sexSelector, locationSelector;
	/**
	 * Never changes, so every submit sends 0.
	 */
	private final int ignoreCoach = 0;
	/**
	 * Only set from an existing column; no control here changes it, so it is posted back as
	 * loaded.
	 */
	private int recordSecret = 0;
	/**
	 * Empty strings mean no limit; the location selector keeps province and city from both being
	 * set by a pick.
	 */
	private String sex = "", province = "", city = "";
	
	private Mix mix = new Mix();
	/**
	 * URL of the uploaded detail. It stays empty for a new column until MixEditor reports an
	 * upload, and this URL, not the Mix itself, is what submit posts.
	 */
	private String mixUrl = "";
	
	public ColumnEditor(final UpLayout upLayout, final Column column, final String type, final Runnable onDismiss) {
		super(upLayout, true);
		this.column = column;
		this.type = (column == null ? type : column.type);

		if (column != null) {
			needApproval = column.need_approval;
			actionToChat = column.action_to_chat;
			recordSecret = column.record_secret;
			sex = column.limit_sex;
			province = column.limit_province;
			city = column.limit_city;
			mixUrl = column.mix;
		}

		String title = context.getString(column == null ? R.string.create : R.string.edit);
		title += Column.getColumnTypeName(context, this.type);
		frame.title.setText(title);

		imagePicker = new ImagePicker(upLayout);
		
		final TextView photoHint = new TextView(context);
		photoHint.setTextColor(Skin.COLOR_DARK);
		photoHint.setTextSize(11);
		photoHint.setText(R.string.columnpic);
		photoHint.setPadding(0, UpLayout.scale(5), 0, 0);

		name = new InputerWithOption(context, R.string.columnname, "", null);
		intro = new InputerWithOption(context, R.string.shortintro, "", null);
		
		xml = new InputerWithTitle(context, R.string.columndetail, R.string.columndetail, new Runnable() {
			@Override
			public void run() {
				new MixEditor(upLayout, context.getString(R.string.columndetail),
				mix, new OnMixUpLoaded() {
					@Override
					public void run(Mix rtn, String mixUrl) {
						// Both are kept: the URL is posted by submit, and the Mix lets a reopened
						// MixEditor start from the latest content.
						ColumnEditor.this.mixUrl = mixUrl;
						mix = rtn;
						xml.edit.setText(mix.getSummary());
					}	
				});
			}
		});
		
		{
			final ArrayList<String> actionToChatList = new ArrayList<String>() ;
			actionToChatList.add(context.getString(R.string.action_to_plaza));
			actionToChatList.add(context.getString(R.string.action_to_plaza_no));
			// The initial label follows the flag; choosing anything other than the first option
			// maps to 0.
			actionToChatSelector = new DropDownSelector(context, R.string.action_to_plaza_title, actionToChatList, context.getString(actionToChat == 1 ? R.string.action_to_plaza : R.string.action_to_plaza_no),
			new StringRunnable() {
				@Override
				public void run(String rtn) {
					if (rtn.equalsIgnoreCase(context.getString(R.string.action_to_plaza))) {
						actionToChat = 1;
					} else {
						actionToChat = 0;
					}
				}
			});
		}
		
		{
			needApprovalSelector = new DropDownSelector(context, R.string.joincolumn, DropDownSelector.getNeedApprovalList(context), context.getString(needApproval == 1 ? R.string.needapproval : R.string.needentapproval),
			new StringRunnable() {
				@Override
				public void run(String rtn) {
					if (rtn.equalsIgnoreCase(context.getString(R.string.needapproval))) {
						needApproval = 1;
					} else {
						needApproval = 0;
					}
				}
			});
		}
		
		{
			String currentSex;
			// Only the two exact tag strings give a male or female label. Any other stored value,
			// including empty, shows as no limit but is still posted unless the user picks again.
			if (sex.equals("[0][2][4][6]")) {
				currentSex = context.getString(R.string.column_limitsex_male);
			} else if (sex.equals("[1][3][5][7]")) {
				currentSex = context.getString(R.string.column_limitsex_female);
			} else {
				currentSex = context.getString(R.string.limit_no);
			}
			sexSelector = new DropDownSelector(context, R.string.limit_sex, DropDownSelector.getSimpleSexLimitationList(context), currentSex,
			new StringRunnable() {
				@Override
				public void run(String rtn) {
					if (rtn.equalsIgnoreCase(context.getString(R.string.column_limitsex_male))) {
						sex = "[0][2][4][6]";
					} else if (rtn.equalsIgnoreCase(context.getString(R.string.column_limitsex_female))) {
						sex = "[1][3][5][7]";
					} else {
						sex = "";
					}
				}
			});
		}

		{
			String currentLocation;
			// Province wins when both are set; the selector shows the place name itself rather
			// than the option label.
			if (province.length() > 0) {
				currentLocation = province;
			} else if (city.length() > 0) {
				currentLocation = city;
			} else {
				currentLocation = context.getString(R.string.limit_no);
			}
			locationSelector = new DropDownSelector(context, R.string.limit_location, DropDownSelector.getLocationLimitationList(context), currentLocation,
			new StringRunnable() {
				@Override
				public void run(String rtn) {
					if (rtn.equalsIgnoreCase(context.getString(R.string.province))) {
						// mode 0: pick a province
						new UserLocations(upLayout, UserLocations.MODE_PROVINCE, new StringRunnable() {
							@Override
							public void run(String input) {
								province = input;
								city = "";
								locationSelector.setText(input);
							}
						})
						.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (province.length() > 0) {
									locationSelector.setText(province);
									locationSelector.setSelection(context.getString(R.string.province));
								} else if (city.length() > 0) {
									locationSelector.setText(city);
									locationSelector.setSelection(context.getString(R.string.city));
								} else {
									locationSelector.setText(context.getString(R.string.limit_no));
									locationSelector.setSelection(context.getString(R.string.limit_no));
								}
							}
						});
					} else if (rtn.equalsIgnoreCase(context.getString(R.string.city))) {
						// mode 1: pick a city
						new UserLocations(upLayout, UserLocations.MODE_CITY, new StringRunnable() {
							@Override
							public void run(String input) {
								province = "";
								city = input;
								locationSelector.setText(input);
							}
						})
						.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (province.length() > 0) {
									locationSelector.setText(province);
									locationSelector.setSelection(context.getString(R.string.province));
								} else if (city.length() > 0) {
									locationSelector.setText(city);
									locationSelector.setSelection(context.getString(R.string.city));
								} else {
									locationSelector.setText(context.getString(R.string.limit_no));
									locationSelector.setSelection(context.getString(R.string.limit_no));
								}
							}
						});
					} else {
						// Any other option clears both limits.
						province = "";
						city = "";
						locationSelector.setText(context.getString(R.string.limit_no));
					}
				}
			});
		}
		
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final int padding = UpLayout.scale(30);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(imagePicker, param);
		frame.content.addView(photoHint, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(name, param);
		frame.content.addView(new Blank(context, UpLayout.scale(10)));
		frame.content.addView(intro, param);
		frame.content.addView(new Blank(context, UpLayout.scale(10)));
		frame.content.addView(xml, param);
		frame.content.addView(new Blank(context, UpLayout.scale(40)));
		
		// Fans columns skip the settings block, so their flags keep their defaults or loaded
		// values when submitted.
		if (!"fans".equalsIgnoreCase(this.type)) {
			frame.content.addView(new Splitter(context, context.getString(R.string.settings), Skin.COLOR_DARK));
			frame.content.addView(new Blank(context, padding));
			frame.content.addView(actionToChatSelector, param);
			frame.content.addView(new Blank(context, UpLayout.scale(40)));
			frame.content.addView(needApprovalSelector, param);
		}
		
		frame.content.addView(sexSelector, param);
		frame.content.addView(locationSelector, param);
		
		// Hidden until the delayed fill below has run, so empty fields are never shown before
		// being filled.
		frame.content.setVisibility(View.INVISIBLE);
		setOk(new Runnable() {
			@Override
			public void run() {
				submit();
			}	
		});
		
		MobclickAgent.onEvent(getContext(), "dialog_column_editor");

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				upLayout.refreshMain();
				if (onDismiss != null) onDismiss.run();
				System.gc();
			}
        });

		// Runs 100 ms after construction; a forbidden user gets the dialog closed instead of
		// filled.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (upLayout.user.isForbidden()) {
					dismiss();
				} else {
					if (column != null) {
						name.setText(column.name);
						intro.setText(column.intro);
						// A stored detail that starts with an http URL is fetched, and since the
						// callback may arrive off the UI thread, the text update is posted to it.
						// Otherwise the summary of the initial empty Mix is shown.
						if (column.mix.trim().toLowerCase().startsWith("http://")) {
							Mix.loadMix(upLayout.user, column.mix, new OnMixReady() {
								@Override
								public void run(Mix rtn) {
									mix = rtn;
									((Activity)context).runOnUiThread(new Runnable(){
										@Override
										public void run() {
											xml.edit.setText(mix.getSummary());
										}
									});
								}
							}, null);
						} else {
							xml.edit.setText(mix.getSummary());
						}
						imagePicker.setIcon(column.icon);
					}
					frame.content.setVisibility(View.VISIBLE);
				}
			}
		}, 100);
	}
	
	/**
	 * Checks run in the order picture, name, intro, stopping with an alert at the first failure;
	 * the intro may be empty only when the type is fans.
	 */
	private void submit() {
		Utils.hideSoftInput(frame.content);
		if (imagePicker.getIcon() == null) {
			Alert.alert(context, R.string.columnpic);
			return;
		}
		
		final String cName = name.getText();
		if (cName == null || cName.length() == 0) {
			Alert.alert(context, R.string.columnname_error);
			return;
		}
		
		final String cIntro = intro.getText();
		if (!"fans".equalsIgnoreCase(type) && (cIntro == null || cIntro.length() == 0)) {
			Alert.alert(context, R.string.shortintro_error);
			return;
		}
		
		Progress.show(context, context.getString(R.string.waiting));
		// The upload and post run off the UI thread because uploadFile returns its result directly
		// to this code.
		new Thread() {
			@Override
			public void run() {
				final String idUrl = Url.uploadFile(upLayout.user, imagePicker.getIcon(), "column",
				new Utils.StringRunnable() {
					@Override
					public void run(String progress) {
						Progress.show(upLayout.context, progress);
					}	
				});
				// Anything other than an http URL counts as a failed upload and aborts before the
				// post.
				if (idUrl == null || !idUrl.toLowerCase().trim().startsWith("http://")) {
					Progress.hide(context);
					Alert.alert(context, R.string.error_send);
					return;
				}
				
				String url = "http://column.app-host.example/add.php?" + upLayout.user.getUrlArgu();
				// Adding the column id makes the same request edit that column instead of creating
				// one.
				if (column != null) {
					url += "&columnid=" + column.id;
				}
				
				// Text values are encoded; the type and the numeric flags go as plain strings.
				final HashMap<String, String> post = new HashMap<String, String>();
				post.put("type", type);
				post.put("name", Encode.encode(cName));
				post.put("intro", Encode.encode(cIntro));
				post.put("mix", Encode.encode(mixUrl));
				post.put("pic", Encode.encode(idUrl));
				post.put("need_approval", String.valueOf(needApproval));
				post.put("action_to_chat", String.valueOf(actionToChat));
				post.put("ignore_coach", String.valueOf(ignoreCoach));
				post.put("record_secret", String.valueOf(recordSecret));
				post.put("limit_sex", Encode.encode(sex));
				post.put("limit_province", Encode.encode(province));
				post.put("limit_city", Encode.encode(city));
				
				Uploader.getBasicUploader(context, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						// Only an edit updates a local object; a new column just gets the alert.
						if (column != null) {
							column.name = cName;
							column.intro = cIntro;
							column.mix = mixUrl;
							column.icon = idUrl;
							// Cleared because the icon URL has just changed.
							column.bitmap = null;
							column.need_approval = needApproval;
							column.action_to_chat = actionToChat;
							column.record_secret = recordSecret;
							column.limit_province = province;
							column.limit_city = city;
							column.limit_sex = sex;
							// Self-type columns get disabled set to 0; for others, a value of -1
							// becomes 1 and any other value is kept.
							if (column.isTypeSelf()) {
								column.disabled = 0;
							} else if (column.disabled == -1) {
								column.disabled = 1;
							}
							Column.save(upLayout.user, column);
							// The cache may hold a separate instance with the same id. Its fields
							// are copied and the cache saved only when equals reports a
							// difference, and the main view is refreshed whenever a cached entry
							// exists.
							final Column c = upLayout.user.columnCache.findById(column.id);
							if (c != null) {
								if (!c.equals(column)) {
									c.name = column.name;
									c.intro = column.intro;
									c.mix = column.mix;
									c.icon = column.icon;
									c.bitmap = column.bitmap;
									c.need_approval = column.need_approval;
									c.action_to_chat = column.action_to_chat;
									c.record_secret = column.record_secret;
									c.limit_province = column.limit_province;
									c.limit_city = column.limit_city;
									c.limit_sex = column.limit_sex;
									c.disabled = column.disabled;
									upLayout.user.columnCache.save();
								}
								upLayout.refreshMain();
							}
						}
						// The first four characters of the reply, the length of "_OK_", are cut
						// off before the rest is shown; closing the alert closes the editor.
						Alert.alert(context, rtn.substring("_OK_".length()), new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						});
					}
				}).start(post, null, url, null, false);
			}}.start();
	}
}
