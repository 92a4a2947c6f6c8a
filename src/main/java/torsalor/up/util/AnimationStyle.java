/*
 * Builds Android view animations from text specs of semicolon-separated key:value pairs. The
 * constructor parses one spec into public fields that hold defaults until set. getAnimation turns
 * those fields into a platform or custom animation chosen by type. The static getAnimation joins
 * several '+'-separated specs into one AnimationSet, and getPredefineAnimation supplies ready spec
 * strings for in, out and reverse transitions.
 */
package torsalor.up.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationStyle {
	
	public String type = "none";//type:translate;from:1 0;to:0 0;
	public float center_x = 0.5f, center_y = 0.5f;//center:50% 50%;
	public int duration = 500;//duration:500;
	public int start = 0;//start:0;
	/**
	 * from and to hold single values for rotate and alpha; the x_ and y_ pairs hold two-token
	 * values for skew, scale and translate.
	 */
	public float from = 0, to = 0;
	public float x_from = 0, x_to = 0, y_from = 0, y_to = 0;
	public int depth = 0;//depth:0;
	public boolean reverse = false;//reverse:false;
	
	public AnimationStyle(String style) {
		if (style != null && !style.equals("")) {
			final String[] argus = style.split(";");
			for (int i = 0; i < argus.length; i++) {
				// Pairs with no colon, or with a colon at index 0 and so an empty key, are
				// ignored; keys are lowercased with '-' mapped to '_', while values keep their
				// case.
				if (argus[i].indexOf(":") > 0) {
					String key = argus[i].substring(0, argus[i].indexOf(":")).trim().toLowerCase().replaceAll("\\-", "\\_");
					String value = argus[i].substring(argus[i].indexOf(":") + 1).trim();
					if (value.length() != 0) {
						if (key.equals("type")) {
							type = value;
						} else if (key.equals("duration")) {
							// The fallback passed here is 250, while the field default for an
							// absent key is 500.
							duration = Utils.getInt(value, 250);
						} else if (key.equals("start")) {
							start = Utils.getInt(value, 0);
						} else if (key.equals("depth")) {
							depth = Utils.getInt(value, 0);
						} else if (key.equals("reverse")) {
							reverse = "true".equalsIgnoreCase(value);
						} else if (key.equals("center")) {
							// Values split on single spaces, so "30% 70%" gives 0.3 and 0.7; fewer
							// than two tokens leave both defaults.
							final String[] tmp = value.split("\\ ");
							if (tmp.length >= 2) {
								center_x = getCenterValue(tmp[0]);
								center_y = getCenterValue(tmp[1]);
							}
						} else if (key.equals("from")) {
							// Two tokens set the x/y pair and one token sets the scalar: "from:1
							// 0" sets x_from 1 and y_from 0, and "from:90" sets from 90.
							final String[] tmp = value.split("\\ ");
							if (tmp.length >= 2) {
								x_from = Utils.getFloat(tmp[0], 0.0f);
								y_from = Utils.getFloat(tmp[1], 0.0f);
							} else {
								from = Utils.getFloat(tmp[0], 0.0f);
							}
						} else if (key.equals("to")) {
							final String[] tmp = value.split("\\ ");
							if (tmp.length >= 2) {
								x_to = Utils.getFloat(tmp[0], 0.0f);
								y_to = Utils.getFloat(tmp[1], 0.0f);
							} else {
								to = Utils.getFloat(tmp[0], 0.0f);
							}
						}
					}
				}
			}
		}
	}
	
	public static AnimationSet getAnimation(String str) {
		// Each part is parsed independently; parts with an unknown or missing type yield null and
		// are left out, so the set may be empty. The true argument makes the children share the
		// set's interpolator.
		final String[] lines = str.split("\\+");
		AnimationSet rtn = new AnimationSet(true);
		for (int i = 0; i < lines.length; i++) {
			final Animation a = new AnimationStyle(lines[i]).getAnimation();
			if (a != null) rtn.addAnimation(a);
		}
		return rtn;
	}
	
	public Animation getAnimation() {
		Animation rtn = null;
		if (type.equalsIgnoreCase("skew")) {
			// All pivots are relative to the view's own size and use the parsed center fractions;
			// depth is passed on as a float.
			rtn = new AnimationSkew(x_from, x_to, y_from, y_to, depth, reverse, Animation.RELATIVE_TO_SELF, center_x, Animation.RELATIVE_TO_SELF, center_y);
		} else if (type.equalsIgnoreCase("rotate_3dy")) {
			rtn = new AnimationRotate3dy(from, to, depth, reverse, Animation.RELATIVE_TO_SELF, center_x, Animation.RELATIVE_TO_SELF, center_y);
		} else if (type.equalsIgnoreCase("rotate_3dx")) {
			rtn = new AnimationRotate3dx(from, to, depth, reverse, Animation.RELATIVE_TO_SELF, center_x, Animation.RELATIVE_TO_SELF, center_y);
		} else if (type.equalsIgnoreCase("rotate")) {
			rtn = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, center_x, Animation.RELATIVE_TO_SELF, center_y);
		} else if (type.equalsIgnoreCase("alpha")) {
			rtn = new AlphaAnimation(from, to);
		} else if (type.equalsIgnoreCase("scale")) {
			rtn = new ScaleAnimation(x_from, x_to, y_from, y_to, Animation.RELATIVE_TO_SELF, center_x, Animation.RELATIVE_TO_SELF, center_y);
		} else if (type.equalsIgnoreCase("translate")) {
            // Values are fractions of the view's own size, so from 1 0 to 0 0 slides the view in
            // from one full width to the right.
            rtn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, x_from, Animation.RELATIVE_TO_SELF, x_to, Animation.RELATIVE_TO_SELF, y_from, Animation.RELATIVE_TO_SELF, y_to);
		}
		if (rtn != null) {
			// Every built animation plays once, for duration ms, after a delay of start ms.
			rtn.setDuration(duration);
		    rtn.setRepeatCount(0);
		    rtn.setStartOffset(start);
		}
		return rtn;
    }
	
	private static float getCenterValue(String styleValue) {
		float rtn = 0.5f;
		try {
			// The percent sign is stripped, the number is divided by 100 and then clamped to 0..1,
			// so "150%" gives 1.0; text that fails to parse keeps 0.5.
			rtn = Float.parseFloat(styleValue.replaceAll("%", "")) / 100.0f;
			if (rtn < 0.0f) rtn = 0.0f;
			if (rtn > 1.0f) rtn = 1.0f;
		} catch (Exception e) {}
		return rtn;
	}
	
	public static class PreDefineAnimation {
		public String in, out, inReverse, outReverse;
	}
	
	public static PreDefineAnimation getPredefineAnimation(String name) {
		// A null name or an unknown name returns null.
		PreDefineAnimation rtn = null;
		if (name != null) {
			rtn = new PreDefineAnimation();
			if (name.equalsIgnoreCase("translate")) {
				rtn.in = "type:translate;from:1 0;to:0 0;";
				rtn.out = "type:translate;from:0 0;to:-1 0;";
				rtn.inReverse = "type:translate;from:-1 0;to:0 0;";
				rtn.outReverse = "type:translate;from:0 0;to:1 0;";
			} else if (name.equalsIgnoreCase("scale")) {
				rtn.in = "type:scale;from:0 0;to:1 1;start:250;";
				rtn.out = "type:scale;from:1 1;to:0 0;";
				rtn.inReverse = "type:scale;from:0 0;to:1 1;start:250;";
				rtn.outReverse = "type:scale;from:1 1;to:0 0;";
			} else if (name.equalsIgnoreCase("alpha")) {
				rtn.in = "type:alpha;from:0;to:1;start:250;";
				rtn.out = "type:alpha;from:1;to:0;";
				rtn.inReverse = "type:alpha;from:0;to:1;start:250;";
				rtn.outReverse = "type:alpha;from:1;to:0;";
			} else if (name.equalsIgnoreCase("scale-translate")) {
				rtn.in = "type:scale;from:0 0;to:1 1;start:250;";
				rtn.out = "type:translate;from:0 0;to:-1 0;";
				rtn.inReverse = "type:scale;from:0 0;to:1 1;start:250;";
				rtn.outReverse = "type:translate;from:0 0;to:1 0;";
			} else if (name.equalsIgnoreCase("translate+scale")) {
				// These specs join two parts with '+', which the static getAnimation splits into
				// one combined set.
				rtn.in = "type:translate;from:1 0;to:0 0;+type:scale;from:0 0;to:1 1;start:250;";
				rtn.out = "type:translate;from:0 0;to:-1 0;+type:scale;from:1 1;to:0 0;";
				rtn.inReverse = "type:translate;from:-1 0;to:0 0;+type:scale;from:0 0;to:1 1;start:250;";
				rtn.outReverse = "type:translate;from:0 0;to:1 0;+type:scale;from:1 1;to:0 0;";
			} else {
				rtn = null;
			}
		}
		return rtn;
	}
	
}
