/*
 * Robolectric test that opens the icon size dialog from the Theme and UI screen and checks that
 * its SeekBar starts at the stored icon size and that OK stores the value it was moved to.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {
	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void iconSizeDialogStoresThePercent() {
		Screens.grant(app, true, true);
		// Only ACTION_MAIN is given; buildActivity supplies the MainActivity component.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper();
		Screens.tap(main, R.string.pref_theme_ui);

		Screens.tap(main, R.string.pref_icon_size);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The SeekBar is found by walking the dialog's decor view, not by an id.
		SeekBar seekBar = Screens.find(dialog.getWindow().getDecorView(), SeekBar.class);
		assertEquals(SettingsManager.getInstance(app).getIconSize(), seekBar.getProgress());
		seekBar.setProgress(70);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The progress value is stored as is: 70 on the bar reads back as 70.
		assertEquals(70, SettingsManager.getInstance(app).getIconSize());
	}
}
