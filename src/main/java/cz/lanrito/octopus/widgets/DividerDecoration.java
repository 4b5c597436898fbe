/*
 * RecyclerView decoration that draws a drawable as a horizontal divider under each visible child
 * except the last, spanning the list's width inside its padding.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    /**
     * The themed overload is used from Lollipop on; older releases load the drawable without a
     * theme.
     */
    public DividerDecoration(Context context, int res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDivider = context.getResources().getDrawable(res, context.getTheme());
        } else {
            mDivider = context.getResources().getDrawable(res);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stops one short, so no divider follows the last attached child. No space is reserved
        // through item offsets, so onDrawOver paints over the top of the next item. For example, a
        // 2px drawable under a child whose bottom is at 100, with no margin, covers y 100 to 102.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
