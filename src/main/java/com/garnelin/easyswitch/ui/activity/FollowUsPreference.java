/*
 * Shows a preference dialog listing two follow-us destinations and opens the chosen one with an
 * ACTION_VIEW intent. The list is built lazily the first time the dialog is prepared. Item 1 goes
 * through openFacebookPage, while any other item opens the matching entry of urls. The choice is
 * then reported as a positive click, the dialog closes, and no positive button is shown.
 */
package com.garnelin.easyswitch.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.garnelin.easyswitch.R;

public class FollowUsPreference extends DialogPreference {
    private CharSequence[] entries = null;
    private String[] urls = null;

    public FollowUsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once, since later calls find entries already set. Index 0 gets a web URL; index 1 is
     * handled by openFacebookPage and so reads nothing from urls.
     */
    private void initEntries() {
        if (entries == null) {
            entries = new CharSequence[2];
            entries[0] = getContext().getResources().getString(R.string.pref_follow_us_weibo);
            entries[1] = getContext().getResources().getString(R.string.pref_follow_us_facebook);
            urls = new String[2];
            urls[0] = "http://weibo.com/u/1000000001?is_all=1";
        }
    }

    /**
     * Tries the app-specific profile URI first; if starting that activity throws, the web page is
     * opened in its place.
     */
    public static void openFacebookPage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("fb://profile/1000000002")));
        } catch (Exception e) {
            // Facebook is not installed. Open the browser
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/examplepage")));
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        initEntries();

        builder.setItems(entries, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    openFacebookPage(getContext());
                } else {
                    getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(urls[which])));
                }
                // Choosing an item is reported as a positive result.
                FollowUsPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // no positive button
        builder.setPositiveButton(null, null);
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }
}
