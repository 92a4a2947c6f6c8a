/*
 * Lists the user's saved question drafts, newest first, and opens or deletes them. refresh scans
 * the user's draft directory for files ending in ".q", sorts them with CompratorForFile and
 * updates the list and the empty hint on the UI thread. Each HistoryItemView reads its draft with
 * QuestionBody.readHistory when bound. Tapping a row closes the dialog and passes the draft to
 * onSelected; the menu on a row deletes the file and rescans. openDraft is a separate static
 * helper that picks which editor dialog to open for a given draft.
 */
package torsalor.noza.question.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.QuestionBody;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;

public class DraftDialog extends UpDialog {

	/**
	 * Picks the editor from the draft's shape: no options (null or empty) opens AddGroupDialog;
	 * options plus non-empty xml opens AddMixDialog; options without xml opens AddDialog.
	 */
	public static void openDraft(final NozaLayout upLayout, final QuestionBody content) {
		if (content.options == null || content.options.size() == 0) {
			new AddGroupDialog(upLayout, content);
		} else {
			if (content.xml != null && content.xml.length() > 0) {
				new AddMixDialog(upLayout, content);
			} else {
				new AddDialog(upLayout, content);
			}
		}
	}

	/**
	 * Draft files from the last scan, sorted newest first; rebuilt from scratch on every refresh.
	 */
	private final ArrayList<File> contents = new ArrayList<File>();
	private final QuestionBody.BodyRunnable onSelected;

	/*
	 * Views
	 */
	private final PulldownRefreshListView listView;
	private final BaseAdapter adapter;

	public DraftDialog(final NozaLayout upLayout, final QuestionBody.BodyRunnable onSelected) {
		super(upLayout, false);
		this.onSelected = onSelected;
		frame.title.setText(R.string.draftbox);

		listView = new PulldownRefreshListView(context) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							listView.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}
		};
		listView.setBackgroundColor(Skin.BG);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Color.LTGRAY));
		listView.setDividerHeight(Noza.scale(1));
		listView.setFadingEdgeLength(0);

		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new HistoryItemView();
				}
				try {
					((HistoryItemView) convertView).set(contents.get(position));
				} catch (Exception e) {
					Alert.toast(upLayout.context, e.getLocalizedMessage());
				}
				return convertView;
			}

			@Override
			public int getCount() {
				return contents.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PulldownRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull rescans the directory, so drafts saved or deleted elsewhere show up.
				refresh();
			}
		});
		frame.content.addView(listView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		final NothingHint noHistory = new NothingHint(context, R.string.nodraft);
		frame.header.addView(noHistory, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		frame.header.setVisibility(View.GONE);

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		refresh();
	}

	private void refresh() {
		contents.clear();
		final String path = Storage.getQuestionDraftDir(upLayout.user.id);
		// The stored path is parsed as a URI and only its path part is used, so a file: style
		// prefix is dropped before the File is built.
		File file = new File(Uri.parse(path).getPath());
		if (file.exists() && (file.isDirectory())) {
			File[] childs = file.listFiles();
			// listFiles returns null when the directory cannot be read; that case, like a missing
			// directory, leaves the list empty and shows the nothing-here hint.
			if (childs != null && childs.length > 0) {
				for (int i = 0; i < childs.length; i++) {
					final File child = childs[i];
					final String name = child.getName();
					// Only names ending in ".q" are drafts; any other file in the folder is
					// ignored.
					if (name == null || !name.endsWith(".q")) continue;
					contents.add(child);
				}
			}
		}
		Collections.sort(contents, new CompratorForFile());
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.hideRefresh();
				adapter.notifyDataSetChanged();
				frame.header.setVisibility((contents.size() == 0) ? View.VISIBLE : View.GONE);
			}
		});
	}

	// Orders files newest first by modification time
	public static class CompratorForFile implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Only the sign of the long difference is used, not a cast to int, so large timestamp
			// gaps cannot overflow. Example: f1 at 1000 and f2 at 2000 give diff 1000, so 1 is
			// returned and f1 sorts after the newer f2.
			final long diff = f2.lastModified() - f1.lastModified();
			return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
		}

		@Override
		public boolean equals(Object obj) {
			return true;
		}
	}

	public class HistoryItemView extends LinearLayout {

		private final ImageView icon;
		private final CnTextView title, date;

		public HistoryItemView() {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			final int padding = Noza.scale(10);
			this.setPadding(padding, padding, padding, padding);

			icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			icon.setImageResource(R.drawable.file_question);

			final LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setPadding(padding, 0, 0, 0);

			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(15);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine(false);
			title.setText(R.string.waiting);

			date = new CnTextView(context);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(12);
			date.setTextColor(Skin.COLOR_DARK);
			date.setSingleLine(false);
			date.setText(R.string.waiting);

			layout.addView(title, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layout.addView(date, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			this.addView(icon, new LayoutParams(Noza.scale(64), Noza.scale(64)));
			this.addView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			this.setClickable(true);
		}

		public void set(final File file) {
			// The draft is looked up by file name only, under the current user.
			final QuestionBody content = QuestionBody.readHistory(upLayout.user, file.getName());
			// Each bind sets a new touch listener that replaces the old one, so a recycled row
			// acts on the file it now shows.
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					// The dialog is dismissed before the draft is handed on, so the receiver can
					// open its editor over the screen below.
					dismiss();
					onSelected.run(content);
				}
			}, new Storage.OnMotionEvent() {
				@Override
				public void run(MotionEvent event) {
					final MenuList menu = new MenuList(context);
					menu.addLine(R.string.delete, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							// After deleting, the whole directory is scanned again rather than
							// removing just this row, so the list matches the disk.
							if (file.exists()) file.delete();
							refresh();
						}
					});
					Menu.show(menu);
				}
			}).setBg(Color.TRANSPARENT, Color.LTGRAY));

			if (content.title != null && content.title.trim().length() > 0) {
				title.setText(content.title.trim());
			} else {
				// With no usable title, the content summary is shown instead.
				title.setText(content.contentSummary.trim());
			}

			// A date is shown only for drafts with a non-blank contentId; it comes from the file's
			// modification time, formatted by Storage.getStandardTime and then
			// Storage.string2Before.
			if (content.contentId == null || content.contentId.trim().length() <= 0) {
				date.setText("");
			} else {
				final String dateString = Storage.getStandardTime(file.lastModified());
				date.setText(Storage.string2Before(context, dateString));
			}
		}
	}
}
