/*
 * Hosts AllAppsFragment in R.id.activity_root. When started with ACTION_CREATE_SHORTCUT, it
 * instead returns a shortcut that reopens this screen and finishes at once. createLaunchIntent
 * builds the intent that the shortcut stores.
 */
package com.garnelin.easyswitch.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.R;

public class AllAppsActivity extends TitledActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_all_apps);
		String action = (getIntent() != null) ? getIntent().getAction() : null;

		if(Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setShortcutResult(this);
			finish();
		} else if (savedInstanceState == null) {
			f().a()
					.a(R.id.activity_root, new AllAppsFragment())
					.a();
		}
	}
	
	public static Intent createLaunchIntent(Context context) {
		Intent intent = new Intent(context, AllAppsActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		// NEW_TASK lets the shortcut start this activity from outside the app. CLEAR_TOP returns
		// to an existing instance by dropping the activities above it, instead of stacking another
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		return intent;
	}
	
	public void setShortcutResult(Context context) {
		// The launch intent and the icon resource are built from the application context rather
		// than from this activity.
		context = context.getApplicationContext();
		Intent launchIntent = createLaunchIntent(context);
		Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.title_all_apps));
		int iconId = R.drawable.ic_launcher;
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, iconId);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		setResult(RESULT_OK, shortcutIntent);
	}
}
