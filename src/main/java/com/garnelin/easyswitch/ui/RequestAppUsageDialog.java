/*
 * Dialog fragment kept under the fixed tag "RequestAppUsageDialog": showAppUsageDialog hands any
 * fragment already under that tag to a() before attaching a new instance with the same tag, and
 * dismissAppUsageDialog does the same lookup without adding one. c(Bundle) builds an AlertDialog
 * from app_usage_requirement_label and app_launch_ok, pairing the latter with a
 * RequestAppUsageClickListener that receives this fragment and its host activity.
 */
package com.garnelin.easyswitch.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.garnelin.easyswitch.R;

public class RequestAppUsageDialog extends DialogFragment {

	public static RequestAppUsageDialog newInstance() {
		return new RequestAppUsageDialog();
	}
	
	public static void showAppUsageDialog(FragmentManager fragmentManager) {
		Fragment prev = fragmentManager.a("RequestAppUsageDialog");
	    if(prev != null)
	        ((DialogFragment)prev).a();

	    FragmentTransaction ft = fragmentManager.a();
	    ft.a((String) null);
	    DialogFragment newDialog = newInstance();
	    newDialog.a(ft, "RequestAppUsageDialog");
	}
	
	public static void dismissAppUsageDialog(FragmentManager fragmentManager) {
		// Nothing happens when no fragment holds the tag.
		Fragment prev = fragmentManager.a("RequestAppUsageDialog");
	    if(prev != null)
	        ((DialogFragment)prev).a();
	}
	
	@Override
	public Dialog c(Bundle savedInstanceState) {
		FragmentActivity act = i();
		
	    return new AlertDialog.Builder(act)
	    .b(R.string.app_usage_requirement_label)
	    .a(R.string.app_launch_ok, new RequestAppUsageClickListener(this, act))
	    .b();
	}
}
