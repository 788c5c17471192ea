/*
 * Shows a settings screen backed by "pref_main_settings", with a grid of panel icons added as a
 * header above the preference list. Tapping an icon saves its id as the panel icon and refreshes
 * the grid. Tapping the change-icon entry opens an image picker; the picked image goes through a
 * square crop into a new file in app storage and is saved as a custom icon, after which a
 * LoadAppsTask2 reloads the icons. Long-pressing a custom icon opens a confirmation dialog handled
 * by ConfirmDeleteListener. loadTask is shared by every path that starts a load.
 */
package com.garnelin.easyswitch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.crop.ImageCropper;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.preferences.AppPreferences;
import com.garnelin.easyswitch.util.PanelIcon;
import com.garnelin.easyswitch.util.PanelIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomizePanelFragment extends PreferenceFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private GridView gridView;
	/**
	 * Holds the icon list produced by loadApps; each call replaces the whole list.
	 */
	List apps = new ArrayList();
	private CustomizeAdapter adapter;
	/**
	 * The most recently started load task, null before the first load; a new load starts only when
	 * this is null or FINISHED, so loads started from this fragment don't overlap.
	 */
	AsyncTask loadTask;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		a().setSharedPreferencesName("pref_main_settings");
		c(2131099652);
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		
		ListView parentListView = (ListView) p().findViewById(android.R.id.list);
		
		LayoutInflater inflater = (LayoutInflater) h().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with the list as parent but not attached (false), so it gets list layout params
		// and is then attached as a header view.
		View gridLayout = inflater.inflate(2130968609, parentListView, false);
		
		TextView txtCategory = (TextView) gridLayout.findViewById(android.R.id.title);
		txtCategory.setText(2131558478);
		
		gridView = (GridView) gridLayout.findViewById(R.id.iconlist);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		
		adapter = new CustomizeAdapter(this, h());
		gridView.setAdapter(adapter);
		
		// As a header view the grid scrolls together with the preference rows rather than staying
		// fixed above them.
		parentListView.addHeaderView(gridLayout);
	}
	
	@Override
	public void r() {
		super.r();
	}
	
	@Override
	public void q() {
		super.q();
		
		// Loads only while the grid adapter is empty, so running q() again after icons are shown
		// does not reload them.
		if (gridView.getAdapter().getCount() <= 0) {
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadAppsTask2(this).execute(null);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		GridView listView = (GridView) parent;
		
		// Positions the adapter reports as disabled are ignored.
		if (listView.getAdapter().isEnabled(position)) {
			PanelIcon item = (PanelIcon) listView.getAdapter().getItem(position);
			CustomizeViewHolder holder = (CustomizeViewHolder) view.getTag();
			
			// ITEM_CHANGE_ICON is compared by identity, so only that shared instance opens the
			// picker.
			if (item == PanelIcons.ITEM_CHANGE_ICON) {
				ImageCropper.pickImage(i());
			} else if (!AppPreferences.getInstance(i()).getPanelIcon().equals(item.id)) {
				// Reached only when the tapped id differs from the stored one, so tapping the
				// current icon changes nothing; the tapped cell is checked at once, then the whole
				// adapter is refreshed from its items.
				AppPreferences.getInstance(i()).setPanelIcon(item.id);

				holder.checkBox.setChecked(true);
				refreshAdapter();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		GridView listView = (GridView) parent;
		
		if (listView.getAdapter().isEnabled(position)) {
			final PanelIcon item = (PanelIcon) listView.getAdapter().getItem(position);
			
			// Only custom icons react to a long press; for others, and for disabled positions,
			// false leaves the long press unconsumed.
			if (item.isCustom()) {
				((TitledActivity) i()).showConfirmDialog(b(2131558581), new ConfirmDeleteListener(this, item));
				return true;
			}
		}
		return false;
	}

	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		// 9162: an image was picked, 6709: the crop screen returned
		if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
			// Only a successful pick starts a crop; data.getData() is the URI of the picked image.
			beginCrop(data.getData());
		} else if (requestCode == 6709) {
			handleCrop(resultCode, data);
		}
	}

	private void beginCrop(Uri source) {
		// The elapsedRealtime suffix gives each crop its own file, e.g. "img5234871", so a new
		// custom icon does not overwrite an earlier one.
		Uri destination = Uri.fromFile(new File(h().getFilesDir(), "img" + SystemClock.elapsedRealtime()));
		new ImageCropper(source).output(destination).asSquare().start(i());
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			// The crop output URI is stored as a string, then a reload starts unless a load is
			// still running.
			AppPreferences.getInstance(h()).addCustomIcon(ImageCropper.getOutput(result).toString());
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadAppsTask2(this).execute(null);
			}
		} else if (resultCode == 404) {
			// Cropping failed
			Toast.makeText(i(), ImageCropper.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	final void loadApps() {
		// Assigns a fresh list instead of changing the old one in place.
		apps = PanelIcons.loadIcons(h());
	}
	
	final void refreshAdapter()
	{
		// Does nothing when i() returns null, so the adapter is never touched in that case.
		if (i() != null) {
			adapter.refreshItems();
			adapter.notifyDataSetChanged();
		}
	}
}
