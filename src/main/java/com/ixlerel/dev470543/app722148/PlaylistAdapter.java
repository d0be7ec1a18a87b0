/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller picks, each showing an
 * item's title and description, with the current index shown bold on a highlight color. The
 * adapter reads the Playlist on every count and bind, so setPlaylist swaps the source and redraws
 * every row. Row holders pass taps and context-menu creation to the two listeners with the row's
 * adapter position, and the listener decides what that position means.
 */
package com.ixlerel.dev470543.app722148;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track's row marked. A tap plays the
 * row's track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Layout resource used for every row; it must contain the views row_title and row_description
     * that the holder looks up.
     */
    private final int rowLayout;
    /**
     * Resolved once in the constructor from the currentTrackBackground color resource, not on each
     * bind.
     */
    private final int currentColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentColor = ContextCompat.getColor(context, R.color.currentTrackBackground);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may have changed, so all rows are rebound instead of comparing the old and new
        // playlists.
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise whatever Playlist.get returns for the position.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is zero, so no bind runs against a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item leaves both texts empty, but the current-row styling still applies.
        AudioItem item = playlist.get(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        // Typeface and background are set in both branches on every bind, because holders are
        // recycled and would otherwise keep an earlier row's highlight.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
            // changing; it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the menu opens, not when the holder was bound.
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
