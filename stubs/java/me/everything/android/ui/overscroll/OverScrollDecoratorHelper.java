// Stand-in for overscroll-decor-android's OverScrollDecoratorHelper (not served): the bounce
// effect is decoration only, so setting it up leaves the RecyclerView's own over-scroll as it is.
package me.everything.android.ui.overscroll;

import androidx.recyclerview.widget.RecyclerView;

public class OverScrollDecoratorHelper {
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    public static void setUpOverScroll(RecyclerView recyclerView, int orientation) {
    }
}
