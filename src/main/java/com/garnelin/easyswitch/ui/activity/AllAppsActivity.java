/*
 * Hosts AllAppsFragment, or answers an ACTION_CREATE_SHORTCUT request with a shortcut that points
 * back to this activity. In the shortcut case, putShortcutResult() builds the result from
 * getLaunchIntent(), the All apps name and its icon, and the activity finishes without showing the
 * list.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;

/**
 * List all apps
 */
public class AllAppsActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_no_toolbar);

    // A missing intent gives a null action, which falls through to the fragment branch.
    String action = getIntent() != null ? getIntent().getAction() : null;
    if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
      putShortcutResult(this);
      finish();
    } else if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.container, new AllAppsFragment())
          .commit();
    }
  }

  public static Intent getLaunchIntent(Context c) {
    Intent intent = new Intent(c, AllAppsActivity.class);
    intent.setAction(Intent.ACTION_MAIN);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // With CLEAR_TOP, activities above an existing AllAppsActivity in its task are removed, so no
    // second copy is stacked on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  public void putShortcutResult(Context c) {
    Context applicationContext = c.getApplicationContext();

    Intent launchIntent = getLaunchIntent(applicationContext);
    Intent shortcutResultIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
    shortcutResultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
    shortcutResultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, applicationContext.getString(R.string.all_apps));
    shortcutResultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
        Intent.ShortcutIconResource.fromContext(applicationContext, R.mipmap.ic_allapps));

    setResult(RESULT_OK, shortcutResultIntent);
  }
}
