/*
 * Supplies AppItem icons to panel item views for the circular list and passes clicks back out.
 * Each holder reports its adapter position to this adapter, which reduces it modulo the item count
 * and forwards it to the listener set through setListener.
 */
package com.garnelin.easyswitch.ui.floating;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AppItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A helper adapter used to assist {@link CircleLayoutManager} with data management.
 */
class CycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CycleView.ItemListener {

	private List<AppItem> items;
	private CycleView.ItemListener listener;

	CycleAdapter() {
		items = new ArrayList<>();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((ItemHolder) holder, position);
	}

	void setItems(Collection<AppItem> items) {
		// Replaces the old contents by copying the given items into the adapter's own list.
		this.items.clear();
		this.items.addAll(items);
	}

	void setListener(CycleView.ItemListener listener) {
		this.listener = listener;
	}

	public ItemHolder createHolder(ViewGroup parent, int viewType) {
		// Inflated without attaching, since RecyclerView adds the view itself; lite mode is then
		// turned on and the adapter becomes the holder's listener.
		PanelItemView item = (PanelItemView) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.panel_item, parent, false);
		item.setLiteMode(true);
		return new ItemHolder(item, this);
	}

	public void bindHolder(ItemHolder holder, final int position) {
		PanelItemView item = (PanelItemView) holder.itemView;
		item.setIcon(items.get(wrapIndex(position)).icon);
		// Storing the AppItem as the view's tag lets code that holds the clicked view read the
		// item.
		item.setTag(items.get(wrapIndex(position)));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	private int wrapIndex(int index) {
		// Example: with 5 items, index 7 maps to 2.
		return index % items.size();
	}

	@Override
	public void onItemClick(View view, int index) {
		// Clicks are dropped while no listener is set.
		if (listener != null) {
			listener.onItemClick(view, wrapIndex(index));
		}
	}

	@Override
	public void onItemLongClick(View view, int index) {
		if (listener != null) {
			listener.onItemLongClick(view, wrapIndex(index));
		}
	}

	static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private CycleView.ItemListener listener;

		ItemHolder(View itemView, CycleView.ItemListener listener) {
			super(itemView);
			this.listener = listener;
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The listener is the adapter, which wraps the adapter position before forwarding.
			listener.onItemClick(view, getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			listener.onItemLongClick(view, getAdapterPosition());
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}
}
