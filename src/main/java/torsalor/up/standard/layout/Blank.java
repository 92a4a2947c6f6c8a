/*
 * Transparent empty spacer sized through LinearLayout parameters; a positive weight makes it share
 * leftover space, otherwise it keeps the fixed width and height.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class Blank extends FrameLayout {

    /**
     * Full-width, fixed-height spacer with no weight.
     */
    public Blank(Context context, int height) {
        this(context, LayoutParams.FILL_PARENT, height, 0);
    }

    public Blank(Context context, int width, int height, int weight) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
        if (weight > 0) {
            this.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
        } else {
            this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
    }

}
