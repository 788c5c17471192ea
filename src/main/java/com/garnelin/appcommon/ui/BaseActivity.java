package com.garnelin.appcommon.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;

import com.garnelin.appcommon.R;

/**
 * Activity with the layout's toolbar as its action bar. Up goes back, and results of activities
 * started here reach the fragment in R.id.container.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Granted and denied callbacks of each pending permission request, by request code.
     */
    private final SparseArray<Runnable[]> permissionCallbacks = new SparseArray<>();

    /**
     * A layout without R.id.toolbar leaves the activity without an action bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public void setHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs onGranted at once when the permission is held. Otherwise asks for it, after showing the
     * rationale text when the system says it should be shown, and runs onGranted or onDenied
     * with the answer.
     */
    public void requestPermission(final int requestCode, final String permission, int rationaleResId,
                                  Runnable onGranted, final Runnable onDenied) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted.run();
            return;
        }

        permissionCallbacks.put(requestCode, new Runnable[]{onGranted, onDenied});
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setMessage(rationaleResId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionCallbacks.remove(requestCode);
                            onDenied.run();
                        }
                    })
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Runnable[] callbacks = permissionCallbacks.get(requestCode);
        if (callbacks != null) {
            permissionCallbacks.remove(requestCode);
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            callbacks[granted ? 0 : 1].run();
        }
    }

    /**
     * OK runs onConfirm; Cancel only closes the dialog.
     */
    public void showConfirmDialog(CharSequence message, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Requests started by a fragment carry its index in the upper 16 bits and reach it through
     * super; those started by the activity (image pick and crop) are handed to the fragment in
     * R.id.container here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode >> 16) == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
