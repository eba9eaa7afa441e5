/*
 * Lets a GridView with wrap_content height grow to show every item instead of scrolling. onMeasure
 * measures each adapter item at an equal share of the width, adds up the tallest item of every row
 * plus the vertical spacing, and hands that total to GridView as an exact height.
 */
package com.cynerix.bmsmate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class AutoHeightGridView extends GridView {

    public AutoHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
        final ViewGroup.LayoutParams params = getLayoutParams();
        int heightSpec = heightMeasureSpec;
        // Any other height setting keeps the caller's spec unchanged; this branch needs a non-null
        // adapter.
        if(params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int numCols = getNumColumns();
            int spacing = getVerticalSpacing();
            int childTotalHeight = 0;
            if (numCols == 0) numCols =1;
            // Example: 5 items in 2 columns give ceil(5 / 2) = 3 rows.
            int rows = (int) Math.ceil((double) getAdapter().getCount() / numCols);
            for (int iRow=0; iRow < rows; iRow++){
                int rowMaxHeight = 0;
                for(int iCol=0; iCol<numCols; iCol++) {
                    int itemNum = iRow * numCols + iCol;
                    if (itemNum < getAdapter().getCount()) {
                        View item = getAdapter().getView(itemNum, null, this);
                        // Each cell gets the total width divided by numCols, ignoring horizontal
                        // spacing, and its height is left unbounded.
                        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / numCols, MeasureSpec.EXACTLY);
                        int unSpecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                        item.measure(widthSpec, unSpecified);
                        int height = item.getMeasuredHeight();
                        rowMaxHeight = Math.max(rowMaxHeight, height);
                    }
                }
                childTotalHeight += rowMaxHeight;
            }
            // Spacing lies only between rows: 3 rows with 8 px spacing add 2 × 8 = 16 px.
            if (spacing > 0) childTotalHeight+= (rows-1) * spacing;
            heightSpec = MeasureSpec.makeMeasureSpec(childTotalHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightSpec);

    }
}
