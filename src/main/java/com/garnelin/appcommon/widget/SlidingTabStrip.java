/*
 * Draws a colored indicator bar along the bottom edge of the selected child and a full-width
 * border under all children. The owning tab layout passes scroll progress to setScrollPosition,
 * which stores the position and offset and invalidates. onDraw then reads that state and uses the
 * custom colorizer if one is set, or the default one otherwise. While the offset is above zero, it
 * slides the indicator toward the next child and blends the two colors. Setting indicator colors
 * discards any custom colorizer, so whichever setter ran last decides the colors.
 */
package com.garnelin.appcommon.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.garnelin.appcommon.R;

/**
 * A {@link View} which draws an indicator (usually an underline) below the text in it's child
 * views.
 */
class SlidingTabStrip extends LinearLayout {

    /**
     * Sizes are in dips and are scaled by display density in the constructor; for example, 2 dips
     * at density 3.0 gives a 6-pixel indicator.
     */
    private static final byte SELECTED_INDICATOR_THICKNESS_DIPS = 2;
    private static final byte DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
    /**
     * Alpha given to the theme foreground color for the border: 0x26 is 38 of 255, about 15%
     * opacity.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;

    private final int mBorderThickness;
    private final int mBorderColor;
    private final Paint mBorderPaint;
    private final int mIndicatorThickness;
    private final Paint mIndicatorPaint;

    private int mSelectedPosition;
    private float mPositionOffset;

    private SlidingTabLayout.TabColorizer mCustomTabColorizer;
    private final SimpleTabColorizer mDefaultTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout normally skips onDraw when it has no background; clearing this flag makes
        // onDraw run so the indicator and border get painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Passing true makes resolveAttribute follow references, so data holds the resolved value
        // rather than a reference.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int foregroundColor = outValue.data;

        mBorderColor = withAlpha(foregroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);
        // With a default of 0 dips this is 0 pixels, so the border rectangle in onDraw has zero
        // height.
        mBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);

        TypedValue colorIndicator = new TypedValue();
        // The theme's actionBarTextColor becomes the single default indicator color.
        context.getTheme().resolveAttribute(R.attr.actionBarTextColor, colorIndicator, true);
        final int indicatorColor = colorIndicator.data;

        mDefaultTabColorizer = new SimpleTabColorizer();
        mDefaultTabColorizer.setColors(indicatorColor);

        mIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        // No color is set here; onDraw sets it on each pass because it depends on the selected tab
        // and the offset.
        mIndicatorPaint = new Paint();
    }

    /**
     * While non-null this colorizer wins over the default one in onDraw; passing null falls back
     * to the default colors.
     */
    void setCustomColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clears any custom colorizer so these colors take effect. At least one color is needed,
     * because getIndicatorColor takes the position modulo the array length.
     */
    void setIndicatorColors(int... colors) {
        mCustomTabColorizer = null;
        mDefaultTabColorizer.setColors(colors);
        invalidate();
    }

    /**
     * The offset is treated as the fraction scrolled from position toward position + 1, and
     * position must be a valid child index by the next draw.
     */
    void setScrollPosition(int position, float positionOffset) {
        mSelectedPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        final SlidingTabLayout.TabColorizer tabColorizer
                = (mCustomTabColorizer != null) ? mCustomTabColorizer : mDefaultTabColorizer;

        // Draw the selected tab indicator
        if (childCount > 0) {
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(mSelectedPosition);

            // If we're in between two tabs, blend the indicator color between them
            if (mPositionOffset > 0f && mSelectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(mSelectedPosition + 1);
                if (color != nextColor) {
                    // nextColor gets weight mPositionOffset, so at offset 0.25 the result is three
                    // quarters the current tab's color and one quarter the next tab's.
                    color = blendColors(nextColor, color, mPositionOffset);
                }

                // Now shift the offsets of the indicator toward that tab
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Each edge moves linearly: with left 0, a next left of 200 and offset 0.5, left
                // becomes 100; the int cast truncates.
                left = (int) (mPositionOffset * nextTitle.getLeft() +
                        (1.0f - mPositionOffset) * left);
                right = (int) (mPositionOffset * nextTitle.getRight() +
                        (1.0f - mPositionOffset) * right);
            }

            mIndicatorPaint.setColor(color);

            // The indicator covers the bottom mIndicatorThickness pixels and is drawn before the
            // border, so the border paints over it where they overlap.
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }

        // Draw the border
        canvas.drawRect(0, height - mBorderThickness, getWidth(), height, mBorderPaint);
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Red, green and blue are mixed linearly, and Color.rgb makes the result fully opaque.
        // Example: red 255 and 0 at ratio 0.5 give 127.5, truncated to 127.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Simple colorizer that cycles through an array of indicator colors by tab position.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] mIndicatorColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors cycle by position: with three colors, tab 4 uses index 1.
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        void setColors(int... colors) {
            mIndicatorColors = colors;
        }
    }

}
