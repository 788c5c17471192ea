package com.garnelin.easyswitch.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.appcommon.a.CompositeAdapter;
import com.garnelin.easyswitch.R;

/**
 * Abstract fragment for loading async data
 *
 */
public abstract class AsyncListFragment extends Fragment {

	private View rootView;
	private View loadingContainer;
	private View listContainer;
	private ListView listView;
	private LayoutInflater inflater;

	private AsyncTask<Void, Void, Void> loadTask; 
	private Runnable pendingAction;
	
	/**
	 * Set as the pending action by onResume() and run once by finishLoading(). onPause() clears it, so a load
	 * that finishes after onPause() switches no views.
	 */
	final Runnable showContent = new Runnable() {
		public void run() {
			showContentView();
		}
	};

	void showContentView() {
		// Null until the layout has been inflated, and then there is nothing to switch.
		if (loadingContainer != null)
		{
			loadingContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			loadingContainer.setVisibility(View.GONE);
	
			listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			listContainer.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = this.inflater.inflate(R.layout.loading_list, container, false);
		loadingContainer = rootView.findViewById(R.id.loading_container);
		listContainer = rootView.findViewById(R.id.list_container);
		
	    listView = (ListView) rootView.findViewById(android.R.id.list);
	    TextView vEmpty = (TextView) rootView.findViewById(android.R.id.empty);
		if (vEmpty != null) listView.setEmptyView(vEmpty);
		return rootView;
	}
	
	 @Override 
	 public void onPause() {
	      super.onPause();
	      pendingAction = null;
	 }
	
	@Override
	public void onResume() {
		super.onResume();
		//data are loaded?
		if (hasData())
		{
			// Data are already present, so the views switch at once without the fade.
			listContainer.setVisibility(View.VISIBLE);
			loadingContainer.setVisibility(View.GONE);
		}
		else
		{
			loadingContainer.setVisibility(View.VISIBLE);
			pendingAction = showContent;
			// At most one load runs at a time. If a task is still running it is kept, and its
			// completion runs the pending switch.
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
				loadTask = new LoadTask().execute((Void[]) null);
		}
	}
	
	public ListView getListView()
	{
		return listView;
	}
	
	public CompositeAdapter getCompositeAdapter()
	{
		// Returns null both when there is no adapter and when the adapter is of another type.
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return null;
		if (adapter instanceof CompositeAdapter)
		{
			return (CompositeAdapter) adapter;
		}
		return null;
	}
	
	/**
	 * Load data asynchronously
	 */
	protected abstract void loadData();
	
	/**
	 * Called after data are finished loading
	 */
	protected abstract void onLoaded();
	
	/**
	 * Are data loaded? Will only load if there is no data
	 * @return True if data are ready
	 */
	protected abstract boolean hasData();
	
	/**
	 * This should be called when data are loaded. It will call onLoaded().
	 */
	public void finishLoading()
	{
		// onLoaded() runs before the views switch, so the list is filled when it fades in.
		onLoaded();
		if (pendingAction != null)
		{
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	private class LoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs on background thread
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread, so loadData() must not touch views.
			loadData();
			return null;
		}
		
		/**
		 * Runs on UI thread
		 */
		@Override
		protected void onPostExecute(Void result) {
			finishLoading();
		}
	}
}
