/*
 * Adds nothing but the two-argument constructor, the one used when the view is inflated from XML,
 * so layouts can refer to the class in this package.
 */
package prirario.main.tindercard;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The encounter card stack. The swipe work, the fling and click listeners and the top card's
 * FlingCardListener are the served swipecards library's.
 */
public class SwipeFlingAdapterView extends com.lorentzos.flingswipe.SwipeFlingAdapterView {
    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
