/*
 * A GridView that measures itself with a very large AT_MOST height, so it reports the height of
 * all its rows rather than a scrolling window.
 */
package com.cynerix.bmsmate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import androidx.annotation.Nullable;

public class GridViewMeasure extends GridView {
    public GridViewMeasure(Context context) {
        super(context);
    }
    public GridViewMeasure(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public GridViewMeasure(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Lets the grid take its full content height when nested in a scrolling parent
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE shifted right by two is the
        // largest size that still fits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
