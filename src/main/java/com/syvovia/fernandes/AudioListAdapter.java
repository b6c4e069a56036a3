/*
 * RecyclerView adapter over a Playlist that may be swapped or absent; rows come from rowLayoutId,
 * which must hold the audio_item_title, audio_item_description and audio_item_state views. Binding
 * reads the track and, for the playlist's current index, its player state, so a state change is
 * shown only once the screen asks the adapter to rebind. Taps go to the ItemClickListener with the
 * adapter position. The context menu is built by the screen's ContextMenuListener first and then
 * filled with the shared cache and playback entries.
 */
package com.syvovia.fernandes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in rows of the layout the screen gives, each with its title, its
 * description and, for the current track, an icon for playing or paused. A tap is passed to the
 * ItemClickListener. A long press opens the row's context menu: the screen's own entries, then the
 * cache and playback entries. The window hands the chosen entry to the activity's
 * onContextItemSelected, with the action as the group id and the position as the item id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    private final int rowLayoutId;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged redraws every row, state icons included, against the new playlist;
     * passing null empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null without a playlist or for a position outside it.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so no row is bound while it is absent.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Relies on RecyclerView binding only positions below getItemCount, so the item is found
        // in the playlist.
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description closes the gap below its
        // title.
        holder.descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        // 0 means no icon; rows that are not current, and states other than Playing, Preparing and
        // Paused, keep it.
        int stateIcon = 0;
        if (playlist.isCurrentIndex(position)) {
            if ((playlist.state == AudioService.PlayerState.Playing) || (playlist.state == AudioService.PlayerState.Preparing)) {
                stateIcon = android.R.drawable.ic_media_play;
            }
            else if (playlist.state == AudioService.PlayerState.Paused) {
                stateIcon = android.R.drawable.ic_media_pause;
            }
        }
        holder.stateView.setImageResource(stateIcon);
        // INVISIBLE keeps the icon's space, so titles line up whether or not a row is current;
        // setImageResource(0) also clears an icon left by a recycled row.
        holder.stateView.setVisibility((stateIcon != 0) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds the entries of groups 11-19 for every track: download and play, download, cancel the
     * download, play, pause or resume, stop, reset progress and empty cache. The screens'
     * handlers check the track and the playback state themselves. Group 15 plays as 14 does in
     * the screens and is not added.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        // When getItem yields null no entries are added, leaving only the screen's own.
        if (getItem(position) == null) {
            return;
        }
        // Every entry has order 0, so they appear in the order added, after the screen's entries.
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause_resume);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        menu.add(19, position, 0, R.string.audio_context_menu_empty_cache);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.audio_item_title);
            descriptionView = view.findViewById(R.id.audio_item_description);
            stateView = view.findViewById(R.id.audio_item_state);
            // The holder itself is the click listener, so each row resolves its position at click
            // time, not at bind time.
            view.setOnClickListener(this);
            // Also makes the row long-clickable; the long press opens the context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position even if items moved since it was
            // bound.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen and addCacheEntries receive the same position, so every entry's item id
            // names the pressed row.
            int position = getAdapterPosition();
            contextMenuListener.onCreateContextMenu(menu, position);
            addCacheEntries(menu, position);
        }
    }
}
