/*
 * Reads the Playlist by reference: the item count and each row come from it at bind time, and
 * setPlaylist swaps it and redraws every row. Clicks and context menus reach the two listeners as
 * adapter positions, which the screen turns back into tracks through getItem.
 */
package com.melsatec.top;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track activated. A click plays the
 * track; a long press opens the track's context menu, which the screen fills and handles.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface OnItemClickListener { void onItemClick(int position); }

	public interface OnContextMenuListener { void onCreateItemContextMenu(ContextMenu menu, int position); }

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition may be -1 while the list is changing; getItem then returns null
			// for it.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final OnItemClickListener clickListener;
	private final OnContextMenuListener menuListener;
	private final int layoutResId;
	private Playlist playlist;

	/**
	 * The context is not kept; the row layout must contain row_title and row_description views.
	 */
	AudioListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int layoutResId) {
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layoutResId = layoutResId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, since the old and new playlists are not compared item by item.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		// Positions outside the playlist also give null, through Playlist.getItem.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
		// Reading playlist directly works because getItemCount is 0 with no playlist, so no row is
		// bound then.
		holder.itemView.setActivated(playlist.isCurrent(position));
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
