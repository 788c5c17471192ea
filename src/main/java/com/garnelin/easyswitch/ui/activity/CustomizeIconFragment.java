/*
 * Shows the floating-icon preferences with a grid of choosable icons placed above them as a list
 * header. The icon list is read on a background thread into the icons field, and refreshAdapter()
 * then copies it into the adapter on the UI thread. Tapping an icon stores it as the default icon.
 * The "add picture" tile starts an image pick whose result is cropped to a file in app storage and
 * saved as a user icon. Long-pressing a removable icon deletes it after a confirmation, and both
 * adding and deleting reload the grid through the same task.
 */
package com.garnelin.easyswitch.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.crop.ImageCropper;
import com.garnelin.appcommon.b.IconLoader;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.theme.IconOptions;
import com.garnelin.easyswitch.theme.ThemeItem;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomizeIconFragment extends PreferenceFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private GridView iconGrid;
    private IconAdapter iconAdapter;

    private AsyncTask<Void, Void, Void> loadTask; 
    private List<ThemeItem> icons = new ArrayList<ThemeItem>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Points the preference manager at the "pref_main_settings" file before the XML is
        // inflated, so these preferences read and write there.
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.floating_icon_ui);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        ListView lsList = (ListView) getView().findViewById(android.R.id.list);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is passed as parent only for layout params, since attach is false;
        // addHeaderView below places the grid above the preference rows.
        View vIcons = inflater.inflate(R.layout.choose_icons, lsList, false);
        TextView title = (TextView) vIcons.findViewById(android.R.id.title);
        title.setText(R.string.pref_category_icon);
        
        iconGrid = (GridView) vIcons.findViewById(R.id.icon_grid);
        iconGrid.setOnItemClickListener(this);
        iconGrid.setOnItemLongClickListener(this);
        iconAdapter = new IconAdapter(getContext());
        iconGrid.setAdapter(iconAdapter);
        lsList.addHeaderView(vIcons);

    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
      
        //data are loaded?
        if (iconGrid.getAdapter().getCount() <= 0)
        {
            // An empty adapter means no load has finished yet, so resuming with icons already
            // shown does not reload them. A task starts only when none exists or the last one has
            // finished, so at most one load runs and a request made while one is running is
            // dropped.
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
                loadTask = new LoadIconsTask().execute((Void[]) null);
        }

    }    

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		GridView gridView = (GridView) adapterView;
		// The item and its view holder are read only for enabled positions.
		if (gridView.getAdapter().isEnabled(position)) {
			
			ThemeItem icon = (ThemeItem) gridView.getAdapter().getItem(position);
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			if (icon == IconOptions.ADD_PICTURE)
			{
				ImageCropper.pickImage(getActivity());
			}
			else if (!SettingsManager.getInstance(getActivity()).getDefaultIcon().equals(icon.value)) {
				// Tapping the icon that is already the default does nothing; any other icon is
				// stored as the new default.
				SettingsManager.getInstance(getActivity()).setDefaultIcon(icon.value);
				// Checks the tapped cell at once; refreshAdapter then rebuilds every cell, so the
				// previously checked one is cleared.
				viewHolder.checkBox.setChecked(true);
				refreshAdapter();
			}
		}
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        GridView gridView = (GridView) adapterView;
        if (gridView.getAdapter().isEnabled(position)) {
            final ThemeItem item = (ThemeItem) gridView.getAdapter().getItem(position);

            // Only removable items can be deleted. Returning true marks the long press as handled,
            // and other items return false.
            if (item.isRemovable())
            {
            	((BaseActivity) getActivity())
            		.showConfirmDialog(getString(R.string.delete_confirm), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
				            // Deletes the stored icon and then reloads; the grid keeps showing the
				            // icon until that load finishes.
				            SettingsManager.getInstance(getContext()).removeUserIcon(item.value);
				            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
				                loadTask = new LoadIconsTask().execute((Void[]) null);						
						}
					});
            	return true;
            }
        }
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A pick result is cropped only when the user chose an image, while every crop result,
    	// whatever its code, goes to handleCropResult.
    	if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            startCrop(data.getData());
    	} else if (requestCode == Crop.REQUEST_CROP) {
    		handleCropResult(resultCode, data);
    	}
    }

    private void startCrop(Uri uri)
    {	    	
        // Naming the file after elapsedRealtime gives each crop its own file in app storage, so an
        // earlier user icon is not overwritten.
        Uri outUri = Uri.fromFile(new File(getContext().getFilesDir() ,"img" + SystemClock.elapsedRealtime()));

        new ImageCropper(uri)
        		.setOutput(outUri)
        		.withDefaults()
        		.start(getActivity());
    }
    
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
			// The crop output URI is stored as text, and getView later parses it back with
			// Uri.parse to load the image.
			SettingsManager.getInstance(getContext()).addUserIcon(ImageCropper.getResult(result).toString());
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
                loadTask = new LoadIconsTask().execute((Void[]) null);
        }
        else if (resultCode == Crop.RESULT_ERROR)
        {
            // Result codes other than OK and Crop.RESULT_ERROR, such as a cancel, fall through
            // both branches and are ignored.
            Toast.makeText(getActivity(), 
            			ImageCropper.getError(result).getMessage(), 
            			Toast.LENGTH_SHORT).show();
        }
    }     
    
    /**
     * Loads a list of icons
     */
    private void loadIcons()
    {
    	// Runs on the background thread and replaces the whole list; the adapter sees the new list
    	// only after refreshAdapter() copies it.
    	icons = IconOptions.getIcons(getContext());
    }
    
    /**
     * refresh adapter
     */
    private void refreshAdapter()
    {
    	// Skipped while getActivity() returns null.
    	if (getActivity() != null) {
    		// reload() clears the adapter and re-adds every item from icons, and
    		// notifyDataSetChanged then redraws the grid.
    		iconAdapter.reload();
    		iconAdapter.notifyDataSetChanged();
    	}
    }
    
    static class ViewHolder {
        public View vgChild;
        public ImageView ivIcon;
        public CheckBox checkBox;
        
        /**
         * A recycled view already carries its holder in its tag; only a null view is inflated and
         * tagged with a new holder, so each view and holder stay paired.
         */
        public static ViewHolder create(LayoutInflater inflater, View view, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {

                view = inflater.inflate(R.layout.choose_icons_item, parent, false);
                
                holder = new ViewHolder();
                holder.vgChild = view;
                
                holder.ivIcon = (ImageView) view.findViewById(R.id.app_icon);
                holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);

                view.setTag(holder);
            }
            return holder;
        }
    }
    
    private class IconAdapter extends ArrayAdapter<ThemeItem>{

        private final LayoutInflater inflater;
        private final SettingsManager settings;
        
        public IconAdapter(Context context) {
            super(context, 0);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            settings = SettingsManager.getInstance(context);
        }
        
        public void reload()
        {
        	clear();
        	addAll(icons);
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = ViewHolder.create(inflater, view, parent);
            View vgChild = holder.vgChild;

            ThemeItem item = getItem(position);

            // Only a cell whose value equals the stored default icon shows the checkbox. Every
            // other cell sets it unchecked and hidden, which also resets recycled views.
            holder.checkBox.setChecked(settings.getDefaultIcon().equals(item.value));
            holder.checkBox.setVisibility(holder.checkBox.isChecked() ? View.VISIBLE : View.GONE);
            // The two built-in choices use bundled drawables, while every other item's value is
            // treated as a URI and loaded through IconLoader.
            if (item == IconOptions.NOT_SET)
            	holder.ivIcon.setImageResource(R.drawable.ic_not_set);
            else if (item == IconOptions.ADD_PICTURE)
            	holder.ivIcon.setImageResource(R.drawable.ic_add_picture);
            else
				IconLoader.getInstance(getContext())
				.load(holder.ivIcon, Uri.parse(item.value));
            
            return vgChild;
        }
    }
    
    
	private class LoadIconsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs on background thread
		 */
		@Override
		protected Void doInBackground(Void... params) {
			loadIcons();
			return null;
		}
		
		/**
		 * Runs on UI thread
		 */
		@Override
		protected void onPostExecute(Void result) {
			refreshAdapter();
		}
	}
}
