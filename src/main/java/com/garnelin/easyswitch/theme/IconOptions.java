package com.garnelin.easyswitch.theme;

import android.content.Context;

import com.garnelin.appcommon.b.UriFetcher;
import com.garnelin.easyswitch.settings.SettingsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The choices of the floating icon grid: not set, the preloaded icons, the user's own icons and
 * the item that adds a picture.
 */
public class IconOptions {
	private static final String PRELOADED_ICONS = "preloaded_icons";

	/** No icon; "" is also the default of SettingsManager.getDefaultIcon(). */
	public static final ThemeItem NOT_SET = new ThemeItem("", false);

	/** Opens the image picker; its value is never stored. */
	public static final ThemeItem ADD_PICTURE = new ThemeItem(null, false);

	/**
	 * Returns NOT_SET, the preloaded icons as "assets://preloaded_icons/...", the user's icons
	 * (removable) and ADD_PICTURE while the user icon limit is not reached. Reads assets and
	 * settings, so it runs off the UI thread.
	 */
	public static List<ThemeItem> getIcons(Context context) {
		SettingsManager settings = SettingsManager.getInstance(context);
		List<ThemeItem> icons = new ArrayList<ThemeItem>();
		icons.add(NOT_SET);

		try {
			String[] names = context.getAssets().list(PRELOADED_ICONS);
			Arrays.sort(names);
			for (String name : names) {
				icons.add(new ThemeItem(UriFetcher.Scheme.ASSETS.addPrefix(PRELOADED_ICONS + "/" + name), false));
			}
		} catch (IOException e) {
		}

		List<String> userIcons = new ArrayList<String>(settings.getUserIcons());
		Collections.sort(userIcons);
		for (String uri : userIcons) {
			icons.add(new ThemeItem(uri, true));
		}

		if (!settings.isUserIconLimitReached()) {
			icons.add(ADD_PICTURE);
		}
		return icons;
	}
}
