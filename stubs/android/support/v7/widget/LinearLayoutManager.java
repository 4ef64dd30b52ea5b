package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager: the rows one below the other, as the framework ListView
 * of {@link RecyclerView} lays them out; it reads and sets the list's scroll position.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row that is wholly in sight, or NO_POSITION when no row is laid out. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        int position = recyclerView.getFirstVisiblePosition();
        View first = recyclerView.getChildAt(0);
        if (first.getTop() < recyclerView.getPaddingTop()) {
            position++;
        }
        return position < recyclerView.getCount() ? position : RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}
