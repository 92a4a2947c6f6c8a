/*
 * A dialog that lists one directory at a time and, according to a mode fixed at construction,
 * works either as a full file manager or as a picker for files, folders or a save-as target.
 * readFiles resolves a path, fills mFiles with an optional parent entry and the directory's
 * children, filtered by extension, and then sort orders them and redraws the list on the UI
 * thread. The adapter binds each row and gives it tap and long-press actions chosen by mMode.
 * Picker actions gather paths in mSelection and hand that list to the OnFilesSelected callback.
 * The copy, delete and save-as commands open further FileManager instances in picker modes and
 * chain work through their callbacks, while currentPath, mFiles and mSelection are shared by every
 * path through the dialog.
 */
package torsalor.up.util.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.InputerLayout;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.ResourceButton;

/**
 * Everything is wired up in the constructor: the title menu, the mode's bottom controls, the list,
 * its adapter and the first listing. Later navigation only calls readFiles and sort.
 */
public class FileManager extends UpDialog {
    
    public static final String SHORTCUT = "torsalor:filemanager";
    
    /**
     * These values are passed to CompratorForFileItem. Any value outside 0 to 3 falls into the
     * comparator's default branch and gives name order.
     */
    public static final int SORT_NAME = 0, SORT_TYPE = 1, SORT_MODIFY = 2, SORT_SIZE = 3;
    /**
     * The mode chooses the title, the bottom controls, what a row tap does and whether a row shows
     * a check icon. It is stored once in mMode and never changes for a dialog.
     */
    public static final int MODE_NORMAL = 0; 
    public static final int MODE_SELECTOR_FILE_SINGLE = 1;
    public static final int MODE_SELECTOR_FILE_MULTIPLE = 2;
    public static final int MODE_SELECTOR_FOLDER = 3;
    public static final int MODE_SELECTOR_FILEANDFOLDER = 4;
    public static final int MODE_SAVE_AS = 5;
    
    private final int mMode;
    /**
     * When this array is non-null, readFiles drops any file whose extension, as
     * FileInfo.getExtension returns it, is not equal to one of its entries. Directories are always
     * kept, so the user can still browse. An empty array hides every file.
     */
    private final String[] mExtensions;
    private final OnFilesSelected mOnFilesSelected;
    /**
     * Icons are cached per absolute file path through soft references, so the runtime may clear
     * them under memory pressure. set reloads any cleared entry.
     */
    private HashMap<String, SoftReference<Drawable>> imageCache;
    
    /**
     * preStat and stat hold the last two scroll states. getView reads stat to choose placeholder
     * rows while the list is flinging, and the scroll listener reads preStat to redraw the full
     * rows once a fling ends.
     */
    private int preStat = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int stat = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    
    /**
     * This cache is passed to every FileInfo.getIcon call made by the row views, so icon lookups
     * for media files can share it.
     */
    public final FileInfo.MediaStoreCache mediaStore = new FileInfo.MediaStoreCache();
    
    private final ArrayList<String> mSelection = new ArrayList<String>();
    
    /**
     * This can be a plain path or a URI string; toFile accepts both. readFiles stores it in the
     * form it was given, and only after the directory checks pass, so a failed navigation keeps
     * the old value.
     */
    private String currentPath = Utils.getSdCardRoot();
    /**
     * The last chosen order is remembered here, so that each readFiles applies it again to the new
     * listing.
     */
    private int currentSort = SORT_NAME;
    private CnTextView currentPathView;
    /**
     * This is created only in MODE_SAVE_AS and stays null in every other mode. The save-as row
     * action that calls queryLayout.set is bound only in that mode.
     */
    private InputerLayout queryLayout = null;
    
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * This is the adapter's backing list. readFiles clears and refills it, and sort reorders it in
     * place.
     */
    private ArrayList<FileItem> mFiles;
    
    /**
     * Opens in normal mode. The null path makes readFiles fall back to the SD card root.
     */
    public FileManager(UpLayout upLayout) {
        this(upLayout, null, MODE_NORMAL, null, null, null);
    }
    
    public FileManager(UpLayout upLayout, String path) {
        this(upLayout, path, MODE_NORMAL, null, null, null);
    }
    
