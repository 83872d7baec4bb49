/*
 * Shows the tracks of a Playlist in a RecyclerView, one row per item, built from the row layout
 * passed in. Rows are recycled, so each bind sets the title's bold or normal style and the
 * description's visibility anew. Taps and long presses are turned into item indexes for the two
 * listeners. setPlaylist swaps the list and redraws every row.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a playlist item, from the screen's row layout; the current track's title is bold. A tap
 * goes to the ItemClickListener, a long press opens the context menu that the ContextMenuListener
 * fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		// An out-of-range index or a missing playlist gives null rather than an exception.
		return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is not attached here; RecyclerView adds it itself.
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only reached when getItemCount is above zero, which needs a playlist.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// An empty or null description hides its view, and GONE also removes its space.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// Both ids must exist in every row layout given to the adapter.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed; it is passed on unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
