/*
 * Builds the entries of an add-content menu, each pairing an icon, a label, colours and sizes with
 * a Runnable that starts one way of creating content. Each subclass passes a launcher that opens
 * an editor, selector, web picker or sub-menu, and that launcher hands a callback object down the
 * chain; when the user finishes, the last callback turns the result into a list of Item objects
 * and gives it to the OnItemsReady supplied at construction, skipping the call if that is null.
 * Audio and video choices pass through prepareMP3CoverAndRun or prepareMP4CoverAndRun, which make
 * sure the resulting image item has a cover, asking the user when none was found. Component import
 * downloads text on a worker thread behind a progress dialog and delivers its items back on the UI
 * thread.
 */
package torsalor.up.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnSelectorOwned;
import torsalor.noza.column.content.DocumentList;
import torsalor.noza.column.content.TaskList;
import torsalor.noza.manager.ComponentSelector;
import torsalor.noza.manager.Components.Component;
import torsalor.noza.manager.Components.ComponentItem;
import torsalor.noza.manager.Components.OnComponentsReady;
import torsalor.up.doc.Doc;
import torsalor.up.mix.Item;
import torsalor.up.mix.Item.OnItemsReady;
import torsalor.up.mix.ItemImage;
import torsalor.up.mix.ItemLink;
import torsalor.up.mix.ItemLinkEditor;
import torsalor.up.mix.ItemText;
import torsalor.up.mix.ItemTextEditor;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.mix.buttons.ItemButtonsEditor;
import torsalor.up.mix.choice.ItemSingleChoiceEditor;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.util.alarm.Alarm;
import torsalor.up.util.alarm.AlarmEditor;
import torsalor.up.util.browser.WebLinkConfirm;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.FileManager.OnFilesSelected;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.MP3Selector;
import torsalor.up.util.file.MP3Selector.Mp3Item;
import torsalor.up.util.file.MP4Selector;
import torsalor.up.util.file.MP4Selector.Mp4Item;
import torsalor.up.util.file.WebFileItem;
import torsalor.up.util.file.WebFileMp3;
import torsalor.up.util.file.WebFileMp4;
import torsalor.up.util.layout.MenuList;

/**
 * Base of every entry; its constructor is private, so only the nested subclasses below can create
 * instances, and each one fixes the icon, the label and the action.
 */
public class Function {
	
	/**
	 * The display fields are public and mutable, so a caller may restyle an entry after
	 * construction; the subclasses set only iconRes, text and runnable.
	 */
	public int bg = Skin.BG;
	public int bgPressed = Skin.BG_PRESSED;
	/**
	 * The icon edge is the fixed 50.0 passed through UpLayout.scale, so the real pixel size comes
	 * from that scaling.
	 */
	public int iconSize = UpLayout.scale(50.0F);
	public int textSize = 12;
	public int iconRes = R.drawable.icon;
	public int text = R.string.app_name;
	/**
	 * The action of the entry; every subclass constructor shown passes a non-null Runnable here.
	 */
	public Runnable runnable = null;
	/**
	 * The icon and label are resource ids, not a drawable or a string, so they are resolved by
	 * whoever draws the entry.
	 */
	private Function(final int iconRes, final int text, final Runnable runnable) {
		this.iconRes = iconRes;
		this.text = text;
		this.runnable = runnable;
	}
	
