/*
 * Shows the panel's top bar: a normal layer with the current time and date and buttons for the
 * theme and settings screens, plus an edit layer switched by showEditLayer and showNormalLayer.
 * Buttons reach the enclosing FloatingPanel through findPanelHost. The back and edit buttons
 * disable and enable its back key, and the theme and settings buttons start an activity and then
 * notify the host with 2. Detaching always returns the bar to the normal layer.
 */
package com.garnelin.easyswitch.ui.floating;

import android.content.ComponentName;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.MainActivity;
import com.garnelin.easyswitch.ui.activity.ThemeAndUIActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PanelBarView extends FrameLayout {

    private SettingsManager settings;

    private View editLayer;
    private View normalLayer;

    public PanelBarView(Context context) {
        this(context, null, 0);
    }

    public PanelBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        settings = SettingsManager.getInstance(getContext());
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Either layer may be absent from the layout, which is why both show methods check for
        // null.
        editLayer = findViewById(R.id.edit_layer);
        normalLayer = findViewById(R.id.normal_layer);

        // Requires back_button, theme, settings and edit in the inflated layout, since each lookup
        // is used without a null check.
        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FloatingPanel host = findPanelHost(PanelBarView.this);
                if(host != null) {
                    // Only the back key state changes; this handler does not switch layers itself.
                    host.disableBackKey();
                }
            }
        });

        findViewById(R.id.theme).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // start ThemeAndUIActivity
                AccessibilityHelper.startComponent(getContext(), new ComponentName(getContext(), ThemeAndUIActivity.class));

                // notify host to collapse
                notifyHost(2);
            }
        });

        findViewById(R.id.settings).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // start MainActivity
                AccessibilityHelper.startComponent(getContext(), new ComponentName(getContext(), MainActivity.class));

                // notify host to collapse
                notifyHost(2);
            }
        });

        findViewById(R.id.edit).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Likewise the edit button only enables the back key and does not call
                // showEditLayer.
                FloatingPanel host = findPanelHost(PanelBarView.this);
                if(host != null) {
                    host.enableBackKey();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // show time & date
        TextView textTime = (TextView)findViewById(R.id.time);
        TextView textDate = (TextView)findViewById(R.id.date);

        // Time and date are formatted once per attach in the default locale and are not refreshed
        // while the bar stays on screen; "h:mm a" gives a 12-hour time with an AM/PM marker and
        // "EEE, MMM d" an abbreviated weekday, month and day.
        SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
        Date time = Calendar.getInstance(Locale.getDefault()).getTime();
        textTime.setText(sdfTime.format(time));

        SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        textDate.setText(sdfDate.format(time));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Resets the bar so the next attach starts on the normal layer even if it was left on the
        // edit layer.
        showNormalLayer();
    }

    public void showEditLayer() {
        if(editLayer != null) {
            editLayer.setVisibility(View.VISIBLE);
        }
        if(normalLayer != null) {
            normalLayer.setVisibility(View.GONE);
        }
    }

    public void showNormalLayer() {
        if(editLayer != null) {
            editLayer.setVisibility(View.GONE);
        }
        if(normalLayer != null) {
            normalLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same upward search as in the grid views: returns the nearest FloatingPanel ancestor, or
     * null.
     */
    private FloatingPanel findPanelHost(View view) {
        View parent = (View)view.getParent();
        if(parent != null) {
            if(parent instanceof FloatingPanel) {
                return (FloatingPanel)parent;
            }
            return findPanelHost(parent);
        }
        return null;
    }

    private void notifyHost(int action) {
        FloatingPanel host = findPanelHost(this);
        if(host != null) {
            host.notifyAction(action);
        }
    }
}
