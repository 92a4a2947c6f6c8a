/*
 * Draws a 3×3 pattern lock and reports the traced pattern as a string of node digits. Touches go
 * through onTouchEvent to addPoint, which hit-tests the nine node rectangles with getIndex and
 * appends nodes to selected; on release the digits are joined and passed to onInput. onDraw
 * recomputes the rectangles from the current size on every frame, so getIndex finds nothing until
 * the view has drawn once. Drawing fills an offscreen bitmap with Skin.LINE and overwrites the
 * pattern lines and node circles with a nearly transparent colour, so they appear as holes.
 */
package torsalor.up.util.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.file.LogList;

public class PasswordView extends View {

	public final int margin = UpLayout.scale(60);
	public final int diameter = UpLayout.scale(60);
	/**
	 * Widens each node's hit area by this many pixels on every side.
	 */
	public final int fuzz=UpLayout.scale(10);

	private final Utils.StringRunnable onInput;
	private final LogList.OnLog logListener;
	private RectF[] rects=null;
	/**
	 * Taken from upLayout at construction and used for the layout params and the cover bitmap,
	 * while node positions use the view's current size.
	 */
	private final int width;
	private final int height;
	private final Paint paint;

	public PasswordView(UpLayout upLayout,Utils.StringRunnable onInput, LogList.OnLog logListener) {
		super(upLayout.context);
		this.onInput = onInput;
		this.logListener=logListener;
		setClickable(true);
		setBackgroundColor(Color.TRANSPARENT);
		width=upLayout.getWidth();
		height=upLayout.getHeight();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC mode with alpha 1 makes each line and circle replace the cover's pixels instead of
		// blending, leaving them almost fully transparent; the stroke width below sets the line
		// thickness.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint.setColor(Color.argb(1, 0, 0, 0));
		paint.setStrokeWidth(UpLayout.scale(24));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * Node indexes 0–8 in touch order, numbered row by row from the top left; each index appears
	 * at most once.
	 */
	private final ArrayList<Integer> selected = new ArrayList<Integer>();

	public void clear() {
		selected.clear();
		postInvalidate();
	}

	/**
	 * Centres a square grid along the longer side by growing that margin by half the difference.
	 * With w 720, h 1000 and margin and diameter both 60 px, marginH is 200 and the rows centre at
	 * 230, 500 and 770.
	 */
	private void setRects() {
		final int w = this.getWidth();
		final int h = this.getHeight();
		int marginW = margin;
		int marginH = margin;
		if (w < h) {
			marginW = margin;
			marginH = margin + (h - w) / 2;

		} else if (w > h) {
			marginW = margin + (w - h) / 2;
			marginH = margin;
		}
		rects = new RectF[9];
		rects[0] = new RectF(marginW, marginH, marginW + diameter,marginH + diameter);
		rects[1] = new RectF((w - diameter) / 2, marginH,(w + diameter) / 2, marginH + diameter);
		rects[2] = new RectF(w - diameter - marginW, marginH,w - marginW, marginH + diameter);
		rects[3] = new RectF(marginW, (h - diameter) / 2,marginW + diameter, (h + diameter) / 2);
		rects[4] = new RectF((w - diameter) / 2, (h - diameter) / 2,(w + diameter) / 2, (h + diameter) / 2);
		rects[5] = new RectF(w - diameter - marginW, (h - diameter) / 2,w - marginW, (h + diameter) / 2);
		rects[6] = new RectF(marginW, h - diameter - marginH, marginW+ diameter, h - marginH);
		rects[7] = new RectF((w - diameter) / 2, h - diameter - marginH,(w + diameter) / 2, h - marginH);
		rects[8] = new RectF(w - diameter - marginW, h - diameter - marginH,w - marginW, h - marginH);
	}

		/**
		 * Last touch position; -1 after ACTION_UP hides the trailing line in onDraw.
		 */
		private float x = -1;
		private float y = -1;
	/**
	 * When the finger jumps from a node to one in line with it across a middle node, the middle
	 * node is added first unless already in the pattern, e.g. 0 then 2 records 0,1,2. The centre node 4 has no entry because no
	 * node lies two steps from it. Touching a node already in the pattern adds nothing.
	 */
	private void addPoint() {
		int index=getIndex(x, y);
			if (index>=0&&!selected.contains(index)) {
				int key_previous=-1;
				if(selected.size()>0){
					key_previous=selected.get(selected.size() - 1);
				}
				if (key_previous==0) {
					if (index==2) {
						selected.add(1);
					} else if (index==6) {
						selected.add(3);
					} else if (index==8) {
						selected.add(4);
					}
				}else if (key_previous==1) {
					if (index==7) {
						selected.add(4);
					}
				}else if (key_previous==2) {
					if (index==0) {
						selected.add(1);
					} else if (index==6) {
						selected.add(4);
					} else if (index==8) {
						selected.add(5);
					}
                            }else if (key_previous==3) {
					if (index==5) {
						selected.add(4);
					}
				}else if (key_previous==5) {
					if (index==3) {
						selected.add(4);
					}
				}else if (key_previous==6) {
					if (index==0) {
						selected.add(3);
					} else if (index==2) {
						selected.add(4);
					} else if (index==8) {
						selected.add(7);
                            }
                        }else if (key_previous==7) {
                            if (index==1) {
						selected.add(4);
					}
				}else if (key_previous==8) {
					if (index==0) {
						selected.add(4);
					} else if (index==2) {
						selected.add(5);
					} else if (index==6) {
						selected.add(7);
					}
				}
				// If the middle node just added was already earlier in the pattern, it is removed
				// again, so jumping past a used node adds only the target.
				if (selected.size()>0&&selected.indexOf(selected.get(selected.size()-1))!=selected.size()-1) {selected.remove(selected.size()-1);}
					selected.add(index);
			}
		postInvalidate();
	}

	/**
	 * ACTION_DOWN starts a new pattern. On ACTION_UP a pattern of fewer than four nodes is cleared
	 * and reported as an empty string, otherwise as its digits, e.g. nodes 0,1,2,5 give "0125".
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			selected.clear();
			x=event.getX();y=event.getY();
			addPoint();
		} else if (action == MotionEvent.ACTION_MOVE ) {
		x=event.getX();y=event.getY();
		addPoint();
		} else if (action == MotionEvent.ACTION_UP ) {
		x=y=-1;
		postInvalidate();
			String rtn = "";
				for (int i = 0; i < selected.size(); i++) {
					rtn += selected.get(i);
				}
				if (rtn.length()<4) {
					clear();
					onInput.run("");
				} else {
					if (onInput != null) {
						onInput.run(rtn);
					}
				}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns the first node whose rectangle, widened by fuzz, contains the point, or -1 when none
	 * does or the rectangles are not built yet.
	 */
	private int getIndex(float x, float y) {
		if(rects!=null){
			for (int i = 0; i < rects.length; i++) {
				final RectF rect=rects[i];
				if (x>rect.left-fuzz&&x<rect.right+fuzz&&y>rect.top-fuzz&&y<rect.bottom+fuzz) {return i;}
			}
			}
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			final Rect tgt=new Rect(0, 0, width, height);
			setRects();
			final Bitmap cover = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			final Canvas coverCanvas = new Canvas(cover);
			coverCanvas.drawColor(Skin.LINE);
			if (selected.size() != 0) {
				int i=0;
				for (; i+1 < selected.size(); i++) {
					final RectF start=rects[selected.get(i)];
					final RectF end=rects[selected.get(i+1)];
					coverCanvas.drawLine(start.centerX(), start.centerY(),
							end.centerX(), end.centerY(), paint);
				}
			// i now indexes the last selected node, so the trailing line runs from it to the
			// finger.
			if(x>0&&y>0){
				final RectF start=rects[selected.get(i)];
				coverCanvas.drawLine(start.centerX(),start.centerY(),x, y, paint);
			}
			}
			for(int i=0;i<rects.length;i++){
				coverCanvas.drawOval(rects[i],paint);
			}
			Paint new_paint=new Paint();
			// SRC_ATOP draws the cover only where the destination already has pixels.
			new_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(cover, tgt, tgt, new_paint);
			cover.recycle();
		} catch (Exception e) {
			// Exceptions are reported to logListener, when one is set, with the exception log
			// type.
			if(logListener!=null){logListener.run(getContext(),LogList.LOG_TYPE_EXCEPTION,e.getLocalizedMessage());}
		}
	}

}
