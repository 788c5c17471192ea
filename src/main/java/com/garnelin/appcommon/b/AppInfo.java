package com.garnelin.appcommon.b;

import java.text.Collator;
import java.util.Comparator;

/**
 * An app of a sectioned list, or a header cell of that list (a section letter or an icon).
 */
public class AppInfo {

    /**
     * Most recent first: a larger recency (time inside the recent window) sorts earlier.
     */
    public static final Comparator<AppInfo> RECENCY_COMPARATOR = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo a, AppInfo b) {
            return a.recency > b.recency ? -1 : a.recency < b.recency ? 1 : 0;
        }
    };

    /**
     * By section letter, then by label, so the apps of one letter stay together.
     */
    public static final Comparator<AppInfo> NAME_COMPARATOR = new Comparator<AppInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(AppInfo a, AppInfo b) {
            int result = collator.compare(a.getSection(), b.getSection());
            return result != 0 ? result : collator.compare(a.getLabel(), b.getLabel());
        }
    };

    /** Time inside the recent window in ms; larger means newer. */
    public long recency;

    private String label = "";
    private String headerText;
    private int headerIcon;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * One character: the upper-cased first letter of the label, or "#" when it does not start
     * with a letter.
     */
    public String getSection() {
        char first = label.length() > 0 ? label.charAt(0) : '#';
        return Character.isLetter(first) ? String.valueOf(Character.toUpperCase(first)) : "#";
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    /** The section letter of a text header, or null. */
    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderIcon(int headerIcon) {
        this.headerIcon = headerIcon;
    }

    /** The drawable resource of an icon header, or 0. */
    public int getHeaderIcon() {
        return headerIcon;
    }

    public boolean isHeader() {
        return headerText != null || headerIcon != 0;
    }
}
