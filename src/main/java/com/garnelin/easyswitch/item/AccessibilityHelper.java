package com.garnelin.easyswitch.item;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.util.Feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Follows the app in front through the service's window-state events, keeps the recent apps and
 * the favourites as AppItems, switches to and launches them, and performs global actions through
 * the connected service.
 */
public class AccessibilityHelper {
	// performGlobalAction needs Jelly Bean
	public static final boolean IS_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean isUsageAccessSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	// From Lollipop on getRecentTasks lists no other apps, so only the service gives the true recents
	public static final boolean isCorrectRecentsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	// The service's window-state events are the only source of the app in front, so no package filter
	// may narrow them
	public static final boolean supportsPackageFilter = true;

	// An app launched from here that comes to the front later than this was held back by the system,
	// as happens for a while after Home
	private static final long STARTING_APP_DELAY = 3000;
	private static final long PENDING_LAUNCH_TIMEOUT = 10000;
	private static final int HISTORY_SIZE = 50;
	private static final int MOST_USED_COUNT = 10;
	private static final long MOST_USED_PERIOD = 7L * 24 * 60 * 60 * 1000;

	public interface ForegroundListener {
		/**
		 * changed is true when another app came to the front, false when the app is the same and only
		 * the items were rebuilt (refreshForeground, excluded packages changed).
		 */
		void onForegroundAppChanged(boolean changed, String lastApp, String currentApp);

		void showStartingAppDelayedDialog();
	}

	private static AccessibilityHelper INSTANCE = null;

	private final Context context;
	private final SettingsManager settings;
	private final List<ForegroundListener> listeners = new ArrayList<>();
	// Packages seen in front, most recent first
	private final LinkedList<String> history = new LinkedList<>();
	// Items of recent packages; null for a package without a launcher activity
	private final Map<String, AppItem> recentItems = new HashMap<>();
	private List<AppItem> favorites;
	private Set<String> excludedPackages;

	private AccessibilityService service;
	private String foregroundPackage;
	private String pendingPackage;
	private long pendingTime;
	private boolean started;

