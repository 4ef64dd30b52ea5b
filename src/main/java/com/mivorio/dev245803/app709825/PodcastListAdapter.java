package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast's list screen: one row for each episode of the playlist, in the podcast's own row layout,
 * with the episode's title and its state: the playlist's playback state on the current episode's row (which is
 * highlighted) while it is not stopped, else the episode's download or playback state from the cache store. A click on a row opens the episode and a long press builds its context menu, both through the
 * listeners that the list screen implements.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.EpisodeViewHolder> {

    /** Background of the playlist's current episode: a light amber under dark text. */
    private static final int CURRENT_ROW_COLOR = 0xFFFFE082;

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheStore cacheStore;

    public PodcastListAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
            Playlist playlist, CacheStore cacheStore, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The rows read the episodes' states from this store; null when the cache service has gone away. */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final EpisodeViewHolder holder = new EpisodeViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleText.setText(item.title);
        boolean current = playlist.isCurrentIndex(position);
        CacheItem.CacheState state = cacheStore != null ? cacheStore.getType(item.uri) : CacheItem.CacheState.NONE;
        holder.statusText.setText(current && playlist.playbackState != AudioService.PlaybackState.Stopped
                ? playlist.playbackState.name() : state.getLabel(context));
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {

        final TextView titleText;
        final TextView statusText;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
        }
    }
}
