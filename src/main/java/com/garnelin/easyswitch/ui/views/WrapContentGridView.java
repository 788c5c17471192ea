/*
 * GridView that, when its height is wrap_content, measures as tall as all its content instead of
 * taking a bounded height.
 */
package com.garnelin.easyswitch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class WrapContentGridView extends GridView{

	public WrapContentGridView(Context context) {
		super(context);
	}

	public WrapContentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapContentGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	 @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 // Only the wrap_content case changes the spec; fixed and match_parent heights pass the
		 // parent's spec through. Integer.MAX_VALUE >> 2 is 536870911, which fits in a
		 // MeasureSpec's size bits, since the top two bits hold the mode.
		 if(getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			 // measure against a very large limit so the grid takes the full height of its content
			 heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		 }
		 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
