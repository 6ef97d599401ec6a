/*
 * Adapts a Playlist to a RecyclerView by inflating the row layout given to the constructor for
 * each holder and filling its title and description from the track at that position. Each holder
 * registers itself as the click and context-menu listener of its row. It passes the row's current
 * adapter position, rather than the position it was bound at, to the two listener interfaces.
 * setPlaylist swaps the playlist that getItem and getItemCount read and redraws every row.
 */
package com.mivorio.dev455392.app938495;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row (the screen's row layout) per track. A tap on a row goes to
 * the TrackClickListener; a long press opens the row's context menu, which the TrackMenuListener fills;
 * the items chosen there reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface TrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final and may be null; getItemCount then reports 0 rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ in every row, so the whole list is redrawn; without this the
        // RecyclerView keeps showing the old tracks.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        // Any position the playlist rejects, and any position while no playlist is set, yields
        // null instead of reaching trackAt.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.trackAt(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's root keep its layout params while
        // RecyclerView attaches the view itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.descriptionView.setText(description);
        // Holders are recycled, so visibility is set on every bind. A null or empty description
        // collapses the view with GONE instead of leaving a blank line under the title.
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Rows can move after binding, so the position is read at tap time. It is NO_POSITION
            // while the row is being removed or a change is not yet laid out, and such taps are
            // dropped, as are all taps when no listener was given.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.onTrackContextMenu(menu, position);
            }
        }
    }
}
