package torsalor.noza.column;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import torsalor.noza.Host;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.layout.DropDownSelector;

/** Steps of the coach tests: a picture file as if picked, the board's menu, one's own column, its editor and its coach hub. */
public class OwnColumnSteps {

	/** A PNG in the app's files, as the image picker would hand it over; its file:// path. */
	public static String picture(NozaLayout layout, String name) throws Exception {
		final File file = new File(layout.context.getExternalFilesDir(null), name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "file://" + file.getPath();
	}

	/** Title menu of the board, then the entry. */
	public static void menu(NozaLayout layout, int entry) throws Exception {
		Host.tap(Host.image(((Activity) layout.context).getWindow().getDecorView(), R.drawable.menu_dropdown));
		ColumnSteps.tapText(layout, layout.context.getString(entry));
	}

	/** Me → My groups → long press the column → CoachMenu. */
	public static CoachMenu coachMenu(NozaLayout layout, String name) throws Exception {
		menu(layout, R.string.me);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.myownedcolumn));
		ColumnSteps.longPress(ColumnSteps.row(layout, name));
		if (!Host.waitFor(() -> ColumnSteps.top(CoachMenu.class) != null, 5000)) throw new AssertionError("no coach menu");
		return ColumnSteps.top(CoachMenu.class);
	}

	/** The stand-in's column of the owner with the name. */
	public static HashMap<String, String> ownColumn(String owner, String name) throws Exception {
		for (String line : ColumnSteps.http("http://column.app.example/list.php?id=" + owner + "&mode=0").split("\r\n")) {
			final HashMap<String, String> map = ColumnSteps.record(line);
			if (map != null && name.equals(Encode.decode(map.get("name")))) return map;
		}
		return null;
	}

	/** Waits until the top window has no text containing part. */
	public static boolean gone(NozaLayout layout, String part) throws Exception {
		return Host.waitFor(() -> ColumnSteps.textIn(Host.top((Activity) layout.context), part) == null, 10000);
	}

	/** Opens the drop-down list that holds the option and taps the option. */
	public static void choose(NozaLayout layout, String option) throws Exception {
		final View root = Host.top((Activity) layout.context);
		for (DropDownSelector.DropDownOptionLine line : Host.find(root, DropDownSelector.DropDownOptionLine.class)) {
			if (!option.equals(String.valueOf(line.valueView.getText()))) continue;
			View selector = line;
			while (!(selector instanceof DropDownSelector)) selector = (View) selector.getParent();
			final View owner = selector;
			final View[] found = new View[1];
			Host.waitFor(() -> (found[0] = ColumnSteps.image(owner, R.drawable.button_bottom)) != null, 2000);
			final View button = found[0];
			button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
			Host.waitFor(() -> false, 100);
			Host.tap(button);
			Host.waitFor(() -> line.isShown(), 2000);
			line.requestRectangleOnScreen(new Rect(0, 0, line.getWidth(), line.getHeight()), true);
			Host.waitFor(() -> false, 100);
			Host.tap(line);
			return;
		}
		throw new AssertionError("no option " + option);
	}

	/** Taps the text until the condition holds (a list may still be settling, or re-binding its rows, when the first tap comes). */
	public static void tapUntil(NozaLayout layout, String part, java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 4; i++) {
			ColumnSteps.tapText(layout, part);
			if (Host.waitFor(done, 2000)) return;
		}
		throw new AssertionError("tapping <" + part + "> did nothing: " + Host.texts(Host.top((Activity) layout.context)));
	}

	/** Me → My groups → "Create ..." of the type: the column editor, once it shows its form. */
	public static ColumnEditor create(NozaLayout layout, String type) throws Exception {
		menu(layout, R.string.me);
		ColumnSteps.tapText(layout, layout.context.getString(R.string.myownedcolumn));
		tapUntil(layout, type.isEmpty() ? layout.context.getString(R.string.create_column) : layout.context.getString(R.string.create) + Column.getColumnTypeName(layout.context, type),
				() -> ColumnSteps.top(ColumnEditor.class) != null);
		if (!Host.waitFor(() -> ColumnSteps.top(ColumnEditor.class).frame.content.getVisibility() == View.VISIBLE, 5000)) throw new AssertionError("no form");
		return ColumnSteps.top(ColumnEditor.class);
	}

	/** Closes every dialog still showing, back to the board. */
	public static void closeAll() throws Exception {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) dialog.dismiss();
		}
		Host.waitFor(() -> true, 100);
	}

	/** A finger held on the middle of the view, given to its window (so the row under it gets it), then lifted. */
	public static void holdOn(View view) {
		Host.press(view, 800);
	}
}
