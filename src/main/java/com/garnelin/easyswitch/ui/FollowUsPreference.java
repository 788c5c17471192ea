/*
 * Dialog preference that replaces the usual dialog content with a two-entry list and no positive
 * button; list taps go to FollowUsItemClickListener. A static helper opens a profile through an
 * app URI scheme and falls back to a web URI when that start throws.
 */
package com.garnelin.easyswitch.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class FollowUsPreference extends DialogPreference {

	/**
	 * Filled in initEntries together with entries.
	 */
	String[] values = null;
	private CharSequence[] entries = null;
	
	public FollowUsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initEntries() {
		// Built once per instance, the first time the dialog is prepared.
		if (entries == null) {
			entries = new CharSequence[2];
			entries[0] = getContext().getResources().getString(2131558502);
			entries[1] = getContext().getResources().getString(2131558503);
			
			values = new String[2];
			values[0] = "http://social.example/u/1000000001?is_all=1";
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		initEntries();

		builder.setItems(entries, new FollowUsItemClickListener(this));
		// Removes the positive button, leaving a list tap as the way to act.
		builder.setPositiveButton(null, null);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}
	
	public static void openFacebookPage(Context context) {
		// Any exception from the app-scheme start, e.g. when no activity handles the URI, leads to
		// the web URI; an exception from that second start is not caught.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/1000000001")));
		} catch (Exception e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/u/1000000001")));
		}
	}

}
