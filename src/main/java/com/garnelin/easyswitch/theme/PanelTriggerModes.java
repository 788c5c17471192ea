package com.garnelin.easyswitch.theme;

import android.content.Context;

import com.garnelin.easyswitch.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The panel backgrounds stored in pref_panel_bg_image: the two built-in ones, the user's images
 * and the item that adds a picture.
 */
public class PanelTriggerModes {

	/** The white background, the default. It is a name only and never loaded as an image. */
	public static class DefaultBackground {
		public static final String NAME = "drawable://background_white";
	}

	/** The dark background. It is a name only and never loaded as an image. */
	public static class BlankBackground {
		public static final String NAME = "drawable://background_dark";
	}

	/** Opens the image picker; its value is never stored. */
	public static final ThemeItem ADD_PICTURE = new ThemeItem(null, false);

	public static final ThemeItem BLANK_BACKGROUND = new ThemeItem(BlankBackground.NAME, false);

	public static final ThemeItem DEFAULT_BACKGROUND = new ThemeItem(DefaultBackground.NAME, false);

	/**
	 * Returns DEFAULT_BACKGROUND, BLANK_BACKGROUND, the user's backgrounds (removable) and
	 * ADD_PICTURE while the user background limit is not reached.
	 */
	public static List<ThemeItem> getBackgrounds(Context context) {
		SettingsManager settings = SettingsManager.getInstance(context);
		List<ThemeItem> backgrounds = new ArrayList<ThemeItem>();
		backgrounds.add(DEFAULT_BACKGROUND);
		backgrounds.add(BLANK_BACKGROUND);

		List<String> userBackgrounds = new ArrayList<String>(settings.getUserBackgrounds());
		Collections.sort(userBackgrounds);
		for (String uri : userBackgrounds) {
			backgrounds.add(new ThemeItem(uri, true));
		}

		if (!settings.isUserBackgroundLimitReached()) {
			backgrounds.add(ADD_PICTURE);
		}
		return backgrounds;
	}
}