    /**
     * A null path starts at the SD card root, null extensions means no filter, and initFileName is
     * used only in MODE_SAVE_AS. onFilesSelected may be null. In that case the single, folder and
     * multiple pickers still dismiss on a choice, but the save-as confirm leaves the dialog open.
     */
    public FileManager(
            final UpLayout upLayout,
            String path,
            final int mode,
            String[] extensions,
            final String initFileName,
            final OnFilesSelected onFilesSelected) {
        super(upLayout, false);
        mMode = mode;
        mExtensions = extensions;
        mOnFilesSelected = onFilesSelected;
        imageCache = new HashMap<String, SoftReference<Drawable>>();
        
        // The three file pickers share the choosefile title. Note that readFiles at the end of the
        // constructor overwrites this title with the current path whenever the starting directory
        // can be read.
        if (mode == MODE_NORMAL) {
            frame.title.setText(R.string.filemanager);
        } else if (mode == MODE_SELECTOR_FILE_SINGLE) {
            frame.title.setText(R.string.choosefile);
        } else if (mode == MODE_SELECTOR_FILE_MULTIPLE) {
            frame.title.setText(R.string.choosefile);
        } else if (mode == MODE_SELECTOR_FOLDER) {
            frame.title.setText(R.string.choosefolder);
        } else if (mode == MODE_SELECTOR_FILEANDFOLDER) {
            frame.title.setText(R.string.choosefile);
        } else if (mode == MODE_SAVE_AS) {
            frame.title.setText(R.string.savefile);
        }
        
        // The command list is rebuilt each time the menu opens. Sort is always offered, new folder
        // only in normal and save-as modes, and copy and delete only in normal mode.
        frame.titleLayout.setMenu(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
                commands.add(new Dropdown.Command(R.drawable.web_sort, context.getString(R.string.sort), new Runnable() {
                    @Override
                    public void run() {
                        // Opening the sort menu is posted 50 ms later through a Handler on the
                        // current thread's looper, so that it runs after this dropdown command has
                        // returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sort();
                            }
                        }, 50);
                    }
                }));
                if (mMode == MODE_NORMAL || mMode == MODE_SAVE_AS) {
                    commands.add(new Dropdown.Command(R.drawable.web_newfolder, context.getString(R.string.newfolder), new Runnable() {
                        @Override
                        public void run() {
                            // Blank or whitespace-only input is ignored. The folder is created
                            // under the current directory with mkdirs, so a name such as "a/b"
                            // also creates "a". An existing name gives an alert instead of being
                            // reused.
                            new Prompt(context, context.getString(R.string.hint_newfoldername), null, "", new Utils.StringRunnable() {
                                @Override
                                public void run(String input) {
                                    if ( (input != null) && (!input.trim().equals("")) ) {
                                        final File file = new File(toFile(currentPath), input);
                                        if (file.exists()) {
                                            Alert.alert(context, context.getString(R.string.file_createfolder_exists));
                                        } else {
                                            if (file.mkdirs()) {
                                                // The listing is read again at the same scroll
                                                // position (gotoFirst is false), so the new folder
                                                // shows up in the current sort order.
                                                readFiles(currentPath, false);
                                            } else {
                                                Alert.alert(context, context.getString(R.string.file_createfolder_failed));
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }));
                }
                if (mMode == MODE_NORMAL) {
                    // Copying is a chain of two pickers. The first, in file-and-folder mode in the
                    // current directory, collects the sources. The second, a folder picker
                    // starting at the SD card root, supplies the destination.
                    commands.add(new Dropdown.Command(R.drawable.web_copyaddress, context.getString(R.string.copyto), new Runnable() {
                        @Override
                        public void run() {
                            new FileManager(upLayout, currentPath, MODE_SELECTOR_FILEANDFOLDER, null, null, new OnFilesSelected() {
                                @Override
                                public void run(final ArrayList<String> sources) {
                                    new FileManager(upLayout, Utils.getSdCardRoot(), MODE_SELECTOR_FOLDER, null, null, new OnFilesSelected() {
                                        @Override
                                        public void run(final ArrayList<String> files) {
                                            // The folder picker always returns a one-element list
                                            // holding the folder it was showing when OK was
                                            // pressed.
                                            String copyToPath = files.get(0);
                                            copyFiles(sources, copyToPath);
                                        }
                                    });
                                }
                            });
                        }
                    }));
                    commands.add(new Dropdown.Command(R.drawable.web_delete, context.getString(R.string.delete), new Runnable() {
                        @Override
                        public void run() {
                            // Deleting also starts with a file-and-folder picker in the current
                            // directory. The chosen entries are then removed one by one on the
                            // thread that runs this callback, with the progress text updated to
                            // each name.
                            new FileManager(upLayout, currentPath, MODE_SELECTOR_FILEANDFOLDER, null, null, new OnFilesSelected() {
                                @Override
                                public void run(final ArrayList<String> sources) {
                                    String progress = context.getString(R.string.file_delete_progress);
                                    Progress.show(context, progress);
                                    for (int i = 0; i < sources.size(); i++) {
                                        // Each entry has its own try block, so an exception on one
                                        // item shows a toast and the loop goes on to the rest.
                                        try {
                                            final String filepath = sources.get(i);
                                            final File file = new File(Uri.parse(filepath).getPath());
                                            // An entry the app cannot write to is skipped with a
                                            // "denied" toast and is not passed to removeFiles.
                                            if (!file.canWrite()) {
                                                Alert.toast(context, context.getString(R.string.file_delete_denied));
                                            } else {
                                                Progress.show(context, progress + file.getName());
                                                if (!Utils.removeFiles(sources.get(i))) {
                                                    Alert.toast(context, context.getString(R.string.file_delete_failed));
                                                }
                                            }
                                        } catch (Exception e) {
                                            Alert.toast(context, context.getString(R.string.file_delete_failed));
                                        }
                                    }
                                    Progress.hide(context);
                                    // The listing is refreshed and a media scan is sent once,
                                    // after every entry has been tried.
                                    readFiles(currentPath, false);
                                    scanMedia(context);
                                }
                            });
                        }
                    }));
                }
                // The dropdown is given the title bar's height so it opens just below it.
                new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
            }
        });
        
        final int padding = UpLayout.scale(5);
                
        if (mode == MODE_SAVE_AS) {
            queryLayout = new InputerLayout(context, new Utils.StringRunnable() {
                @Override
                public void run(String input) {
                    if (input.length() == 0) {
                        Alert.toast(context, R.string.error_filename_blank);
                    } else if (!isValidFileName(input)) {
                        Alert.toast(context, R.string.error_filename);
                    } else if (mOnFilesSelected != null) {
                        dismiss();
                        mSelection.clear();
                        mSelection.add(currentPath + "/" + input);
                        mOnFilesSelected.run(mSelection);
                    }
                }
            }, new ResourceButton.ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed), context.getString(R.string.hint_rename_inputer), false);
            // The input is pre-filled with the suggested name, for example the source file's name
            // when the dialog is opened by saveAs.
            if (initFileName != null) queryLayout.set(initFileName);
            frame.buttons.setOrientation(LinearLayout.VERTICAL);
            frame.buttons.addView(new Line(context));
            frame.buttons.addView(queryLayout);
            frame.surprise.setPadding(UpLayout.scale(40), 0, UpLayout.scale(40), UpLayout.scale(96));
        } else if (mode == MODE_SELECTOR_FOLDER) {
            // The folder picker returns currentPath, the directory being shown, and not any tapped
            // row. Its rows only navigate.
            setOk(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    mSelection.clear();
                    mSelection.add(currentPath);
                    if (mOnFilesSelected != null) {
                        mOnFilesSelected.run(mSelection);
                    }
                }
            });
        } else if ((mode == MODE_SELECTOR_FILE_MULTIPLE) || (mMode == MODE_SELECTOR_FILEANDFOLDER)) {
            // In the multiple and file-and-folder pickers, OK with nothing selected only shows a
            // hint toast and keeps the dialog open.
            setOk(new Runnable() {
                @Override
                public void run() {
                    if ((mSelection == null) || (mSelection.size() <= 0)){
                        Alert.toast(context, context.getString(R.string.hint_selectfile));
                    } else {
                        dismiss();
                        if (mOnFilesSelected != null) {
                            mOnFilesSelected.run(mSelection);
                        }
                    }
                }
            });
        }
        
        // The title view doubles as the path display. Ellipsizing at the start keeps the end of a
        // long path visible, and a tap shows the full currentPath in a toast.
        currentPathView = frame.title;
        currentPathView.setEllipsize(TextUtils.TruncateAt.START);
        currentPathView.setTextSize(14);
        currentPathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alert.toast(context, currentPath);
            }
        });
        
        mFiles = new ArrayList<FileItem>();
        
        listView = new ListView(context);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFadingEdgeLength(0);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setPadding(0, padding, 0, padding);
        listView.setDivider(new ColorDrawable(Skin.LINE));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The scroll listener does two jobs: it redraws rows after a fling, and it toggles a
        // jump-to-top button.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                preStat = stat;
                stat = scrollState;
                // Rows drawn during a fling only have placeholder icons. Once the state leaves
                // FLING, notifyDataSetChanged makes getView bind them again with real icons and
                // actions.
                if (preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    adapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button appears once the first visible row index is above 1, that is from the
                // third row on. Tapping it jumps to row 0.
                if (firstVisibleItem>1) {
                    frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top,
                            R.drawable.button_top_pressed), new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(0);
                        }
                    });
                } else {
                    frame.surprise.hideGoTop();
                }
            }
        });
        
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Row views are recycled. Each bind resets text, icon and check state, and in the
                // non-fling branch it also replaces the tap and long-press actions through
                // setRunnable.
                if (convertView == null) {
                    convertView = new FileManagerItemView();
                }
                final FileManagerItemView itemView = (FileManagerItemView)convertView;
                final FileItem fileItem = mFiles.get(position);
                // While flinging, setWaiting draws a placeholder icon and skips icon loading and
                // action binding, which keeps fast scrolling cheap.
                if (stat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    itemView.setWaiting(fileItem);
                } else {
                    itemView.set(fileItem, mMode, mSelection.contains("file://" + fileItem.file.getAbsolutePath()));
                    if (mMode == MODE_NORMAL) {
                        // In normal mode a readable file is opened, and a readable directory,
                        // including the parent entry, is listed with a jump to the top. An
                        // unreadable entry gives a not-found toast.
                        itemView.setRunnable(new Runnable() {
                            @Override
                            public void run() {
                                File file = fileItem.file;
                                if ( (file != null) && (file.exists()) ) {
                                    if (!file.canRead()) {
                                        Alert.toast(context, context.getString(R.string.error_filenotfound));
                                    } else {
                                        if (file.isFile()) {
                                            open(file);
                                        } if (file.isDirectory()) {
                                            readFiles("file://" + file.getAbsolutePath(), true);
                                        }
                                    }
                                }
                            }
                        }, new Utils.OnMotionEvent() {
                            // A long press opens an action menu. It does nothing on the parent
                            // entry or on a missing or unreadable file. Save as and info are
                            // always offered, while rename and delete need write access.
                            @Override
                            public void run(MotionEvent event) {
                                final File file = fileItem.file;
                                if ((fileItem.isParent) || (file == null) || (!file.exists()) || (!file.canRead())) return;
                                MenuList menu = new MenuList(context);
                                menu.addLine(R.string.saveas, new Runnable() {
                                    @Override
                                    public void run() {
                                        Menu.hide(context);
                                        saveAs(file);
                                    }
                                });
                                if (file.canWrite()) {
                                    menu.addLine(R.string.rename, new Runnable() {
                                        @Override
                                        public void run() {
                                            Menu.hide(context);
                                            // The prompt is pre-filled with the current name. The
                                            // target is built in the current directory, so the
                                            // entry is renamed in place.
                                            new Prompt(context, context.getString(R.string.hint_renamefile), null, file.getName(), new Utils.StringRunnable() {
                                                @Override
                                                public void run(String input) {
                                                    if ( (input != null) && (!input.trim().equals("")) ) {
                                                        final File target = new File(toFile(currentPath), input);
                                                        // If a file already has the new name, the rename is
                                                        // refused with a toast rather than replacing that
                                                        // file.
                                                        if (target.exists()) {
                                                            Alert.toast(context, context.getString(R.string.file_rename_exists));
                                                        } else {
                                                            if (file.renameTo(target)) {
                                                                readFiles(currentPath, false);
                                                                scanMedia(context);
                                                            } else {
                                                                Alert.toast(context, context.getString(R.string.file_rename_failed));
                                                            }
                                                        } 
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    menu.addLine(R.string.delete, new Runnable() {
                                        @Override
                                        public void run() {
                                            Menu.hide(context);
                                            Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utils.removeFiles("file://" + file.getAbsolutePath());
                                                    readFiles(currentPath, false);
                                                    scanMedia(context);
                                                }
                                            }, null);
                                        }
                                    });
                                }
                                menu.addLine(R.string.info, new Runnable() {
                                    @Override
                                    public void run() {
                                        Menu.hide(context);
                                        FileManager.showInfo(FileManager.this, file);
                                    }
                                });
                                Menu.show(menu);
                            }
                        });
                    } else if (mMode == MODE_SELECTOR_FILE_SINGLE) {
                        // In the single-file picker, a directory tap navigates. A file tap
                        // dismisses the dialog and returns a list holding just that file.
                        itemView.setRunnable(new Runnable() {
                            @Override
                            public void run() {
                                File file = fileItem.file;
                                if ( (file != null) && (file.exists()) ) {
                                    if (file.isDirectory()) {
                                        readFiles("file://" + file.getAbsolutePath(), true);
                                    } else {
                                        dismiss();
                                        mSelection.clear();
                                        mSelection.add("file://" + file.getAbsolutePath());
                                        if (mOnFilesSelected != null) {
                                            mOnFilesSelected.run(mSelection);
                                        }
                                    }
                                }
                            }
                        }, null);
                    } else if (mMode == MODE_SELECTOR_FILE_MULTIPLE) {
                        // In the multiple-file picker, a directory tap clears the selection before
                        // navigating, so a selection only ever covers one directory.
                        itemView.setRunnable(new Runnable() {
                            @Override
                            public void run() {
                                File file = fileItem.file;
                                if ( (file != null) && (file.exists()) ) {
                                    if (file.isDirectory()) {
                                        mSelection.clear();
                                        readFiles("file://" + file.getAbsolutePath(), true);
                                    } else {
                                        String path = "file://" + file.getAbsolutePath();
                                        if (mSelection.contains(path)) {
                                            mSelection.remove(path);
                                            itemView.setSelected(false);
                                        } else {
                                            mSelection.add(path);
                                            itemView.setSelected(true);
                                        }
                                    }
                                }
                            }
                        }, null);
                    } else if (mMode == MODE_SELECTOR_FOLDER) {
                        // In the folder picker only directories respond to a tap. File rows do
                        // nothing, since OK returns the directory being shown.
                        itemView.setRunnable(new Runnable() {
                            @Override
                            public void run() {
                                File file = fileItem.file;
                                if ( (file != null) && (file.exists()) ) {
                                    if (file.isDirectory()) {
                                        readFiles("file://" + file.getAbsolutePath(), true);
                                    }
                                }
                            }
                        }, null);
                    } else if (mMode == MODE_SELECTOR_FILEANDFOLDER) {
                        // In the file-and-folder picker every row, directories included, toggles
                        // selection and none navigates. readFiles also leaves out the parent entry
                        // in this mode, so the user stays in the starting directory.
                        itemView.setRunnable(new Runnable() {
                            @Override
                            public void run() {
                                File file = fileItem.file;
                                if ( (file != null) && (file.exists()) ) {
                                    String path = "file://" + file.getAbsolutePath();
                                    if (mSelection.contains(path)) {
                                        mSelection.remove(path);
                                        itemView.setSelected(false);
                                    } else {
                                        mSelection.add(path);
                                        itemView.setSelected(true);
                                    }
                                }
                            }
                        }, null);
                    } else if (mMode == MODE_SAVE_AS) {
                        // In save-as mode a directory tap navigates. A file tap copies that file's
                        // name into the input row, so an existing file can be picked as the
                        // target.
                        itemView.setRunnable(new Runnable() {
                            @Override
                            public void run() {
                                File file = fileItem.file;
                                if ( (file != null) && (file.exists()) ) {
                                    if (file.isDirectory()) {
                                        readFiles("file://" + file.getAbsolutePath(), true);
                                    } else {
                                        queryLayout.set(file.getName());
                                    }
                                }
                            }
                        }, null);
                    }
                }
                return convertView;
            }
            @Override
            public int getCount() {
                return mFiles.size();
            }
            // getItem and getItemId both return the position itself. getView reads mFiles directly
            // and does not use them.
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
                        
        frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                
        // An analytics event is recorded each time a file manager dialog is built.
        MobclickAgent.onEvent(getContext(), "feature_file_manager");
        
        // The first listing runs last, once the adapter, the list view and the title view it
        // updates are all in place.
        readFiles(path, false);
    }
    
    /**
     * Each choice closes the menu and calls sort with gotoFirst true, so the list goes back to the
     * top in the new order.
     */
    private void sort() {
        final MenuList menu = new MenuList(context);
        menu.addLine(R.string.sort_name, new Runnable() {
            @Override
            public void run() {
                Menu.hide(context);
                sort(FileManager.SORT_NAME, true);
            }
        });
        menu.addLine(R.string.sort_type, new Runnable() {
            @Override
            public void run() {
                Menu.hide(context);
                sort(FileManager.SORT_TYPE, true);
            }
        });
        menu.addLine(R.string.sort_time, new Runnable() {
            @Override
            public void run() {
                Menu.hide(context);
                sort(FileManager.SORT_MODIFY, true);
            }
        });
        menu.addLine(R.string.sort_size, new Runnable() {
            @Override
            public void run() {
                Menu.hide(context);
                sort(FileManager.SORT_SIZE, true);
            }
        });
        Menu.show(menu);
    }
    
    /**
     * Called for every navigation and refresh. A null path means the SD card root.
     */
    public void readFiles(String path, boolean gotoFirst) {
        if (path == null) path = Utils.getSdCardRoot();
        final File file
                = toFile(path);
        // A path that is missing or is not a directory returns without any message, leaving the
        // old listing and currentPath unchanged.
        if ((!file.exists()) || (!file.isDirectory())) return;
        // An unreadable directory also leaves everything unchanged, but shows a not-found toast.
        if (!file.canRead()) {
            Alert.toast(context, context.getString(R.string.error_filenotfound));
            return;
        } 
        currentPath = path;
        mFiles.clear();
        if (currentPathView != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPathView.setText("file://" + file.getAbsolutePath());
                }
            });
        }
        // The parent entry is added only when the parent exists, is a readable directory and the
        // mode is not file-and-folder. At the root, getParentFile returns null, so no entry is
        // added.
        if (mMode != MODE_SELECTOR_FILEANDFOLDER) {
            final File parent = file.getParentFile();
            if ((parent != null) && (parent.isDirectory()) && (parent.canRead())) {
                final FileItem parentItem = new FileItem();
                parentItem.file = parent;
                parentItem.filename = context.getString(R.string.parentfolder);
                parentItem.isParent = true;
                mFiles.add(parentItem);
            }
        }
        // File.list returns null on an I/O error. The loop's null test then leaves only the parent
        // entry, if there is one.
        final String[] list = file.list();
        for (int i=0; (list != null) && (i<list.length); i++) {
            final FileItem item = new FileItem();
            item.file = new File(file, list[i]);
            item.filename = item.file.getName();
            item.isParent = false;
            // The extension filter is checked only for regular files, so directories always stay
            // listed.
            if (mExtensions != null) {
                if (item.file.isFile()) {
                    final String ext = FileInfo.getExtension(list[i]);
                    if ((ext == null) || (!in(mExtensions, ext))) continue;
                }
            }
            mFiles.add(item);
        }
        // The listing is ordered with the remembered sort, and the UI thread is asked to redraw
        // it.
        sort(currentSort, gotoFirst);
    }
    
    /**
     * Paths built here are "file://" plus the raw path, where '#', '?' or '%' are part of a name;
     * a path that doesn't exist that way is read as an encoded URI.
     */
    private static File toFile(final String path) {
        if (path.startsWith("file://")) {
            final File file = new File(path.substring("file://".length()));
            if (file.exists()) return file;
        }
        return new File(Uri.parse(path).getPath());
    }
    
    /**
     * A linear scan with String.equals, so the match is exact. An empty array returns false for
     * every value.
     */
    private boolean in(String[] array, String value) {
        boolean is = false;
        for (int i=0; i<array.length; i++) {
            if (array[i].equals(value)) {
                is = true;
                break;
            }
        }
        return is;
    }
    
    /**
     * mFiles is sorted in place on the calling thread, and only the adapter refresh and the
     * optional jump to the top are posted to the UI thread. The mode is stored in currentSort so
     * that later listings reuse it.
     */
    public void sort(final int mode, final boolean gotoFirst) {
        currentSort = mode;
        Collections.sort(mFiles, new CompratorForFileItem(currentSort));
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                if (gotoFirst) listView.setSelection(0);
            }
        });
    }

    /**
     * Receives the chosen paths. The folder picker and save-as always pass exactly one element,
     * and the multiple and file-and-folder pickers pass at least one, because their OK refuses an
     * empty selection.
     */
    public abstract static class OnFilesSelected {
        public abstract void run(ArrayList<String> files);
    }
    
    /**
     * Orders rows in three tiers: the parent entry first, then directories, then files. Rows in
     * the same tier are ordered by the chosen mode.
     */
    public static class CompratorForFileItem implements Comparator<FileItem> {
        /**
         * A locale-aware collator for the Chinese locale is used for the name and type orders,
         * instead of plain code-point order.
         */
        private final Collator mCollator = Collator.getInstance(java.util.Locale.CHINA);
        private final int mMode;
        
        public CompratorForFileItem(int mode) {
            mMode = mode;
        }

        @Override
        public int compare(FileItem f1, FileItem f2) {
            long diff = 0;
            if (f1.isParent) {
                diff = -1;
            } else if (f2.isParent) {
                diff = 1;
            } else {
                // This makes directories come before files, whatever the sort mode.
                if (f1.file.isFile() && !f2.file.isFile()) {
                    diff = 1;
                } else if (!f1.file.isFile() && f2.file.isFile()) {
                    diff = -1;
                } else {
                    switch (mMode) {
                        case SORT_NAME:
                        default:
                            diff = mCollator.compare(f1.file.getName(), f2.file.getName());
                            break;
                        case SORT_TYPE:
                            diff = getDiff(f1.filename, f2.filename);
                            break;
                        case SORT_MODIFY:
                            // The operands are reversed so that newer entries come first.
                            diff = f2.file.lastModified() - f1.file.lastModified();
                            break;
                        case SORT_SIZE:
                            // Smaller entries come first. For directories, File.length is not
                            // defined as a size, so their relative order here depends on the
                            // platform.
                            diff = f1.file.length() - f2.file.length();
                            break;
                    }
                }
            }
            // The long difference is reduced to its sign, so that a large size or time gap fits in
            // the int result. For example, 5,000,000,000 minus 0 gives 1.
            return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
        }
        /**
         * Each name is split at its last dot, and the extensions are compared first with the base
         * names breaking ties. For example, "b.png" sorts before "a.txt" because "png" comes
         * before "txt". A name without a dot gets an empty extension, and ".bashrc" gets an empty
         * base and the extension "bashrc".
         */
        private int getDiff(String name1, String name2) {
            String n1, n2, e1, e2;
            if (name1.contains(".")) {
                final int lastDot1 = name1.lastIndexOf(".");
                n1 = name1.substring(0, lastDot1);
                e1 = name1.substring(lastDot1+1);
            } else {
                n1 = name1;
                e1 = "";
            }
            if (name2.contains(".")) {
                final int lastDot2 = name2.lastIndexOf(".");
                n2 = name2.substring(0, lastDot2);
                e2 = name2.substring(lastDot2+1);
            } else {
                n2 = name2;
                e2 = "";
            }
            int de = mCollator.compare(e1, e2);
            if (de == 0) de = mCollator.compare(n1, n2);
            return de;
        }
        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }
    
    /**
     * One row of the listing. For the parent entry, filename is a localized label rather than the
     * directory's name. isParent marks that row so the comparator keeps it first and the
     * long-press menu ignores it.
     */
    public static class FileItem {
        public File file;
        public String filename;
        public boolean isParent;
    }
    
    /**
     * A row view with an icon on the left, the name above the date and size in the middle, and a
     * check icon on the right. It is reused through the adapter's convertView.
     */
    private class FileManagerItemView extends LinearLayout {
        
        private final ImageView icon;
        private final CnTextView filename;
        private final CnTextView filedate;
        private final CnTextView filesize;
        public final ImageView selectionIcon;
        
        /**
         * These are replaced on each full bind through setRunnable. While either is null, the
         * matching gesture does nothing.
         */
        private Runnable onClick = null;
        private Utils.OnMotionEvent onLongPress = null;
        
        public FileManagerItemView() {
            super(FileManager.this.context);
            
            final int spacing = UpLayout.scale(5);
            final int padding = UpLayout.scale(15);

            setBackgroundColor(Color.TRANSPARENT);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.TOP);

            LinearLayout container = new LinearLayout(FileManager.this.context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setPadding(padding, padding, padding, padding);
            container.setBackgroundColor(Color.TRANSPARENT);
            
            // Left View
            icon = new ImageView(FileManager.this.context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(icon, new LinearLayout.LayoutParams(UpLayout.scale(72), UpLayout.scale(72)));
            
            // Center View
            LinearLayout layout = new LinearLayout(FileManager.this.context);
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, 0, padding, 0);
            
            filename = new CnTextView(FileManager.this.context);
            filename.setTextColor(Skin.COLOR);
            filename.setBackgroundColor(Color.TRANSPARENT);
            filename.setTextSize(15);
            // Long file names wrap over several lines instead of being cut off.
            filename.setSingleLine(false);
            layout.addView(filename, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            LinearLayout line2 = new LinearLayout(FileManager.this.context);
            line2.setBackgroundColor(Color.TRANSPARENT);
            line2.setOrientation(LinearLayout.HORIZONTAL);
            line2.setPadding(0, 5, 0, 0);
            
            filedate = new CnTextView(FileManager.this.context);
            filedate.setTextColor(Skin.COLOR_DARK);
            filedate.setBackgroundColor(Color.TRANSPARENT);
            filedate.setTextSize(12);
            filedate.setSingleLine(true);
            filedate.setPadding(0, 0, spacing, 0);
            
            filesize = new CnTextView(FileManager.this.context);
            filesize.setTextColor(Skin.COLOR_DARK);
            filesize.setBackgroundColor(Color.TRANSPARENT);
            filesize.setTextSize(12);
            filesize.setSingleLine(true);
            
            line2.addView(filedate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            line2.addView(filesize, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            layout.addView(line2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            container.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            
            // Right View
            
            selectionIcon = new ImageView(FileManager.this.context);
            // The check icon starts hidden. Tapping it runs the same action as tapping the row, so
            // the icon and the row toggle selection the same way.
            selectionIcon.setImageResource(R.drawable.check_off);
            selectionIcon.setVisibility(View.GONE);
            selectionIcon.setPadding(0, 0, spacing, 0);
            selectionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClick != null) onClick.run();
                }
            });
            container.addView(selectionIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        
            // Layout
            addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // TouchListener tells a tap from a long press on the container, and each is forwarded
            // to whichever action is set at that moment.
            container.setOnTouchListener(new TouchListener(container, new Runnable() {
                @Override
                public void run() {
                    if (onClick != null) onClick.run();
                }
            }, new Utils.OnMotionEvent() {
                @Override
                public void run(MotionEvent event) {
                    if (onLongPress != null) onLongPress.run(event);
                }
            }));
        }
        
        /**
         * Used during a fling. It fills in the name, size and date but shows a placeholder icon,
         * so FileInfo.getIcon is not called. Size is shown only for regular files and date only
         * for non-parent rows, and the check icon is always hidden.
         */
        public void setWaiting(FileItem fileItem) {
            final File file = fileItem.file;
            icon.setImageResource(R.drawable.file_waiting);
            filename.setText(fileItem.filename);
            if (file.isFile()) {
                filesize.setText(Utils.size2str(file.length()));
                filesize.setVisibility(View.VISIBLE);
            } else {
                filesize.setVisibility(View.GONE);
            }
            if (!fileItem.isParent) {
                filedate.setText(Utils.getStandardTime(file.lastModified()));
                filedate.setVisibility(View.VISIBLE);
            } else {
                filedate.setVisibility(View.GONE);
            }
            selectionIcon.setVisibility(View.GONE);
        }
        
        /**
         * Fills in the row completely. The parent entry gets a fixed icon, and other icons come
         * from imageCache or, when missing, from FileInfo.getIcon, which then stores them in the
         * cache.
         */
        @SuppressWarnings("deprecation")
        public void set(FileItem fileItem, int mode, boolean selected) {
            final File file = fileItem.file;
            if (fileItem.isParent) {
                icon.setImageResource(R.drawable.file_parentfolder);
            } else if (imageCache.containsKey(file.getAbsolutePath())) {
                SoftReference<Drawable> softReference = imageCache.get(file.getAbsolutePath());
                Drawable ico = softReference.get();
                if (ico != null) {
                    icon.setImageDrawable(ico);
                } else {
                    imageCache.remove(file.getAbsolutePath());
                    ico = FileInfo.getIcon(context, file, mediaStore);
                    imageCache.put(file.getAbsolutePath(), new SoftReference<Drawable>(ico));
                    icon.setImageDrawable(ico);
                }
            } else {
                Drawable ico = FileInfo.getIcon(context, file, mediaStore);
                imageCache.put(file.getAbsolutePath(), new SoftReference<Drawable>(ico));
                icon.setImageDrawable(ico);
            }
            filename.setText(fileItem.filename);
            if (file.isFile()) {
                filesize.setText(Utils.size2str(file.length()));
                filesize.setVisibility(View.VISIBLE);
            } else {
                filesize.setVisibility(View.GONE);
            }
            if (!fileItem.isParent) {
                filedate.setText(Utils.getStandardTime(file.lastModified()));
                filedate.setVisibility(View.VISIBLE);
            } else {
                filedate.setVisibility(View.GONE);
            }
            
            // The check icon is shown only for regular files in the multiple-file picker and for
            // every row in the file-and-folder picker. Its image follows the selected flag.
            if (mode == MODE_NORMAL) {
                selectionIcon.setVisibility(View.GONE);
            } else if (mode == MODE_SELECTOR_FILE_SINGLE) {
                selectionIcon.setVisibility(View.GONE);
            } else if (mode == MODE_SELECTOR_FILE_MULTIPLE) {
                if ((fileItem.file == null) || (!fileItem.file.isFile())) {
                    selectionIcon.setVisibility(View.GONE);
                } else {
                    selectionIcon.setImageResource(selected ? R.drawable.check_on : R.drawable.check_off);
                    selectionIcon.setVisibility(View.VISIBLE);
                }
            } else if (mode == MODE_SELECTOR_FOLDER) {
                selectionIcon.setVisibility(View.GONE);
            } else if (mode == MODE_SELECTOR_FILEANDFOLDER) {
                selectionIcon.setImageResource(selected ? R.drawable.check_on : R.drawable.check_off);
                selectionIcon.setVisibility(View.VISIBLE);
            } else if (mode == MODE_SAVE_AS) {
                selectionIcon.setVisibility(View.GONE);
            }
        }
        
        /**
         * Either argument may be null to turn off that gesture, as every picker mode does for the
         * long press.
         */
        public void setRunnable(Runnable onClick, Utils.OnMotionEvent onLongPress) {
            this.onClick = onClick;
            this.onLongPress = onLongPress;
        }
        
        /**
         * This override only swaps the check image on the UI thread and does not call
         * View.setSelected, so the view's own selected state is not changed.
         */
        @Override
        public void setSelected(final boolean select) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectionIcon.setImageResource(select ? R.drawable.check_on : R.drawable.check_off);
                }
            });
        }
    }
    
    /**
     * Copies run on a new background thread, one source at a time. Each source is checked, given a
     * free target name in the destination, copied, and reported through the progress text.
     */
    private void copyFiles(final ArrayList<String> sources, final String copyToPath) {
        final String progress = context.getString(R.string.file_copy_progress);
        Progress.show(context, progress);
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < sources.size(); i++) {
                    final String filepath = sources.get(i);
                    File srcFile = new File(Uri.parse(filepath).getPath());
                    // A source the app cannot read is skipped with a toast naming it, and the loop
                    // goes on.
                    if (!srcFile.canRead()) {
                        Alert.toast(context, "Source file error: " + srcFile);
                        continue;
                    } else {
                        String filename = srcFile.getName();
                        String tPath = copyToPath + "/" + filename;
                        if ( (tPath.equals(filepath)) || (tPath.startsWith(filepath + "/")) ) {
                            Alert.toast(context, context.getString(R.string.file_copy_illegal));
                            continue;
                        }
                        String basename, extension;
                        // The name is split at its last dot so that a number can go before the
                        // extension.
                        if (filename.contains(".")) {
                            basename = filename.substring(0, filename.lastIndexOf("."));
                            extension = filename.substring(filename.lastIndexOf(".") + 1);
                        } else {
                            basename = filename;
                            extension = "";
                        }
                        File target = new File(Uri.parse(tPath).getPath());
                        // index is increased before it is first used, so the first alternative
                        // name is 2. For example, "a.txt" becomes "a2.txt", then "a3.txt", and
                        // "notes" becomes "notes2", until a free name is found.
                        int index = 1;
                        while (target.exists()) {
                            index++;
                            String newPath;
                            if (extension.trim().equals("")) {
                                newPath = target.getParent() + "/" + basename + (index);
                            } else {
                                newPath = target.getParent() + "/" + basename + (index) + "." + extension;
                            }
                            target = new File(newPath);
                        }
                        Progress.show(context, progress + filename);
                        if (!Utils.copyFiles(filepath, "file://" + target.getAbsolutePath())) {
                            Alert.toast(context, R.string.file_copy_failed);
                        }
                    }
                }
                Progress.hide(context);
                // The listing is refilled on the UI thread, where the adapter reads it.
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readFiles(currentPath, false);
                    }
                });
                // A media scan is sent once, after the loop, so that copied media files can be
                // picked up.
                Alert.toast(context, context.getString(R.string.file_copy_succeed));
                FileManager.scanMedia(context);
            }
        }.start();
    }
    
    private void open(File file) {
        if (file.isFile()) {
            if (!file.canRead()) {
                Alert.toast(context, context.getString(R.string.error_filenotfound));
            } else {
                final String path = "file://" + file.getAbsolutePath();
                Url.open(upLayout, path);
            }
        }
    }
    
    /**
     * Opens a save-as picker in the current directory with the source's name pre-filled. The
     * chosen target is then filled by a copy on a background thread.
     */
    private void saveAs(final File file) {
        new FileManager(upLayout, currentPath, MODE_SAVE_AS, null, file.getName(), new OnFilesSelected() {
            @Override
            public void run(final ArrayList<String> files) {
                final File target = new File(Uri.parse(files.get(0)).getPath());
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Progress.show(context, context.getString(R.string.file_save_ongoing));
                        if (Utils.copyFiles("file://" + file.getAbsolutePath(), "file://" + target.getAbsolutePath())) {
                            Progress.hide(context);
                            Alert.toast(context, context.getString(R.string.file_save_succeed));
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    readFiles(currentPath, false);
                                }
                            });
                            FileManager.scanMedia(context);
                        } else {
                            Progress.hide(context);
                            Alert.toast(context, context.getString(R.string.file_save_failed));
                        }
                    }
                };
                final Thread thread = new Thread(runnable);
                // When the target already exists, the copy starts only after the user confirms,
                // and cancelling leaves the existing file as it is.
                if (target.exists()) {
                    Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists), new Runnable() {
                        @Override
                        public void run() {
                            Progress.show(context, context.getString(R.string.file_save_ongoing));
                            thread.start();
                        }
                    }, null);
                } else {
                    thread.start();
                }
            }
        });
    }
    
    /**
     * Static so that any UpDialog can show it. The details are gathered on a background thread
     * while a progress dialog is shown, and the result is shown as a menu list.
     */
    public static void showInfo(final UpDialog upDialog, final File file) {
        Progress.show(upDialog.context, upDialog.context.getString(R.string.downloading));
        final String path = "file://" + file.getAbsolutePath();
        new Thread() {
            @Override
            public void run() {
                MenuList list;
                try {
                    // A directory gets folder details. A file is classified by MIME type first,
                    // audio and then video. Next, by its extension, jpg, jpeg, png or gif count as
                    // an image, and anything else gets the generic details.
                    if (file.isDirectory()) {
                        list = new FileInfo.FolderInfo(upDialog.context, path).getListLayout();
                    } else if (file.isFile()) {
                        String ext = FileInfo.getExtension(path);
                        String mime = FileInfo.getMime(path);
                        if (mime == null) {
                            list = new FileInfo(upDialog.context, path).getListLayout();
                        } else if (mime.startsWith("audio")) {
                            list = new FileInfo.AudioInfo(upDialog.context, path).getListLayout();
                        } else if (mime.startsWith("video")) {
                            list = new FileInfo.VideoInfo(upDialog.context, path).getListLayout();
                        } else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
                            list = new FileInfo.ImageInfo(upDialog.context, path).getListLayout();
                        } else {
                            list = new FileInfo(upDialog.context, path).getListLayout();
                        }
                    } else {
                        Progress.hide(upDialog.context);
                        Alert.toast(upDialog.context, "Invalid file.");
                        return;
                    }
                } catch (Exception e) {
                    Progress.hide(upDialog.context);
                    Alert.toast(upDialog.context, "Error:" + e.getLocalizedMessage());
                    return;
                }
                Progress.hide(upDialog.context);
                Menu.show(list);
            }
        }.start();
    }
    
    /**
     * Broadcasts a media-mounted intent for the external storage root, which asks for the media
     * index to be rescanned. Any Error or Exception from sendBroadcast is swallowed, so callers
     * carry on regardless.
     */
    public static void scanMedia(Context context) {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        } catch (Error e) {
        } catch (Exception e) {
        }
    }
    
    /**
     * Rejects an empty name and any name with one of the listed characters. For example, "a/b" and
     * "50%" fail, while "my file-1.txt" passes, because spaces, '-', '_' and '.' are allowed.
     */
    public static boolean isValidFileName(String filename) {
        return   !(
                filename.equals("") || filename.contains("/") || filename.contains("~") ||
                filename.contains("!") || filename.contains("@") || filename.contains("#") ||
                filename.contains("$") || filename.contains("%") || filename.contains("^") ||
                filename.contains("&") || filename.contains("*") || filename.contains("+") ||
                filename.contains("\\") || filename.contains(";") || filename.contains(",") ||
                filename.contains("?") || filename.contains("|") || filename.contains("\"") || filename.contains("'"));
    }
    
}
