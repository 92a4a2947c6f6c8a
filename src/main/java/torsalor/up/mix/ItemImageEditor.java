/*
 * Dialog that edits an image item's picture, title and link, and creates a new item for the
 * current user when none is given. On OK it copies the inputs into the item, adds a scheme to bare
 * links, clears the item's cached images and passes the item to the callback after dismissing.
 */
package torsalor.up.mix;

import android.graphics.Bitmap;
import android.text.InputType;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.ImagePicker;

public class ItemImageEditor extends UpDialog {
	
	private final ItemImage itemImage;
	private final ImagePicker imagePicker;
	private final DropDownSelector.InputerWithOption text;
	private final DropDownSelector.InputerWithOption link;
	
	public ItemImageEditor(final UpLayout upLayout, ItemImage itemImage, final Item.OnItemReady onReady) {
		super(upLayout, true);
		this.itemImage = (itemImage == null) ? new ItemImage(upLayout.user) : itemImage;
		frame.title.setText(R.string.image);
		// Runs when a picture is chosen and reads the link field at that moment. For .mp3 or .mp4
		// links the picture becomes a media cover saved in the user's cache dir under the link's
		// MD5, and that path replaces the picked file; any other link keeps the file as picked.
		imagePicker = new ImagePicker(upLayout, true, new ImagePicker.PreProcessor() {
			public String run(String file) {
				String linkStr = link.getText().toLowerCase().trim();
				if (linkStr.endsWith(".mp3")) {
					// The boolean passed to generateMediaCover is true for .mp3 links and false
					// for .mp4 links.
					final Bitmap bitmap = Drawables.createBitmapByOrientation(file, 600);
					final String path = Utils.getCacheDir(upLayout.user.id) + "/" + Encode.md5(linkStr, true) + ".jpg";
					Drawables.generateMediaCover(upLayout.context, bitmap, path, true);
					return path;
				} else if (linkStr.endsWith(".mp4")) {
					final Bitmap bitmap = Drawables.createBitmapByOrientation(file, 600);
					final String path = Utils.getCacheDir(upLayout.user.id) + "/" + Encode.md5(linkStr, true) + ".jpg";
					Drawables.generateMediaCover(upLayout.context, bitmap, path, false);
					return path;
				} else {
					return file;
				}
			}
		});
		text = new DropDownSelector.InputerWithOption(context, R.string.title, this.itemImage.text, null).setHintText(context.getString(R.string.hint_title));
		text.setSingleLine(false);
		// The link uses a URI input type, and the OK handler may still add a scheme to it.
		link = new DropDownSelector.InputerWithOption(context, R.string.link, this.itemImage.link, null).setHintText(context.getString(R.string.hint_link)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int padding = UpLayout.scale(20);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(imagePicker, param);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(text, param);
		frame.content.addView(link, param);
		setOk(new Runnable() {
			public void run() {
				// A missing picture is stored as an empty icon, which ItemImageView shows as a
				// blank placeholder.
				ItemImageEditor.this.itemImage.icon = imagePicker.getIcon() == null ? "" : imagePicker.getIcon();
				ItemImageEditor.this.itemImage.text = text.getText();
				ItemImageEditor.this.itemImage.link = link.getText();
				if (ItemImageEditor.this.itemImage.link.length() > 0 && !ItemImageEditor.this.itemImage.link.contains(":")) {
					ItemImageEditor.this.itemImage.link = "http://" + ItemImageEditor.this.itemImage.link;
				}
				// Dropping the cached bitmap and GIF decoder makes the next set() load the newly
				// picked icon.
				ItemImageEditor.this.itemImage.cache = null;
				ItemImageEditor.this.itemImage.decoder = null;
				ItemImageEditor.this.dismiss();
				if (onReady != null) onReady.run(ItemImageEditor.this.itemImage);
			}
		});
		// Loads the item's current icon so an edit starts from the existing picture.
		imagePicker.setIcon(this.itemImage.icon);
	}

}
