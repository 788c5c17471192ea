/*
 * Keeps the app's settings as one process-wide instance, built on the get and set helpers of
 * SettingsBackup and created by the first getInstance call with the application context.
 * Construction runs migrateSettings, a set of one-shot steps, each guarded by a boolean flag that
 * the step clears when it finishes; a completed restore runs them again. When isCachingEnabled is
 * true, values read often are kept in nullable cache fields, and onSettingChanged sets the
 * matching field back to null so the next read goes to storage. Dot positions and favorite order
 * changes are first held in memory and written later through a Handler, which prepareRestore
 * empties before a restore.
 */
package com.garnelin.easyswitch.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

import com.garnelin.appcommon.b.UriFetcher;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.theme.PanelTriggerModes;
import com.garnelin.easyswitch.util.DisplayUtils;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.item.ItemSpec;
import com.garnelin.easyswitch.ui.activity.AllAppsActivity;
import com.garnelin.easyswitch.ui.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsManager extends SettingsBackup {
	/**
	 * Set once under the class lock in getInstance and then returned to every caller.
	 */
	private static SettingsManager INSTANCE = null;

	// Sorts by count, highest first
	private final static Comparator<ItemSpec> ORDER_COMPARATOR = new Comparator<ItemSpec>() {
		@Override
		public int compare(ItemSpec c1, ItemSpec c2) {
			// Ties return 0, and Collections.sort keeps equal items in their incoming order, so
			// counts 5, 2, 5 come out as 5, 5, 2.
			return c1.count > c2.count ? -1 : (c1.count < c2.count ? 1 : 0);
		}
	};

	// Cached values for performance
	Boolean overlayDialogCache;
	/**
	 * Each cache field stays null until its getter runs with caching on. It then holds the value
	 * it read until onSettingChanged receives its key or null.
	 */
	Boolean indicatorCache;
	Boolean fixedPositionCache;
	String doubleTapActionCache;
	String defaultActionCache;
	String triggerModeCache;
	Set<String> excludedPackagesCache;
	Set<String> immersivePackagesCache;
	Set<String> totallyImmersivePackagesCache;


	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that first
	 * calls getInstance. It carries the delayed savePositionTask and message 2, the batched write
	 * of favorite positions.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 2: apply pending favorite order updates
			if (msg.what == 2) {
				// An empty map skips the read and the write, for example when
				// queueFavoriteOrderUpdate was called with an empty map.
				if (pendingFavoriteOrder.size() == 0) {
					return;
				}

				// Read favorites and create a map
				Set<String> favorites = getStringSet("favorite_launchers", new HashSet<String>());
				Map<String, ItemSpec> favoritesMap = new HashMap<>(favorites.size());

				for (String f : favorites) {
					ItemSpec c = ItemSpec.parse(f);
					// Entries are keyed by ItemSpec.getKey. If two stored strings share a key,
					// only the last one parsed stays in the map, and the rewritten set holds one
					// entry for that key.
					favoritesMap.put(c.getKey(), c);
				}

				// Apply pending updates
				for (String componentNameKey : pendingFavoriteOrder.keySet()) {
					ItemSpec c = favoritesMap.get(componentNameKey);

					// Keys with no stored favorite are skipped, and the clear below drops their
					// positions.
					if (c != null) {
						c.position = pendingFavoriteOrder.get(componentNameKey);
					}
				}

				// Cleared once applied, so the next message starts from an empty batch.
				pendingFavoriteOrder.clear();

				// Save new map
				Set<String> newFavoritesSet = new HashSet<>();

				for (ItemSpec c : favoritesMap.values()) {
					newFavoritesSet.add(c.toString());
				}

				// Each spec is serialized again with toString, and the whole favorites set is
				// replaced in a single setStringSet call.
				setStringSet("favorite_launchers", newFavoritesSet);
			}
		}
	};

	/**
	 * Double-checked creation. The unlocked test skips the lock once the instance exists, and the
	 * second test inside the lock stops two threads that both saw null from building two
	 * instances. Only the application context is kept, whatever context the caller passes.
	 */
	public static SettingsManager getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (SettingsManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new SettingsManager(context.getApplicationContext());
				}
			}
		}

		return INSTANCE;
	}

	private SettingsManager(Context context) {
		// Instance field initializers, including the action and trigger strings at the end of the
		// class, run after this call returns and before migrateSettings, so the migration can
		// compare against them.
		super(context, true, "eas_settings_backup");

		migrateSettings();
	}

	/**
	 * Each step checks its own flag and sets it to false when done, so a later start skips it. A
	 * step that leaves its flag set tries again on the next migration.
	 */
	private void migrateSettings() {
		// The default is true, so a fresh install runs this step. It adds to the excluded set the
		// package of the activity that resolves the home intent, plus the system settings package.
		if (getBoolean("pref_exclude_home", true)) {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);

			ActivityInfo activityInfo = intent.resolveActivityInfo(pm, 0);

			// If no home activity resolves, only the settings package is excluded.
			if (activityInfo != null) {
				addExcludedPackage(activityInfo.packageName);
			}

			addExcludedPackage("com.android.settings");

			// No need to execute this migration again
			setBoolean("pref_exclude_home", false);
		}

		// Sets the panel background alpha to 90, the same value getPanelBgAlpha returns by
		// default.
		if (getBoolean("reset_panel_bgalpha", true)) {
			setInt("pref_panel_bg_alpha", 90);

			// Only the blank background is replaced; any other chosen image is kept.
			if (PanelTriggerModes.BlankBackground.NAME.equals(getPanelBgImage())) {
				setPanelBgImage(PanelTriggerModes.DefaultBackground.NAME);
			}

			setBoolean("reset_panel_bgalpha", false);
		}

		// The default is false, so only a stored true enters here. The flag is cleared only when
		// the default action is previous app; otherwise it stays true and the check repeats on the
		// next migration.
		if (getBoolean("pref_picture_in_picture", false)) {
			// Changed to double tap action
			if (isDefaultPreviousApp()) {
				setString("pref_doubletap_action", actionPreviousAppValue);
				setBoolean("pref_picture_in_picture", false);
			}
		}

		// Add all apps launcher and main activity to favorites
		if (getBoolean("add_allapp_to_favorites", true)) {
			// Both components use this app's own package. flattenToShortString gives the short
			// flattened form that addFavoriteLauncher wraps in an ItemSpec.
			ComponentName allAppsComponent = new ComponentName(context.getPackageName(), AllAppsActivity.class.getName());
			ComponentName mainActivityComponent = new ComponentName(context.getPackageName(), MainActivity.class.getName());
			addFavoriteLauncher(allAppsComponent.flattenToShortString());
			addFavoriteLauncher(mainActivityComponent.flattenToShortString());
			setBoolean("add_allapp_to_favorites", false);
		}
	}

	/**
	 * Not called from migrateSettings; callers run it themselves. The flag is cleared only when
	 * AccessibilityHelper returns a non-empty list, so an empty result leaves the step to retry on
	 * the next call.
	 */
	public void addMostUsedToFavorites() {
		// Add most used apps to favorites
		if (getBoolean("add_most_used_to_favorites", true)) {
			PackageManager pm = context.getPackageManager();
			Set<String> excludedPackages = getExcludedPackages();
			List<String> recentApps = AccessibilityHelper.getMostUsedPackages(context);

			if (!recentApps.isEmpty()) {
				for (String packageName : recentApps) {
					// Uses the same excluded set migrateSettings fills, so the home and settings
					// packages added there are never made favorites.
					if (excludedPackages.contains(packageName)) {
						continue;
					}

					Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

					// A package with no launcher activity yields null and is left out. Otherwise
					// its launch component is stored in short flattened form.
					if (launchIntent != null) {
						addFavoriteLauncher(launchIntent.getComponent().flattenToShortString());
					}
				}

				setBoolean("add_most_used_to_favorites", false);
			}
		}
	}

	@Override
	protected void prepareRestore() {
		// Drops every queued message and callback, including a waiting savePositionTask and a
		// favorite-order message, so neither runs against the restored values. Entries already in
		// pendingFavoriteOrder stay in the map and are written with the next queued update.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Restored data may carry migration flags that are still true, so running migrateSettings
	 * again applies those steps to it.
	 */
	@Override
	protected void onRestoreComplete() {
		// We changed some settings, migrate them
		migrateSettings();
	}

	/**
	 * A null key clears every cache and the in-memory dot positions, while a named key clears only
	 * its matching cache. Keys with no cache, such as pref_swipe_up_action, need nothing here
	 * because their getters read storage on every call.
	 */
	@Override
	public void onSettingChanged(String key) {
		// Clear cache
		if (key == null || key.equals("excluded_packages")) {
			excludedPackagesCache = null;
		}

		if (key == null || key.equals("pref_default_action")) {
			defaultActionCache = null;
		}

		if (key == null || key.equals("pref_doubletap_action")) {
			doubleTapActionCache = null;
		}

		if (key == null || key.equals("pref_panel_trigger_mode")) {
			triggerModeCache = null;
		}
		
		if (key == null || key.equals("pref_fixed_position")) {
			fixedPositionCache = null;
		}

		if (key == null || key.equals("pref_show_indicator_while_hiding")) {
			indicatorCache = null;
		}

		if (key == null || key.equals("immersive_packages")) {
			immersivePackagesCache = null;
		}

		if (key == null || key.equals("totally_immersive_packages")) {
			totallyImmersivePackagesCache = null;
		}

		if (key == null || key.equals("pref_settings_restored")) {
			// Setting all four to -1 makes getDotX and getDotY read the stored positions again
			// instead of values held in memory from before.
			dotX = dotY = dotLandscapeX = dotLandscapeY = -1;
		}

		if (key == null || key.equals("show_screen_overlay_dialog")) {
			overlayDialogCache = null;
		}
	}

	public boolean isStartStopEnabled() {
		return getBoolean("pref_start_stop", true);
	}

	public boolean isAccessibilityEnabled() {
		return getBoolean("pref_accessibility_enabled", false);
	}

	public void setAccessibilityEnabled(boolean enabled) {
		setBoolean("pref_accessibility_enabled", enabled);
	}

	public boolean isScreenOverlayDialogShown() {
		// Caches are used only when isCachingEnabled is true. Otherwise every call reads the
		// preferences again.
		if (isCachingEnabled()) {
			if (overlayDialogCache == null) {
				overlayDialogCache = getBoolean("show_screen_overlay_dialog", true);
			}

			return overlayDialogCache;
		} else {
			return getBoolean("show_screen_overlay_dialog", true);
		}
	}

	public void setHomeComponent(String value) {
		setString("pref_home_component", value);
	}

	public String getHomeComponent() {
		String value = getString("pref_home_component", null);

		// Treat an empty value as unset
		if (value != null && value.isEmpty()) {
			value = null;
		}

		return value;
	}

	/**
	 * Returns the stored home component only if it still resolves as a home activity. A missing or
	 * empty setting, an unparseable string, or an activity that no longer resolves each give null.
	 */
	public ComponentName getHomeComponentName() {
		ComponentName homeComponentName = null;
		String homeComp = getHomeComponent();

		if (homeComp != null) {
			homeComponentName = ComponentName.unflattenFromString(homeComp);
		}

		if (homeComponentName != null) {
			PackageManager pm = context.getPackageManager();
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_HOME);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.setComponent(homeComponentName);

			try {
				// With an explicit component set, resolveActivity returns null when that activity
				// is no longer installed.
				ResolveInfo resolveInfo = pm.resolveActivity(launchIntent, 0);
	
				if (resolveInfo == null) {
					homeComponentName = null;
				}
			} catch (ActivityNotFoundException e) {
				homeComponentName = null;
			}
		}
		
		return homeComponentName;
	}

	/**
	 * Takes the same parse-and-resolve path as getHomeComponentName, but returns the resolved
	 * activity's label, or null when any step fails.
	 */
	public CharSequence getHomeLabel() {
		ComponentName homeComponentName = null;
		String homeComp = getHomeComponent();

		if (homeComp != null) {
			homeComponentName = ComponentName.unflattenFromString(homeComp);
		}

		CharSequence appLabel = null;

		if (homeComponentName != null) {
			PackageManager pm = context.getPackageManager();
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_HOME);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.setComponent(homeComponentName);

			try {
				ResolveInfo homeInfo = pm.resolveActivity(launchIntent, 0);
	
				if (homeInfo != null) {
					appLabel = homeInfo.loadLabel(pm);
				}
			} catch (ActivityNotFoundException e) {
			}
		}

		return appLabel;
	}

	/**
	 * The key depends on the default action. With show panel it is pref_default_icon; otherwise
	 * the action value is appended, so each non-panel action keeps its own icon. Changing the
	 * default action therefore changes which stored icon comes back, and a missing key gives the
	 * empty string.
	 */
	public String getDefaultIcon() {
		String icon;
	
		if (isDefaultShowPanel()) {
			icon = getString("pref_default_icon", "");
		} else {
			icon = getString("pref_default_icon" + getDefaultAction(), "");
		}

		// Preloaded icons stored without the assets prefix get it added
		if (icon != null && icon.contains("preloaded_icons") && !icon.contains("assets")) {
			icon = UriFetcher.Scheme.ASSETS.addPrefix(icon);
		}

		return icon;
	}

	/**
	 * Picks the key the same way as getDefaultIcon, so the icon is written for the current default
	 * action.
	 */
	public void setDefaultIcon(String icon) {
		if (isDefaultShowPanel()) {
			setString("pref_default_icon", icon);
		} else {
			setString("pref_default_icon" + getDefaultAction(), icon);
		}
	}

	public boolean isHideFromFullscreen() {
		return getBoolean("pref_hide_from_fullscreen", false);
	}

	public void setHideFromFullscreen(boolean enabled) {
		setBoolean("pref_hide_from_fullscreen", enabled);
	}

	public boolean isTapAllowedWhileHiding() {
		return getBoolean("pref_allow_tap_while_hiding", true);
	}

	public boolean isIndicatorShownWhileHiding() {
		if (isCachingEnabled()) {
			if (indicatorCache == null) {
				indicatorCache = getBoolean("pref_show_indicator_while_hiding", true);
			}

			return indicatorCache;
		} else {
			return getBoolean("pref_show_indicator_while_hiding", true);
		}
	}

	public boolean isLongPressPanelItem() {
		return getBoolean("pref_long_press_panel_item", true);
	}

	public boolean isHapticFeedback() {
		return getBoolean("pref_haptic_feedback", false);
	}

	public boolean isFixedPosition() {
		if (isCachingEnabled()) {
			if (fixedPositionCache == null) {
				fixedPositionCache = getBoolean("pref_fixed_position", false);
			}

			return fixedPositionCache;
		} else {
			return getBoolean("pref_fixed_position", false);
		}
	}

	public boolean isAvoidKeyboard() {
		return getBoolean("pref_avoid_keyboard", true);
	}

	public boolean isIconBackground() {
		return getBoolean("pref_icon_background", true);
	}

	public boolean isPartialIcon() {
		return getBoolean("pref_partial_icon", true);
	}

	public void setSpreadPip(boolean enabled) {
		setBoolean("pref_spread_pip", enabled);
	}

	public boolean isSpreadPip() {
		return getBoolean("pref_spread_pip", true);
	}

	public int getIconSize() {
		return getInt("pref_icon_size", 45);
	}

	public int getIconAlpha() {
		return getInt("pref_icon_alpha", 50);
	}

	public void setPanelBgAlpha(int alpha) {
		setInt("pref_panel_bg_alpha", alpha);
	}

	public int getPanelBgAlpha() {
		return getInt("pref_panel_bg_alpha", 90);
	}

	/**
	 * Defaults to the none action value. The isSwipeDown checks below compare the stored string
	 * with resource values read during construction.
	 */
	public String getSwipeDownAction() {
		return getString("pref_swipe_down_action", actionNoneValue);
	}

	public boolean isSwipeDownNotifications() {
		return getSwipeDownAction().equals(actionShowNotificationsValue);
	}

	public boolean isSwipeDownBack() {
		return getSwipeDownAction().equals(actionBackKeyValue);
	}

	public boolean isSwipeDownHome() {
		return getSwipeDownAction().equals(actionHomeKeyValue);
	}

	public String getSwipeUpAction() {
		return getString("pref_swipe_up_action", actionNoneValue);
	}

	public boolean isSwipeUpNotifications() {
		return getSwipeUpAction().equals(actionShowNotificationsValue);
	}

	public boolean isSwipeUpBack() {
		return getSwipeUpAction().equals(actionBackKeyValue);
	}

	public boolean isSwipeUpHome() {
		return getSwipeUpAction().equals(actionHomeKeyValue);
	}

	/**
	 * Defaults to hide icon, so isLongPressHideIcon is true until the setting is stored.
	 */
	public String getLongPressAction() {
		return getString("pref_longpress_action", actionHideIconValue);
	}

	public boolean isLongPressHideIcon() {
		return getLongPressAction().equals(actionHideIconValue);
	}

	public boolean isLongPressTotallyHideIcon() {
		return getLongPressAction().equals(actionTotallyHideIconValue);
	}

	public boolean isLongPressHome() {
		return getLongPressAction().equals(actionHomeKeyValue);
	}

	/**
	 * The default is the previous-app value, which migrateSettings also writes when it converts
	 * the picture-in-picture flag.
	 */
	public String getDoubleTapAction() {
		if (isCachingEnabled()) {
			if (doubleTapActionCache == null) {
				doubleTapActionCache = getString("pref_doubletap_action", actionPreviousAppValue);
			}

			return doubleTapActionCache;
		} else {
			return getString("pref_doubletap_action", actionPreviousAppValue);
		}
	}

	public boolean isDoubleTapNone() {
		return getDoubleTapAction().equals(actionNoneValue);
	}

	public boolean isDoubleTapPreviousApp() {
		return getDoubleTapAction().equals(actionPreviousAppValue);
	}

	public boolean isDoubleTapRecentApps() {
		return getDoubleTapAction().equals(actionRecentAppsValue);
	}

	public boolean isDoubleTapHome() {
		return getDoubleTapAction().equals(actionHomeKeyValue);
	}

	public boolean isDoubleTapBack() {
		return getDoubleTapAction().equals(actionBackKeyValue);
	}

	/**
	 * Also feeds getDefaultIcon and setDefaultIcon, which build their key from this value.
	 */
	public String getDefaultAction() {
		if (isCachingEnabled()) {
			if (defaultActionCache == null) {
				defaultActionCache = getString("pref_default_action", actionPreviousAppValue);
			}

			return defaultActionCache;
		} else {
			return getString("pref_default_action", actionPreviousAppValue);
		}
	}

	public boolean isDefaultPreviousApp() {
		return getDefaultAction().equals(actionPreviousAppValue);
	}

	public boolean isDefaultShowPanel() {
		return getDefaultAction().equals(actionShowPanelValue);
	}

	public boolean isDefaultRecentApps() {
		return getDefaultAction().equals(actionRecentAppsValue);
	}

	public boolean isDefaultHome() {
		return getDefaultAction().equals(actionHomeKeyValue);
	}

	public boolean isDefaultBack() {
		return getDefaultAction().equals(actionBackKeyValue);
	}

	/**
	 * Defaults to the combined mode. The trigger values compared below are public fields, so
	 * callers can compare against them too.
	 */
	public String getPanelTriggerMode() {
		if (isCachingEnabled()) {
			if (triggerModeCache == null) {
				triggerModeCache = getString("pref_panel_trigger_mode", triggerModeCombinedValue);
			}

			return triggerModeCache;
		} else {
			return getString("pref_panel_trigger_mode", triggerModeCombinedValue);
		}
	}

	public void setPanelTriggerMode(String mode) {
		setString("pref_panel_trigger_mode", mode);
	}

	public boolean isTriggerSmall() {
		return getPanelTriggerMode().equals(triggerModeSmallValue);
	}

	public boolean isTriggerMedium() {
		return getPanelTriggerMode().equals(triggerModeMediumValue);
	}

	public boolean isTriggerCombined() {
		return getPanelTriggerMode().equals(triggerModeCombinedValue);
	}

	public String getIconTheme() {
		return getString("pref_icon_theme", iconThemeOsIconsValue);
	}

	public boolean isAppIconsTheme() {
		return getIconTheme().equals(iconThemeAppIconsValue);
	}

	public boolean isOsIconsTheme() {
		return getIconTheme().equals(iconThemeOsIconsValue);
	}

	public boolean isMergeRecentsFavorites() {
		return getBoolean("pref_merge_recents_favorites", false);
	}

	public boolean isAlwaysHide() {
		return getBoolean("pref_always_hide", false);
	}

	public boolean isPanelOrderByDotPos() {
		return getBoolean("pref_panel_order_by_dot_pos", true);
	}

	/**
	 * Returned by getDotX when neither memory nor storage holds an x for the current orientation.
	 */
	private int getDefaultDotCoordinate() {
		return 10000;
	}

	/**
	 * Held per orientation. A value of -1 means nothing was set this session, so the getters fall
	 * back to storage and savePositionTask skips that value.
	 */
	private int dotX = -1;
	private int dotLandscapeX = -1;
	private int dotY = -1;
	private int dotLandscapeY = -1;
	/**
	 * Held only in memory; nothing in this class stores it.
	 */
	private int dotHeight = 0;

	/**
	 * Reads memory first, then the stored key for the current orientation, then the 10000 default.
	 * A stored -1 also counts as unset.
	 */
	public int getDotX() {
		if (DisplayUtils.isPortrait()) {
			int x = dotX == -1 ? getInt("touch_dot_pos_x", -1) : dotX;
	
			if (x == -1) {
				return getDefaultDotCoordinate();
			}

			return x;
		} else {
			int x = dotLandscapeX == -1 ? getInt("touch_dot_pos_l_x", -1) : dotLandscapeX;
	
			if (x == -1) {
				return getDefaultDotCoordinate();
			}

			return x;
		}
	}

	/**
	 * Uses the same lookup order as getDotX, but falls back to a third of the screen height by
	 * integer division, e.g. a height of 1920 gives 640.
	 */
	public int getDotY() {
		if (DisplayUtils.isPortrait()) {
			int y = dotY == -1 ? getInt("touch_dot_pos_y", -1) : dotY;
	
			if (y == -1) {
				return DisplayUtils.getScreenHeight() / 3;
			}

			return y;
		} else {
			int y = dotLandscapeY == -1 ? getInt("touch_dot_pos_l_y", -1) : dotLandscapeY;
	
			if (y == -1) {
				return DisplayUtils.getScreenHeight() / 3;
			}

			return y;
		}
	}

	/**
	 * Updates only the current orientation's pair in memory and restarts a 10-second timer. A drag
	 * that calls this many times causes one write, 10 seconds after its last call.
	 */
	public void setDotPosition(int x, int y) {
		if (DisplayUtils.isPortrait()) {
			dotX = x;
			dotY = y;
		} else {
			dotLandscapeX = x;
			dotLandscapeY = y;
		}

		// Persist the position after a delay
		handler.removeCallbacks(savePositionTask);
		handler.postDelayed(savePositionTask, 10000);
	}

	final Runnable savePositionTask = new Runnable() {
		public void run() {
			// Only values set in memory are written, so an orientation not moved this session
			// keeps its stored position.
			SharedPreferences.Editor editor = getPrefs().edit();
			if (dotX != -1) editor.putInt("touch_dot_pos_x", dotX);
			if (dotY != -1) editor.putInt("touch_dot_pos_y", dotY);
			if (dotLandscapeX != -1) editor.putInt("touch_dot_pos_l_x", dotLandscapeX);
			if (dotLandscapeY != -1) editor.putInt("touch_dot_pos_l_y", dotLandscapeY);
			editor.apply();
		}
	};

	public void setDotHeight(int dotHeight) {
		this.dotHeight = dotHeight;
	}

	public int getDotHeight() {
		return dotHeight;
	}

	/**
	 * Reads the stored set, changes it and writes it back. Adding a package that is already
	 * present leaves the set unchanged.
	 */
	public void addExcludedPackage(String packageName) {
		Set<String> set = getStringSet("excluded_packages", new HashSet<String>());
		set.add(packageName);
		setStringSet("excluded_packages", set);
	}

	public void removeExcludedPackage(String packageName) {
		Set<String> set = getStringSet("excluded_packages", new HashSet<String>());
		set.remove(packageName);
		setStringSet("excluded_packages", set);
	}

	/**
	 * With caching on, repeated calls return the same set object until onSettingChanged clears
	 * excludedPackagesCache.
	 */
	public Set<String> getExcludedPackages() {
		if (isCachingEnabled()) {
			if (excludedPackagesCache == null) {
				excludedPackagesCache = getStringSet("excluded_packages", new HashSet<String>());
			}

			return excludedPackagesCache;
		} else {
			return getStringSet("excluded_packages", new HashSet<String>());
		}
	}

	/**
	 * Wraps the component string in a new ItemSpec and stores its toString form; addFavorite
	 * stores an existing spec the same way.
	 */
	public void addFavoriteLauncher(String componentName) {
		Set<String> set = getStringSet("favorite_launchers", new HashSet<String>());
		ItemSpec c = new ItemSpec(componentName);
		set.add(c.toString());
		setStringSet("favorite_launchers", set);
	}

	public void addFavorite(ItemSpec c) {
		Set<String> set = getStringSet("favorite_launchers", new HashSet<String>());
		set.add(c.toString());
		setStringSet("favorite_launchers", set);
	}

	/**
	 * Parses each stored string and removes every entry whose key equals componentId, not only the
	 * first. The set is written back even when nothing matched.
	 */
	public void removeFavoriteByComponent(String componentId) {
		Set<String> set = getStringSet("favorite_launchers", new HashSet<String>());
		Iterator<String> iterator = set.iterator();
		ItemSpec c;

		while (iterator.hasNext()) {
			c = ItemSpec.parse(iterator.next());
			if (componentId.equals(c.getKey())) {
				iterator.remove();
			}
		}

		setStringSet("favorite_launchers", set);
	}

	/**
	 * Works like removeFavoriteByComponent but matches on the package name, so every favorite from
	 * that package is removed.
	 */
	public void removeFavoriteByPackage(String packageName) {
		Set<String> set = getStringSet("favorite_launchers", new HashSet<String>());
		Iterator<String> iterator = set.iterator();
		ItemSpec c;

		while (iterator.hasNext()) {
			c = ItemSpec.parse(iterator.next());

			if (packageName.equals(c.getPackageName())) {
				iterator.remove();
			}
		}

		setStringSet("favorite_launchers", set);
	}

	/**
	 * Maps a component key to its new position. queueFavoriteOrderUpdate fills it and the
	 * handler's message 2 empties it.
	 */
	private Map<String, Integer> pendingFavoriteOrder = new HashMap<>();

	/**
	 * A later value for the same key replaces an earlier one. A message is sent only when none is
	 * waiting, so many calls before the handler runs end in one write holding all their positions.
	 */
	public void queueFavoriteOrderUpdate(Map<String, Integer> favoriteOrder) {
		pendingFavoriteOrder.putAll(favoriteOrder);

		if (!handler.hasMessages(2)) {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Returns the keys of the stored favorites as ItemSpec.getKey gives them, the same key that
	 * removeFavoriteByComponent and the handler match on.
	 */
	public Set<String> getFavoritePackages() {
		Set<String> stringSet = getStringSet("favorite_launchers", new HashSet<String>());
		Set<String> result = new HashSet<>(stringSet.size());

		for (String c : stringSet) {
			result.add(ItemSpec.parse(c).getKey());
		}

		return result;
	}

	/**
	 * Each stored string is parsed into a new ItemSpec. Without sort, the list follows the stored
	 * set's iteration order.
	 */
	public List<ItemSpec> getFavorites(boolean sort) {
		Set<String> stringSet = getStringSet("favorite_launchers", new HashSet<String>());
		List<ItemSpec> retList = new ArrayList<>(stringSet.size());

		for (String c : stringSet) {
			retList.add(ItemSpec.parse(c));
		}

		if (sort) {
			Collections.sort(retList, ORDER_COMPARATOR);
		}

		return retList;
	}

	/**
	 * Adding an id that is already present leaves the set unchanged.
	 */
	public void addMoreApp(String id) {
		Set<String> set = getStringSet("pref_more_apps", new HashSet<String>());
		set.add(id);
		setStringSet("pref_more_apps", set);
	}

	/**
	 * Uses the same read, change and write pattern as the excluded set, with its own cache in
	 * getImmersivePackages.
	 */
	public void addImmersivePackage(String packageName) {
		Set<String> set = getStringSet("immersive_packages", new HashSet<String>());
		set.add(packageName);
		setStringSet("immersive_packages", set);
	}

	public void removeImmersivePackage(String packageName) {
		Set<String> set = getStringSet("immersive_packages", new HashSet<String>());
		set.remove(packageName);
		setStringSet("immersive_packages", set);
	}

	public Set<String> getImmersivePackages() {
		if (isCachingEnabled()) {
			if (immersivePackagesCache == null) {
				immersivePackagesCache = getStringSet("immersive_packages", new HashSet<String>());
			}

			return immersivePackagesCache;
		} else {
			return getStringSet("immersive_packages", new HashSet<String>());
		}
	}

	/**
	 * Kept apart from immersive_packages, with its own key and cache.
	 */
	public void addTotallyImmersivePackage(String packageName) {
		Set<String> set = getStringSet("totally_immersive_packages", new HashSet<String>());
		set.add(packageName);
		setStringSet("totally_immersive_packages", set);
	}

	public void removeTotallyImmersivePackage(String packageName) {
		Set<String> set = getStringSet("totally_immersive_packages", new HashSet<String>());
		set.remove(packageName);
		setStringSet("totally_immersive_packages", set);
	}

	public Set<String> getTotallyImmersivePackages() {
		if (isCachingEnabled()) {
			if (totallyImmersivePackagesCache == null) {
				totallyImmersivePackagesCache = getStringSet("totally_immersive_packages", new HashSet<String>());
			}

			return totallyImmersivePackagesCache;
		} else {
			return getStringSet("totally_immersive_packages", new HashSet<String>());
		}
	}

	public void addUserIcon(String uri) {
		Set<String> set = getStringSet("user_icons", new HashSet<String>());
		set.add(uri);
		setStringSet("user_icons", set);
	}

	/**
	 * Removes the uri from the list, deletes its file when the uri uses the file scheme, and
	 * resets the current default icon to the empty string if the removed uri was that icon.
	 */
	public void removeUserIcon(String uri) {
		Set<String> set = getStringSet("user_icons", new HashSet<String>());
		set.remove(uri);
		setStringSet("user_icons", set);

		if (UriFetcher.Scheme.fromUri(uri) == UriFetcher.Scheme.FILE) {
			String path = UriFetcher.Scheme.toFilePath(uri);
			File file = new File(path);

			if (file.exists()) {
				file.delete();
			}
		}

		// getDefaultIcon may add the assets prefix, so the uri is compared against that prefixed
		// form.
		if (uri.equals(getDefaultIcon())) {
			setDefaultIcon("");
		}
	}

	/**
	 * The limit is reached at 20 stored icons: with 19, one more can be added; with 20, none.
	 */
	public boolean isUserIconLimitReached() {
		return getStringSet("user_icons", new HashSet<String>()).size() >= 20;
	}

	public Set<String> getUserIcons() {
		return getStringSet("user_icons", new HashSet<String>());
	}

	public void setPanelBgImageColor(boolean enabled) {
		setBoolean("pref_panel_bg_image_color", enabled);
 	}

	public boolean isPanelBgImageColor() {
		return getBoolean("pref_panel_bg_image_color", false);
	}

	public String getPanelBgImage() {
		return getString("pref_panel_bg_image", PanelTriggerModes.DefaultBackground.NAME);
	}

	public void setPanelBgImage(String background) {
		setString("pref_panel_bg_image", background);
	}

	public void addUserBackground(String uri) {
		Set<String> set = getStringSet("user_background", new HashSet<String>());
		set.add(uri);
		setStringSet("user_background", set);
	}

	/**
	 * Follows the same steps as removeUserIcon, but a removed current background is reset to the
	 * default background instead of to an empty string.
	 */
	public void removeUserBackground(String uri) {
		Set<String> set = getStringSet("user_background", new HashSet<String>());
		set.remove(uri);
		setStringSet("user_background", set);

		if (UriFetcher.Scheme.fromUri(uri) == UriFetcher.Scheme.FILE) {
			String path = UriFetcher.Scheme.toFilePath(uri);
			File file = new File(path);

			if (file.exists()) {
				file.delete();
			}
		}

		// Reset if current background is removed
		if (uri.equals(getPanelBgImage())) {
			setPanelBgImage(PanelTriggerModes.DefaultBackground.NAME);
		}
	}

	/**
	 * Uses the same limit of 20 as the user icons, counted over the stored backgrounds.
	 */
	public boolean isUserBackgroundLimitReached() {
		return getStringSet("user_background", new HashSet<String>()).size() >= 20;
	}

	public Set<String> getUserBackgrounds() {
		return getStringSet("user_background", new HashSet<String>());
	}

	// String values cached for performance
	private final String actionNoneValue = context.getString(R.string.action_none_value);
	private final String actionPreviousAppValue = context.getString(R.string.action_previous_app_value);
	private final String actionShowPanelValue = context.getString(R.string.action_show_panel_value);
	private final String actionRecentAppsValue = context.getString(R.string.action_recent_apps_value);
	private final String actionHomeKeyValue = context.getString(R.string.action_home_key_value);
	private final String actionBackKeyValue = context.getString(R.string.action_back_key_value);
	private final String actionHideIconValue = context.getString(R.string.action_hide_icon_value);
	private final String actionTotallyHideIconValue = context.getString(R.string.action_totally_hide_icon_value);
	private final String actionNavigationKeysValue = context.getString(R.string.action_navigation_keys_value);
	private final String actionShowNotificationsValue = context.getString(R.string.action_show_notificaions_value);
	private final String actionShowMoreAppsValue = context.getString(R.string.action_show_more_apps_value);

	/**
	 * Like the private values above, these run right after the superclass constructor and before
	 * the constructor body, so every value is set before migrateSettings runs.
	 */
	public final String triggerModeSmallValue = context.getString(R.string.trigger_mode_small_value);
	public final String triggerModeMediumValue = context.getString(R.string.trigger_mode_medium_value);
	public final String triggerModeLargeValue = context.getString(R.string.trigger_mode_large_value);
	public final String triggerModeCombinedValue = context.getString(R.string.trigger_mode_combined_value);

	private final String iconThemeAppIconsValue = context.getResources().getString(R.string.icon_theme_app_icons_value);
	private final String iconThemeOsIconsValue = context.getResources().getString(R.string.icon_theme_os_icons_value);

	private final String showLabelForShortcutValue = context.getResources().getString(R.string.show_label_for_shortcut_value);
	private final String showLabelForAllValue = context.getResources().getString(R.string.show_label_for_all_value);
	
}
