package com.garnelin.easyswitch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Use only for content that does not overlap itself, or fading blends it wrongly.
 */
public class AlphaOptimizedBackgroundView extends FrameLayout{

	public AlphaOptimizedBackgroundView(Context context, AttributeSet attrs) {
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
