/*
 * Feeds a Playlist to a RecyclerView: the row count and each row's content come straight from the
 * playlist, and setPlaylist swaps it and redraws every row. The click and context-menu listeners
 * are attached once per holder when it is created, and they look up the holder's adapter position
 * only when the event fires, so a recycled holder reports the track it shows now. Each bind sets
 * the label and the current-track styling again.
 */
package com.brarolio.laguriofebrianoffline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, the current track marked. A tap plays the row's
 * track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    private final LayoutInflater inflater;
    private final int currentColor;
    private final OnItemClickListener onItemClickListener;
    private final OnCreateContextMenuListener onCreateContextMenuListener;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is never reached without
     * a playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener onItemClickListener,
                           OnCreateContextMenuListener onCreateContextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.currentColor = context.getResources().getColor(R.color.current_track);
        this.onItemClickListener = onItemClickListener;
        this.onCreateContextMenuListener = onCreateContextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the list would keep showing the old playlist's rows; every row is rebound,
        // not only the changed ones.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than at creation because the same holder
                // is bound to different rows as the list scrolls.
                onItemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                onCreateContextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem track = playlist.getItem(position);
        String title = track.title;
        // An untitled track shows its uri: a title of null or "" with uri "a.mp3" shows "a.mp3".
        holder.title.setText(title == null || title.length() == 0 ? track.uri : title);
        boolean current = playlist.isCurrentIndex(position);
        // Typeface and background are both set on every bind, because a recycled holder that once
        // showed the current track would otherwise stay bold and coloured.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }
}
