/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout, one row per track. A null
 * playlist counts as empty, so it shows no rows. Each TrackViewHolder passes taps and context-menu
 * requests to the two listeners, along with the row's current adapter position. After swapping in
 * a different playlist, call setPlaylist so the list redraws.
 */
package com.dj.music.micmic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, and marks the current
 * track's row as selected. A tap on a row selects its track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface TrackSelectionListener {
        void onTrackSelected(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final so that setPlaylist can replace it; it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectionListener selectionListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist may differ in size and content.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        // Returns null when there is no playlist; otherwise Playlist.getItem handles out-of-range
        // indexes.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Needs no null check: with no playlist, getItemCount is 0, so no row gets bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Holders are recycled, so the selected state must be set on every bind. Otherwise a
        // reused row would keep its old highlight.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            // The row layout must contain views with the ids text1 and text2. Otherwise these
            // fields are null and onBindViewHolder throws.
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION, which is -1, if the row is being
            // removed. The listener then receives -1.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
