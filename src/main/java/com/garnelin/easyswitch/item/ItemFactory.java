/*
 * Turns saved specs, ActionItems, package names, components and recent tasks into AppItems by
 * resolving each through the PackageManager. Input that does not resolve to an activity yields
 * null. Each resolved launch intent gets NEW_TASK and RESET_TASK_IF_NEEDED flags. Components in
 * the "eas" pseudo-package with a known class name map instead to four built-in key items. Each of
 * those is built on first request and cached in a static field.
 */
package com.garnelin.easyswitch.item;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.content.ContextCompat;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.ui.activity.AllAppsActivity;

public class ItemFactory {
	/**
	 * The component is resolved first; if the spec also has a source, that result replaces it. The
	 * resolved package is written back into the spec. When nothing resolves, null is returned and
	 * the spec's position is unused.
	 */
	public static AppItem fromSpec(Context context, ItemSpec spec) {
		AppItem item = null;

		if (spec != null) {
			if (spec.getComponentString() != null) {
				item = fromComponent(context, spec.toComponentName());
			}
			if (spec.getSource() != null) {
				item = fromSource(context, spec.getSource());
				if (item != null) {
					spec.setPackageName(item.packageName);
				}
			}
			if (item != null) {
				item.position = spec.position;
			}
		}

		return item;
	}

	public static AppItem fromSource(Context context, ActionItem source) {
		AppItem item = null;

		if (source != null) {
			PackageManager pkgmgr = context.getPackageManager();

			// Works on a copy so the flag change below does not alter the ActionItem's own intent.
			Intent intent = new Intent(source.intent);
			// setFlags replaces, not adds to, any flags the source intent carried.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			ResolveInfo resInfo = pkgmgr.resolveActivity(intent, 0);

			if (resInfo != null) {
				ActivityInfo activity = resInfo.activityInfo;
				// Package and class come from the resolved activity, which can differ from what
				// the source intent names.
				item = new AppItem(activity.packageName, activity.name, source);
				item.intent = intent;
				item.label = source.label;
				item.icon = source.loadIcon(context);
			}
		}

		return item;
	}

	public static AppItem fromPackage(Context context, String packageName) {
		PackageManager pkgmgr = context.getPackageManager();
		// Null for a package without a launcher activity, which makes fromComponent return null.
		Intent intent = pkgmgr.getLaunchIntentForPackage(packageName);
		ComponentName comp = null;

		if (intent != null) {
			comp = intent.getComponent();
		}
		return fromComponent(context, comp);
	}

	public static AppItem fromComponent(Context context, ComponentName comp) {
		AppItem item = null;

		if (comp != null) {
			String pkg = comp.getPackageName();
			// "eas" components stand for the built-in floating keys
			if ("eas".equals(pkg)) {
				String cls = comp.getClassName();
				if ("backkey".equals(cls)) {
					return getBackKey(context);
				}
				if ("homekey".equals(cls)) {
					return getHomeKey(context);
				}
				if ("recentkey".equals(cls)) {
					return getRecentKey(context);
				}
				if ("deleteicon".equals(cls)) {
					return getDeleteIcon(context);
				}
			}

			// An "eas" component with an unrecognized class name falls through to normal
			// resolution here.
			PackageManager pkgmgr = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			ResolveInfo resInfo = pkgmgr.resolveActivity(intent, 0);

			if (resInfo != null) {
				ActivityInfo activity = resInfo.activityInfo;
				// Package is taken from the requested component, but the class from the resolved
				// activity.
				item = new AppItem(comp.getPackageName(), activity.name, null);
				item.intent = intent;
				item.label = activity.loadLabel(pkgmgr);
				item.icon = AppItem.resolveIcon(context, activity);
			}
		}

		return item;
	}

	/**
	 * The all-apps screen of this app as an item.
	 */
	public static AppItem createAllAppsItem(Context context) {
		return fromComponent(context, new ComponentName(context, AllAppsActivity.class));
	}

	public static AppItem fromRecentTask(Context context, ActivityManager.RecentTaskInfo task) {
		AppItem item = null;

		if (task != null) {
			PackageManager pkgmgr = context.getPackageManager();

			Intent intent = new Intent(task.baseIntent);
			// origActivity, when present, overrides whatever component the task's base intent
			// named.
			if (task.origActivity != null) {
				intent.setComponent(task.origActivity);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			ResolveInfo resInfo = pkgmgr.resolveActivity(intent, 0);

			if (resInfo != null) {
				ActivityInfo activity = resInfo.activityInfo;
				item = new AppItem(intent.getComponent().getPackageName(), activity.name, null);
				item.intent = intent;
				item.label = activity.loadLabel(pkgmgr);
				item.icon = AppItem.resolveIcon(context, activity);
				// Kept so callers can tell this item came from a recent task.
				item.recentTask = task;
			}
		}

		return item;
	}

	/**
	 * Filled on first request; the Context of that first call supplies the drawable and label for
	 * every later call.
	 */
	private static AppItem deleteIconItem = null;
	private static AppItem backKeyItem = null;
	private static AppItem homeKeyItem = null;
	private static AppItem recentKeyItem = null;

	public static AppItem getDeleteIcon(Context context) {
		if (deleteIconItem == null) {
			AppItem item = new AppItem("eas", "deleteicon", null);
			item.icon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white);
			item.label = context.getText(R.string.action_totally_hide_icon);
			deleteIconItem = item;
		}
		return deleteIconItem;
	}

	public static AppItem getBackKey(Context context) {
		if (backKeyItem == null) {
			AppItem item = new AppItem("eas", "backkey", null);
			item.icon = ContextCompat.getDrawable(context, R.drawable.ic_floating_back_key);
			// mutate() gives this drawable its own state so alpha 180 of 255 (about 70% opaque)
			// does not change other drawables loaded from the same resource.
			item.icon.mutate().setAlpha(180);
			item.label = context.getText(R.string.action_back_key);
			backKeyItem = item;
		}
		return backKeyItem;
	}

	public static AppItem getHomeKey(Context context) {
		if (homeKeyItem == null) {
			AppItem item = new AppItem("eas", "homekey", null);
			item.icon = ContextCompat.getDrawable(context, R.drawable.ic_floating_home_key);
			item.icon.mutate().setAlpha(180);
			item.label = context.getText(R.string.action_home_key);
			homeKeyItem = item;
		}
		return homeKeyItem;
	}

	public static AppItem getRecentKey(Context context) {
		if (recentKeyItem == null) {
			AppItem item = new AppItem("eas", "recentkey", null);
			item.icon = ContextCompat.getDrawable(context, R.drawable.ic_floating_recent_key);
			item.icon.mutate().setAlpha(180);
			item.label = context.getText(R.string.action_recent_apps);
			recentKeyItem = item;
		}
		return recentKeyItem;
	}
}
