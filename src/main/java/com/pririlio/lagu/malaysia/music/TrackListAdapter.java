/*
 * Binds a Playlist to a RecyclerView: the item count and row contents come straight from the
 * playlist, and its current index and playbackState decide which row is marked. Listeners are
 * attached once per view holder and read the holder's adapter position when the event fires, so
 * recycled rows report their present index. setPlaylist swaps the data and forces a full rebind;
 * addPlaybackItems is a static helper for filling row menus.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per item in item order (adapter position = playlist index).
 * A row shows the title and description; the current track's row is selected and its state view
 * shows the playlist's playback state. A tap calls ItemClickListener.onItemClick and a long press
 * opens a context menu that ContextMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Receives the row's menu to fill and the row's adapter position.
     */
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The playback and download entries of every screen's row menu, in the groups that the
     * screens' onContextItemSelected handles; play item (15) is the same as play (14) and is left out.
     */
    static void addPlaybackItems(ContextMenu menu, int position)
    {
        // The group id selects the action and the item id carries the row position, so a handler
        // reads the position back from getItemId.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Looked up once per holder so binding does not search the view tree again.
         */
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.trackTitle);
            description = (TextView)itemView.findViewById(R.id.trackDescription);
            state = (TextView)itemView.findViewById(R.id.trackState);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The row layout resource; it has to contain TextViews with the ids trackTitle,
     * trackDescription and trackState.
     */
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Replaces the playlist and redraws all rows. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full change notification, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /** The item at position, or null when out of range or without a playlist. */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        // The listener captures the holder rather than the bound position, so it stays correct as
        // rows move.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // getAdapterPosition can be NO_POSITION (-1) while a layout change is pending; the
                // listener receives it as is.
                if (clickListener != null)
                    clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
            {
                // Same as the click path: the position is read when the menu opens, and may be
                // NO_POSITION.
                if (menuListener != null)
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // Only the row at the playlist's current index is selected and shows the state view; every
        // other row hides it with GONE so it takes no space.
        boolean current = playlist != null && playlist.currentIndex() == position;
        // A missing item clears the text instead of leaving a recycled row's old text.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Selection and visibility are set on every bind because holders are reused between rows.
        holder.itemView.setSelected(current);
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        // Text is set only for the current row; hidden rows keep whatever mark they last had.
        if (current)
            holder.state.setText(stateMark(playlist.playbackState));
    }

    private static String stateMark(AudioService.PlaybackState state)
    {
        // Playing, Paused and Preparing each get their own mark; every other PlaybackState value
        // falls to the default mark.
        switch (state) {
            case Playing: return "\u25B6";
            case Paused: return "\u275A\u275A";
            case Preparing: return "\u2026";
            default: return "\u25A0";
        }
    }
}
