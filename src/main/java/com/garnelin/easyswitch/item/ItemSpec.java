/*
 * Persisted form of one item: either a flattened component string or an ActionItem parsed from an
 * intent string, plus a position and a count. toString writes "key&position&count", which parse
 * reads back. The package name comes from the component, or is set later by fromSpec for
 * ActionItem specs.
 */
package com.garnelin.easyswitch.item;

import android.content.ComponentName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemSpec {
	public int count;
	public int position;

	private String componentString;
	private ActionItem source;
	private String packageName;

	ItemSpec() {
		componentString = null;
		source = null;
		packageName = null;
		position = -1;
		count = 0;
	}

	public ItemSpec(String componentString) {
		this.componentString = componentString;
		this.source = null;
		// For example "com.example/.Main" gives package "com.example".
		packageName = ComponentName.unflattenFromString(componentString).getPackageName();
		position = -1;
		count = 0;
	}

	public ItemSpec(ActionItem source) {
		this.componentString = null;
		this.source = source;
		packageName = null;
		position = -1;
		count = 0;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getComponentString() {
		return componentString;
	}

	public ComponentName toComponentName() {
		return ComponentName.unflattenFromString(componentString);
	}

	public ActionItem getSource() {
		return source;
	}

	/**
	 * The component string takes precedence over the source; null when neither is set.
	 */
	public String getKey() {
		String key = null;
		if (componentString != null) {
			key = componentString;
		} else if (source != null) {
			key = source.getKey();
		}
		return key;
	}

	@Override
	public String toString() {
		// With neither a component nor a source the key part is empty, e.g. "&-1&0".
		String key = "";
		if (componentString != null) {
			key = componentString;
		} else if (source != null) {
			key = source.getSpecString();
		}
		return key + "&" + position + "&" + count;
	}

	// Format: "<component or intent>&<position>&<count>", or a bare component/intent
	public static ItemSpec parse(String spec) {
		ItemSpec item = null;

		if (spec != null && !spec.isEmpty()) {
			item = new ItemSpec();

			Matcher m = specPattern.matcher(spec);
			// find with a greedy first group splits at the last two '&' fields:
			// "com.example/.Main&3&5" gives component "com.example/.Main", position 3, count 5. A
			// bare string keeps position -1 and count 0.
			if (m.find()) {
				item.componentString = m.group(1);
				// Digit runs beyond int range make parseInt throw NumberFormatException.
				item.position = Integer.parseInt(m.group(2));
				item.count = Integer.parseInt(m.group(3));
			} else {
				item.componentString = spec;
			}

			// Any text containing "intent.launch" is taken as an ActionItem, so componentString is
			// cleared and packageName stays null.
			if (item.componentString != null && item.componentString.contains("intent.launch")) {
				item.source = ActionItem.parseIntent(item.componentString);
				item.componentString = null;
			}

			if (item.componentString != null) {
				ComponentName comp = ComponentName.unflattenFromString(item.componentString);
				item.packageName = comp.getPackageName();
			}
		}

		return item;
	}

	/**
	 * Only position may be negative; count must be unsigned digits.
	 */
	private static final Pattern specPattern = Pattern.compile("(.+)&(-?[0-9]+)&([0-9]+)");
}
