package com.garnelin.easyswitch.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The installed icon packs, which icon themes (pref_icon_theme) may name besides app and OS icons.
 */
public class DisplayState {
    // Launcher theme actions that icon packs answer to
    private static final String[] ICON_PACK_ACTIONS = {"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme"};

    private static DisplayState INSTANCE = null;

    private final Context context;
    private Map<String, IconPack> iconPacks;
    private boolean refreshNeeded;

    public static synchronized DisplayState getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DisplayState(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private DisplayState(Context context) {
        this.context = context;
    }

    /**
     * Icon packs keyed by their value (the package name). reload, or a refresh asked for since the
     * last scan, looks the installed packs up again; otherwise the last scan is returned.
     */
    public synchronized Map<String, IconPack> getIconPacks(boolean reload) {
        if (iconPacks == null || reload || refreshNeeded) {
            refreshNeeded = false;
            PackageManager pkgmgr = context.getPackageManager();
            Map<String, IconPack> packs = new LinkedHashMap<>();
            for (String action : ICON_PACK_ACTIONS) {
                for (ResolveInfo info : pkgmgr.queryIntentActivities(new Intent(action), 0)) {
                    String packageName = info.activityInfo.packageName;
                    if (!packs.containsKey(packageName)) {
                        packs.put(packageName, new IconPack(context, packageName,
                                info.activityInfo.applicationInfo.loadLabel(pkgmgr).toString()));
                    }
                }
            }
            iconPacks = packs;
        }
        return iconPacks;
    }

    /**
     * Marks the scanned packs and their icons stale, after the icon theme changed.
     */
    public synchronized void setRefreshNeeded(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }

    /**
     * One icon pack. Its appfilter.xml (res/xml or assets) maps "ComponentInfo{package/class}" to a
     * drawable of the pack.
     */
    public static class IconPack {
        public final String label;
        public final String value;

        private final Context context;
        private Resources resources;
        // Flat component → drawable name, and package → its first drawable name
        private Map<String, String> componentIcons;
        private Map<String, String> packageIcons;

        IconPack(Context context, String packageName, String label) {
            this.context = context;
            this.value = packageName;
            this.label = label;
        }

        /**
         * The pack's icon for the component, or for any component of the package when className is
         * null or has none. Null when the pack has no icon for it.
         */
        public synchronized Drawable getIcon(String packageName, String className) {
            if (componentIcons == null) {
                loadFilter();
            }
            String name = null;
            if (className != null) {
                name = componentIcons.get(new ComponentName(packageName, className).flattenToString());
            }
            if (name == null) {
                name = packageIcons.get(packageName);
            }
            if (name != null && resources != null) {
                int id = resources.getIdentifier(name, "drawable", value);
                if (id != 0) {
                    try {
                        return resources.getDrawable(id);
                    } catch (Resources.NotFoundException e) {}
                }
            }
            return null;
        }

        private void loadFilter() {
            componentIcons = new HashMap<>();
            packageIcons = new HashMap<>();
            InputStream in = null;
            try {
                resources = context.getPackageManager().getResourcesForApplication(value);
                XmlPullParser parser;
                int id = resources.getIdentifier("appfilter", "xml", value);
                if (id != 0) {
                    parser = resources.getXml(id);
                } else {
                    in = resources.getAssets().open("appfilter.xml");
                    parser = Xml.newPullParser();
                    parser.setInput(in, "UTF-8");
                }
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        String component = parser.getAttributeValue(null, "component");
                        String drawable = parser.getAttributeValue(null, "drawable");
                        if (component != null && drawable != null
                                && component.startsWith("ComponentInfo{") && component.endsWith("}")) {
                            ComponentName comp = ComponentName.unflattenFromString(
                                    component.substring("ComponentInfo{".length(), component.length() - 1));
                            if (comp != null) {
                                componentIcons.put(comp.flattenToString(), drawable);
                                if (!packageIcons.containsKey(comp.getPackageName())) {
                                    packageIcons.put(comp.getPackageName(), drawable);
                                }
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException e) {
                // A pack that is gone or has no readable filter gives no icons
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
            }
        }
    }
}
