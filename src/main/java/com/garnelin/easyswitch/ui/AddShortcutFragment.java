/*
 * Lists installed activities that handle ACTION_CREATE_SHORTCUT. Tapping one starts it with
 * request code 32515 so it can return a shortcut definition. loadItems appends one ShortcutEntry
 * per such activity to shortcuts, and reloadData refreshes the ShortcutAdapter set up in a. A
 * successful result is parsed by ShortcutTarget.fromIntent and stored through
 * AppPreferences.addShortcut, and k().c() is called after it.
 */
package com.garnelin.easyswitch.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.preferences.AppPreferences;
import com.garnelin.easyswitch.util.ShortcutItem;
import com.garnelin.easyswitch.util.ShortcutTarget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AddShortcutFragment extends AsyncListFragment implements OnItemClickListener {
	
	static final Comparator labelComparator = new AppNameComparator();
	
	/**
	 * loadItems only appends to this list, one entry per matching activity on each call.
	 */
	ArrayList shortcuts = new ArrayList();
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View v = super.a(inflater, container, savedInstanceState);
		getListView().setOnItemClickListener(this);
		
		com.garnelin.easyswitch.ui.ShortcutAdapter adapter = new com.garnelin.easyswitch.ui.ShortcutAdapter(this, i());
		getListView().setAdapter(adapter);
		
		return v;
	}
	
	@Override
	public void q() {
		super.q();
		i().setTitle(R.string.title_add_shortcut);
		((TitledActivity)i()).setHomeAsUpEnabled(true);
	}	
	
	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		super.a(requestCode, resultCode, data);

		switch(requestCode) {
			case 32515:
			{
				// A cancelled result or missing data leaves preferences untouched. A result that
				// fromIntent cannot read (null target) is not stored but still reaches k().c().
				if(resultCode == Activity.RESULT_OK && data != null) {
					ShortcutTarget target = ShortcutTarget.fromIntent(data);
					if(target != null) {
						AppPreferences.getInstance(h()).addShortcut(new ShortcutItem(target));
					}

					k().c();
				}
			} break;
		}
	}
	
	@Override
	protected boolean hasItems() {
		// Emptiness is judged by the adapter's count, not by the shortcuts list.
		return (getListView().getAdapter().getCount() > 0);
	}
	
	@Override
	protected void loadItems() {
		if(i() != null) {
			PackageManager manager = i().getPackageManager();
    		// This intent has no component, so the query returns every activity that declares the
    		// create-shortcut action.
    		Intent launchIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
    	    List<ResolveInfo> activities = h().getPackageManager().queryIntentActivities(launchIntent, 0);

    	    for(int idx=0; idx<activities.size(); idx++) {
    	    	ResolveInfo activityInfo = activities.get(idx);
    	    	ShortcutEntry entry = new ShortcutEntry(this);
    	    	entry.activityInfo = activityInfo.activityInfo;
    	    	entry.label = entry.activityInfo.loadLabel(manager).toString();
    	    	
    	    	ComponentName component = new ComponentName(activityInfo.activityInfo.applicationInfo.packageName, activityInfo.activityInfo.name);
    	    	
    	    	// A fresh intent per entry is needed; reusing one object would leave every entry
    	    	// pointing at the last component set.
    	    	launchIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
    	    	launchIntent.setComponent(component);
    	    	entry.intent = launchIntent;
    	    	
    	    	shortcuts.add(entry);
    	    }
		}
	}
	
	@Override
	protected void reloadData() {
		if(i() != null) {
			com.garnelin.easyswitch.ui.ShortcutAdapter adapter = (ShortcutAdapter) getListView().getAdapter();
			adapter.refresh();
			adapter.notifyDataSetChanged();
		}
	}


	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The adapter must hold ShortcutEntry objects or this cast fails. 32515 is the code that
		// the result handler above checks for.
		ShortcutEntry entry = (ShortcutEntry) ((ListView)parent).getAdapter().getItem(position);
		a(entry.intent, 32515);
	}
}