	public static synchronized AccessibilityHelper getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new AccessibilityHelper(context.getApplicationContext());
		}
		return INSTANCE;
	}

	private AccessibilityHelper(Context context) {
		this.context = context;
		settings = SettingsManager.getInstance(context);
	}

	public static boolean isServiceEnabled(Context context) {
		ContentResolver resolver = context.getContentResolver();
		if (Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
			return false;
		}
		String services = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (services != null) {
			ComponentName ours = new ComponentName(context, FloatingViewService.class);
			for (String service : services.split(":")) {
				if (ours.equals(ComponentName.unflattenFromString(service))) {
					return true;
				}
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean hasUsageAccess(Context context) {
		if (!isUsageAccessSupported) {
			return false;
		}
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
		// The default mode leaves it to the permission from Marshmallow on
		if (mode == AppOpsManager.MODE_DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
		}
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * Packages by time in front over the last week, most used first. Empty without usage access.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static List<String> getMostUsedPackages(Context context) {
		final Map<String, Long> usage = new HashMap<>();
		if (isUsageAccessSupported) {
			UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			long now = System.currentTimeMillis();
			List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - MOST_USED_PERIOD, now);
			if (stats != null) {
				for (UsageStats entry : stats) {
					long time = entry.getTotalTimeInForeground();
					if (time > 0) {
						Long sum = usage.get(entry.getPackageName());
						usage.put(entry.getPackageName(), sum == null ? time : sum + time);
					}
				}
			}
		}

		List<String> packages = new ArrayList<>(usage.keySet());
		Collections.sort(packages, new Comparator<String>() {
			@Override
			public int compare(String p1, String p2) {
				return usage.get(p2).compareTo(usage.get(p1));
			}
		});
		return packages.size() > MOST_USED_COUNT ? packages.subList(0, MOST_USED_COUNT) : packages;
	}

	/**
	 * Starts an activity from a service or overlay context, in a new task.
	 */
	public static void startComponent(Context context, ComponentName component) {
		startInNewTask(context, new Intent().setComponent(component));
	}

	public static void openPackageDetails(Context context, String packageName) {
		// The built-in keys have no package to show
		if (!"eas".equals(packageName)) {
			startInNewTask(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", packageName, null)));
		}
	}

	public static void requestUninstall(Context context, String packageName) {
		if (!"eas".equals(packageName)) {
			startInNewTask(context, new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null)));
		}
	}

	private static void startInNewTask(Context context, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {}
	}

	/**
	 * Begins keeping items for the panels. stop() drops them and any launch still awaited.
	 */
	public void start() {
		started = true;
	}

	public void stop() {
		if (started) {
			started = false;
			pendingPackage = null;
			recentItems.clear();
			favorites = null;
		}
	}

	public void addListener(ForegroundListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ForegroundListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The connected service, or null once it is unbound.
	 */
	public void setService(AccessibilityService service) {
		this.service = service;
	}

	/**
	 * One of AccessibilityService.GLOBAL_ACTION_*. False when no service is connected.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public boolean performGlobalAction(int action) {
		return service != null && service.performGlobalAction(action);
	}

	/**
	 * The package of the window that came to the front; null when nothing is known any more.
	 */
	public void setForegroundPackage(String packageName) {
		if (packageName == null) {
			foregroundPackage = null;
			return;
		}

		boolean delayed = false;
		if (pendingPackage != null) {
			long elapsed = SystemClock.uptimeMillis() - pendingTime;
			if (elapsed > PENDING_LAUNCH_TIMEOUT) {
				pendingPackage = null;
			} else if (pendingPackage.equals(packageName)) {
				pendingPackage = null;
				delayed = elapsed > STARTING_APP_DELAY;
			}
		}

		if (!packageName.equals(foregroundPackage)) {
			String lastApp = foregroundPackage;
			foregroundPackage = packageName;
			history.remove(packageName);
			history.addFirst(packageName);
			if (history.size() > HISTORY_SIZE) {
				history.removeLast();
			}
			notifyForegroundChanged(true, lastApp);
		}

		if (delayed) {
			for (ForegroundListener listener : new ArrayList<>(listeners)) {
				listener.showStartingAppDelayedDialog();
			}
		}
	}

	public String getForegroundPackage() {
		return foregroundPackage;
	}

	/**
	 * Rebuilds the items (icons and labels follow the icon theme) and tells the listeners.
	 */
	public void refreshForeground() {
		recentItems.clear();
		favorites = null;
		notifyForegroundChanged(false, foregroundPackage);
	}

	private void notifyForegroundChanged(boolean changed, String lastApp) {
		for (ForegroundListener listener : new ArrayList<>(listeners)) {
			listener.onForegroundAppChanged(changed, lastApp, foregroundPackage);
		}
	}

	/**
	 * The index-th recent app, leaving out the app in front, excluded packages and packages
	 * without a launcher activity: 0 is the previous app. Null past the end.
	 */
	public AppItem getRecentApp(int index) {
		Set<String> excluded = getExcludedPackages();
		int n = 0;
		for (String packageName : history) {
			if (packageName.equals(foregroundPackage) || excluded.contains(packageName)) {
				continue;
			}
			if (!recentItems.containsKey(packageName)) {
				recentItems.put(packageName, ItemFactory.fromPackage(context, packageName));
			}
			AppItem item = recentItems.get(packageName);
			if (item != null) {
				if (n == index) {
					return item;
				}
				n++;
			}
		}
		return null;
	}

	/**
	 * The index-th favourite that still resolves, with its stored position. Null past the end.
	 */
	public AppItem getFavoriteApp(int index) {
		if (favorites == null) {
			favorites = new ArrayList<>();
			for (ItemSpec spec : settings.getFavorites(true)) {
				AppItem item = ItemFactory.fromSpec(context, spec);
				if (item != null) {
					favorites.add(item);
				}
			}
		}
		return index < favorites.size() ? favorites.get(index) : null;
	}

	private Set<String> getExcludedPackages() {
		if (excludedPackages == null) {
			excludedPackages = new HashSet<>(settings.getExcludedPackages());
		}
		return excludedPackages;
	}

	public boolean canSwitchTo(int index) {
		AppItem item = getRecentApp(index);
		return item != null && item.isDisplayable();
	}

	/**
	 * Brings the index-th recent app to the front: 0 the previous app, 1 the one before.
	 */
	public void switchTo(int index) {
		launchItem(getRecentApp(index));
	}

	/**
	 * Starts an app item, or runs a built-in key: back, home, recents or hiding the icon totally.
	 */
	public void launchItem(AppItem item) {
		if (item == null) {
			return;
		}
		if (item.intent != null) {
			try {
				context.startActivity(item.intent);
				pendingPackage = item.packageName;
				pendingTime = SystemClock.uptimeMillis();
			} catch (ActivityNotFoundException | SecurityException e) {
				// The app went away or no longer lets this activity be started
			}
		} else if ("eas".equals(item.packageName)) {
			if ("backkey".equals(item.className)) {
				Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_BACK);
			} else if ("homekey".equals(item.className)) {
				Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_HOME);
			} else if ("recentkey".equals(item.className)) {
				Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_RECENTS);
			} else if ("deleteicon".equals(item.className)) {
				FloatingViewService.launchWithAction(context, "com.garnelin.easyswitch.totally_hide_icon_action");
			}
		}
	}

	public void onFavoritesChanged() {
		favorites = null;
	}

	public void onExcludedPackagesChanged() {
		excludedPackages = null;
		// The previous app may be another one now
		notifyForegroundChanged(false, foregroundPackage);
	}

	public void onPackageAdded(String packageName) {
		// A package known to have no launcher activity may have one now, and favourites may resolve
		recentItems.remove(packageName);
		favorites = null;
	}

	public void onPackageRemoved(String packageName) {
		history.remove(packageName);
		recentItems.remove(packageName);
		favorites = null;
		settings.removeFavoriteByPackage(packageName);
	}
}
