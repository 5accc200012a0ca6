package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;

import android.preference.DialogPreference;

import org.calsavan.sneslwp.host.SettingsHost;
import org.calsavan.sneslwp.host.WallpaperHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {

	/** Opens the slider's dialog on the settings screen and gives its bar's position. */
	private static int barPosition(SettingsHost settings, String key) {
		settings.tap(key);
		DialogPreference slider = (DialogPreference) settings.screen().findPreference(key);
		return SettingsHost.findSeekBar(slider.getDialog().getWindow().getDecorView()).getProgress();
	}

	@Test
	public void aStoredValueBecomesWholeStepsFromTheMinimumWithoutLosingOneToFloatError() {
		// 0.7f is 0.69999998..., which would truncate to 69 steps of 0.01 without the step/1000 nudge
		WallpaperHost.storePrefs("scene=triforce,triforce_topPos=0.7f,zeromus_speed=6f");
		SettingsHost settings = SettingsHost.open();
		assertEquals(70, barPosition(settings, "triforce_topPos"));
		settings.choose("scene=zeromus");
		// cloud speed counts its 0.1 steps from 0.1
		assertEquals(59, barPosition(settings, "zeromus_speed"));
	}

	@Test
	public void aBarPositionIsStoredAsTheMinimumPlusItsStepsAndTheNudge() {
		SettingsHost settings = SettingsHost.open();
		settings.choose("zeromus_speed=6");
		assertEquals(6.0001f, settings.activity.getPreferenceManager().getSharedPreferences()
				.getFloat("zeromus_speed", 0), 1e-6);
	}
}
