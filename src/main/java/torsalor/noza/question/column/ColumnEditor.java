/*
 * Builds a dialog that creates a column when column is null and edits the given one otherwise. The
 * user sets a cover image, name, intro, author and author link; in edit mode a ColumnLabels view
 * is also shown. The fields and cover are filled from the column after a short delay. OK calls
 * submit, which validates the input on the UI thread. A background thread then uploads a local
 * cover file if needed, posts the fields and handles the server reply by its prefix. Only an _OK_
 * reply copies the new values into the column and dismisses the dialog; any other reply leaves it
 * open.
 */
package torsalor.noza.question.column;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageSelector;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.InputerWithOption;
import torsalor.up.standard.layout.ResourceButton;

public class ColumnEditor extends UpDialog {

	final Column column;
	final ImageButton icon;
	final InputerWithOption name, intro, author, authorLink;
	/**
	 * Null when creating, because labels need an existing column id.
	 */
	final ColumnLabels labels;
	
	public ColumnEditor(final NozaLayout upLayout, final Column column, final Runnable onDismiss) {
		super(upLayout, true);
		this.column = column;

		frame.title.setText(column == null ? R.string.columncreate : R.string.editcolumn);

        int buttonWidth = Noza.scale(56);
		
        final LinearLayout pickPic = new LinearLayout(context);
        pickPic.setOrientation(LinearLayout.HORIZONTAL);
        pickPic.setGravity(Gravity.BOTTOM);
        pickPic.setBackgroundColor(Color.TRANSPARENT);
        
        // Tapping the cover opens the chosen image only once iconPath is set.
        icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), new Runnable() {
        	@Override
        	public void run() {
        		if (iconPath != null) ImageViewer.view(upLayout, iconPath);
        	}
        });
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconPath = null;
        icon.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        
        final ResourceButton button = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed), new Runnable() {
            @Override
            public void run() {
                // The first selected file becomes iconPath and is shown decoded with a bound of
                // 240. An exception is swallowed: with an empty list iconPath stays as it was, but
                // a decode failure after the assignment leaves the new path with the old preview.
                new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
                    @Override
                    public void run(final ArrayList<String> files) {
                    	try {
	                    	iconPath = files.get(0);
	                		final Bitmap bitmap = Drawables.createBitmapByOrientation(iconPath, 240);
	            			icon.setImageBitmap(bitmap);
                    	} catch (Exception e) {}
                    }
                }, context.getString(R.string.chooseimage), 1, 1, true);
            }
        });
        
        final TextView photoHint = new TextView(context);
        photoHint.setTextColor(Skin.COLOR);
        photoHint.setTextSize(13);
        photoHint.setText(R.string.columnpic);
        
        pickPic.addView(icon, Noza.scale(128), Noza.scale(128));
        pickPic.addView(new Blank(context, Noza.scale(10), Noza.scale(10), 0));
        pickPic.addView(button, buttonWidth, buttonWidth);
        pickPic.addView(new Blank(context, Noza.scale(10), Noza.scale(10), 0));
        pickPic.addView(photoHint, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        name = new InputerWithOption(context, R.string.columnname, "", null);
        // The name help text is shown only when creating.
        if (column == null) {
	        name.setHelp(context.getString(R.string.columnname_help));
        }
        intro = new InputerWithOption(context, R.string.columnintro, "", null).setSingleLine(false);
        author = new InputerWithOption(context, R.string.columnauthor, "", null).setSingleLine(false);

        authorLink = new InputerWithOption(context, R.string.author_homelink, "", null).setSingleLine(true);
        authorLink.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        
        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final int padding = Noza.scale(30);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setPadding(padding, padding, padding, padding);
        frame.content.addView(pickPic, param);
        frame.content.addView(new Blank(context, padding));
        
        frame.content.addView(name, param);
        frame.content.addView(new Blank(context, Noza.scale(10)));
        
        frame.content.addView(intro, param);
        frame.content.addView(author, param);
        frame.content.addView(authorLink, param);
        
        // The labels view exists only in edit mode; the delayed runnable below dereferences it
        // under the same column != null check.
        if (column != null) {
        	labels = new ColumnLabels(upLayout, true);
        	frame.content.addView(new Blank(context, Noza.scale(20)));
        	frame.content.addView(labels, param);
        } else {
        	labels = null;
        }
        
        // The content is hidden until the delayed runnable shows it and fills in the column's
        // values, so the fields read empty for about 100 ms.
        frame.content.setVisibility(View.INVISIBLE);
        
		setOk(new Runnable() {
			@Override
			public void run() {
				submit();
			}
		});
		
        // onDismiss runs on every dismissal, whether after a successful save or a cancel.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onDismiss != null) onDismiss.run();
			}
        });
        
        (new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				frame.content.setVisibility(View.VISIBLE);
		        if (column != null) {
		        	name.setText(column.name);
		        	name.setSelectOnly();
		        	
		        	intro.setText(column.intro);
		        	author.setText(column.author);
		        	authorLink.setText(column.author_link);
		        	iconPath = column.icon;
		        	labels.retrieve(column);
		        	
					// The column's cached thumbnail is reused when present; otherwise it is
					// fetched and shown when ready.
					column.retrieveIcon(upLayout.user, 240, new Storage.BitmapRunnable() {
						@Override
						public void run(Bitmap bitmap) {
							icon.setImageBitmap(bitmap);
						}
					});
		        }
			}
        }, 100);
	}
	
	/**
	 * Holds either a chosen local file path or the column's existing icon value; submit refuses to
	 * run while it is null.
	 */
	private String iconPath = null;
    /**
     * The checks run in order: cover set, name non-empty, name free of the localized "column"
     * word, intro non-empty. The first one that fails shows an alert and stops. Author and author
     * link may be empty.
     */
    private void submit() {
		if (iconPath == null) {
			Alert.alert(context, R.string.columnpic);
			return;
		}
        final String cName = name.getText();
        final String cIntro = intro.getText();
        final String cAuthor = author.getText();
        final String cAuthorLink = authorLink.getText();
        if (cName == null || cName.length() == 0) {
        	Alert.alert(context, R.string.columnname_error);
        } else if (cName.contains(context.getString(R.string.column))) {
        	Alert.alert(context, R.string.columnname_invalid);
        } else if (cIntro == null || cIntro.length() == 0) {
        	Alert.alert(context, R.string.columnintro_error);
        } else {
            // The progress indicator shown here is hidden on every path: a progress error, the
            // final reply, or a failed upload.
            Progress.show(context, context.getString(R.string.waiting));
            new Thread() {
            	@Override
            	public void run() {
            		final String idUrl;
            		// Local images are uploaded first; remote ones are used as they are
            		if (iconPath.toLowerCase().trim().startsWith("file://")) {
            			idUrl = Uploader.upload(upLayout.context, "http://column.questions.example/upload_column.php", iconPath, null, "");
            		} else {
            			idUrl = iconPath;
            		}
	        		if (idUrl != null&&idUrl.toLowerCase().trim().startsWith("http://")) {
                        String url = "http://column.questions.example/add.php" + "?" + upLayout.user.getUrlArgu();
                        // The column id is added only when editing an existing column.
                        if (column != null) url += "&columnid=" + column.id; 
                        final HashMap<String, String> post = new HashMap<String, String>();
                        post.put("name", Storage.encode(cName));
                        post.put("intro", Storage.encode(cIntro));
                        post.put("author", Storage.encode(cAuthor));
                        post.put("author_link", Storage.encode(cAuthorLink));
                        // All five posted values go through Storage.encode, including the image
                        // address.
                        post.put("pic", Storage.encode(idUrl));
    
                        final String s = idUrl; 
                        Uploader uploader = new Uploader(context, new Storage.OnLog() {
                            @Override
                            public void run(Context context, int type, String log) {
                                Alert.toast(upLayout.context, log);
                            }
                        }, new Uploader.UploaderProgressListener() {
                            @Override
                            public void run(Context context, long totalSize, long uploadedTotalSize,
                                    int totalFiles, int fileIndex, String filePath,
                                    long fileSize, long length, String error) {
                                // A transfer error hides the progress indicator and shows the
                                // error as a toast.
                                if (error != null) {
                                    Progress.hide(context);
                                    Alert.toast(upLayout.context, error);
                                }
                            }
                        }, new Storage.StringRunnable(){
                            @Override
                            public void run(final String rtn) {
                                Progress.hide(context);
                                // The reply is dispatched on its prefix, and the prefix is
                                // stripped before display. For example, "Error:Name taken" is
                                // toasted as "Name taken" and "_OK_Saved" is shown as "Saved". A
                                // reply with no known prefix is shown whole.
                                if (rtn == null) {
                                    Alert.toast(context, R.string.error_refresh);
                                } else {
                                	if (rtn.startsWith("Error:")) {
                                		Alert.toast(context, rtn.substring("Error:".length()));
                                	} else if (rtn.startsWith("Alert:")) {
                                		Alert.alert(context, rtn.substring("Alert:".length()));
                                	} else if (rtn.startsWith("_OK_")) {
                                        Alert.alert(context, rtn.substring("_OK_".length()), new Runnable() {
                                            @Override
                                            public void run() {
                                            	// Only intro, author, author link and icon are
                                            	// copied back into the column. Clearing bitmap
                                            	// forces the next retrieveIcon to load the new
                                            	// cover.
                                            	if (column != null) {
                                                	column.intro = cIntro;
                                                	column.author = cAuthor;
                                                	column.author_link = cAuthorLink;
                                                	column.icon = s;
                                                	column.bitmap = null;
                                            	}
                                                // Dismissing here also fires the onDismiss listener
                                                // set in the constructor.
                                                dismiss();
                                            }
                                        });
                                	} else {
                                		Alert.alert(context, rtn);
                                	}
                                }
                            }
                        });
                        uploader.start(post, null, url, null, false);
	        		} else {
                    	Progress.hide(context);
	        			Alert.alert(context, R.string.upload_error);
	        		}
            	}
            }.start();
        }
	}
}
