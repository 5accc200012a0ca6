/*
 * Builds the airship scene menu. It adds a display type selector, a World of Ruin checkbox and
 * four sliders, all attached to the shared preference screen in the order they appear. Every key
 * starts with "ff6airship", and the display type key is "ff6airship_displayType".
 */
package org.calsavan.sneslwp.settings;

import android.preference.CheckBoxPreference;

import org.calsavan.sneslwp.SeekBarPreference;
import org.calsavan.sneslwp.WpSettings;

public class Ff6AirshipSettings extends SceneSettings {

	public Ff6AirshipSettings(WpSettings settings) {
		super(settings);
	}

	@Override
	public void setupSceneMenu() {
		// This yields the key "ff6airship_displayType", whose "displayType" suffix is what
		// preferenceChanged matches.
		addDisplayTypeSelector("ff6airship");

		CheckBoxPreference worldOfRuinCheckbox = new CheckBoxPreference(settings);
		worldOfRuinCheckbox.setSummary("World of Ruin");
		worldOfRuinCheckbox.setKey("ff6airship_wor");
		// Unlike the other checkbox scenes, this one defaults to checked.
		worldOfRuinCheckbox.setDefaultValue(true);
		settings.getPreferenceScreen().addPreference(worldOfRuinCheckbox);
		
		SeekBarPreference horizonSizeSeekbar = new SeekBarPreference(settings);
		horizonSizeSeekbar.setKey("ff6airship_horizonsize");
		horizonSizeSeekbar.setDialogMessage("Size");
		horizonSizeSeekbar.setSummary("Horizon Size");
		horizonSizeSeekbar.setSuffix("x");
		// The range is 0 to 32 in 0.1 steps, which gives 320 steps. The 8.0 default sits a quarter
		// of the way along.
		horizonSizeSeekbar.setMax(32d);
		horizonSizeSeekbar.setMin(0d);
		horizonSizeSeekbar.setStep(0.1d);
		horizonSizeSeekbar.setDefaultValue(8.0f);
		settings.getPreferenceScreen().addPreference(horizonSizeSeekbar);

		SeekBarPreference speedSeekbar = new SeekBarPreference(settings);
		speedSeekbar.setKey("ff6airship_speed");
		speedSeekbar.setDialogMessage("Speed");
		speedSeekbar.setSummary("Movement Speed");
		speedSeekbar.setSuffix("x");
		speedSeekbar.setMax(4d);
		// The minimum is 0.01 rather than 0, so the slider cannot reach zero speed. The range 0.01
		// to 4 in 0.01 steps gives 399 steps.
		speedSeekbar.setMin(0.01d);
		speedSeekbar.setStep(0.01d);
		speedSeekbar.setDefaultValue(0.2f);
		settings.getPreferenceScreen().addPreference(speedSeekbar);
		
		SeekBarPreference airshipSeekbar = new SeekBarPreference(settings);
		airshipSeekbar.setKey("ff6airship_airshipSize");
		airshipSeekbar.setDialogMessage("Airship Size");
		airshipSeekbar.setSummary("Airship Size");
		airshipSeekbar.setSuffix("x");
		airshipSeekbar.setMax(32d);
		airshipSeekbar.setMin(0d);
		airshipSeekbar.setStep(0.1d);
		airshipSeekbar.setDefaultValue(8.0f);
		settings.getPreferenceScreen().addPreference(airshipSeekbar);

		SeekBarPreference airshipHeightSeekbar = new SeekBarPreference(settings);
		airshipHeightSeekbar.setKey("ff6airship_airshipHeight");
		airshipHeightSeekbar.setDialogMessage("Airship Y Pos");
		airshipHeightSeekbar.setSummary("Airship Y Pos");
		airshipHeightSeekbar.setSuffix("x");
		// The range is 0 to 1 in 0.01 steps, with a default of 0.3.
		airshipHeightSeekbar.setMax(1d);
		airshipHeightSeekbar.setMin(0d);
		airshipHeightSeekbar.setStep(0.01d);
		airshipHeightSeekbar.setDefaultValue(0.3f);
		settings.getPreferenceScreen().addPreference(airshipHeightSeekbar);
	}
	
	@Override
	public boolean preferenceChanged(String key) {
		// Only "scene" and keys ending in "displayType" count. The checkbox and slider keys are
		// not reported here.
		return super.preferenceChanged(key) || key.endsWith("displayType");
	}
}
