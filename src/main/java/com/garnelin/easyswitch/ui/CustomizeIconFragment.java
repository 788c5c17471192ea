/*
 * Icon customization screen: preferences from R.xml.pref_customize_icon, stored in
 * "pref_main_settings", with a header grid of preset icons above them. Tapping an item stores its
 * key as the chosen icon, while the PICK_ICON item starts an image pick instead. A picked image is
 * cropped square into a new file under the files directory; that file's URI is saved as the custom
 * icon and a LoadIconsTask reloads the icons. Long-pressing a custom icon asks for confirmation,
 * and IconDeleteListener handles the answer.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.crop.ImageCrop;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.preferences.AppPreferences;
import com.garnelin.easyswitch.util.IconItem;
import com.garnelin.easyswitch.util.IconRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomizeIconFragment extends PreferenceFragment
		implements OnItemClickListener, OnItemLongClickListener {

	private GridView iconGrid;
	private IconGridAdapter iconAdapter;
	
	AsyncTask loadTask;
	/**
	 * loadIcons replaces this list as a whole rather than changing it in place.
	 */
	List icons = new ArrayList();
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		
		getPreferenceManager().setSharedPreferencesName("pref_main_settings");
		addPreferencesFromResource(R.xml.pref_customize_icon);
	}
	
	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		
		// The grid sits in a header of this list, so it scrolls together with the preferences
		// below it.
		ListView listView = (ListView) p().findViewById(android.R.id.list);
		
		LayoutInflater inflater = (LayoutInflater) h().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.view_section_header, listView, false);
		
		TextView headerText = (TextView)headerView.findViewById(android.R.id.title);
		headerText.setText(R.string.preference_category_presets);
		
		iconGrid = (GridView) headerView.findViewById(R.id.icon_list);
		iconGrid.setOnItemClickListener(this);
		iconGrid.setOnItemLongClickListener(this);
		iconAdapter = new IconGridAdapter(this, h());
		iconGrid.setAdapter(iconAdapter);
		
		listView.addHeaderView(headerView);
	}
	
	@Override
	public void r() {
		super.r();
	}

	@Override
	public void q() {
		super.q();
		
		// Loads only while the grid is empty, and never while an earlier load is still pending or
		// running.
		if(iconGrid.getAdapter().getCount() <= 0) {
			if(loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadIconsTask(this).execute(null);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		GridView gridView = (GridView) parent;
		// Disabled positions are ignored here and in the long-press handler.
		if(gridView.getAdapter().isEnabled(position)) {
			IconItem item = (IconItem) gridView.getAdapter().getItem(position);
			IconViewHolder holder = (IconViewHolder) view.getTag();
			
			if(item == IconRepository.PICK_ICON) {
				ImageCrop.pickImage(i());
			} else if(!AppPreferences.getInstance(i()).getIconKey().equals(item.key)) {
				AppPreferences.getInstance(i()).setIconKey(item.key);
				// The tapped cell is checked at once, and refreshGrid then redraws the grid.
				holder.checkBox.setChecked(true);
				refreshGrid();
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		GridView gridView = (GridView) parent;
		if(gridView.getAdapter().isEnabled(position)) {
			IconItem item = (IconItem) gridView.getAdapter().getItem(position);
			// Only custom icons offer deletion; returning true marks the long press as handled.
			if(item.isCustom()) {
				((TitledActivity)i()).showConfirm(b(R.string.confirm_delete_item), new IconDeleteListener(this, item));
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		// Only a successful pick moves on to cropping, while the crop result is handed on whatever
		// its result code.
		if(requestCode == 9162 && resultCode == Activity.RESULT_OK) {
			cropImage(data.getData());
		} else if(requestCode == 6709) {
			handleCropResult(resultCode, data);
		}
	}
	
	private void cropImage(Uri inputUri) {
		// elapsedRealtime in the name gives each crop its own file, so an earlier custom icon's
		// file is not overwritten.
		Uri output = Uri.fromFile(new File(h().getFilesDir(), "img" + SystemClock.elapsedRealtime()));
		new ImageCrop(inputUri)
				.output(output)
				.asSquare()
				.start(i());
	}

	private void handleCropResult(int resultCode, Intent result) {
		if(resultCode == Activity.RESULT_OK) {
			AppPreferences.getInstance(h())
					.setCustomIcon(ImageCrop.getOutput(result).toString());
			// Reloads so the new custom icon shows up; a load already in progress is left to
			// finish instead.
			if(loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadIconsTask(this).execute(null);
			}
		} else if(resultCode == 404) {
			Toast.makeText(i(), ImageCrop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	final void loadIcons() {
		icons = IconRepository.getIcons(h());
	}

	final void refreshGrid() {
		if(i() != null) {
			iconAdapter.refresh();
			iconAdapter.notifyDataSetChanged();
		}
	}
}
