package com.garnelin.easyswitch.theme;

import com.garnelin.appcommon.b.UriFetcher;

/**
 * One choice of an icon or background grid: the value stored when it is chosen, and whether the
 * user may remove it.
 */
public class ThemeItem {
	public final String value;
	private final boolean removable;

	public ThemeItem(String value, boolean removable) {
		this.value = value;
		this.removable = removable;
	}

	/** True for images the user added. */
	public boolean isRemovable() {
		return removable;
	}

	/** The file path of a "file://" value, otherwise null. */
	public String getPath() {
		if (UriFetcher.Scheme.fromUri(value) == UriFetcher.Scheme.FILE) {
			return UriFetcher.Scheme.toFilePath(value);
		}
		return null;
	}
}
