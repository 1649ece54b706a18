/*
 * Insets every grid item by the same whole number of pixels on all four sides, so neighbouring
 * cells end up two spacings apart.
 */
package com.alrirel.wallpaper.hd2019;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Spacing, given in dp, around each grid cell. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // Converted once, with this context's density: 2 dp at density 1.5 gives 3 px; 1.5 dp at
        // density 1 rounds to 2.
        spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
