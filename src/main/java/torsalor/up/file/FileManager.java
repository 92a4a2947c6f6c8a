package torsalor.up.file;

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

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.InputerLayout;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;

public class FileManager extends UpDialog {
	//data
	private int preStat = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private int stat = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	public static final String SHORTCUT = "torsalor:filemanager";
	
	/**
	 * Dialog modes. The title, the OK action, the row click behaviour and the check marks all
	 * switch on these values.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SELECTOR_FILE_SINGLE = 1;
	public static final int MODE_SELECTOR_FILE_MULTIPLE = 2;
	public static final int MODE_SELECTOR_FOLDER = 3;
	public static final int MODE_SELECTOR_FILEANDFOLDER = 4;
	public static final int MODE_SAVE_AS = 5;
	
	private final ArrayList<String> mSelection = new ArrayList<String>();
	
	/**
	 * When non-null, only files whose extension equals one of these strings are listed, and
	 * folders are listed regardless.
	 */
	private final String[] mExtensions;
	private final int mMode;
	private final OnFilesSelected mOnFilesSelected;
	
	private String currentPath = Storage.getSdCardRoot();
	/**
	 * Sort mode kept across folder changes, so readFiles orders each new listing the way the user
	 * last chose.
	 */
	private int currentMode = FileManagerItemView.MODE_NAME;
	    
