/*
 * Shows a Playlist in a RecyclerView, one inflated row per track. Each bind reads the playlist
 * again, so setPlaylist followed by a full refresh is how a new list, or one with a new current
 * index, reaches the screen. The click and context-menu hooks are set once per holder when it is
 * created. They pass on the holder's adapter position at the time of the event, and the screen's
 * listeners turn that position into a track.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title and description, and a mark on the current track.
 * A tap goes to the OnItemClickListener; a long press opens the context menu, which the
 * OnContextMenuListener fills for that row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    /**
     * The layout must contain row_title, row_description and row_current, because RowHolder looks
     * them up and onBindViewHolder uses all three without a null check.
     */
    private final int rowLayoutId;
    /**
     * Can be null; the list is then empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the track count and the current index may both differ in the
        // new playlist.
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or outside it.
     */
    public AudioItem getItem(int position)
    {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount()
    {
        // With no playlist the count is 0, so onBindViewHolder is never called and never reaches
        // its unguarded playlist.getCurrentIndex().
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));

        // The holder's position is read when the event comes, as rows move between tracks.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // The position can be RecyclerView.NO_POSITION (-1) while a row is being removed;
                // the listener receives that value unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The listener fills the menu for the row's current position, which is also -1 for
                // a row on its way out.
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // A position the playlist has no item for shows empty text rather than failing.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Only the row whose position equals the current index shows the mark; INVISIBLE keeps its
        // space, so titles line up in every row. With current index 2, only the third row shows
        // it.
        holder.current.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Finds the three views once per inflated row, so a rebind only sets their contents.
     */
    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
        }
    }
}
