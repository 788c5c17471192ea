package com.garnelin.easyswitch.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.garnelin.easyswitch.R;

/**
 * Percent setting: a dialog with a seek bar from 0 to 100; OK stores the position as an int.
 */
public class SeekBarPreference extends DialogPreference {

    private int value;
    private SeekBar seekBar = null;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setValue(int value) {
        this.value = value;
        persistInt(value);
        setSummary(getContext().getString(R.string.pref_percent_summary, value));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        seekBar.setProgress(value);
        builder.setView(seekBar);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The new value is stored only on OK and when the change listener accepts it.
        if (positiveResult && callChangeListener(seekBar.getProgress())) {
            setValue(seekBar.getProgress());
        }
    }
}
