/*
 * A GridView that, when its layout height is wrap_content, measures against a very large AT_MOST
 * height so it reports the height of all its rows. Any other layout height keeps the parent's
 * measure spec unchanged. The three constructors only pass through to GridView.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class WrapContentGridView extends GridView {

    public WrapContentGridView(Context context) {
        super(context);
    }
    
    public WrapContentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public WrapContentGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a wrap_content height, measure with a large AT_MOST height so all rows are laid out
        int heightAtMost = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST)
                : heightMeasureSpec;

        super.onMeasure(widthMeasureSpec, heightAtMost);
    }
}
