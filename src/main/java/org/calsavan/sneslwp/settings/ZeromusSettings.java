/*
 * Builds the Zeromus scene menu. It adds a display type selector, two checkboxes, three sliders
 * and a cloud layer mode list. Two more sliders for cloud counts are added only when the saved
 * mode is "manual", so the menu's contents depend on stored state at the time it is built. Because
 * of this, preferenceChanged also counts the mode key as a relevant change.
 */
package org.calsavan.sneslwp.settings;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import java.util.LinkedHashMap;
import java.util.Map;

import org.calsavan.sneslwp.SeekBarPreference;
import org.calsavan.sneslwp.WpSettings;

public class ZeromusSettings extends SceneSettings
{
	/**
	 * Maps each stored layer mode to its label. Insertion order sets the order of the list
	 * entries.
	 */
	private Map<String, String> numCloudLayersTypeNames = new LinkedHashMap<String, String>();

	public ZeromusSettings(WpSettings settings) {
		super(settings);
		numCloudLayersTypeNames.put("ff4_like", "5, 12 like in FF4");
		numCloudLayersTypeNames.put("fit", "As many as will fit");
		numCloudLayersTypeNames.put("manual", "Specify manually");
	}

	public void setupSceneMenu() {
		// This yields the key "zeromus_displayType".
		addDisplayTypeSelector("zeromus");

		// Neither checkbox sets a default value.
		CheckBoxPreference bigBangCheckbox = new CheckBoxPreference(settings);
		bigBangCheckbox.setSummary("Big Bang effect on touch");
		bigBangCheckbox.setKey("zeromus_bigbang");
		settings.getPreferenceScreen().addPreference(bigBangCheckbox);

		CheckBoxPreference bilinearCheckbox = new CheckBoxPreference(settings);
		bilinearCheckbox.setSummary("Bilinear filter");
		bilinearCheckbox.setKey("zeromus_bilinear");
		settings.getPreferenceScreen().addPreference(bilinearCheckbox);

		SeekBarPreference zoomSeekbar = new SeekBarPreference(settings);
		zoomSeekbar.setKey("zeromus_zoom");
		zoomSeekbar.setDialogMessage("Zoom Factor");
		zoomSeekbar.setSummary("Zoom Factor");
		zoomSeekbar.setSuffix("x");
		// The zoom range is 0.2 to 5 in 0.1 steps, with a default of 1.7.
		zoomSeekbar.setMax(5d);
		zoomSeekbar.setMin(0.2d);
		zoomSeekbar.setStep(0.1d);
		zoomSeekbar.setDefaultValue(1.7f);
		settings.getPreferenceScreen().addPreference(zoomSeekbar);
		
		SeekBarPreference horizonSeekbar = new SeekBarPreference(settings);
		horizonSeekbar.setKey("zeromus_horizon");
		horizonSeekbar.setDialogMessage("Horizon Position");
		horizonSeekbar.setSummary("Horizon Position");
		horizonSeekbar.setSuffix("");
		horizonSeekbar.setMax(1d);
		horizonSeekbar.setMin(0d);
		horizonSeekbar.setStep(0.01d);
		horizonSeekbar.setDefaultValue(0.42f);
		settings.getPreferenceScreen().addPreference(horizonSeekbar);
		
		SeekBarPreference cloudSpeedSeekbar = new SeekBarPreference(settings);
		cloudSpeedSeekbar.setKey("zeromus_speed");
		cloudSpeedSeekbar.setDialogMessage("Cloud speed");
		cloudSpeedSeekbar.setSummary("Cloud speed");
		cloudSpeedSeekbar.setSuffix("");
		// The cloud speed range is 0.1 to 100 in 0.1 steps, which gives 999 steps.
		cloudSpeedSeekbar.setMax(100d);
		cloudSpeedSeekbar.setMin(0.1d);
		cloudSpeedSeekbar.setStep(0.1d);
		cloudSpeedSeekbar.setDefaultValue(6.0f);
		settings.getPreferenceScreen().addPreference(cloudSpeedSeekbar);

		SharedPreferences prefs = settings.getPreferenceManager()
				.getSharedPreferences();
		ListPreference numCloudsList = new ListPreference(settings);
		String k = "zeromus_numClouds";
		numCloudsList.setKey(k);
		// "fit" is the fallback whenever no mode is saved, both here and in the manual check
		// below. This list sets no default value of its own.
		String val = prefs.getString(k, "fit");
		numCloudsList.setSummary("# Cloud layers: " + numCloudLayersTypeNames.get(val));
		String keys[] = new String[numCloudLayersTypeNames.size()];
		String labels[] = new String[numCloudLayersTypeNames.size()];
		int i = 0;
		// Keys and labels fill the two arrays in a single pass, so index i refers to the same
		// option in both.
		for (String key : numCloudLayersTypeNames.keySet()) {
			keys[i] = key;
			labels[i] = numCloudLayersTypeNames.get(key);
			i++;
		}
		numCloudsList.setEntries(labels);
		numCloudsList.setEntryValues(keys);
		settings.getPreferenceScreen().addPreference(numCloudsList);

		// Manual cloud counts are only offered when the "manual" layer mode is chosen
		if (settings.getPreferenceManager().getSharedPreferences().getString(k, "fit").equals("manual")) {
			SeekBarPreference numTopCloudsSeekbar = new SeekBarPreference(settings);
			numTopCloudsSeekbar.setKey("zeromus_topClouds");
			numTopCloudsSeekbar.setDialogMessage("# above horizon");
			numTopCloudsSeekbar.setSummary("# above horizon");
			numTopCloudsSeekbar.setSuffix("");
			// The counts use whole steps from 0 to 100. Their defaults of 5 above and 12 below the
			// horizon match the counts in the "ff4_like" label.
			numTopCloudsSeekbar.setMax(100d);
			numTopCloudsSeekbar.setMin(0d);
			numTopCloudsSeekbar.setStep(1d);
			numTopCloudsSeekbar.setDefaultValue(5.0f);
			settings.getPreferenceScreen().addPreference(numTopCloudsSeekbar);

			SeekBarPreference numBottomCloudsSeekbar = new SeekBarPreference(settings);
			numBottomCloudsSeekbar.setKey("zeromus_bottomClouds");
			numBottomCloudsSeekbar.setDialogMessage("# below horizon");
			numBottomCloudsSeekbar.setSummary("# below horizon");
			numBottomCloudsSeekbar.setSuffix("");
			numBottomCloudsSeekbar.setMax(100d);
			numBottomCloudsSeekbar.setMin(0d);
			numBottomCloudsSeekbar.setStep(1d);
			numBottomCloudsSeekbar.setDefaultValue(12.0f);
			settings.getPreferenceScreen().addPreference(numBottomCloudsSeekbar);
		}
	}

	@Override
	public boolean preferenceChanged(String key) {
		// Counting "zeromus_numClouds" here reports mode changes, which decide whether the two
		// manual count sliders are added.
		return super.preferenceChanged(key) || key.endsWith("displayType") || key.equals("zeromus_numClouds");
	}
}