    public FileManager(
    	final NozaLayout upLayout,
    	final String path,
    	final int mode,
    	final String[] extensions,
    	final String initFileName,
    	final OnFilesSelected onFilesSelected
    ) {
		super(upLayout, false);
		
		this.mMode = mode;
		this.mExtensions = extensions;
		this.mOnFilesSelected = onFilesSelected;
		this.imageCache = new HashMap<String, SoftReference<Drawable>>();

		// The two file pickers and the file-and-folder picker share the choose-file title.
		if (mode == MODE_NORMAL) {
			frame.title.setText(R.string.filemanager);
		}
		else if (mode == MODE_SELECTOR_FILE_SINGLE) {
			frame.title.setText(R.string.choosefile);
		}
		else if (mode == MODE_SELECTOR_FILE_MULTIPLE) {
			frame.title.setText(R.string.choosefile);
		}
		else if (mode == MODE_SELECTOR_FOLDER) {
			frame.title.setText(R.string.choosefolder);
		}
		else if (mode == MODE_SELECTOR_FILEANDFOLDER) {
			frame.title.setText(R.string.choosefile);
		}
		else if (mode == MODE_SAVE_AS) {
			frame.title.setText(R.string.savefile);
		}

		// Title menu: sort is offered in every mode, new folder only when browsing or saving, and
		// copy and delete only in MODE_NORMAL.
		frame.titleLayout.setMenu(new Runnable() {
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(
					R.drawable.web_order,
    				context.getString(R.string.sort),
		    		new Runnable() {
	        			public void run() {
	        				new Handler().postDelayed(new Runnable() {
                        		public void run() {
                        			sort();
                        		}
                            }, 50);
	        			}
                	}
		        ));
				if ((mMode == MODE_NORMAL) || (mMode == MODE_SAVE_AS)) {
					commands.add(new Dropdown.Command(
						R.drawable.web_newfolder,
	    				context.getString(R.string.newfolder),
			    		new Runnable() {
		        			public void run() {
		        				new Prompt(
									context, 
									context.getString(R.string.hint_newfoldername),
									null, 
									"",
									new Storage.StringRunnable() {
										public void run(String value) {
											// Cancelled or blank names are ignored without a
											// message. The name is resolved under the shown folder
											// and mkdirs also creates intermediate folders, so
											// "a/b" makes both a and b.
											if (value == null) return;
											if (value.trim().equals("")) return;
											File file = new File(toFile(currentPath), value);
											if (file.exists()) {
												Alert.alert(context, context.getString(R.string.file_createfolder_exists));
											} else {
												if (file.mkdirs()) {
													readFiles(currentPath, false);
												} else {
													Alert.alert(context, context.getString(R.string.file_createfolder_failed));
												}
											}
										}
									}
								);
		        			}
	                	}
			        ));
				}
				if (mMode == MODE_NORMAL) {
					commands.add(new Dropdown.Command(
						R.drawable.web_copyaddress,
	    				context.getString(R.string.copyto),
			    		new Runnable() {
		        			public void run() {
		        				// Copy is a two-step pick. First a file-and-folder picker on the
		        				// current folder collects the sources, then a folder picker
		        				// starting at the SD card root gives the destination.
		        				new FileManager(
		        					upLayout,
									currentPath,
									MODE_SELECTOR_FILEANDFOLDER,
									null,
									null,
									new OnFilesSelected() {
				        				public void run(final ArrayList<String> sources) {
				        					new FileManager(
				        						upLayout,
												Storage.getSdCardRoot(),
												MODE_SELECTOR_FOLDER,
												null,
												null,
												new OnFilesSelected() {
					        					 	public void run(final ArrayList<String> files) {
									        			// A folder picker's OK hands over a single entry,
									        			// its open folder, so index 0 is the destination.
									        			final String copyToPath = files.get(0);
									        			copyFiles(sources, copyToPath);
					        					 	}
					                			}
					        				);
				        				}
				                	}
		        				);
		        			}
	                	}
			        ));
					commands.add(new Dropdown.Command(
						R.drawable.web_delete,
	    				context.getString(R.string.delete),
			    		new Runnable() {
		        			public void run() {
		        				// Delete reuses the file-and-folder picker. The chosen entries are
		        				// removed on the callback's thread, and the progress text shows
		        				// each name in turn.
		        				new FileManager(
		        					upLayout,
									currentPath,
									MODE_SELECTOR_FILEANDFOLDER,
									null,
									null,
									new OnFilesSelected() {
				        				public void run(final ArrayList<String> sources) {
	    									final String progress = context.getString(R.string.file_delete_progress);
    				        				Progress.show(context, progress);
    				        				for (int i=0; i<sources.size(); i++) {
    				        					// Each entry has its own try block, so an unwritable
    				        					// or failing entry only raises a toast and the loop
    				        					// goes on with the rest.
    				        					try {
    				        						String filepath = sources.get(i);
    				        						File file = new File(Uri.parse(filepath).getPath());
    				        						if (!file.canWrite()) {
    				        							Alert.toast(context, context.getString(R.string.file_delete_denied));
    				        						}
    				        						else {
    				        							Progress.show(context, progress + file.getName());
    				        							if (!Storage.removeFiles(sources.get(i))) {
    				        								Alert.toast(context, context.getString(R.string.file_delete_failed));
    				        							}
    				        						}
    				        					} catch (Exception e) {
    				        						Alert.toast(context, context.getString(R.string.file_delete_failed));
    				        					}
    				        				}
    				        				// After all entries are handled, the folder is
    				        				// reloaded to drop removed rows and the media store is
    				        				// asked to rescan.
    				        				Progress.hide(context);
    				        				readFiles(currentPath, false);
    				        				FileManager.scanMedia(context);
				                    	}
				                	}
		        				);
		        			}
	                	}
			        ));
				}
				// The dropdown is placed below the title bar by passing the bar's height.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		final int padding = Noza.scale(5);

		// Only save-as mode gets a name inputer in place of an OK button, and its value is checked
		// before the callback runs.
		if (mode == MODE_SAVE_AS) {
			queryLayout = new InputerLayout(
				context, 
				new Storage.StringRunnable() {
        			public void run(String str) {
        				// An empty name gets its own message before the character check. Example:
        				// "notes.txt" passes and yields currentPath + "/notes.txt", while "a/b" is
        				// refused by isValidFileName.
        				if (str.length() == 0) {
        					Alert.toast(context, R.string.error_filename_blank);
        				}
        				else if (!isValidFileName(str)) {
        					Alert.toast(context, R.string.error_filename);
        				}
        				else {
        					if (mOnFilesSelected != null) {
        						dismiss();
        						mSelection.clear();
        						mSelection.add(currentPath + "/" + str);
        						mOnFilesSelected.run(mSelection);
        					}
        				}
        			}
        		}, 
        		new ResourceButton.ButtonResource(R.drawable.button_confirm, R.drawable.button_confirm_pressed),
        		context.getString(R.string.hint_rename_inputer),
        		false
        	);
        	// saveAs passes the source file's name here, so the inputer starts with a suggestion.
        	if (initFileName != null) queryLayout.set(initFileName);
        	frame.buttons.setOrientation(LinearLayout.VERTICAL);
        	frame.buttons.addView(new Line(context));
        	frame.buttons.addView(queryLayout);
        	frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(96));
		}
		else if (mode == MODE_SELECTOR_FOLDER) {
			// Folder mode accepts whatever folder is open when OK is pressed, so no row needs to
			// be picked.
			setOk(new Runnable() {
        	 	public void run() {
        			dismiss();
        			mSelection.clear();
        			mSelection.add(currentPath);
        			if (mOnFilesSelected != null) {
        				mOnFilesSelected.run(mSelection);
        			}
        		}
        	});
		}
		else if ((mode == MODE_SELECTOR_FILE_MULTIPLE) || (mMode == MODE_SELECTOR_FILEANDFOLDER)) {
			// Multiple-file and file-and-folder modes refuse OK while nothing is checked.
			setOk(new Runnable() {
        	 	public void run() {
        	 		if ((mSelection == null) || (mSelection.size() <= 0)) {
        	 			Alert.toast(context, context.getString(R.string.hint_selectfile));
        	 		}
        	 		else {
        	 			dismiss();
        	 			if (mOnFilesSelected != null) {
        	 				mOnFilesSelected.run(mSelection);
        	 			}
        	 		}
        		}
        	});
		}

		// The title view doubles as the path display. Long paths are cut at the start so the end
		// stays visible, and a tap shows the full current path in a toast.
		currentPathView = frame.title;
		currentPathView.setEllipsize(TextUtils.TruncateAt.START);
		currentPathView.setTextSize(14);
		currentPathView.setOnClickListener (
			new View.OnClickListener() {
				public void onClick(View v) {
					Alert.toast(context, currentPath);
				}
			}
		);

		mFiles = new ArrayList<FileManagerItemView.FileItem>();
        listView = new ListView(context);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFadingEdgeLength(0);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setPadding(0, padding, 0, padding);
        listView.setDivider(new ColorDrawable(Skin.LINE));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The go-top button appears once the list has scrolled past its first two rows.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(
						new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed),
						new Runnable() {
        					public void run() {
        						listView.setSelection(0);
        					}
        				}
					);
				}
				else {
					frame.surprise.hideGoTop();
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				preStat = stat;
				stat = scrollState;
				// Rows drawn during a fling are placeholders. When the state leaves fling,
				// rebinding every visible row replaces them with real icons and handlers.
				if (preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) adapter.notifyDataSetChanged();
			}
		});
        
        // Adapter over mFiles whose items are plain positions. Each row is a FileManagerItemView,
        // reused when the list passes one back.
        adapter = new BaseAdapter() {
            public int getCount () { return mFiles.size(); }
            public Object getItem (int position) { return position; }
            public long getItemId (int position) { return position; }
            public View getView (final int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = new FileManagerItemView(context);
                final FileManagerItemView itemView = (FileManagerItemView)convertView;
                final FileManagerItemView.FileItem fileItem = mFiles.get(position);
                // During a fling only text and a stock icon are set, which skips the icon lookup
                // and the handler setup.
                if (stat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                	itemView.setWaiting(fileItem);
                }
                else {
					itemView.set(
                    	fileItem,
                    	mMode,
                    	mSelection.contains("file://" + fileItem.file.getAbsolutePath()),
                    	imageCache
                    );
                    // In MODE_NORMAL a tap opens a file or enters a folder, and a long press opens
                    // a menu of file actions.
                    if (mMode == MODE_NORMAL) {
	                    //Click
	                    itemView.setRunnable (
	                    	new Runnable() {
								public void run() {
									final File file = fileItem.file;
									if ((file != null) && file.exists()) {
										if (!file.canRead()) {
											Alert.toast(context, context.getString(R.string.error_filenotfound));
										} else {
											if (file.isFile()) open(file);
	        								if (file.isDirectory()) readFiles("file://" + file.getAbsolutePath(), true);
										}
									}
								}
							},
							//Long press
							new Storage.OnMotionEvent() {
								public void run(final MotionEvent event) {
									final File file = fileItem.file;
									// The parent row gets no menu, so the parent folder can't be
									// renamed or deleted from here.
									if (!fileItem.isParent && (file != null) && file.exists() && file.canRead()) {
										final MenuList menu = new MenuList(context);
										menu.addLine(R.string.saveas, new Runnable() {
											public void run() {
												Menu.hide(context);
												saveAs(file);
											}
										});
										// Rename and delete are offered only when the entry is
										// writable.
										if (file.canWrite()) {
											menu.addLine(R.string.rename, new Runnable() {
												public void run() {
													Menu.hide(context);
													new Prompt(
														context, 
														context.getString(R.string.hint_renamefile),
														null, 
														file.getName(),
														new Storage.StringRunnable() {
															public void run(String value) {
																if (value == null) return;
																if (value.trim().equals("")) return;
																// The new name is resolved in the shown folder, and
																// an existing target is refused, so a rename never
																// replaces another entry.
																File newFile = new File(toFile(currentPath), value);
																if (newFile.exists()) {
																	Alert.toast(context, context.getString(R.string.file_rename_exists));
																} else {
																	if (file.renameTo(newFile)) {
																		readFiles(currentPath, false);
																		FileManager.scanMedia(context);
																	} else {
																		Alert.toast(context, context.getString(R.string.file_rename_failed));
																	}
																}
															}
														}
													);
												}
											});
											menu.addLine(R.string.delete, new Runnable() {
												public void run() {
													Menu.hide(context);
													Storage.removeFiles("file://" + file.getAbsolutePath());
													readFiles(currentPath, false);
													FileManager.scanMedia(context);
												}
											});
										}
										menu.addLine(R.string.info, new Runnable() {
											public void run() {
												Menu.hide(context);
												showInfo(FileManager.this, file);
											}
										});
										Menu.show(menu);
									}
								}
	                    	}
	                    );
                    }
                    else if (mMode == MODE_SELECTOR_FILE_SINGLE) {
                    	// Single-file pick: folders are entered, and tapping a file ends the
                    	// dialog with that file as the only selection.
                    	itemView.setRunnable (
	                    	new Runnable() {
								public void run() {
									final File file = fileItem.file;
									if ((file != null) && file.exists()) {
										if (file.isDirectory()) readFiles("file://" + file.getAbsolutePath(), true);
										else {
											dismiss();
											mSelection.clear();
											mSelection.add("file://" + file.getAbsolutePath());
											if (mOnFilesSelected != null) {
												mOnFilesSelected.run(mSelection);
											}
										}
									}
								}
							},
							null
						);
                    }
                    else if (mMode == MODE_SELECTOR_FILE_MULTIPLE) {
                    	itemView.setRunnable (
	                    	new Runnable() {
								public void run() {
									final File file = fileItem.file;
									if ((file != null) && file.exists()) {
										if (file.isDirectory()) {
											// Entering a folder, including through the parent row,
											// drops earlier picks, so picks from one folder don't
											// carry into another.
											mSelection.clear();
											readFiles("file://" + file.getAbsolutePath(), true);
										} else {
											String path = "file://" + file.getAbsolutePath();
											//Choose or not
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
							},
							null
						);
                    }
                    else if (mMode == MODE_SELECTOR_FOLDER) {
                    	// Folder pick: taps on files do nothing and taps on folders enter them.
                    	// The answer comes from the OK button.
                    	itemView.setRunnable (
	                    	new Runnable() {
								public void run() {
									final File file = fileItem.file;
									if ((file != null) && file.exists() && file.isDirectory()) {
										readFiles("file://" + file.getAbsolutePath(), true);
									}
								}
							},
							null
						);
                    }
                    else if (mMode == MODE_SELECTOR_FILEANDFOLDER) {
                    	// File-and-folder pick toggles any row, folders included, and never
                    	// navigates. Since readFiles also leaves out the parent row in this mode,
                    	// the picker stays in the folder it opened on.
                    	itemView.setRunnable (
	                    	new Runnable() {
								public void run() {
									final File file = fileItem.file;
									if ((file != null) && file.exists()) {
										String path = "file://" + file.getAbsolutePath();
										//Choose or not
										if (mSelection.contains(path)) {
											mSelection.remove(path);
											itemView.setSelected(false);
										} else {
											mSelection.add(path);
											itemView.setSelected(true);
										}
									}
								}
							},
							null
						);
                    }
                    else if (mMode == MODE_SAVE_AS) {
                    	// Save-as: tapping an existing file copies its name into the inputer,
                    	// while folders are entered.
                    	itemView.setRunnable (
	                    	new Runnable() {
								public void run() {
									final File file = fileItem.file;
									if ((file != null) && file.exists()) {
										if (file.isDirectory()) readFiles("file://" + file.getAbsolutePath(), true);
										else queryLayout.set(file.getName());
									}
								}
							},
							null
						);
                    }
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        frame.content.addView(listView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, 
            LinearLayout.LayoutParams.FILL_PARENT
        ));
		
        // Records a usage event with the analytics library.
        MobclickAgent.onEvent(getContext(), "feature_file_manager");
		// Loading comes last because readFiles ends in sort, which needs the adapter and list view
		// built above.
		readFiles(path, false);
	}
    /**
     * Browsing-only shortcuts. A null path makes readFiles start at the SD card root.
     */
    public FileManager(NozaLayout upLayout) { this(upLayout, null, MODE_NORMAL, null, null, null); }
    public FileManager(NozaLayout upLayout, String path) { this(upLayout, path, MODE_NORMAL, null, null, null); }
    
    private ArrayList<FileManagerItemView.FileItem> mFiles = null;
    private BaseAdapter adapter = null;
	private ListView listView = null;

	private CnTextView currentPathView = null;
	private InputerLayout queryLayout = null;

	/**
	 * Row icons keyed by absolute path and held through soft references, so memory pressure can
	 * clear them. Every row this dialog binds shares this cache.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = null;

	/**
	 * Sort menu: each choice re-sorts with the new mode and scrolls back to the top.
	 */
	private void sort() {
		final MenuList menu = new MenuList(context);
		menu.addLine(R.string.sort_name, new Runnable() {
			public void run() {
				Menu.hide(context);
				sort(FileManagerItemView.MODE_NAME, true);
			}
		});
		menu.addLine(R.string.sort_type, new Runnable() {
			public void run() {
				Menu.hide(context);
				sort(FileManagerItemView.MODE_TYPE, true);
			}
		});
		menu.addLine(R.string.sort_time, new Runnable() {
			public void run() {
				Menu.hide(context);
				sort(FileManagerItemView.MODE_MODIFY, true);
			}
		});
		menu.addLine(R.string.sort_size, new Runnable() {
			public void run() {
				Menu.hide(context);
				sort(FileManagerItemView.MODE_SIZE, true);
			}
		});
		Menu.show(menu);
	}
	
	/**
	 * Loads a folder into mFiles and redraws it. Missing or non-folder paths are ignored silently
	 * and unreadable folders only give a toast, so currentPath changes only when the folder can be
	 * listed. gotoFirst scrolls to the top after sorting.
	 */
	public void readFiles(String path, final boolean gotoFirst) {
		if (path == null) path = Storage.getSdCardRoot();
		
		final File file = toFile(path);
		if (!file.exists() || !file.isDirectory()) return;

		if (!file.canRead()) {
			Alert.toast(context, context.getString(R.string.error_filenotfound));
			return;
		}
		currentPath = path;

		mFiles.clear();
		// The title update is posted to the UI thread, and context must be an Activity for the
		// cast.
		if (currentPathView != null) {
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					currentPathView.setText("file://" + file.getAbsolutePath());
				}
			});
		}
		// A parent row is added only when the parent folder exists and can be read, and never in
		// file-and-folder mode.
		if (mMode != MODE_SELECTOR_FILEANDFOLDER) {
			final File parent = file.getParentFile();
			if ((parent != null) && parent.isDirectory() && parent.canRead()) {
				FileManagerItemView.FileItem fItem = new FileManagerItemView.FileItem();
				fItem.file = parent;
				fItem.filename = context.getString(R.string.parentfolder);
				fItem.isParent = true;
				mFiles.add(fItem);
			}
		}
		final String[] files = file.list();
		// File.list returns null on an I/O error, which leaves at most the parent row.
		for (int i=0; (files != null) && (i<files.length); i++) {
			FileManagerItemView.FileItem fItem = new FileManagerItemView.FileItem();
			fItem.file = new File(file, files[i]);
			fItem.filename = fItem.file.getName();
			fItem.isParent = false;
			// The filter applies to files only, so folders stay listed for navigation. While a
			// filter is set, a file whose extension comes back null is dropped.
			if (mExtensions != null) {
				if (fItem.file.isFile()) {
					String extension = Utilities.getExtension(files[i]);
					if ((extension == null) || !in(mExtensions, extension)) continue;
				}
			}
			mFiles.add(fItem);
		}
		sort(currentMode, gotoFirst);
	}
	/**
	 * Linear exact-match search. arr must be non-null, which readFiles checks before calling.
	 */
	private boolean in(final String[] arr, final String str) {
		for (int i=0; i<arr.length; i++) if (arr[i].equals(str)) return true;
		return false;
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
	 * Sorts on the caller's thread and posts the redraw to the UI thread. The chosen mode becomes
	 * the default for later readFiles calls.
	 */
	public void sort(int mode, final boolean gotoFirst) {
		currentMode = mode;
		Collections.sort(mFiles, new FileManagerItemView.CompratorForFileItem(currentMode));
		((Activity)context).runOnUiThread(new Runnable() {
    		public void run() {
    			adapter.notifyDataSetChanged();
    			if (gotoFirst) listView.setSelection(0);
    		}
    	});
	}
	
	
	/**
	 * Copies on a worker thread. Each source's name is appended to the destination, and a target
	 * equal to the source or inside it is refused, which stops a folder being copied into itself.
	 */
	private void copyFiles(final ArrayList<String> sources, final String copyToPath) {
		final String progress = context.getString(R.string.file_copy_progress);
		Progress.show(context, progress);
		new Thread() {
			public void run() {
				for (int i=0; i<sources.size(); i++) {
    				String filepath = sources.get(i);
    				File srcFile = new File(Uri.parse(filepath).getPath());
    				if (!srcFile.canRead()) Alert.toast(context, "Source file error: " + srcFile);
    				else {
    					String filename = srcFile.getName();
    					String tPath = copyToPath + "/" + filename;
    					if (tPath.equals(filepath) || tPath.startsWith(filepath + "/")) {
    						Alert.toast(context, context.getString(R.string.file_copy_illegal));
    					}
    					else {
    						String baseName;
        					String extension;
        					// The split is at the last dot, so "a.tar.gz" gives base "a.tar" and
        					// extension "gz".
        					if (filename.contains(".")) {
        						baseName = filename.substring(0, filename.lastIndexOf("."));
        						extension = filename.substring(filename.lastIndexOf(".") + 1);
        					} else {
        						baseName = filename;
        						extension  = "";
        					}
        					File tFile = new File(Uri.parse(tPath).getPath());
        					int uniqueIndex = 1;
        					// Numbering starts at 2 and counts up until a free name is found. With
        					// "photo.jpg" and "photo2.jpg" present the copy becomes "photo3.jpg",
        					// and "notes" becomes "notes2".
        					while (tFile.exists()) {
        						uniqueIndex++;
        						if (extension.trim().equals("")) {
        							tPath = tFile.getParent() + "/" + baseName + uniqueIndex;
        						}
        						else {
        							tPath = tFile.getParent() + "/" + baseName + uniqueIndex + "." + extension;
        						}
        						tFile = new File(tPath);
        					}
        					Progress.show(context, progress + filename);
        					if (!Storage.copyFiles(filepath, "file://" + tFile.getAbsolutePath())) {
        						Alert.toast(context, R.string.file_copy_failed);
        					}
    					}
    				}
    			}
    			// This runs on the worker thread, so the reload is posted to the UI thread.
    			Progress.hide(context);
    			((Activity)context).runOnUiThread(new Runnable() {
    				public void run() {
    					readFiles(currentPath, false);
    				}
    			});
    			Alert.toast(context, context.getString(R.string.file_copy_succeed));
    			FileManager.scanMedia(context);
			}
		}.start();
	}
	
	/**
	 * Shows details for a file or folder in a menu, gathered on a worker thread. Folders get
	 * FolderInfo. Files are matched by an audio or video MIME type first, then by the extensions
	 * jpg, jpeg, png and gif, and fall back to FileInfo. Each return in the thread hides the
	 * progress first.
	 */
	public static void showInfo(final UpDialog upDialog, final File file) {
		Progress.show(upDialog.context, upDialog.context.getString(R.string.downloading));
		final String path = "file://" + file.getAbsolutePath();
		new Thread() {
			public void run() {
				final MenuList list;
				try {
					if (file.isDirectory()) {
						list = new FileInfo.FolderInfo(upDialog.context, path).getListLayout();
					} else if (file.isFile()) {
						final String extension = Utilities.getExtension(path);
						String mime = Utilities.getMime(path);
						if (mime == null) {
							list = new FileInfo(upDialog.context, path).getListLayout();
						} else if (mime.startsWith("audio")) {
							list = new FileInfo.AudioInfo(upDialog.context, path).getListLayout();
						} else if (mime.startsWith("video")) {
							list = new FileInfo.VideoInfo(upDialog.context, path).getListLayout();
						} else if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("gif")) {
							list = new FileInfo.ImageInfo(upDialog.context, path).getListLayout();
						} else {
							list = new FileInfo(upDialog.context, path).getListLayout();
						}
					}
					else {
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
	
	private void open(File file) {
		if (file.isFile()) {
			if (!file.canRead()) {
				Alert.toast(context, context.getString(R.string.error_filenotfound));
			} else {
				final String path = "file://" + file.getAbsolutePath();
				FileListeners.popup(upLayout, path);
			}
		}
	}
	
	/**
	 * Opens a save-as dialog on the current folder with the file's name filled in, then copies the
	 * file to the chosen target on a worker thread.
	 */
	private void saveAs(final File file) {
		 new FileManager(
			upLayout, 
			currentPath, 
			MODE_SAVE_AS, 
			null, 
			file.getName(),
			new OnFilesSelected() {
  				public void run(final ArrayList<String> files) {
  					final File target = new File(Uri.parse(files.get(0)).getPath());
  					
  					final Runnable runnable = new Runnable() {
  						public void run() {
  							Progress.show(context, context.getString(R.string.file_save_ongoing));
  							if (Storage.copyFiles("file://" + file.getAbsolutePath(), "file://" + target.getAbsolutePath())) {
								Progress.hide(context);
								Alert.toast(context, context.getString(R.string.file_save_succeed));
								((Activity)context).runOnUiThread(new Runnable() {
									public void run() {
										readFiles(currentPath, false);
									}
								});
								scanMedia(context);
							} else {
								Progress.hide(context);
								Alert.toast(context, context.getString(R.string.file_save_failed));
							}
  						}
  					};
  					// The thread is built once and started from one branch only: at once for a new
  					// target, or after the user confirms replacing an existing one.
  					final Thread thread = new Thread(runnable);
  					
  					if (target.exists()) {
  						Confirm.confirm(
  							context,
  							context.getString(R.string.cfm_copyfile_exists),
  							new Runnable() {
  								public void run() {
  									Progress.show(context, context.getString(R.string.file_save_ongoing));
  		  							thread.start();
  								}
  							},
  							null
  						);
  					}
  					else thread.start();
				}
  			}
		);
	}
    
    /**
     * Asks the system to rescan external storage by broadcasting a media-mounted intent for its
     * root. Any Error or Exception from the broadcast is swallowed, so callers carry on even when
     * the system refuses it.
     */
    public static void scanMedia(Context context) {
    	try {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    	} catch (Error e) {
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Name check for save-as: refuses an empty name and any name containing one of the listed
     * characters. Example: "report 1.txt" passes because spaces are allowed, while "report#1.txt"
     * fails.
     */
    public static boolean isValidFileName(String fileName) {
	   if (fileName.equals("")) return false;
	   if (fileName.contains("/")) return false;
	   if (fileName.contains("~")) return false;
	   if (fileName.contains("!")) return false;
	   if (fileName.contains("@")) return false;
	   if (fileName.contains("#")) return false;
	   if (fileName.contains("$")) return false;
	   if (fileName.contains("%")) return false;
	   if (fileName.contains("^")) return false;
	   if (fileName.contains("&")) return false;
	   if (fileName.contains("*")) return false;
	   if (fileName.contains("+")) return false;
	   if (fileName.contains("\\")) return false;
	   if (fileName.contains(";")) return false;					//semicolon
	   if (fileName.contains(",")) return false;					//comma
	   if (fileName.contains("?")) return false;
	   if (fileName.contains("|")) return false;
	   if (fileName.contains("\"")) return false;
	   if (fileName.contains("\'")) return false;
	   return true;
    }
    
    /**
     * Callback for picker modes. Every caller here runs it after dismiss(), passing the dialog's
     * own mSelection list.
     */
    public static abstract class OnFilesSelected {
		public abstract void run(ArrayList<String> files);
	}
    
    /**
     * One list row holding an icon, a name, a date and a size, plus a check icon for selector
     * modes. The row's touch listener and the check icon both forward to whatever handlers
     * setRunnable last stored.
     */
    public static class FileManagerItemView extends LinearLayout {
        public static final int MODE_NAME = 0;
        public static final int MODE_TYPE = 1;
        public static final int MODE_MODIFY = 2;
        public static final int MODE_SIZE = 3;

        private final ImageView icon;
        private final CnTextView filename;
        private final CnTextView filedate;
        private final CnTextView filesize;
        public final ImageView selectionIcon;
        
        private final Context context;
        
        /**
         * Replaced on every full bind through setRunnable. A null handler means the gesture does
         * nothing.
         */
        Runnable onClick = null;
        Storage.OnMotionEvent onLongPress = null;
        
        public FileManagerItemView (Context context) {
        	super(context);
            this.context = context;
            final int p5 = Noza.scale(5);
            final int p15 = Noza.scale(15);
            
            setBackgroundColor(Color.TRANSPARENT);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.TOP);
            
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(p15, p15, p15, p15);
            item.setBackgroundColor(Color.TRANSPARENT);
            
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            item.addView(icon, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(72)));
            
            LinearLayout details = new LinearLayout(context);
            details.setBackgroundColor(Color.TRANSPARENT);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setPadding(p15, 0, p15, 0);
            
            filename = new CnTextView(context);
            filename.setTextColor(Skin.COLOR);
            filename.setBackgroundColor(Color.TRANSPARENT);
            filename.setTextSize(15);
            filename.setSingleLine(false);
            details.addView(filename, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            LinearLayout line = new LinearLayout(context);
            line.setBackgroundColor(Color.TRANSPARENT);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(0, 5, 0, 0);
            filedate = new CnTextView(context);
            filedate.setTextColor(Skin.COLOR_DARK);
            filedate.setBackgroundColor(Color.TRANSPARENT);
            filedate.setTextSize(12);
            filedate.setSingleLine(true);
            filedate.setPadding(0, 0, p5, 0);
            filesize = new CnTextView(context);
            filesize.setTextColor(Skin.COLOR_DARK);
            filesize.setBackgroundColor(Color.TRANSPARENT);
            filesize.setTextSize(12);
            filesize.setSingleLine(true);
            line.addView(filedate, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            line.addView(filesize, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            details.addView(line, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            item.addView(details, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ));
            
            selectionIcon = new ImageView(context);
            selectionIcon.setImageResource(R.drawable.check_off);
            selectionIcon.setVisibility(View.GONE);
            selectionIcon.setPadding(0, 0, p5, 0);
            selectionIcon.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				if (onClick != null) onClick.run();
    			}
    		});
            item.addView(selectionIcon, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            
            addView(item, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            
            item.setOnTouchListener(
	            new TouchListener(
	            	item,
	            	new Runnable() {
        				public void run() {
        					if (onClick != null) onClick.run();
        				}
        			},
        			new Storage.OnMotionEvent() {
        				public void run(final MotionEvent event) {
        					if (onLongPress != null) onLongPress.run(event);
        				}
        			}
        		)
        	);
        }
        
        /**
         * Placeholder bind used during flings: a stock icon with no icon lookup, and the check
         * icon hidden. fileItem.file must be non-null here.
         */
        public void setWaiting(FileItem fileItem) {
            icon.setImageResource(R.drawable.file_broken);

            final File file = fileItem.file;
            filename.setText(fileItem.filename);

            if (file.isFile()) {
            	filesize.setText(size2str(file.length()));
                filesize.setVisibility(View.VISIBLE);
            } else filesize.setVisibility(View.GONE);

            if (!fileItem.isParent) {
            	filedate.setText(Storage.getStandardTime(file.lastModified()));
            	filedate.setVisibility(View.VISIBLE);
            } else filedate.setVisibility(View.GONE);
            
            selectionIcon.setVisibility(View.GONE);
        }
        
        /**
         * Full bind. Parent rows use a fixed icon. Other icons come from the cache or from
         * FileListeners.getFileIcon, and a cleared soft reference is refilled. The context must be
         * a Noza, because its mediaStore is passed on.
         */
        public void set(FileItem fileItem, int mode, boolean selected, HashMap<String, SoftReference<Drawable>> cache) {
        	final File file = fileItem.file;
        	if (fileItem.isParent) {
        		icon.setImageResource(R.drawable.file_parentfolder);
        	}
        	else {
				// The icon cache is keyed by the absolute path, so entries with the same name in
				// different folders keep their own icons.
				if (cache.containsKey(file.getAbsolutePath())) {
	            	SoftReference<Drawable> drawable = cache.get(file.getAbsolutePath());
	            	// The referent can be cleared at any time, so the result is checked before
	            	// use.
	            	Drawable d = drawable.get();
	            	if (d != null) {
	            		icon.setImageDrawable(d);
	            	} else {
	            		cache.remove(file.getAbsolutePath());
	            		d = FileListeners.getFileIcon(context, file, ((Noza)context).mediaStore);
	                	cache.put(file.getAbsolutePath(), new SoftReference<Drawable>(d));
	                	icon.setImageDrawable(d);
	            	}
				}
        		else {	
					Drawable d = FileListeners.getFileIcon(context, file, ((Noza)context).mediaStore);
                	cache.put(file.getAbsolutePath(), new SoftReference<Drawable>(d));
                	icon.setImageDrawable(d);
	            }	
        	}

            filename.setText(fileItem.filename);
            
            if (file.isFile()) {
            	filesize.setText(size2str(file.length()));
                filesize.setVisibility(View.VISIBLE);
            } else filesize.setVisibility(View.GONE);

            if (!fileItem.isParent) {
            	filedate.setText(Storage.getStandardTime(file.lastModified()));
            	filedate.setVisibility(View.VISIBLE);
            } else filedate.setVisibility(View.GONE);
            
            // The check icon is shown for files only in multiple-file mode and for every row in
            // file-and-folder mode, and is hidden in all other modes.
            if (mode == MODE_NORMAL) {
            	selectionIcon.setVisibility(View.GONE);
            } else if (mode == MODE_SELECTOR_FILE_SINGLE) {
            	selectionIcon.setVisibility(View.GONE);
            }
            else if (mode == MODE_SELECTOR_FILE_MULTIPLE) {
            	if ((fileItem.file == null) || !fileItem.file.isFile()) {
					selectionIcon.setVisibility(View.GONE);
					return;
                }
                selectionIcon.setImageResource(selected ? R.drawable.check_on : R.drawable.check_off);
                selectionIcon.setVisibility(View.VISIBLE);
            }
            else if (mode == MODE_SELECTOR_FOLDER) {
            	selectionIcon.setVisibility(View.GONE);
            }
            else if (mode == MODE_SELECTOR_FILEANDFOLDER) {
            	selectionIcon.setImageResource(selected ? R.drawable.check_on : R.drawable.check_off);
                selectionIcon.setVisibility(View.VISIBLE);
            }
            else if (mode == MODE_SAVE_AS) {
            	selectionIcon.setVisibility(View.GONE);
            }
        }
        
        public void setRunnable(Runnable onClick, Storage.OnMotionEvent onLongPress) {
        	this.onClick = onClick;
        	this.onLongPress = onLongPress;
        }
        
        /**
         * Only swaps the check icon, posted to the UI thread. super isn't called, so the View's
         * own selected state is left untouched.
         */
        @Override
        public void setSelected(final boolean select) {
        	((Activity)getContext()).runOnUiThread(new Runnable() {
        		public void run() {
        			selectionIcon.setImageResource(select ? R.drawable.check_on : R.drawable.check_off);
        		}
        	});
        }
        
        /**
         * One listing entry. filename is the display text, which is the parent-folder label for
         * the parent row.
         */
        public static class FileItem {
            public File file;
            public String filename;
            public boolean isParent;
        }
        
        /**
         * Orders rows with the parent row first, then folders before files, then by the chosen
         * mode. Names are compared with a Chinese-locale Collator.
         */
        public static class CompratorForFileItem implements Comparator<FileItem> {
            private final Collator mCollator = Collator.getInstance(Locale.CHINA);
            private final int mMode;
            public CompratorForFileItem (int mode) {
                super();
                mMode = mode;
            }
            public int compare (FileItem f1, FileItem f2) {
                long byNameOrByType = 0;
                if (f1.isParent) {
                	byNameOrByType = -1;
                } else if (f2.isParent) {
                    byNameOrByType = 1;
                } else if (f1.file.isFile() && !f2.file.isFile()) {
                    byNameOrByType = 1;
                } else if (!f1.file.isFile() && f2.file.isFile()) {
                    byNameOrByType = -1;
                } else {
                    switch (mMode) {
                    case MODE_NAME:
                        byNameOrByType = mCollator.compare(f1.file.getName(), f2.file.getName());
                        break;
                    case MODE_TYPE:
                        byNameOrByType = getDiff(f1.filename, f2.filename);
                        break;
                    case MODE_MODIFY:
                    	// Newest first: a later f2 makes the difference positive and moves f1
                    	// down. Size mode instead puts smaller files first.
                    	byNameOrByType = f2.file.lastModified() - f1.file.lastModified();
                    	break;
                    case MODE_SIZE:
                    	byNameOrByType = f1.file.length() - f2.file.length();
                    	break;
                    default:
                        byNameOrByType = mCollator.compare(f1.file.getName(), f2.file.getName());
                        break;
                    }
                }
                // Differences are longs and are reduced to -1, 0 or 1 rather than cast to int. Two
                // sizes 3,000,000,000 bytes apart would overflow an int and could flip the sign.
                return (byNameOrByType > 0) ? 1 : ((byNameOrByType == 0) ? 0 : -1);
            }
            /**
             * Type order compares extensions first, then base names. Example: "b.mp3" comes before
             * "a.txt" because "mp3" sorts before "txt". A name without a dot has an empty
             * extension and sorts ahead of names that have one.
             */
            private int getDiff(String name1, String name2) {
            	int diff = 0;
            	String baseName1;
            	String extension1;
            	if (name1.contains(".")) {
            		int dot = name1.lastIndexOf(".");
            		baseName1 = name1.substring(0, dot);
            		extension1 = name1.substring(dot + 1);
            	} else {
            		baseName1 = name1;
            		extension1 = "";
            	}
            	String baseName2;
            	String extension2;
            	if (name2.contains(".")) {
            		int dot = name2.lastIndexOf(".");
            		baseName2 = name2.substring(0, dot);
            		extension2 = name2.substring(dot + 1);
            	} else {
            		baseName2 = name2;
            		extension2 = "";
            	}
            	diff = mCollator.compare(extension1, extension2);
            	if (diff == 0) diff = mCollator.compare(baseName1, baseName2);
            	return diff;
            }
            public boolean equals (Object object) { return true; }
        }
        
        /**
         * Groups digits in threes with commas. Example: 1234567 has 7 digits, so rest is 1 and
         * count is 2, building "1," then "1,234" then "1,234,567". 123456 has rest 0 and gives
         * "123,456". Three digits or fewer are returned unchanged.
         */
        public static String size2str(final long size) {
        	String str = String.valueOf(size);
        	final int l = str.length();
        	if (l > 3) {
        		int rest = l % 3;
        		int count = l / 3;
        		String rtn = "";
        		if (rest > 0) {
        			rtn = str.substring(0, rest) + ",";
        		}
        		for (int i=0; i<count; i++) {
        			if (i > 0) rtn += ",";
        			int s = rest + i * 3;
        			rtn += str.substring(s, s + 3);
        		}
        		str = rtn;
        	}
        	return str;
        }
    }    
}
