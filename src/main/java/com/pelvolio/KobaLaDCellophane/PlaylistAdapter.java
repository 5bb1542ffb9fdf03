/*
 * Shows one row per track of the current playlist and passes taps and context-menu requests to the
 * listeners with the row's adapter position. Binding reads the playlist for the title and for
 * whether the row is the current track, which is drawn bold on a highlighted background.
 * setPlaylist swaps the list and redraws every row.
 */
package com.pelvolio.KobaLaDCellophane;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title, with the current track marked. A tap plays the row and a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemListener {
		void onItemClick(int position);
	}

	public interface MenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemListener itemListener;
	private final MenuListener menuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemListener itemListener, MenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole set is redrawn, since the new playlist may differ in every row.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		holder.title.setText(item != null ? item.title : "");
		// Both the typeface and the background are set on every bind, because a recycled holder
		// may still carry another row's marking.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : Color.TRANSPARENT);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can return RecyclerView.NO_POSITION while the row is being
			// removed, and the listener receives it as is.
			itemListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
