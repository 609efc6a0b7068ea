package com.mivorio.dev27966.app207444;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist, inflated from the screen's row layout, which shows the title
 * in android.R.id.text1, the description in android.R.id.text2 and, for the current track, its
 * playback state in android.R.id.icon. The row of the current track is marked activated. A tap goes
 * to the ItemClickListener, and a long press opens the row's context menu, which the
 * ItemContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView)row.findViewById(android.R.id.text1);
            descriptionView = (TextView)row.findViewById(android.R.id.text2);
            stateView = (ImageView)row.findViewById(android.R.id.icon);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track of a row, or null for a position outside the playlist.
     */
    public AudioItem getItem(int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutId, parent, false);
        final RowHolder holder = new RowHolder(row);
        // The position is read when the row is used, since a bound row can move.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // The playlist carries the service's playback state, which belongs to its current track.
        AudioService.PlaybackState state = current ? playlist.playbackState : null;
        if (state == AudioService.PlaybackState.Playing) {
            holder.stateView.setImageResource(R.drawable.ic_play_black_24dp);
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            holder.stateView.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else {
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }
}
