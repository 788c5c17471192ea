/*
 * One panel cell holding an app icon and a name label, found after inflation, with null-safe
 * setters and a lite mode that hides the label.
 */
package com.garnelin.easyswitch.ui.floating;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnelin.easyswitch.R;

public class PanelItemView extends RelativeLayout {

    /**
     * Both stay null until onFinishInflate, and remain null if the layout lacks these ids, in
     * which case setIcon, setText and the label part of setLiteMode do nothing.
     */
    ImageView appIcon;
    TextView appName;

    @SuppressWarnings("unused")
    private boolean liteMode = false;

    public PanelItemView(Context context) {
        this(context, null, 0);
    }

    public PanelItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        appIcon = (ImageView)findViewById(R.id.app_icon);
        appName = (TextView)findViewById(R.id.app_name);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setIcon(Drawable icon) {
        if(appIcon != null) {
            appIcon.setImageDrawable(icon);
        }
    }

    public void setText(CharSequence text) {
        if(appName != null) {
            appName.setText(text);
        }
    }

    public void setLiteMode(boolean liteMode) {
        this.liteMode = liteMode;

        if(this.liteMode) {
            // Lite mode zeroes the padding, but switching lite mode off only shows the label again
            // and leaves the padding at zero.
            setPadding(0, 0, 0, 0);
            if(appName != null) {
                appName.setVisibility(View.GONE);
            }
        }
        else {
            if(appName != null) {
                appName.setVisibility(View.VISIBLE);
            }
        }
    }
}
