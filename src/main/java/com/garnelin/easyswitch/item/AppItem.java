/*
 * Describes one entry the switcher can show: an app activity, or a built-in key in the "eas"
 * pseudo-package, optionally backed by an ActionItem. Identity for equals and hashCode is package
 * plus class only. getFlatKey instead returns the ActionItem's key or a short flattened component.
 * position, icon, label, intent and recentTask are set after construction, in this package by
 * ItemFactory. The static helpers choose an icon by theme settings: a large launcher-density icon,
 * an icon-pack icon, or the activity's own icon, with fallbacks at each step.
 */
package com.garnelin.easyswitch.item;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.garnelin.appcommon.compat.DeviceMemory;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.theme.DisplayState;

public class AppItem {
	public final String packageName;
	public final String className;
	public final ActionItem source;
	/**
	 * Set once in the constructor; for a plain component such as package "com.example.app" and
	 * class "com.example.app.Main" it becomes "com.example.app/.Main".
	 */
	private String flatKey;

	public int position;
	public Drawable icon;
	public CharSequence label;
	public Intent intent;
	public ActivityManager.RecentTaskInfo recentTask;

	AppItem(String packageName, String className, ActionItem source) {
		this.packageName = packageName;
		this.className = className;
		this.source = source;
		// Stays -1 until a caller assigns one; fromSpec copies the spec's position here.
		position = -1;
		if (source != null) {
			flatKey = source.getKey();
		} else {
			flatKey = new ComponentName(packageName, className).flattenToShortString();
		}
	}

	// Built-in key items use the "eas" pseudo-package and carry no intent
	public boolean isDisplayable() {
		return icon != null && (intent != null || "eas".equals(packageName));
	}

	/**
	 * True for the built-in keys, which get an icon but never an intent.
	 */
	public boolean isIconOnly() {
		return intent == null && icon != null;
	}

	@Override
	public int hashCode() {
		// Matches equals by ignoring source, position and intent, so two items for the same
		// activity from different sources are equal and hash alike.
		return packageName.hashCode() + className.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq = (this == obj);

		// The exact class check means a subclass instance never equals an AppItem.
		if (!eq && obj != null && getClass() == obj.getClass()) {
			AppItem o = (AppItem) obj;
			if (packageName.equals(o.packageName) && className.equals(o.className)) {
				eq = true;
			}
		}

		return eq;
	}

	@Override
	public String toString() {
		return packageName + "," + className + "," + position;
	}

	public String getFlatKey() {
		return flatKey;
	}

	/**
	 * A source icon wins; otherwise the intent is resolved again, and if it no longer resolves the
	 * current icon is kept unchanged.
	 */
	public void loadIcon(Context context) {
		if (source != null) {
			icon = source.loadIcon(context);
		} else if (intent != null) {
			ResolveInfo resInfo = context.getPackageManager().resolveActivity(intent, 0);

			if (resInfo != null && resInfo.activityInfo != null) {
				icon = resolveIcon(context, resInfo.activityInfo);
			}
		}
	}

	/**
	 * With the app-icons theme on API 15 or later, the large-density icon is used; on older APIs
	 * that theme falls through to activity.loadIcon. With neither app nor OS theme, the icon pack
	 * selected by getIconTheme is asked by package name. The OS theme, a missing pack or a null
	 * pack icon all end in activity.loadIcon.
	 */
	static Drawable resolveIcon(Context context, ActivityInfo activity) {
		SettingsManager settings = SettingsManager.getInstance(context);
		Drawable drawable = null;
		if (largeIconsSupported && settings.isAppIconsTheme()) {
			drawable = loadActivityIcon(context, activity);
		} else if (!settings.isAppIconsTheme() && !settings.isOsIconsTheme()) {
			DisplayState state = DisplayState.getInstance(context);
			DisplayState.IconPack iconPack = state.getIconPacks(false)
					.get(settings.getIconTheme());
			if (iconPack != null) {
				drawable = iconPack.getIcon(activity.packageName, null);
			}
		}
		if (drawable == null) {
			drawable = activity.loadIcon(context.getPackageManager());
		}
		return drawable;
	}

	/**
	 * An unknown application (the exception is ignored) or an activity with icon resource id 0
	 * both give the system default icon instead.
	 */
	static Drawable loadActivityIcon(Context context, ActivityInfo activity) {
		Resources res = null;
		try {
			PackageManager pkgmgr = context.getPackageManager();
			res = pkgmgr.getResourcesForApplication(activity.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {}

		if (res != null) {
			int iconId = activity.getIconResource();
			if (iconId != 0) {
				return loadDensityIcon(context, res, iconId);
			}
		}

		return loadDefaultIcon(context);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	static Drawable loadDensityIcon(Context context, Resources res, int iconId) {
		Drawable icon = null;
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			icon = DeviceMemory.getDensityDrawable(res, iconId, manager.getLauncherLargeIconDensity());
		} catch (Resources.NotFoundException e) {}

		// Covers both a NotFoundException and a null result from the density lookup.
		if (icon == null) {
			icon = loadDefaultIcon(context);
		}
		return icon;
	}

	/**
	 * Takes the platform's default app icon from system resources, at the same launcher density.
	 */
	static Drawable loadDefaultIcon(Context context) {
		Resources res = Resources.getSystem();
		return loadDensityIcon(context, res, android.R.mipmap.sym_def_app_icon);
	}

	/**
	 * True from API 15 (ICE_CREAM_SANDWICH_MR1) upward.
	 */
	public static final boolean largeIconsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
}
