/*
 * Stand-in for androidx.recyclerview.widget.LinearLayoutManager (Google's Maven repository only):
 * carries the orientation and reverse flag that the RecyclerView stand-in lays its items out by.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private final boolean reverseLayout;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public boolean getReverseLayout() {
        return reverseLayout;
    }
}
