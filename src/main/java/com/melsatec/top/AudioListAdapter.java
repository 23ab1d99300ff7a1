package com.melsatec.top;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: filled in by issue 5
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface OnItemClickListener { void onItemClick(int position); }

	public interface OnContextMenuListener { void onCreateItemContextMenu(ContextMenu menu, int position); }

	static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View view) { super(view); }
	}

	private final int layoutResId;
	private Playlist playlist;

	AudioListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int layoutResId) {
		this.playlist = playlist;
		this.layoutResId = layoutResId;
	}

	void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }
	AudioItem getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) { }

	@Override
	public int getItemCount() { return playlist != null ? playlist.size() : 0; }
}
