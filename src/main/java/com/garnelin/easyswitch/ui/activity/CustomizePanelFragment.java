/*
 * Shows the floating-panel preferences with a grid of panel backgrounds placed above them as a
 * list header. It also fills the icon-theme list with the bundled themes plus installed icon
 * packs. Backgrounds are read on a background thread into the backgrounds field and copied into
 * the adapter by refreshAdapter() on the UI thread. Picking a user image as background also
 * decodes its file, blends it into one color and stores whether that color is dark. New images are
 * picked, cropped to the screen's portrait aspect into app storage and added as user backgrounds.
 * Long-pressing a removable background deletes it after a confirmation.
 */
package com.garnelin.easyswitch.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.garnelin.easyswitch.theme.DisplayState;
import com.garnelin.easyswitch.theme.PanelTriggerModes;
import com.garnelin.easyswitch.theme.ThemeItem;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomizePanelFragment extends PreferenceFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private GridView gridView;
    private CustomizePanelFragment.BackgroundAdapter panelAdapter;
    private AsyncTask<Void, Void, Void> loadTask; 
    private List<ThemeItem> backgrounds = new ArrayList<ThemeItem>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.floating_panel_ui);

        // Entries and values are built as two lists kept in step. The fixed themes come first from
        // the resource arrays, then one label/value pair per icon pack, so index i of each list
        // names the same theme.
        final ListPreference themesListPreference = (ListPreference) findPreference("pref_icon_theme");
        final List<String> entries = new ArrayList<String>();
        final List<String> entryValues = new ArrayList<String>();
        entries.addAll(Arrays.asList(getResources().getStringArray(R.array.icon_themes)));
        entryValues.addAll(Arrays.asList(getResources().getStringArray(R.array.icon_theme_values)));
        for (DisplayState.IconPack iconPack : DisplayState.getInstance(getContext()).getIconPacks(true).values()) {
            entries.add(iconPack.label);
            entryValues.add(iconPack.value);
        }
        themesListPreference.setEntries(entries.toArray(new String[0]));
        themesListPreference.setEntryValues(entryValues.toArray(new String[0]));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        ListView lsList = (ListView) getView().findViewById(android.R.id.list);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vIcons = inflater.inflate(R.layout.choose_icons, lsList, false);
        TextView title = (TextView) vIcons.findViewById(android.R.id.title);
        title.setText(R.string.pref_category_background);
        
        gridView = (GridView) vIcons.findViewById(R.id.icon_grid);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        panelAdapter = new CustomizePanelFragment.BackgroundAdapter(getContext());
        gridView.setAdapter(panelAdapter);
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
        if (gridView.getAdapter().getCount() <= 0)
        {
            // Loads only while the adapter is still empty and when no task exists or the last one
            // finished; a request made while a load runs is dropped.
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
                loadTask = new LoadBackgroundsTask().execute((Void[]) null);
        }

    }
    
	/**
	 * Calculate if a color is dark.
	 */
	private boolean isDarkColor(int color)
	{
		// The red, green and blue weights sum to 1, so brightness ranges from 0 for black to 1 for
		// white.
		double brightness = (0.299 * Color.red(color)
					        + 0.587 * Color.green(color)
					        + 0.114 * Color.blue(color)) / 255;		
		// A color counts as dark when brightness is at most 0.5. Gray 127 gives 0.498, so 1 −
		// 0.498 = 0.502 and it is dark; gray 128 gives 0.502 and is not; pure red gives 0.299 and
		// is dark.
		return (1 - brightness) >= 0.5;
	}
	
	/**
	 * Set the dark background flag from the image's average color
	 * @param filePath
	 */
    private void applyDarkFlag(String filePath)
    {
    	// decodeFile returns null when the file cannot be decoded, and then the stored dark flag
    	// is left as it was.
    	Bitmap background = BitmapFactory.decodeFile(filePath);
    	if (background != null)
    	{
    		SettingsManager.getInstance(getContext())
    			.setPanelBgImageColor(isDarkColor(getAverageColor(background)));
    	}		                            	
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		GridView gridView = (GridView) adapterView;
		if (gridView.getAdapter().isEnabled(position)) {
			
			ThemeItem background = (ThemeItem) gridView.getAdapter().getItem(position);
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			if (background == PanelTriggerModes.ADD_PICTURE)
			{
				ImageCropper.pickImage(getActivity());
			}
			else if (!SettingsManager.getInstance(getActivity()).getPanelBgImage().equals(background.value)) {
				// Reselecting the current background does nothing; any other choice is stored at
				// once.
				SettingsManager.getInstance(getActivity()).setPanelBgImage(background.value);
				// Only removable items get their darkness measured; built-in backgrounds leave the
				// stored flag unchanged.
				if (background.isRemovable())
					applyDarkFlag(background.getPath());
                // Checks the tapped cell; refreshAdapter then redraws all cells, so the old
                // selection clears.
                viewHolder.checkBox.setChecked(true);
				refreshAdapter();
			}
		}
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        GridView gridView = (GridView) adapterView;
        if (gridView.getAdapter().isEnabled(position)) {
            final ThemeItem background = (ThemeItem) gridView.getAdapter().getItem(position);

            // Returning true marks the long press as handled; non-removable items return false.
            if (background.isRemovable()) {
            	((BaseActivity) getActivity())
            		.showConfirmDialog(getString(R.string.delete_confirm), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            // Deletes the stored background and reloads the grid through the
                            // shared task.
                            SettingsManager.getInstance(getContext()).removeUserBackground(background.value);
				            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
				                loadTask = new LoadBackgroundsTask().execute((Void[]) null);						
						}
					});
            	return true;
            }
        }
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A pick result is cropped only on RESULT_OK, while every crop result, whatever its code,
    	// goes to handleCropResult.
    	if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            startCrop(data.getData());
    	} else if (requestCode == Crop.REQUEST_CROP) {
    		handleCropResult(resultCode, data);
    	}
    }
    
    private void startCrop(Uri uri)
    {	
        // elapsedRealtime in the name gives each crop its own file in app storage.
        Uri outUri = Uri.fromFile(new File(getContext().getFilesDir() ,"img" + SystemClock.elapsedRealtime()));

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        
        // The aspect is always the shorter screen side over the longer one, so crops are portrait
        // in either orientation: a 1920x1080 reading gives 1080:1920.
        new ImageCropper(uri)
        		.setOutput(outUri)
        		.setAspect(Math.min(size.x, size.y), Math.max(size.x, size.y))
        		.start(getActivity());
    }

    public static int getAverageColor(Bitmap bitmap)
    {
    	// Scaling to 1x1 with filtering blends the image into one pixel. Its ARGB value is read,
    	// and the temporary bitmap is recycled before returning.
    	Bitmap reduced = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
    	int value =  reduced.getPixel(0, 0);
    	reduced.recycle();
    	return value;
    }
    
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
			// The crop URI is stored as text, and getView later parses it back to load the
			// thumbnail.
			SettingsManager.getInstance(getContext()).addUserBackground(ImageCropper.getResult(result).toString());
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
                loadTask = new LoadBackgroundsTask().execute((Void[]) null);
        }
        else if (resultCode == Crop.RESULT_ERROR)
        {
            // Other result codes, such as a cancel, are ignored.
            Toast.makeText(getActivity(), 
            			ImageCropper.getError(result).getMessage(), 
            			Toast.LENGTH_SHORT).show();
        }
    }     

    /**
     * Loads a list of backgrounds
     */
    private void loadBackgrounds()
    {
        // Runs on the background thread and swaps in a whole new list; the adapter sees it only
        // after refreshAdapter copies it.
        backgrounds = PanelTriggerModes.getBackgrounds(getContext());
    }
    
    /**
     * refresh adapter
     */
    private void refreshAdapter()
    {
    	// Skipped while getActivity() returns null.
    	if (getActivity() != null) {
    		// reload() clears the adapter and re-adds every background, and notifyDataSetChanged
    		// then redraws the grid.
    		panelAdapter.reload();
    		panelAdapter.notifyDataSetChanged();
    	}
    }

    static class ViewHolder {
        public View itemView;
        public ImageView iconView;
        public CheckBox checkBox;
        
        /**
         * Reuses the holder tagged on a recycled view; only a null view is inflated and tagged
         * with a new holder.
         */
        public static ViewHolder create(LayoutInflater inflater, View view, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {

                view = inflater.inflate(R.layout.choose_icons_item, parent, false);
                
                holder = new ViewHolder();
                holder.itemView = view;
                
                holder.iconView = (ImageView) view.findViewById(R.id.app_icon);
                holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);

                view.setTag(holder);
            }
            return holder;
        }
    }
    
    private class BackgroundAdapter extends ArrayAdapter<ThemeItem>{

        private final LayoutInflater inflater;
        private final SettingsManager settings;
        
        public BackgroundAdapter(Context context) {
            super(context, 0);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            settings = SettingsManager.getInstance(context);
        }
        
        public void reload()
        {
        	clear();
        	addAll(backgrounds);
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = ViewHolder.create(inflater, view, parent);
            View itemView = holder.itemView;

            ThemeItem background = getItem(position);

            // Only the cell whose value equals the stored panel background shows the checkbox; the
            // others uncheck and hide it, which also resets recycled views.
            holder.checkBox.setChecked(settings.getPanelBgImage().equals(background.value));
            holder.checkBox.setVisibility(holder.checkBox.isChecked() ? View.VISIBLE : View.GONE);
			// Three built-ins use bundled drawables: the blank background shows the dark one and
			// the default shows the white one. Every other value is a URI loaded through
			// IconLoader.
			if (background == PanelTriggerModes.ADD_PICTURE)
				holder.iconView.setImageResource(R.drawable.ic_add_picture);
			else if (background == PanelTriggerModes.BLANK_BACKGROUND)
			    holder.iconView.setImageResource(R.drawable.background_dark);
            else if (background == PanelTriggerModes.DEFAULT_BACKGROUND)
                holder.iconView.setImageResource(R.drawable.background_white);
            else
                IconLoader.getInstance(getContext())
						  .load(holder.iconView, Uri.parse(background.value));
            
            return itemView;
        }
    }
    
    
	private class LoadBackgroundsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs on background thread
		 */
		@Override
		protected Void doInBackground(Void... params) {
			loadBackgrounds();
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
