package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the support library's RecyclerView: a framework ListView whose rows come from a RecyclerView.Adapter.
 * The adapter is a framework BaseAdapter that creates a ViewHolder for each new row, binds it to the row's
 * position, and reuses the rows that scroll out of sight.
 */
public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;

    private boolean hasFixedSize;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A hint that changes of the rows never change this view's own size. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    /** Lays out the rows: a LinearLayoutManager lists them one below the other. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    /** Holds the view of one row and the position that it was last bound to. */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Gives the rows: how many there are, a new row of a type, and a row bound to a position. */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        private final Map<View, VH> holders = new WeakHashMap<View, VH>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            VH holder = convertView == null ? null : holders.get(convertView);
            if (holder == null || holder.itemViewType != viewType) {
                holder = onCreateViewHolder(parent, viewType);
                holder.itemViewType = viewType;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
