package com.garnelin.easyswitch.item;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;

/**
 * A shortcut favourite: the intent it launches, its label and its icon (a resource of another app
 * or a bitmap handed over with the shortcut).
 */
public class ActionItem {
	/**
	 * Action of the wrapper intent whose URI is the stored form; ItemSpec.parse recognises stored
	 * actions by its "intent.launch".
	 */
	static final String ACTION_LAUNCH = "com.garnelin.easyswitch.intent.launch";

	public Intent intent;
	public String label;

	private Intent.ShortcutIconResource iconResource;
	// PNG of the shortcut's bitmap icon, Base64
	private String iconData;

	private ActionItem(Intent intent, String label) {
		this.intent = intent;
		this.label = label;
	}

	/**
	 * The launch intent's URI. Label and icon are not part of it.
	 */
	public String getKey() {
		return intent.toUri(0);
	}

	/**
	 * URI of a wrapper intent holding the launch intent, label and icon as extras. toUri encodes
	 * the extra values, so the result holds no '&' that ItemSpec could take for its own fields.
	 */
	public String getSpecString() {
		Intent spec = new Intent(ACTION_LAUNCH);
		spec.putExtra("intent", getKey());
		if (label != null) {
			spec.putExtra("label", label);
		}
		if (iconResource != null) {
			spec.putExtra("icon_package", iconResource.packageName);
			spec.putExtra("icon_resource", iconResource.resourceName);
		}
		if (iconData != null) {
			spec.putExtra("icon_bitmap", iconData);
		}
		return spec.toUri(0);
	}

	/**
	 * The stored icon, else the icon of the activity the intent resolves to. Null when neither
	 * can be had.
	 */
	public Drawable loadIcon(Context context) {
		Drawable icon = null;
		PackageManager pkgmgr = context.getPackageManager();

		if (iconData != null) {
			byte[] data = Base64.decode(iconData, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				icon = new BitmapDrawable(context.getResources(), bitmap);
			}
		} else if (iconResource != null) {
			try {
				Resources res = pkgmgr.getResourcesForApplication(iconResource.packageName);
				int id = res.getIdentifier(iconResource.resourceName, null, null);
				if (id != 0) {
					icon = res.getDrawable(id);
				}
			} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {}
		}

		if (icon == null) {
			ResolveInfo resInfo = pkgmgr.resolveActivity(intent, 0);
			if (resInfo != null && resInfo.activityInfo != null) {
				icon = AppItem.resolveIcon(context, resInfo.activityInfo);
			}
		}
		return icon;
	}

	/**
	 * Inverse of getSpecString. Null when the text is no such URI.
	 */
	public static ActionItem parseIntent(String spec) {
		try {
			Intent stored = Intent.parseUri(spec, 0);
			String uri = stored.getStringExtra("intent");
			if (uri == null) {
				return null;
			}
			ActionItem item = new ActionItem(Intent.parseUri(uri, 0), stored.getStringExtra("label"));
			String iconPackage = stored.getStringExtra("icon_package");
			String iconName = stored.getStringExtra("icon_resource");
			if (iconPackage != null && iconName != null) {
				item.iconResource = new Intent.ShortcutIconResource();
				item.iconResource.packageName = iconPackage;
				item.iconResource.resourceName = iconName;
			}
			item.iconData = stored.getStringExtra("icon_bitmap");
			return item;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * From the result of an ACTION_CREATE_SHORTCUT activity. Null when it holds no intent.
	 */
	public static ActionItem fromIntent(Intent data) {
		Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		if (target == null) {
			return null;
		}

		CharSequence name = data.getCharSequenceExtra(Intent.EXTRA_SHORTCUT_NAME);
		ActionItem item = new ActionItem(target, name != null ? name.toString() : "");

		Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		Parcelable resource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		if (bitmap instanceof Bitmap) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((Bitmap) bitmap).compress(Bitmap.CompressFormat.PNG, 100, out);
			item.iconData = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} else if (resource instanceof Intent.ShortcutIconResource) {
			item.iconResource = (Intent.ShortcutIconResource) resource;
		}
		return item;
	}
}
