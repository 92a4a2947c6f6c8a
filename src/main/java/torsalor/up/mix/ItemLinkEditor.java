/*
 * Dialog that edits an ItemLink's title, URL and icon, filled by hand, from a saved favorite, or
 * from a web address copied to the clipboard. When no link is passed, a new ItemLink for the
 * current user is created. The OK handler writes the field values back into that same object
 * before handing it to onReady. The image picker's preprocessing step reads the URL field at the
 * moment an image is picked, so the stored image can depend on what the user has typed by then.
 */
package torsalor.up.mix;

import android.graphics.Bitmap;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebLinkConfirm;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.ImagePicker;
import torsalor.up.util.layout.TextButton;

public class ItemLinkEditor extends UpDialog {
	private final ItemLink itemLink;
	private final DropDownSelector.InputerWithOption text;
	private final DropDownSelector.InputerWithOption link;
	private final ImagePicker imagePicker;

	public ItemLinkEditor(final UpLayout upLayout, final ItemLink link,
			final Item.OnItemReady onReady) {
		super(upLayout, true);
		// A null link means a new item; otherwise the caller's object is edited in place, and its
		// fields are overwritten when OK is pressed.
		itemLink = link != null ? link : new ItemLink(upLayout.user);

		frame.title.setText(R.string.link);

		imagePicker = new ImagePicker(upLayout, true,
				new ImagePicker.PreProcessor() {
					@Override
					public String run(String path) {
						// The link field is assigned further down the constructor, but this
						// callback only reads it when an image is picked, after construction. The
						// URL is lowercased and trimmed so the extension check and the cache file
						// name ignore case and surrounding spaces.
						final String linkStr = ItemLinkEditor.this.link
								.getText().toLowerCase().trim();
						// For a URL ending in .mp3 or .mp4, the picked image is made into a cover
						// saved in the user's cache directory under the MD5 of the URL, so picking
						// again for the same URL writes the same file. The two branches differ
						// only in the last flag given to generateMediaCover. Any other URL keeps
						// the picked path unchanged.
						if (linkStr.endsWith(".mp3")) {
							final Bitmap bitmap = Drawables
									.createBitmapByOrientation(path, 600);
							final String output = Utils
									.getCacheDir(upLayout.user.id)
									+ "/"
									+ Encode.md5(linkStr, true) + ".jpg";
							Drawables.generateMediaCover(upLayout.context,
									bitmap, output, true);
							return output;
						} else if (linkStr.endsWith(".mp4")) {
							final Bitmap bitmap = Drawables
									.createBitmapByOrientation(path, 600);
							final String output = Utils
									.getCacheDir(upLayout.user.id)
									+ "/"
									+ Encode.md5(linkStr, true) + ".jpg";
							Drawables.generateMediaCover(upLayout.context,
									bitmap, output, false);
							return output;
						} else {
							return path;
						}
					}
				});

		text = new DropDownSelector.InputerWithOption(context, R.string.title,
				itemLink.text, null).setHintText(context
				.getString(R.string.hint_title));
		text.setSingleLine(false);

		this.link = new DropDownSelector.InputerWithOption(context,
				R.string.link, itemLink.link, null).setHintText(
				context.getString(R.string.hint_link)).setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_URI);

		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		final int padding = UpLayout.scale(20);

		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(imagePicker, param);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(text, param);
		frame.content.addView(this.link, param);

		final TextButton pickFromFavorite = new TextButton(context,
				context.getString(R.string.pick_from_favorite), 14,
				Skin.COLORFUL, Skin.BG, Skin.BG_PRESSED, new Runnable() {
					@Override
					public void run() {
						new MyFavorite(upLayout,
								new MyFavorite.OnFavoriteSelected() {
									@Override
									public void run(final MyFavorite.Favorite favorite) {
										// A null or blank favorite title falls back to the
										// favorite's content for the title field.
										if (favorite.title != null
												&& favorite.title.trim()
														.length() > 0) {
											ItemLinkEditor.this.text.edit
													.setText(favorite.title);
										} else {
											ItemLinkEditor.this.text.edit
													.setText(favorite.content);
										}
										ItemLinkEditor.this.link.edit
												.setText(favorite.url);
										imagePicker.setIcon(favorite.icon);
									}
								});
					}
				});
		pickFromFavorite.setGravity(Gravity.LEFT);
		frame.content.addView(new Blank(context, UpLayout.scale(15)));
		frame.content.addView(pickFromFavorite, param);

		final TextButton pickFromClipboard = new TextButton(context,
				context.getString(R.string.web_import), 14, Skin.COLORFUL,
				Skin.BG, Skin.BG_PRESSED, new Runnable() {
					@Override
					public void run() {
						final String copyText = Utils
								.getCopyText(ItemLinkEditor.this.context);
						if (copyText == null) {
							Alert.alert(ItemLinkEditor.this.context,
									R.string.open_address_in_clipboard_noaddress);
						} else {
							final String check = copyText.toLowerCase().trim();
							if (!check.startsWith("http://")
									&& !check.startsWith("https://")) {
								Alert.alert(
										ItemLinkEditor.this.context,
										R.string.open_address_in_clipboard_address_error);
							} else {
								new WebLinkConfirm(upLayout, copyText,
										new Item.OnItemReady() {
											@Override
											public void run(final Item item) {
												// The returned item is cast to ItemImage, so this
												// callback relies on WebLinkConfirm delivering that
												// type.
												final ItemImage itemImage = (ItemImage) item;
												ItemLinkEditor.this.text.edit
														.setText(itemImage.text);
												ItemLinkEditor.this.link.edit
														.setText(itemImage.link);
												imagePicker
														.setIcon(itemImage.icon);
											}
										}, true);
							}
						}
					}
				});
		pickFromClipboard.setGravity(Gravity.LEFT);
		frame.content.addView(new Blank(context, UpLayout.scale(15)));
		frame.content.addView(pickFromClipboard, param);

		setOk(new Runnable() {
			@Override
			public void run() {
				// A missing icon is stored as an empty string, which ItemLinkView treats as no
				// icon and shows in its text-only form.
				itemLink.icon = imagePicker.getIcon() != null ? imagePicker.getIcon() : "";
				itemLink.text = ItemLinkEditor.this.text.getText();
				itemLink.link = ItemLinkEditor.this.link.getText();
				if (itemLink.link.length() > 0 && !itemLink.link.contains(":")) {
					itemLink.link = "http://" + itemLink.link;
				}
				// The dialog is dismissed before onReady, which may be null, receives the edited
				// link.
				dismiss();
				if (onReady != null)
					onReady.run(itemLink);
			}
		});

		// Shows the existing icon, if any, once the picker has been added to the layout.
		imagePicker.setIcon(itemLink.icon);
	}
}
