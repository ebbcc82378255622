/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller supplies, and forwards
 * taps and context-menu requests to two listeners. Both listeners receive adapter positions, which
 * serve directly as track indexes in the playlist. The playlist may be null, and the list is then
 * empty; setPlaylist swaps it and redraws every row. Each bound row shows the track's title, or
 * its URI when the title is empty, hides an empty description, and is marked activated when it is
 * the playlist's current track.
 */
package com.gardedex.celinedionallsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist in a screen's RecyclerView: a tap selects a track,
 * a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface ItemClickListener
    {
        void onTrackSelected(int trackIndex);
    }

    public interface ContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Null means no rows; it is replaced only through setPlaylist, so each change is announced to
     * the RecyclerView.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context c, final ItemClickListener click, final ContextMenuListener menu,
                           final Playlist p, final int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(c);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = p;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(final Playlist p)
    {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int i)
    {
        return playlist != null ? playlist.getItem(i) : null;
    }

    @Override
    public int getItemCount()
    {
        // Zero rows without a playlist means onBindViewHolder, which reads playlist without a null
        // check, is not called then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // Listeners are set once per holder, not on each bind, and read the position when the
        // event happens, so a recycled or moved row reports its current track.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final int position = holder.getAdapterPosition();
                // NO_POSITION comes while the row is being removed or after a data change before
                // layout has run; the event is dropped then.
                if (position != RecyclerView.NO_POSITION)
                {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info)
            {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                {
                    menuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position)
    {
        final AudioItem item = playlist.getItem(position);
        // An empty title falls back to the URI so the row never shows a blank title.
        holder.title.setText(item.title.isEmpty() ? item.uri : item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // Activated state is set on every bind, so a recycled row does not keep another track's
        // highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * One track row: its title and description.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackViewHolder(final View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
} // class PlaylistAdapter
