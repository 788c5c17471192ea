/*
 * Base for lists filled in the background. The layout has a loading view and a content view, and q
 * shows the content at once when hasItems reports data. Otherwise q shows the loading view, arms
 * showListRunnable as the pending action and starts a LoadShortcutsTask unless one is still
 * running. refresh calls the subclass's reloadData, then runs and clears the pending action. r
 * drops the pending action, so a later refresh only reloads data.
 */
package com.garnelin.easyswitch.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.appcommon.adapter.SectionedListAdapter;
import com.garnelin.easyswitch.R;

public abstract class AsyncListFragment extends android.support.v4.app.s {

	final Runnable showListRunnable = new ShowListRunnable(this);
	
	private View rootView;
	private ListView listView;
	private Runnable pendingAction;
	private LayoutInflater inflater;
	private AsyncTask loadTask;
	private View loadingView;
	private View contentView;
	
	protected abstract void loadItems();
	protected abstract void reloadData();
	protected abstract boolean hasItems();
	
	
	void showContent() {
		if(loadingView != null) {
			// Guarded on loadingView only; contentView comes from the same inflated layout.
			loadingView.startAnimation(AnimationUtils.loadAnimation(i(), android.R.anim.fade_out));
			loadingView.setVisibility(View.GONE);

			contentView.startAnimation(AnimationUtils.loadAnimation(i(), android.R.anim.fade_in));
			contentView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = this.inflater.inflate(R.layout.fragment_async_list, container, false);
		loadingView = rootView.findViewById(R.id.content_loading);
		contentView = rootView.findViewById(R.id.content_loaded);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		if(emptyView != null) {
			listView.setEmptyView(emptyView);
		}
		
		return rootView;
	}
	
	
	@Override
	public void r() {
		super.r();
		pendingAction = null;
	}
	
	@Override
	public void q() {
		super.q();
		
		if(hasItems()) {
			contentView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		} else {
			loadingView.setVisibility(View.VISIBLE);

			pendingAction = showListRunnable;
			
			// A pending or running task is not restarted, so repeated q calls during a load share
			// one task.
			if(loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadShortcutsTask(this).execute(null);
			}
		}
	}
	
	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Null when there is no adapter or it is not a SectionedListAdapter, so callers must check.
	 */
	public SectionedListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		
		return (adapter == null) ? null
				: (adapter instanceof SectionedListAdapter) ? (SectionedListAdapter) adapter
						: null;
	}
	
	public void refresh() {
		reloadData();
		// Clearing after the run makes an armed action fire at most once.
		if(pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
}
