package com.garnelin.easyswitch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Use only where the drawn content does not overlap itself, or fading shows artifacts.
 */
public class AlphaOptimizedImageButton extends ImageButton {

	public AlphaOptimizedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Lets the framework apply alpha without an offscreen layer.
	 */
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
}
