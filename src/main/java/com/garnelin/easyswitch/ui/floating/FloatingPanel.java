/*
 * Gives the overlay panels a light or dark theme and a background chosen from the saved panel
 * background setting. It fades that background by the saved alpha and hands it to the subclass
 * through applyBackground. The theme is reapplied each time the panel attaches to a window. Panel
 * actions go out through a single ActionListener, and a back key release either clears a one-shot
 * back flag or sends action 2, which the controller treats as hide. Subclasses pass their context
 * through wrapWithTheme before calling super, so the views they inflate get the chosen style.
 */
package com.garnelin.easyswitch.ui.floating;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.garnelin.appcommon.b.IconLoader;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.theme.PanelTriggerModes;
import com.garnelin.easyswitch.settings.SettingsManager;

public abstract class FloatingPanel extends LinearLayout {
    public interface ActionListener {
        void onAction(int action);
    }

    /**
     * Chooses the style before any view exists. The default background gives the light theme and
     * the blank background the dark one. Any other value is a custom image whose colour flag
     * selects dark when set and light otherwise.
     */
    private static int resolveThemeStyle(Context context) {
        int style = R.style.PanelThemeDark;
        SettingsManager settings = SettingsManager.getInstance(context);
        if (settings.getPanelBgImage().equals(PanelTriggerModes.DefaultBackground.NAME)) {
            style = R.style.PanelThemeLight;
        } else if (!settings.getPanelBgImage().equals(PanelTriggerModes.BlankBackground.NAME)) {
            if (!settings.isPanelBgImageColor()) {
                style = R.style.PanelThemeLight;
            }
        }
        return style;
    }

    protected boolean lowProfile;
    protected PanelPosition panelDirection;
    protected ActionListener actionListener;
    /**
     * One-shot flag: while it is true, the next back key release is swallowed and clears it
     * instead of closing the panel. Detaching from the window also clears it.
     */
    protected boolean backEnabled = false;

    protected static Context wrapWithTheme(Context baseContext) {
        int style = resolveThemeStyle(baseContext);
        return new ContextThemeWrapper(baseContext, style);
    }

    public FloatingPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onPanelShown() {
    }

    public void onPanelHidden() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads the background on every attach, so a setting changed while the panel was off
        // screen shows the next time it is displayed.
        applyTheme();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        backEnabled = false;
    }

    public void updateLayoutState(boolean uiVisible, boolean fullScreen, int navigationGravity,
                                  int navigationSize, int statusBarSize) {
    }
    
    /**
     * 设置低调模式
     */
    public void setLowProfileMode(boolean enabled) {
        this.lowProfile = enabled;
    }
    
    public void enableBackKey() {
        backEnabled = true;
    }
    
    public void disableBackKey() {
        backEnabled = false;
    }

    /**
     * 应用主题背景
     */
    public void applyTheme() {
        Drawable bg = null;
        SettingsManager settings = SettingsManager.getInstance(getContext());
        
        if (!settings.getPanelBgImage().isEmpty()) {
            if (settings.getPanelBgImage().equals(PanelTriggerModes.DefaultBackground.NAME)) {
                bg = getResources().getDrawable(R.drawable.background_white);
                getContext().setTheme(R.style.PanelThemeLight);
            } else if (settings.getPanelBgImage().equals(PanelTriggerModes.BlankBackground.NAME)) {
                bg = getResources().getDrawable(R.drawable.background_dark);
                getContext().setTheme(R.style.PanelThemeDark);
            } else {
                // Any other value is taken as an image URI. If it cannot be loaded, the setting is
                // reset to the default background, so later calls and resolveThemeStyle stop
                // trying that image.
                bg = IconLoader.getInstance(getContext()).loadDrawable(Uri.parse(settings.getPanelBgImage()));
                if (bg == null) {
                    settings.setPanelBgImage(PanelTriggerModes.DefaultBackground.NAME);
                    bg = getResources().getDrawable(R.drawable.background_white);
                    getContext().setTheme(R.style.PanelThemeLight);
                } else {
                    getContext().setTheme(settings.isPanelBgImageColor() ? R.style.PanelThemeDark : R.style.PanelThemeLight);
                }
            }
        }
        
        int alpha = 255;
        if (bg != null) {
            // The setting is a percentage, scaled to the 0–255 drawable range with integer
            // division: 60 gives 60 * 255 / 100 = 153. Without a background, alpha stays 255 and
            // bg is passed on as null.
            alpha = SettingsManager.getInstance(getContext()).getPanelBgAlpha() * 255 / 100;
            bg.setAlpha(alpha);
        }
        
        applyBackground(bg, alpha);
    }
    
    protected abstract void applyBackground(Drawable bg, int alpha);

    public void setPanelDirection(PanelPosition direction) {
        panelDirection = direction;
    }
    
    public void setOnActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void notifyAction(int action) {
        if (actionListener != null) {
            actionListener.onAction(action);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release is handled, so the down event falls through to super. Both outcomes of
        // the release consume it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (backEnabled) {
                disableBackKey();
            } else if (actionListener != null) {
                actionListener.onAction(2);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