	/**
	 * Opens the text editor and delivers the one finished text item as a single-element list.
	 */
	public static class FunctionText extends Function {
		public FunctionText(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_text, R.string.text, new TextLauncher(upLayout, onReady));
		}
	}
	/**
	 * Holds the layout and the final callback until the entry runs, so the editor is created fresh
	 * on every run rather than at construction.
	 */
	private static class TextLauncher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public TextLauncher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			// Constructing the editor is what starts the flow; its result arrives later through
			// TextItemReady, not as a return value.
			new ItemTextEditor(upLayout, null, new TextItemReady(this, onReady));
		}
	}
	/**
	 * Adapts the editor's single-item callback to OnItemsReady, which takes a list; the same
	 * adapter shape is repeated below for links, choices, tasks and locations.
	 */
	private static class TextItemReady extends Item.OnItemReady {
		final TextLauncher outer;
		private final Item.OnItemsReady onReady;
		TextItemReady(TextLauncher outer, final Item.OnItemsReady onReady) {
			this.outer = outer;
			this.onReady = onReady;
		}
		@Override
		public void run(Item item) {
			final ArrayList<Item> items = new ArrayList<Item>();
			items.add(item);
			// A null onReady is allowed; the item is then built and dropped without any error.
			if (onReady != null) onReady.run(items);
		}
	}
	
	/**
	 * Same flow as FunctionText, but with the link editor; the result is one link item in a
	 * one-element list.
	 */
	public static class FunctionLink extends Function {
		public FunctionLink(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_link, R.string.link, new LinkLauncher(upLayout, onReady));
		}
	}
	private static class LinkLauncher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public LinkLauncher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			// As with the text editor, the editor receives null as its second argument and reports
			// back through LinkItemReady.
			new ItemLinkEditor(upLayout, null, new LinkItemReady(this, onReady));
		}
	}
	private static class LinkItemReady extends Item.OnItemReady {
		final LinkLauncher outer;
		private final Item.OnItemsReady onReady;
		LinkItemReady(LinkLauncher outer, final Item.OnItemsReady onReady) {
			this.outer = outer;
			this.onReady = onReady;
		}
		@Override
		public void run(Item item) {
			final ArrayList<Item> items = new ArrayList<Item>();
			items.add(item);
			if (onReady != null) onReady.run(items);
		}
	}
	
	/**
	 * Same flow with the single-choice editor, producing one item per run.
	 */
	public static class FunctionSingleChoice extends Function {
		public FunctionSingleChoice(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_singlechoice, R.string.singlechoice, new SingleChoiceLauncher(upLayout, onReady));
		}
	}
	private static class SingleChoiceLauncher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public SingleChoiceLauncher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			new ItemSingleChoiceEditor(upLayout, null, new SingleChoiceItemReady(this, onReady));
		}
	}
	private static class SingleChoiceItemReady extends Item.OnItemReady {
		final SingleChoiceLauncher outer;
		private final Item.OnItemsReady onReady;
		SingleChoiceItemReady(SingleChoiceLauncher outer, final Item.OnItemsReady onReady) {
			this.outer = outer;
			this.onReady = onReady;
		}
		@Override
		public void run(Item item) {
			final ArrayList<Item> items = new ArrayList<Item>();
			items.add(item);
			if (onReady != null) onReady.run(items);
		}
	}
	
	/**
	 * Task entry; the extra BolleanGetter is stored, not read, so its current value is fetched
	 * each time the editor opens.
	 */
	public static class FunctionButtons extends Function {
		public FunctionButtons(final UpLayout upLayout, final OnItemsReady onReady, final Utils.BolleanGetter showDayOnSetAlarm) {
			super(R.drawable.icon_add_buttons, R.string.task, new ButtonsLauncher(upLayout, showDayOnSetAlarm, onReady));
		}
	}
	private static class ButtonsLauncher implements Runnable {
		private final UpLayout upLayout;
		private final Utils.BolleanGetter showDayOnSetAlarm;
		private final OnItemsReady onReady;
		public ButtonsLauncher(final UpLayout upLayout, final Utils.BolleanGetter showDayOnSetAlarm, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.showDayOnSetAlarm = showDayOnSetAlarm;
			this.onReady = onReady;
		}
		public void run() {
			// The editor gets the localised task label as its title, a new ItemButtons owned by
			// the layout's user, and the getter's value read at this moment, so later changes to
			// that setting take effect on the next run.
			new ItemButtonsEditor(upLayout, upLayout.context.getString(R.string.task), new ItemButtons(upLayout.user), showDayOnSetAlarm.get(), new ButtonsItemReady(this, onReady));
		}
	}
	private static class ButtonsItemReady extends Item.OnItemReady {
		final ButtonsLauncher outer;
		private final Item.OnItemsReady onReady;
		ButtonsItemReady(ButtonsLauncher outer, final Item.OnItemsReady onReady) {
			this.outer = outer;
			this.onReady = onReady;
		}
		@Override
		public void run(Item item) {
			final ArrayList<Item> items = new ArrayList<Item>();
			items.add(item);
			if (onReady != null) onReady.run(items);
		}
	}
	
	/**
	 * Offers two paths: with OnItemsReady the chosen files become link items, while with
	 * OnFilesSelected the raw path list goes straight to the caller with no items built.
	 */
	public static class FunctionFile extends Function {
		public FunctionFile(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_file, R.string.file, new FileLauncher(upLayout, onReady));
		}
		public FunctionFile(final UpLayout upLayout, final OnFilesSelected onFilesSelected) {
			super(R.drawable.icon_add_file, R.string.file, new Runnable() {
				@Override
				public void run() {
					// Both constructors open the file manager at the SD-card root in multi-file
					// mode with the same two null arguments; only the callback differs.
					new FileManager(upLayout, Utils.getSdCardRoot(), FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null, onFilesSelected);
				}
			});
		}
	}
	private static class FileLauncher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public FileLauncher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			new FileManager(upLayout, Utils.getSdCardRoot(), FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null, new FileFilesSelected(this, upLayout, onReady));
		}
	}
	/**
	 * Turns every selected path into a link item; an empty selection still calls onReady, with an
	 * empty list.
	 */
	private static class FileFilesSelected extends OnFilesSelected {
		final FileLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		FileFilesSelected(FileLauncher outer, final UpLayout upLayout, final OnItemsReady onReady) {
			this.outer = outer;
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		@Override
		public void run(ArrayList<String> files) {
			final ArrayList<Item> items = new ArrayList<Item>();
			for (int i = 0; i < files.size(); i++) {
				final String file = files.get(i);
				final ItemLink item = new ItemLink(upLayout.user);
				item.link = file;
				// The label is the part after the last slash, e.g. "/sdcard/Docs/plan.pdf" gives
				// "plan.pdf"; a path with no slash gives index -1 + 1 = 0 and so keeps the whole
				// string.
				item.text = file.substring(file.lastIndexOf("/") + 1);
				items.add(item);
			}
			if (onReady != null) onReady.run(items);
		}
	}
	
	/**
	 * Like FunctionFile: one constructor builds image items, the other passes the chosen paths to
	 * the caller's OnFilesSelected unchanged.
	 */
	public static class FunctionImage extends Function {
		public FunctionImage(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_image, R.string.image, new ImageLauncher(upLayout, onReady));
		}
		public FunctionImage(final UpLayout upLayout, final OnFilesSelected onFilesSelected) {
			super(R.drawable.icon_add_image, R.string.image, new Runnable() {
				@Override
				public void run() {
					new ImageSelector(upLayout, onFilesSelected);
				}
			});
		}
	}
	private static class ImageLauncher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public ImageLauncher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			new ImageSelector(upLayout, new ImageFilesSelected(this, upLayout, onReady));
		}
	}
	/**
	 * Builds one image item per chosen path, in selection order, with the path as its icon and no
	 * link or text set.
	 */
	private static class ImageFilesSelected extends OnFilesSelected {
		final ImageLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		ImageFilesSelected(ImageLauncher outer, final UpLayout upLayout, final OnItemsReady onReady) {
			this.outer = outer;
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		@Override
		public void run(ArrayList<String> files) {
			final ArrayList<Item> items = new ArrayList<Item>();
			for (int i = 0; i < files.size(); i++) {
				final ItemImage item = new ItemImage(upLayout.user);
				item.icon = files.get(i);
				items.add(item);
			}
			if (onReady != null) onReady.run(items);
		}
	}
	
	/**
	 * Audio entry; running it shows a sub-menu instead of opening a picker directly, and the
	 * choice made there decides where the file comes from.
	 */
	public static class FunctionMp3 extends Function {
		public FunctionMp3(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_mp3, R.string.audio2, new Mp3Launcher(upLayout, onReady));
		}
	}
	private static class Mp3Launcher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public Mp3Launcher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			// Three sources, in this order: a web file, the audio selector, or a single .mp3
			// picked through the file manager; all three end in prepareMP3CoverAndRun.
			final MenuList menu = new MenuList(upLayout.context);
			menu.addLine(R.string.choosemp3fromweb, new Mp3WebLauncher(this, upLayout, onReady));
			menu.addLine(R.string.choosemp3, new Mp3SelectorLauncher(this, upLayout, onReady));
			menu.addLine(R.string.folder, new Mp3FolderLauncher(this, upLayout, onReady));
			Menu.show(menu);
		}
	}
	private static class Mp3WebLauncher implements Runnable {
		final Mp3Launcher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	Mp3WebLauncher(Mp3Launcher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			// The sub-menu is hidden before the picker opens; each of the six media launchers
			// below does the same.
			Menu.hide(upLayout.context);
			new WebFileMp3(upLayout, new Mp3WebSelected(this, upLayout, onReady));
		}
	}
	/**
	 * Receives the chosen web file and passes its path and a cover candidate on to the shared
	 * cover logic.
	 */
	private static class Mp3WebSelected extends WebFileItem.OnWebFileSelected {
		final Mp3WebLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		Mp3WebSelected(Mp3WebLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		@Override
		public void run(WebFileItem mp3) {
			prepareMP3CoverAndRun(upLayout, mp3.path, (mp3.cover == null || !mp3.cover.toLowerCase().startsWith("http://")) ? null : mp3.cover, onReady);
		}
	}
	private static class Mp3SelectorLauncher implements Runnable {
		final Mp3Launcher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	Mp3SelectorLauncher(Mp3Launcher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			new MP3Selector(upLayout, new Mp3SelectorSelected(this, upLayout, onReady));
		}
    }
	private static class Mp3SelectorSelected extends MP3Selector.OnMp3Selected {
		final Mp3SelectorLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		Mp3SelectorSelected(Mp3SelectorLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run(Mp3Item mp3) {
			// The selector's thumbnail is passed as an untyped Object; prepareMP3CoverAndRun
			// accepts a String path or a Bitmap and treats anything else as no cover.
			prepareMP3CoverAndRun(upLayout, mp3.path, mp3.getThumbnail(), onReady);
		}
	}
	private static class Mp3FolderLauncher implements Runnable {
		final Mp3Launcher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	Mp3FolderLauncher(Mp3Launcher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			// Null start folder, single-file mode and an extension filter of "mp3"; the two null
			// arguments are the same as in the multi-file launchers.
			new FileManager(upLayout, null, FileManager.MODE_SELECTOR_FILE_SINGLE, new String[] {"mp3"}, null, new Mp3FolderSelected(this, upLayout, onReady));
		}
	}
	private static class Mp3FolderSelected extends OnFilesSelected {
		final Mp3FolderLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		Mp3FolderSelected(Mp3FolderLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		@Override
		public void run(ArrayList<String> files) {
			// Uses only the first path, relying on single-file mode; an empty list would throw
			// IndexOutOfBoundsException. The thumbnail read from the file may be null, which
			// triggers the cover prompt.
			prepareMP3CoverAndRun(upLayout, files.get(0), MP3Selector.retrieveMp3ThumbnailFromFile(upLayout.context, files.get(0)), onReady);
		}
	}
	// Wraps the audio file in an image item; without a cover the user picks an image or takes the default one.
	static void prepareMP3CoverAndRun(final UpLayout upLayout, final String path, final Object thumb, final Item.OnItemsReady onReady) {
		// The audio path goes in link and the cover in icon, so the item is shown as a picture
		// that points at the media file.
		final ItemImage item = new ItemImage(upLayout.user);
		item.link = path;
		if (thumb == null) {
			item.icon = null;
		} else if (thumb instanceof String) {
			item.icon = (String) thumb;
		} else if (thumb instanceof Bitmap) {
			// A Bitmap thumbnail is written to the user's cache folder under the md5 of the media
			// path plus ".jpg", so choosing the same file again reuses and overwrites the same
			// cover file.
			final String mediaCover = Utils.getCacheDir(upLayout.user.id) + "/" + Encode.md5(path, true) + ".jpg";
			// Differs from the video version only in this last boolean (true here, false there),
			// together with the prompt string and the default cover flag.
			Drawables.generateMediaCover(upLayout.context, (Bitmap) thumb, mediaCover, true);
			item.icon = mediaCover;
		} else {
			item.icon = null;
		}
		// The list is built before the branch so that the cover chooser and the default-cover
		// callback both change the same item and deliver this same list.
		final ArrayList<Item> items = new ArrayList<Item>();
		items.add(item);
		// With no cover, delivery is deferred until the user answers the prompt: the first
		// Runnable lets the user pick an image as the cover, the second assigns the default media
		// cover; with a cover, onReady runs at once.
		if (item.icon == null) {
			Confirm.confirm(upLayout.context, R.string.mp3_no_cover, 
				new Mp3CoverChooser(upLayout, item, onReady, items), 
				new Runnable() {
					public void run() {
						item.icon = Drawables.getDefaultMediaCover(upLayout.user, true);
						if (onReady != null) onReady.run(items);
					}
				}
			);
		} else {
			if (onReady != null) onReady.run(items);
		}
	}
	/**
	 * Opens an image selector for the cover, titled with the choose-image string; the numeric and
	 * boolean arguments are passed as they stand.
	 */
	private static class Mp3CoverChooser implements Runnable {
		private final UpLayout upLayout;
		private final Item.OnItemsReady onReady;
		private final ItemImage item;
		private final ArrayList items;
		Mp3CoverChooser(final UpLayout upLayout, final ItemImage item, final Item.OnItemsReady onReady, final ArrayList items) {
			this.upLayout = upLayout;
			this.item = item;
			this.onReady = onReady;
			this.items = items;
		}
		@Override
		public void run() {
			new ImageSelector(upLayout, new Mp3CoverFileSelected(this, upLayout, item, onReady, items),
				upLayout.context.getString(R.string.chooseimage), 1, 1, false);
		}
	}
	/**
	 * Makes the chosen picture the cover and then releases the list held since the prompt.
	 */
	private static class Mp3CoverFileSelected extends OnFilesSelected {
		final Mp3CoverChooser outer;
		private final UpLayout upLayout;
		private final ItemImage item;
		private final Item.OnItemsReady onReady;
		private final ArrayList items;
		Mp3CoverFileSelected(Mp3CoverChooser outer, final UpLayout upLayout, final ItemImage item, final Item.OnItemsReady onReady, final ArrayList items) {
			this.outer = outer;
			this.upLayout = upLayout;
			this.item = item;
			this.onReady = onReady;
			this.items = items;
    	}
		@Override
		public void run(ArrayList<String> files) {
			// Only the first chosen file is used; the image is decoded through
			// createBitmapByOrientation with the 600 argument passed as is.
			final Bitmap bitmap = Drawables.createBitmapByOrientation(files.get(0), 600);
			// The file name comes from the md5 of item.link, the media path, so it matches the
			// name a Bitmap thumbnail would have used in prepareMP3CoverAndRun and replaces that
			// file.
			final String mediaCover = Utils.getCacheDir(upLayout.user.id) + "/" + Encode.md5(item.link, true) + ".jpg";
			Drawables.generateMediaCover(upLayout.context, bitmap, mediaCover, true);
			item.icon = mediaCover;
			if (onReady != null) onReady.run(items);
		}
	}
	
	/**
	 * Video entry; it mirrors the audio flow step for step with MP4 pickers, the "mp4" filter and
	 * prepareMP4CoverAndRun.
	 */
	public static class FunctionMp4 extends Function {
		public FunctionMp4(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_mp4, R.string.video, new Mp4Launcher(upLayout, onReady));
		}
	}
	private static class Mp4Launcher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public Mp4Launcher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			// Same three sources as audio, in the same order: web file, video selector, then a
			// single .mp4 from the file manager.
			final MenuList menu = new MenuList(upLayout.context);
			menu.addLine(R.string.choosemp4fromweb, new Mp4WebLauncher(this, upLayout, onReady));
			menu.addLine(R.string.choosemp4, new Mp4SelectorLauncher(this, upLayout, onReady));
			menu.addLine(R.string.folder, new Mp4FolderLauncher(this, upLayout, onReady));
			Menu.show(menu);
		}
	}
	private static class Mp4WebLauncher implements Runnable {
		final Mp4Launcher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	Mp4WebLauncher(Mp4Launcher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			new WebFileMp4(upLayout, new Mp4WebSelected(this, upLayout, onReady));
		}
	}
	private static class Mp4WebSelected extends WebFileItem.OnWebFileSelected {
		final Mp4WebLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		Mp4WebSelected(Mp4WebLauncher outer, final UpLayout upLayout, final OnItemsReady onReady) {
			this.outer = outer;
			this.upLayout = upLayout;
			this.onReady = onReady;
    	}
		public void run(WebFileItem mp4) {
			prepareMP4CoverAndRun(upLayout, mp4.path, (mp4.cover == null || !mp4.cover.toLowerCase().startsWith("http://")) ? null : mp4.cover, onReady);
		}
	}
	private static class Mp4SelectorLauncher implements Runnable {
		final Mp4Launcher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		Mp4SelectorLauncher(Mp4Launcher parent, final UpLayout upLayout, final OnItemsReady onReady) {
			this.outer = parent;
			this.upLayout = upLayout;
			this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			new MP4Selector(upLayout, new Mp4SelectorSelected(this, upLayout, onReady));
		}
	}
	private static class Mp4SelectorSelected extends MP4Selector.OnMp4Selected {
		final Mp4SelectorLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		Mp4SelectorSelected(Mp4SelectorLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run(Mp4Item mp4) {
			prepareMP4CoverAndRun(upLayout, mp4.path, mp4.getThumbnail(), onReady);
		}
	}
	private static class Mp4FolderLauncher implements Runnable {
		final Mp4Launcher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	Mp4FolderLauncher(Mp4Launcher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			new FileManager(upLayout, null, FileManager.MODE_SELECTOR_FILE_SINGLE, new String[] {"mp4"}, null, new Mp4FolderSelected(this, upLayout, onReady));
		}
	}
	private static class Mp4FolderSelected extends OnFilesSelected {
		final Mp4FolderLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		Mp4FolderSelected(Mp4FolderLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		@Override
		public void run(ArrayList<String> files) {
			// Like the audio version, this relies on single-file mode returning at least one path
			// and may pass a null thumbnail.
			prepareMP4CoverAndRun(upLayout, files.get(0), MP4Selector.retrieveMp4ThumbnailFromFile(upLayout.context, files.get(0)), onReady);
		}
	}
	// Wraps the video file in an image item; without a cover the user picks an image or takes the default one.
	static void prepareMP4CoverAndRun(final UpLayout upLayout, final String path, final Object thumb, final Item.OnItemsReady onReady) {
		final ItemImage item = new ItemImage(upLayout.user);
		item.link = path;
		if (thumb == null) {
			item.icon = null;
		} else if (thumb instanceof String) {
			item.icon = (String) thumb;
		} else if (thumb instanceof Bitmap) {
			final String mediaCover = Utils.getCacheDir(upLayout.user.id) + "/" + Encode.md5(path, true) + ".jpg";
			// Passes false where the audio version passes true; everything else in the Bitmap
			// branch is the same.
			Drawables.generateMediaCover(upLayout.context, (Bitmap) thumb, mediaCover, false);
			item.icon = mediaCover;
		} else {
			item.icon = null;
		}
		final ArrayList<Item> items = new ArrayList<Item>();
		items.add(item);
		// The prompt uses the video string and the default cover is requested with false, unlike
		// the audio path.
		if (item.icon == null) {
			Confirm.confirm(upLayout.context, R.string.mp4_no_cover, 
				new Mp4CoverChooser(upLayout, item, onReady, items), 
				new Runnable() {
					public void run() {
						// The default cover is set on the shared item before the list is
						// delivered, so the receiver never sees a null icon from this branch.
						item.icon = Drawables.getDefaultMediaCover(upLayout.user, false);
						if (onReady != null) onReady.run(items);
					}
				}
			);
		} else {
			if (onReady != null) onReady.run(items);
		}
	}
	private static class Mp4CoverChooser implements Runnable {
		private final UpLayout upLayout;
		private final Item.OnItemsReady onReady;
		private final ItemImage item;
		private final ArrayList items;
		Mp4CoverChooser(final UpLayout upLayout, final ItemImage item, final Item.OnItemsReady onReady, final ArrayList items) {
			this.upLayout = upLayout;
			this.item = item;
			this.onReady = onReady;
			this.items = items;
		}
		@Override
		public void run() {
			new ImageSelector(upLayout, new Mp4CoverFileSelected(this, upLayout, item, onReady, items),
				upLayout.context.getString(R.string.chooseimage), 1, 1, false);
		}
	}
	/**
	 * Same as the audio cover handler, except for the false flag in generateMediaCover.
	 */
	private static class Mp4CoverFileSelected extends OnFilesSelected {
		final Mp4CoverChooser outer;
		private final UpLayout upLayout;
		private final ItemImage item;
		private final Item.OnItemsReady onReady;
		private final ArrayList items;
		Mp4CoverFileSelected(Mp4CoverChooser outer, final UpLayout upLayout, final ItemImage item, final Item.OnItemsReady onReady, final ArrayList items) {
			this.outer = outer;
			this.upLayout = upLayout;
			this.item = item;
			this.onReady = onReady;
			this.items = items;
    	}
		@Override
		public void run(ArrayList<String> files) {
			final Bitmap bitmap = Drawables.createBitmapByOrientation(files.get(0), 600);
			final String mediaCover = Utils.getCacheDir(upLayout.user.id) + "/" + Encode.md5(item.link, true) + ".jpg";
			Drawables.generateMediaCover(upLayout.context, bitmap, mediaCover, false);
			item.icon = mediaCover;
			if (onReady != null) onReady.run(items);
		}
	}
	
	/**
	 * Entry that opens a further menu of less common content sources.
	 */
	public static class FunctionMore extends Function {
		public FunctionMore(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_more, R.string.more, new MoreMenuLauncher(upLayout, onReady));
		}
	}
	private static class MoreMenuLauncher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public MoreMenuLauncher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			final MenuList menu = new MenuList(upLayout.context);
			menu.addLine(R.string.alarm, new MoreAlarmLauncher(this, upLayout, onReady));
			menu.addLine(R.string.file, new MoreFileLauncher(this, upLayout, onReady));
			menu.addLine(R.string.import_from_task, new MoreTaskLauncher(this, upLayout, onReady));
			menu.addLine(R.string.import_from_document, new MoreDocumentLauncher(this, upLayout, onReady));
			// The component line is added only when the user can manage; otherwise the menu has
			// four lines: alarm, file, import from task, import from document.
			if (upLayout.user.canManage) menu.addLine(R.string.component, new MoreComponentLauncher(this, upLayout, onReady));
			Menu.show(menu);
		}
	}
	private static class MoreAlarmLauncher implements Runnable {
		final MoreMenuLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	MoreAlarmLauncher(MoreMenuLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			// Edits a new alarm item owned by the current user; the two boolean flags are passed
			// as they stand.
			new AlarmEditor(upLayout, new ItemAlarm(upLayout.user), false, true, new MoreAlarmReady(this, onReady));
		}
	}
	private static class MoreAlarmReady extends Alarm.OnAlarmReady {
		final MoreAlarmLauncher outer;
		private final OnItemsReady onReady;
		MoreAlarmReady(MoreAlarmLauncher outer, final OnItemsReady onReady) {
			this.outer = outer;
			this.onReady = onReady;
    	}
		@Override
		public void run(Alarm alarm) {
			// Unlike the other adapters, the list is built only when a receiver exists.
			if (onReady != null) {
				final ArrayList<Item> items = new ArrayList<Item>();
				// The cast assumes the editor returns the ItemAlarm it was given or another
				// ItemAlarm; any other Alarm subtype would throw ClassCastException.
				items.add((ItemAlarm) alarm);
				onReady.run(items);
			}
		}
	}
	private static class MoreFileLauncher implements Runnable {
		final MoreMenuLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	MoreFileLauncher(MoreMenuLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			// Same file selection as FunctionFile: SD-card root, multiple files, each turned into
			// a link item by MoreFileSelected.
			new FileManager(upLayout, Utils.getSdCardRoot(), FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null, new MoreFileSelected(this, upLayout, onReady));
		}
	}
	private static class MoreFileSelected extends OnFilesSelected {
		final MoreFileLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		MoreFileSelected(MoreFileLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		@Override
		public void run(ArrayList<String> files) {
			final ArrayList<Item> items = new ArrayList<Item>();
			for (int i = 0; i < files.size(); i++) {
				final String file = files.get(i);
				final ItemLink item = new ItemLink(upLayout.user);
				item.link = file;
				// Label is the text after the last slash; with no slash the whole path is kept,
				// since lastIndexOf gives -1 and the substring starts at 0.
				item.text = file.substring(file.lastIndexOf("/") + 1);
				items.add(item);
			}
			if (onReady != null) onReady.run(items);
		}
	}
	private static class MoreTaskLauncher implements Runnable {
		final MoreMenuLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	MoreTaskLauncher(MoreMenuLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			// Three-step chain: pick one of the user's own columns, then a task in it, then
			// deliver that task's importable items.
			new ColumnSelectorOwned(upLayout, upLayout.context.getString(R.string.myownedcolumn), null, new MoreTaskColumnReady(this, upLayout, onReady));
		}
	}
	private static class MoreTaskColumnReady extends Column.OnColumnReady {
		final MoreTaskLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		MoreTaskColumnReady(MoreTaskLauncher outer, final UpLayout upLayout, final OnItemsReady onReady) {
			this.outer = outer;
			this.upLayout = upLayout;
			this.onReady = onReady;
    	}
		@Override
		public void run(Column rtn) {
			// Opens the task list for the chosen column; the 0 argument is passed as is, and the
			// chosen task's Doc arrives in MoreTaskDocReady.
			new TaskList(upLayout, rtn, 0, new MoreTaskDocReady(this, onReady));
		}
	}
	private static class MoreTaskDocReady extends Doc.OnDocReady {
		final MoreTaskColumnReady outer;
		private final OnItemsReady onReady;
		MoreTaskDocReady(MoreTaskColumnReady outer, final OnItemsReady onReady) {
			this.outer = outer;
			this.onReady = onReady;
    	}
		@Override
		public void run(Doc doc) {
			// Hands over whatever the document's mix reports as importable; the list is not copied
			// or filtered here.
			if (onReady != null) onReady.run(doc.getMix().getImportableItems());
		}
	}
	private static class MoreDocumentLauncher implements Runnable {
		final MoreMenuLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	MoreDocumentLauncher(MoreMenuLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			// Same column picker as the task import, but the next step lists documents instead of
			// tasks.
			new ColumnSelectorOwned(upLayout, upLayout.context.getString(R.string.myownedcolumn), null, new MoreDocumentColumnReady(this, upLayout, onReady));
		}
	}
	private static class MoreDocumentColumnReady extends Column.OnColumnReady {
		final MoreDocumentLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		MoreDocumentColumnReady(MoreDocumentLauncher outer, final UpLayout upLayout, final OnItemsReady onReady) {
			this.outer = outer;
			this.upLayout = upLayout;
			this.onReady = onReady;
    	}
		@Override
		public void run(Column rtn) {
			// The 0 and null arguments are passed to DocumentList as they stand; the picked Doc
			// reaches MoreDocumentDocReady.
			new DocumentList(upLayout, rtn, 0, null, new MoreDocumentDocReady(this, onReady));
		}
	}
	private static class MoreDocumentDocReady extends Doc.OnDocReady {
		final MoreDocumentColumnReady outer;
		private final OnItemsReady onReady;
		MoreDocumentDocReady(MoreDocumentColumnReady outer, final OnItemsReady onReady) {
			this.outer = outer;
			this.onReady = onReady;
    	}
		@Override
		public void run(Doc doc) {
			if (onReady != null) onReady.run(doc.getMix().getImportableItems());
		}
	}
	private static class MoreComponentLauncher implements Runnable {
		final MoreMenuLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
    	MoreComponentLauncher(MoreMenuLauncher parent, final UpLayout upLayout, final OnItemsReady onReady) {
    		this.outer = parent;
    		this.upLayout = upLayout;
    		this.onReady = onReady;
    	}
		public void run() {
			Menu.hide(upLayout.context);
			// Lets the user choose components; the result reaches MoreComponentsReady, which
			// starts the worker thread.
			new ComponentSelector(upLayout, new MoreComponentsReady(this, upLayout, onReady));
		}
	}
	private static class MoreComponentsReady extends OnComponentsReady {
		final MoreComponentLauncher outer;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		MoreComponentsReady(MoreComponentLauncher outer, final UpLayout upLayout, final OnItemsReady onReady) {
			this.outer = outer;
			this.upLayout = upLayout;
			this.onReady = onReady;
    	}
		@Override
		public void run(ArrayList<Component> components) {
	       	// The progress dialog is shown on the calling thread before the worker starts, so it
	       	// is visible while the text downloads run.
	       	Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
	       	new MoreComponentsThread(this, components, upLayout, onReady).start();
		}
	}
	// Builds items from the selected components off the UI thread, text contents are downloaded.
	private static class MoreComponentsThread extends Thread {
		final MoreComponentsReady outer;
		private final ArrayList components;
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		MoreComponentsThread(MoreComponentsReady outer, final ArrayList components, final UpLayout upLayout, final OnItemsReady onReady) {
			this.outer = outer;
			this.components = components;
			this.upLayout = upLayout;
			this.onReady = onReady;
    	}
		@Override
		public void run() {
			final ArrayList<Item> items = new ArrayList<Item>();
			// Goes through every item of every selected component in order, so the output keeps
			// the selection order.
			for (int i = 0; i < components.size(); i++) {
				final Component component = (Component) components.get(i);
				for (int j = 0; j < component.items.size(); j++) {
					final ComponentItem cItem = component.items.get(j);
					// Items with no type are skipped; the type match ignores case, and types other
					// than video, img and txt are ignored without a trace.
					if (cItem.type == null) continue;
					else if (cItem.type.equalsIgnoreCase("video")) {
						final ItemImage item = new ItemImage(upLayout.user);
						// A video becomes an image item whose link is the video file on the
						// content server and whose icon is a cover file with the same name plus
						// ".jpg"; a null title becomes "".
						item.link = "http://items.example/_VIDEO/" + cItem.file;
						item.icon = "http://items.example/_VIDEO_COVER/" + cItem.file + ".jpg";
						item.text = cItem.title == null ? "" : cItem.title;
						items.add(item);
					} else if (cItem.type.equalsIgnoreCase("img")) {
						final ItemImage item = new ItemImage(upLayout.user);
						// An image becomes an image item whose icon is the server file, with no
						// link set.
						item.icon = "http://items.example/_IMG/" + cItem.file;
						item.text = cItem.title == null ? "" : cItem.title;
						items.add(item);
					} else if (cItem.type.equalsIgnoreCase("txt")) {
						final ItemText item = new ItemText(upLayout.user);
						item.bold = true;
						item.textSize = 12;
						item.textColor = "#666666";
						// Text content is fetched synchronously, which is why this loop runs off
						// the UI thread; if the download returns null the item is dropped, so a
						// failed fetch only shortens the result.
						item.text = Network.getContent(upLayout.context, "http://items.example/_TXT/" + cItem.file);
						if (item.text != null) items.add(item);
					}
				}
			}
			// The dialog is hidden before delivery and also when onReady is null, so it does not
			// stay open.
			Progress.hide(upLayout.context);
			// Requires upLayout.context to be an Activity; the items are posted so that onReady
			// runs on the UI thread.
			if (onReady != null) ((Activity) upLayout.context).runOnUiThread(new MoreComponentsUiRunnable(this, onReady, items));
		}
	}
	private static class MoreComponentsUiRunnable implements Runnable {
		final MoreComponentsThread outer;
		private final OnItemsReady onReady;
		private final ArrayList items;
		MoreComponentsUiRunnable(MoreComponentsThread outer, final OnItemsReady onReady, final ArrayList items) {
			this.outer = outer;
			this.onReady = onReady;
			this.items = items;
    	}
		@Override
		public void run() {
			// No null check is needed, because the worker posts this Runnable only when onReady is
			// non-null.
			onReady.run(items);
		}
	}
	
	/**
	 * Builds a map geocoder query from the user's province and city, joined with no separator,
	 * with the app name as the source parameter.
	 */
	public static String getMapUrl(final User user) {
		final Profile profile = user.profile;
		String rtn = "";
		// The province is skipped when null, blank after trimming, or the literal text "null";
		// otherwise it is appended untrimmed.
		if (profile.province != null && !profile.province.trim().equals("") && !profile.province.trim().equals("null")) rtn += profile.province;
		// The city follows the same rules and is also skipped when its trimmed value equals the
		// province, e.g. "Guangdong" + "Shenzhen" gives "GuangdongShenzhen" while "Beijing" +
		// "Beijing" gives "Beijing"; if both are skipped the address is empty.
		if (profile.city != null && !profile.city.trim().equals("") && !profile.city.trim().equals("null") && !profile.city.trim().equals(profile.province)) rtn += profile.city;
		// Both the address and the app name are URI-encoded, so spaces and non-ASCII characters
		// are safe in the query string.
		return "http://api.map.baidu.com/geocoder?address=" + Uri.encode(rtn) + "&output=html&src=" + Uri.encode(user.context.getString(R.string.app_name));
	}	
	/**
	 * Location entry: it confirms a map link for the user's profile place and adds it as one item.
	 */
	public static class FunctionLocation extends Function {
		public FunctionLocation(final UpLayout upLayout, final OnItemsReady onReady) {
			super(R.drawable.icon_add_location, R.string.location, new LocationLauncher(upLayout, onReady));
		}
	}
	private static class LocationLauncher implements Runnable {
		private final UpLayout upLayout;
		private final OnItemsReady onReady;
		public LocationLauncher(final UpLayout upLayout, final OnItemsReady onReady) {
			this.upLayout = upLayout;
			this.onReady = onReady;
		}
		public void run() {
			// The URL is built each time the entry runs, so profile changes made since
			// construction are used.
			new WebLinkConfirm(upLayout, Function.getMapUrl(upLayout.user), new LocationItemReady(this, onReady));
		}
	}
	/**
	 * Wraps the one item from the link confirmation into a list, like the other single-item
	 * adapters.
	 */
	private static class LocationItemReady extends Item.OnItemReady {
		final LocationLauncher outer;
		private final Item.OnItemsReady onReady;
		LocationItemReady(LocationLauncher outer, final Item.OnItemsReady onReady) {
			this.outer = outer;
			this.onReady = onReady;
		}
		@Override
		public void run(Item item) {
			final ArrayList<Item> items = new ArrayList<Item>();
			items.add(item);
			if (onReady != null) onReady.run(items);
		}
	}
	
}
