/*
 * Builds an animated GIF from a list of still frames, previews it, and lets the user re-run it
 * through image effects. Frames come from one of three sources: camera capture (take), decoding an
 * existing GIF (pick), or cross-fading chosen images (combine). Each source fills frames, resets
 * current and currentEffect, sets delay and then calls generate(null). generate writes per-frame
 * PNGs into processDir, encodes them with createGif, and stores the result in output and current
 * before showing it in gifView. Picking an effect in the grid calls generate again on current, so
 * effects stack; the title menu saves output or shows its info.
 */
package torsalor.up.media.donghua;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.file.FileInfo;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.file.GifDecoder;
import torsalor.up.file.GifFrame;
import torsalor.up.file.GifView;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.media.ImageSelector;
import torsalor.up.media.finger.ProcessorList;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class Donghua  extends UpDialog {

	/**
	 * Index into effects of the highlighted grid cell; every new frame source resets it to 0.
	 */
	int currentEffect = 0;
	/**
	 * Source frame paths from the last loaded source; null until one is loaded, and the effect
	 * callback refuses to run while it is null or empty.
	 */
	ArrayList<String> frames = null;
	/**
	 * PNG paths written by the last generate run. An effect run uses these instead of frames when
	 * they exist, so a second effect is applied on top of the first.
	 */
	ArrayList<String> current = null;
	/**
	 * Path of the last encoded GIF, assigned only after createGif returns; null until then, which
	 * the menu actions and the preview click check for.
	 */
	public String output = null;
	/**
	 * Per-frame delay handed to the encoder for every frame; 50 for captured or decoded frames,
	 * 150 for cross-faded images.
	 */
	int delay = 50;
	
	/**
	 * Effect entries shown in the grid, indexed by grid position.
	 */
	private final ArrayList<ProcessorList.ProcessorItem> effects;
	
	/**
	 * Per-user folder holding the source PNGs; cleared here and by pick and combine before they
	 * write new frames.
	 */
	public final String framesDir;
	/**
	 * Per-user folder for generated PNGs; cleared at construction and on dismiss, but not between
	 * generate runs.
	 */
	public final String processDir;
	public final GifView gifView;
	
	final EffectGrid grid;
	
	public Donghua(final NozaLayout upLayout) {
		super(upLayout,false);
		
		frame.title.setText(R.string.special_donghua);
		
		// The menu offers two commands, save-as and info, both acting on output.
		frame.titleLayout.setMenu(new Runnable(){
            @Override
            public void run() {
                final ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
                commands.add(new MenuDialog.Command(R.drawable.web_saveas,context.getString(R.string.saveas),new Runnable(){
                    @Override
                    public void run() {
                    	if (output==null) {
                    		Alert.alert(context, R.string.special_donghua_null_output);
                    	} else {
	                    	// Parsing as a Uri and taking the path yields a plain file path, which
	                    	// is used to suggest a file name in the save dialog.
	                    	final File temp = new File(Uri.parse(output).getPath());
							final String filename = temp.getName();
							// A name without a dot gets ".gif" appended; one with any dot is kept
							// as it is.
							String s = filename.contains(".")?filename:filename+".gif";
	                    	new FileManager(upLayout,Storage.getSdCardRoot(),FileManager.MODE_SAVE_AS,new String[]{"gif"},s,new FileManager.OnFilesSelected(){
								@Override
								public void run(ArrayList<String> files) {
									final File target = new File(Uri.parse(files.get(0)).getPath());
									final Runnable runnable = new Runnable(){
										@Override
										public void run() {
											Progress.show(context, context.getString(R.string.file_save_ongoing));
											new Thread(){
												@Override
												public void run() {
													// When the chosen path matches output exactly,
													// success is reported without copying the file onto
													// itself.
													final String newPath = "file://" + target.getAbsolutePath();
							                		if (newPath.equals(output)) {
							                			Alert.toast(context, context.getString(R.string.file_save_succeed));
							                		} else {
							                			if (Storage.copyFiles(output,newPath)) {
							                				Alert.toast(context, context.getString(R.string.file_save_succeed));
													        Utilities.scanMediaStore(context, newPath);
							                			} else {
							                				Alert.toast(context, context.getString(R.string.file_save_failed));
							                			}
													}
							                		Progress.hide(context);
												}
											}.start();
										}
									};
									// An existing target asks for confirmation first; otherwise
									// the save runs at once.
									if (target.exists()) {
										Confirm.confirm(context, context.getString(R.string.cfm_copyfile_exists), runnable, null);
									} else {
										runnable.run();
									}
								}
							});
                    	};
                    }
                }));
                commands.add(new MenuDialog.Command(R.drawable.web_info,context.getString(R.string.info),new Runnable(){
                    @Override
                    public void run() {
                    	if (output==null) {
                    		Alert.alert(context, R.string.special_donghua_null_output);
                    	} else {
                    		new FileInfo.ImageInfo(context,output).show();
                    	};
                    }
                }));
                new MenuDialog(upLayout,commands,frame.titleLayout.getHeight());
            };
        });
		
		// Called with the chosen processor after a grid tap has already set currentEffect, so
		// notifyDataSetChanged moves the highlight before the frames are reprocessed.
		effects = ProcessorList.getProcessor(context, new ProcessorList.BitmapProcessorUser(){

			@Override
			public void run(ProcessorList.BitmapProcessor processor) {
				if ((frames==null)||(frames.size()==0)) {
					Alert.alert(context, R.string.special_donghua_null_frames);
					return;
				}
				grid.adapter.notifyDataSetChanged();
                generate(processor);
			}
			
		});
		
		framesDir = Storage.getDonghuaFramesDir(upLayout.user.id);
		// Clearing both folders at construction keeps files from an earlier session out of the new
		// frame lists.
		Storage.cleanFolder(framesDir);
		
		processDir = Storage.getDonghuaProcessDir(upLayout.user.id);
		Storage.cleanFolder(processDir);
		
		gifView = new GifView(context);
		gifView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(output!=null)FileListeners.popup(upLayout,output);
			}
		});
		final int padding = Noza.scale(20);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
        frame.content.addView(gifView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        
        grid = new EffectGrid();
        frame.footer.setBackgroundColor(Skin.BG);
        frame.footer.setOrientation(LinearLayout.VERTICAL);
        frame.footer.addView(new Line(context,Skin.COLOR_DARK));
        frame.footer.addView(grid,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Noza.scale(225)));
        
        final ButtonLayout buttonLayout = new ButtonLayout();
        frame.buttons.addView(buttonLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // On dismiss the generated PNGs are deleted and the GIF view is released; framesDir is
        // left as it is.
        setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				Storage.cleanFolder(processDir);
				gifView.destroy();
				System.gc();
		}});
	}
	
	/**
	 * Three-column grid of effect names whose cells fire the matching effect when touched.
	 */
	private class EffectGrid extends GridView {
		
		final BaseAdapter adapter;
		
		public EffectGrid() {
			super(context);
			setBackgroundColor(Skin.BG);
			setCacheColorHint(Color.TRANSPARENT);
			setFadingEdgeLength(0);
			setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			setNumColumns(3);
			setHorizontalSpacing(Noza.scale(5));
			setVerticalSpacing(Noza.scale(5));
			
			adapter = new BaseAdapter(){
	
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// Cells are recycled TextViews, so only new ones get the shared styling here;
					// colours and listeners are set again below on every bind.
					if (convertView==null){
					    convertView = new TextView(context);
					    ((TextView)convertView).setTextSize(14.0f);
					    ((TextView)convertView).setTextColor(Skin.COLOR);
					    ((TextView)convertView).setBackgroundColor(Color.WHITE);
					    ((TextView)convertView).setGravity(Gravity.CENTER);
					    ((TextView)convertView).setSingleLine();
					    ((TextView)convertView).setEllipsize(TextUtils.TruncateAt.END);
					    ((TextView)convertView).setPadding(Noza.scale(10),Noza.scale(10),Noza.scale(10),Noza.scale(10));
					}
					try {
						final ProcessorList.ProcessorItem item = effects.get(position);
						((TextView)convertView).setText(item.text);
						// The selected cell is drawn in the accent colour and every other cell in
						// white. Both branches reset colour and listener because a recycled view
						// may carry the other state.
						if (currentEffect==position) {
							((TextView)convertView).setTextColor(Color.WHITE);
							((TextView)convertView).setBackgroundColor(Skin.COLORFUL);
							((TextView)convertView).setOnTouchListener(new TouchListener(convertView,new Runnable(){
								@Override
								public void run() {
									// currentEffect is recorded before the effect runs, so the
									// callback's grid refresh already shows the new selection.
									currentEffect = position;
									item.runnable.run();
								}},null).setBg(Skin.COLORFUL,Color.rgb(1,84,105)));
						} else {
							((TextView)convertView).setTextColor(Skin.COLOR);
					        ((TextView)convertView).setBackgroundColor(Color.WHITE);
							((TextView)convertView).setOnTouchListener(new TouchListener(convertView,new Runnable(){
								@Override
								public void run() {
									currentEffect = position;
									item.runnable.run();
								}},null).setBg(Color.WHITE,Color.LTGRAY));
						}
					} catch (final Exception e) {
						// A failure while binding a cell is shown as a toast and the view is still
						// returned.
						Alert.toast(upLayout.context, e.getLocalizedMessage());
					}

					return convertView;
				}
		
				@Override
				public int getCount() {
					return effects.size();
				}
		
				@Override
				public Object getItem(int position) {
					// Items and ids are just the position, since cells are looked up in effects by
					// index.
					return Integer.valueOf(position);
				}
		
				@Override
				public long getItemId(int position) {
					return Integer.valueOf(position);
				}
				
			};
			
			setAdapter(adapter);
		}
    }
	
	/**
	 * Opens the frame capture screen and, once it returns files, turns them into a GIF from
	 * scratch.
	 */
	private void take() {
		new FramesMaker(upLayout,new FileManager.OnFilesSelected(){
			@Override
			public void run(final ArrayList<String> files) {
				// An empty or cancelled capture leaves the current frames and GIF untouched.
				if ((files==null)||(files.size()==0)) return;
				try {
					current= null;
					currentEffect = 0;
					grid.adapter.notifyDataSetChanged();
					frames = files;
					// Sorting by the number in each file name keeps capture order; if sorting
					// fails, the order in which the files were returned is kept.
					try {Collections.sort(frames, new CompratorByNumber());} catch (final Error e){} catch (final Exception e){}
					delay = 50;
					generate(null);
				} catch (final Error e) {
					Alert.toast(upLayout.context, "error:"+e.getLocalizedMessage());
				} catch (final Exception e) {
					Alert.toast(upLayout.context, "exception:"+e.getLocalizedMessage());
				}
		}});
	}
	
	/**
	 * Bottom bar with capture, GIF-file and image-selection buttons, and a confirm button pushed
	 * to the far end.
	 */
	private class ButtonLayout extends LinearLayout {
		
		public ButtonLayout() {
			super(context);
			
			final ImageButton camera = new ImageButton(context,R.drawable.camera_shutter,new Runnable(){
				@Override
				public void run() {
					take();
				}
			});
			
			final ImageButton file = new ImageButton(context,R.drawable.camera_file,new Runnable(){
				@Override
				public void run() {
					new FileManager(upLayout,Storage.getSdCardRoot(),FileManager.MODE_SELECTOR_FILE_SINGLE,new String[]{"gif"},null,new FileManager.OnFilesSelected(){
						@Override
						public void run(ArrayList<String> files) {
							// The single-file selector mode means only the first path is read.
							final String path = files.get(0);
							pick(path);
						}
					});
				}
			});
			
			final ImageButton image = new ImageButton(context,R.drawable.camera_image,new Runnable(){
				@Override
				public void run() {
					new ImageSelector(upLayout,new FileManager.OnFilesSelected(){
						@Override
						public void run(ArrayList<String> files) {
							if ((files==null)||(files.size()==0)) {
								return;
							}
							combine(files);
						}
					},context.getString(R.string.special_donghua_image_title),2,-1,true);
				}
			});
			
			final ResourceButton confirm = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_ok,R.drawable.button_ok_pressed), new Runnable(){
				@Override
				public void run() {
				}
			});
			
			final int s2 = Noza.scale(54);
    	    final int padding = Noza.scale(15);
    	    setBackgroundColor(Skin.TITLE_BG);
    	    setOrientation(LinearLayout.HORIZONTAL);
    	    setPadding(padding, padding, padding, padding);
    	    setGravity(Gravity.CENTER);
    	    addView(camera,new LinearLayout.LayoutParams(s2,s2));
		    addView(new Blank(context,Noza.scale(10),10,0));
		    addView(file,new LinearLayout.LayoutParams(s2,s2));
		    addView(new Blank(context,Noza.scale(10),10,0));
		    addView(image,new LinearLayout.LayoutParams(s2,s2));
		    // A blank with weight 1 takes the leftover width and pushes the confirm button to the
		    // right edge.
		    addView(new Blank(context,LinearLayout.LayoutParams.MATCH_PARENT,10,1));
		    addView(confirm,new LinearLayout.LayoutParams(Noza.scale(120),s2));
		}
	}
	
	/**
	 * Orders paths by the integer before the first dot of the file name, so "/x/2.png" comes
	 * before "/x/10.png", whereas plain string order would put "10" first.
	 */
	public static class CompratorByNumber implements Comparator<String>{

		@Override
		public int compare(String f1, final String f2) {
			try {
				f1 = f1.substring(f1.lastIndexOf("/")+1);
				// A name without a dot makes indexOf return -1; substring then throws, and the
				// catch below makes the pair compare as equal.
				f1 = f1.substring(0, f1.indexOf("."));
				final String n2 = f2.substring(f2.lastIndexOf("/")+1);
				final int c1 = Utilities.getInt(f1, 0);
				final int c2 = Utilities.getInt(n2.substring(0, n2.indexOf(".")), 0);
				return c1>c2 ? 1 : (c1<c2 ? -1 : 0);
			} catch (final Error e){} catch (final Exception e){}
			return 0;
		}

        @Override
		public boolean equals(final Object obj) {
			return true;
		}

	}
	
	/**
	 * Decodes a GIF file into numbered PNGs in framesDir and rebuilds the output from them.
	 */
	private void pick(final String path) {
		final GifDecoder decoder = new GifDecoder();
		Progress.show(context,context.getString(R.string.waiting));
		decoder.parse(path,new Runnable(){
			@Override
			public void run() {
				// This callback runs off the UI thread, so grid refreshes and generate are posted
				// through runOnUiThread.
				Storage.cleanFolder(framesDir);
				current= null;
				currentEffect = 0;
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						grid.adapter.notifyDataSetChanged();
					}
				});
				frames = new ArrayList<String>();
				for (int i=0;i<decoder.getTotal();i++) {
					try {
						final GifFrame frame = decoder.get(i);
						// Frames that are missing or have no bytes are skipped. Their index is not
						// reused, so the file names can have gaps while frames stays in decoding
						// order.
						if ((frame==null)||(frame.bytes==null)) continue;
						final Bitmap b = BitmapFactory.decodeByteArray(frame.bytes, 0, frame.bytes.length);
						final String cache = framesDir+"/"+i+".png";
						ImageViewer.saveBitmap(b,cache);
						frames.add(cache);
						b.recycle();
					} catch (final Error e){} catch (final Exception e){}
				}
				Progress.hide(context);
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// generate starts its own thread, so it is only triggered here after all
						// frames are on disk.
						delay = 50;
						generate(null);
					}
				});
			}
		});
	}
	
	/**
	 * Turns selected images into a looping slideshow, with every image followed by 15 blended
	 * frames fading into the next one.
	 */
	private void combine(final ArrayList<String> files) {
		Progress.show(context,context.getString(R.string.waiting));
		new Thread(){
			@Override
			public void run() {
				Storage.cleanFolder(framesDir);
				current= null;
				currentEffect = 0;
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						grid.adapter.notifyDataSetChanged();
					}
				});
				frames = new ArrayList<String>();
				final int total = files.size();
				for (int i=0;i<total;i++) {
					// Progress counts images, not frames; three images give 3 × 16 = 48 frames.
					Progress.show(context,(i+1)+"/"+total);
					try {
						// Each image is bounded and thumbnailed to 320 so that it matches the 320
						// × 320 blend canvas.
						final Bitmap b = Drawables.getThumbBitmap(Drawables.getBoundedBitmap(files.get(i),320),320,true);
						final String cache = framesDir+"/"+i+".png";
						ImageViewer.saveBitmap(b,cache);
						frames.add(cache);
						// The last image fades back into the first, so the animation loops without
						// a jump.
						final Bitmap next = Drawables.getThumbBitmap(Drawables.getBoundedBitmap(files.get(i==(total-1)?0:(i+1)),320),320,true);
						// Cross-fade frames from this image into the next one
						for (int j=0;j<15;j++) {
							final Bitmap tmp = Bitmap.createBitmap(320,320, Bitmap.Config.ARGB_8888);
							// step runs from 15 to 225. At j = 0 the current image is drawn at
							// alpha 240 and the next at 15; at j = 14 they are at 30 and 225, and
							// the next image's own full frame follows in the next pass.
							final int step = (j+1)*15;
							final Paint paint = new Paint();
							final Canvas canvas = new Canvas(tmp);
							paint.setAlpha(255-step);
							canvas.drawBitmap(b, 0, 0, paint);
							paint.setAlpha(step);
							canvas.drawBitmap(next, 0, 0, paint);
							final String cache1 = framesDir+"/"+i+"_"+j+".png";
							ImageViewer.saveBitmap(tmp,cache1);
							frames.add(cache1);
							tmp.recycle();
						}
						b.recycle();
						next.recycle();
					} catch (final Error e){} catch (final Exception e){}
				}
				Progress.hide(context);
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						delay = 150;
						generate(null);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Runs on a worker thread. It normalises every input frame to 320, optionally applies the
	 * processor, writes PNGs, encodes them into a new GIF and then publishes it.
	 */
	private void generate(final ProcessorList.BitmapProcessor processor) {	
		new Thread(){
			@Override
			public void run() {
				try {
					final ArrayList<String> pics=new ArrayList<String>();
		            // An effect reuses the last generated frames when there are any. A fresh load
		            // (processor null) always starts from frames, which is why the loaders set
		            // current to null first.
		            final ArrayList<String> process = ((processor!=null)&&(current!=null)&&(current.size()!=0))?current:frames;
		            final int total=process.size();
					final long time = System.currentTimeMillis();
		            for(int i=0;i<total;i++) {
		            	Progress.show(context,context.getString(R.string.processing)+"..."+(i+1)+"/"+total);
		            	try {
		            		final String path = process.get(i);
		            		// The run timestamp in the name keeps this run's PNGs apart from
		            		// earlier runs that are still in processDir.
		            		final String target = processDir + "/" + time + "_" + i + ".png";
		            		final Bitmap ori = Drawables.createBitmapByOrientation(path,320);
		            		// With no processor, or a processor returning null, the oriented
		            		// original is saved unchanged.
		            		final Bitmap rtn = processor==null?null:processor.run(ori);
		            		if (rtn!=null){
		            			ImageViewer.saveBitmap(rtn,target);
		            			ori.recycle();
		            			rtn.recycle();
		            		} else {
		            			ImageViewer.saveBitmap(ori, target);
		            			ori.recycle();
		            		}
	                		pics.add(target);
	 	            	} catch (final Error e){
		            		Alert.toast(upLayout.context,"Generate Loop Error:"+e.getLocalizedMessage());
		            	} catch (final Exception e){
		            		Alert.toast(upLayout.context,"Generate Loop Exception:"+e.getLocalizedMessage());
	                	}
		            }
		            final String gif = Storage.getCacheDir(upLayout.user.id) + "/" + System.currentTimeMillis() + ".gif";
	            	Progress.show(context,context.getString(R.string.processing));
	            	createGif(pics, gif);
	            	// output and current change only after createGif returns. If encoding throws,
	            	// the outer catch keeps the previous GIF and frames.
	            	output = gif;
	            	current = pics;
	            	Progress.hide(context);
	            	((Activity)context).runOnUiThread(new Runnable(){
			    		@Override
			    		public void run() {
			    			gifView.setGif(output);
			    		}
			    	});
	        	} catch (final Error e){
	        		Progress.hide(context);
	        		Alert.toast(upLayout.context,"Generate Error:"+e.getLocalizedMessage());
        		} catch (final Exception e){
        			Progress.hide(context);
        			Alert.toast(upLayout.context,"Generate Exception:"+e.getLocalizedMessage());
            	}
			}
		}.start();
	}
	
	/**
	 * delay is read for every frame, so it must be set before generate runs. Exceptions are
	 * rethrown unchecked, so the caller does not use a partial or missing file at gif.
	 */
	public void createGif(final ArrayList<String> pics, final String gif){
		try {
			final GifEncoder e = new GifEncoder();
			e.start(Uri.parse(gif).getPath());
			try {
				for (int i=0;i<pics.size();i++) {
					e.setDelay(delay);
					final Bitmap src = BitmapFactory.decodeFile(Uri.parse(pics.get(i)).getPath());
					e.addFrame(src);
					src.recycle();
				}
			} finally {
				// finish runs in the finally block, so the encoder is closed even when decoding or
				// adding a frame throws partway.
				e.finish();
			}
		} catch (final Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Scales a bitmap down so that it fits within 176 pixels, keeping the aspect ratio. For
	 * example, 352 × 264 gives scale 2 and a 176 × 132 result. The input is recycled and must not
	 * be used afterwards.
	 */
	public static Bitmap resize(Bitmap bitmap) {
		final int size = 176;
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		// Bitmaps under 176 in both dimensions are returned as they are, with no copy and no
		// recycle.
		if((w>=size)||(h>=size)) {
			final float scale = Math.max((float)w/size, (float)h/size);
			final int nw = (int) (w/scale);
			final int nh = (int) (h/scale);
			final Bitmap rtn = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(rtn);
			canvas.drawBitmap(bitmap, new Rect(0,0,w,h), new Rect(0,0,nw,nh), null);
			bitmap.recycle();
			bitmap = rtn;
		}
		return bitmap;
	}
	
}
