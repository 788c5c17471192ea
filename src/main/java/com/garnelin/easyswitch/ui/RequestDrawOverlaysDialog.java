/*
 * Dialog fragment kept under the tag "RequestDrawOverlaysDialog": showOverlaysDialog hands any
 * fragment already holding that tag to a(), then attaches a fresh instance with the same tag.
 * c(Bundle) builds an AlertDialog from overlays_requirement_label and app_launch_ok, pairing the
 * latter with a RequestDrawOverlaysClickListener that is given this fragment and its host
 * activity.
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

public class RequestDrawOverlaysDialog extends DialogFragment {

	public static RequestDrawOverlaysDialog newInstance() {
		return new RequestDrawOverlaysDialog();
	}
	
	public static void showOverlaysDialog(FragmentManager fragmentManager) {
		Fragment prev = fragmentManager.a("RequestDrawOverlaysDialog");
	    if(prev != null)
	        ((DialogFragment)prev).a();

	    FragmentTransaction ft = fragmentManager.a();
	    ft.a((String) null);
	    DialogFragment newDialog = newInstance();
	    newDialog.a(ft, "RequestDrawOverlaysDialog");
	}
	
	@Override
	public Dialog c(Bundle savedInstanceState) {
		FragmentActivity act = i();
		
	    return new AlertDialog.Builder(act)
	    .b(R.string.overlays_requirement_label)
	    .a(R.string.app_launch_ok, new RequestDrawOverlaysClickListener(this, act))
	    .b();
	}
}
