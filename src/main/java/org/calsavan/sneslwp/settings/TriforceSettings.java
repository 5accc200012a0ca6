/*
 * Builds the triforce scene menu. It adds a time progression list, then eight sliders for zoom,
 * layer positions, and the triforce's size, separation and offsets, attached in that order to the
 * shared preference screen. No display type selector is added here, but keys ending in
 * "displayType" still count as relevant changes.
 */
package org.calsavan.sneslwp.settings;

import android.content.SharedPreferences;
import android.preference.ListPreference;

import java.util.LinkedHashMap;
import java.util.Map;

import org.calsavan.sneslwp.SeekBarPreference;
import org.calsavan.sneslwp.WpSettings;

public class TriforceSettings extends SceneSettings {

	/**
	 * Maps each stored time progression value to its label. Insertion order fixes the order of the
	 * list entries.
	 */
	private Map<String, String> timeProgressionTypes = new LinkedHashMap<String, String>();

	public TriforceSettings(WpSettings settings) {
		super(settings);
		
		timeProgressionTypes.put("lttp", "Morning to Day like LTTP");
		timeProgressionTypes.put("daynight", "Morning to Day Looped");
		timeProgressionTypes.put("realtime", "Match Real Time");
	}

	public void setupSceneMenu() {
		SharedPreferences prefs = settings.getPreferenceManager()
				.getSharedPreferences();
		ListPreference timeProgressionList = new ListPreference(settings);
    	// "daynight" is both the fallback here and the declared default, so the summary and the
    	// default agree when nothing is saved.
    	String val = prefs.getString("timeprogression", "daynight");
		timeProgressionList.setKey("timeprogression");
		// If val is not one of the three keys, get returns null and the summary shows that.
		timeProgressionList.setSummary("Time Progression: " + timeProgressionTypes.get(val));
		String labels[] = new String[timeProgressionTypes.size()];
		// Both arrays come from iterating the same LinkedHashMap, so labels[i] is the label for
		// keys[i]. The presized arrays are filled in place, because toArray uses an array that is
		// large enough.
		labels = timeProgressionTypes.values().toArray(labels);
		String keys[] = new String[timeProgressionTypes.size()];
		keys = timeProgressionTypes.keySet().toArray(keys);
		timeProgressionList.setEntries(labels);
		timeProgressionList.setEntryValues(keys);
		timeProgressionList.setDefaultValue("daynight");
		settings.getPreferenceScreen().addPreference(timeProgressionList);
		

		SeekBarPreference zoomSeekbar = new SeekBarPreference(settings);
		zoomSeekbar.setKey("triforce_zoom");
		zoomSeekbar.setDialogMessage("Zoom Factor");
		zoomSeekbar.setSummary("Zoom Factor");
		zoomSeekbar.setSuffix("x");
		// The range is 1 to 50 in 0.1 steps. The 8.90 default lies on that grid.
		zoomSeekbar.setMax(50d);
		zoomSeekbar.setMin(1d);
		zoomSeekbar.setStep(0.1d);
		zoomSeekbar.setDefaultValue(8.90f);
		settings.getPreferenceScreen().addPreference(zoomSeekbar);

		SeekBarPreference topSeekbar = new SeekBarPreference(settings);
		topSeekbar.setKey("triforce_topPos");
		topSeekbar.setDialogMessage("Top Position");
		topSeekbar.setSummary("Top Position");
		topSeekbar.setSuffix("");
		// The top, cloud, mountain and bottom positions all use 0 to 1 in 0.01 steps. Their
		// defaults of 0.2, 0.3, 0.6 and 0.8 increase down the list.
		topSeekbar.setMax(1d);
		topSeekbar.setMin(0d);
		topSeekbar.setStep(0.01d);
		topSeekbar.setDefaultValue(0.2f);
		settings.getPreferenceScreen().addPreference(topSeekbar);
		
		SeekBarPreference cloudSeekbar = new SeekBarPreference(settings);
		cloudSeekbar.setKey("triforce_cloudPos");
		cloudSeekbar.setDialogMessage("Cloud Position");
		cloudSeekbar.setSummary("Cloud Position");
		cloudSeekbar.setSuffix("");
		cloudSeekbar.setMax(1d);
		cloudSeekbar.setMin(0d);
		cloudSeekbar.setStep(0.01d);
		cloudSeekbar.setDefaultValue(0.3f);
		settings.getPreferenceScreen().addPreference(cloudSeekbar);

		SeekBarPreference mountainsSeekbar = new SeekBarPreference(settings);
		mountainsSeekbar.setKey("triforce_mountainsPos");
		mountainsSeekbar.setDialogMessage("Mountains Position");
		mountainsSeekbar.setSummary("Mountains Position");
		mountainsSeekbar.setSuffix("");
		mountainsSeekbar.setMax(1d);
		mountainsSeekbar.setMin(0d);
		mountainsSeekbar.setStep(0.01d);
		mountainsSeekbar.setDefaultValue(0.6f);
		settings.getPreferenceScreen().addPreference(mountainsSeekbar);

		SeekBarPreference bottomSeekbar = new SeekBarPreference(settings);
		bottomSeekbar.setKey("triforce_bottomPos");
		bottomSeekbar.setDialogMessage("Bottom Position");
		bottomSeekbar.setSummary("Bottom Position");
		bottomSeekbar.setSuffix("");
		bottomSeekbar.setMax(1d);
		bottomSeekbar.setMin(0d);
		bottomSeekbar.setStep(0.01d);
		bottomSeekbar.setDefaultValue(0.8f);
		settings.getPreferenceScreen().addPreference(bottomSeekbar);
		
		SeekBarPreference triforceSizeSeekbar = new SeekBarPreference(settings);
		triforceSizeSeekbar.setKey("triforce_triforceSize");
		triforceSizeSeekbar.setDialogMessage("Triforce Size");
		triforceSizeSeekbar.setSummary("Triforce Size");
		triforceSizeSeekbar.setSuffix("x");
		// Size and separation each run from 0 to 10 in 0.1 steps, with a default of 1.0.
		triforceSizeSeekbar.setMax(10d);
		triforceSizeSeekbar.setMin(0d);
		triforceSizeSeekbar.setStep(0.1d);
		triforceSizeSeekbar.setDefaultValue(1.0f);
		settings.getPreferenceScreen().addPreference(triforceSizeSeekbar);

		SeekBarPreference triforceSepSeekbar = new SeekBarPreference(settings);
		triforceSepSeekbar.setKey("triforce_triforceSeparation");
		triforceSepSeekbar.setDialogMessage("Triforce Separation");
		triforceSepSeekbar.setSummary("Triforce Separation");
		triforceSepSeekbar.setSuffix("x");
		triforceSepSeekbar.setMax(10d);
		triforceSepSeekbar.setMin(0d);
		triforceSepSeekbar.setStep(0.1d);
		triforceSepSeekbar.setDefaultValue(1.0f);
		settings.getPreferenceScreen().addPreference(triforceSepSeekbar);

		SeekBarPreference triforceXOffsetSeekbar = new SeekBarPreference(settings);
		triforceXOffsetSeekbar.setKey("triforce_triforceXOffset");
		triforceXOffsetSeekbar.setDialogMessage("Triforce X Offset");
		triforceXOffsetSeekbar.setSummary("Triforce X Offset");
		triforceXOffsetSeekbar.setSuffix("x");
		triforceXOffsetSeekbar.setMax(1d);
		// The offsets run from -1 to 1 in 0.01 steps, which gives 200 steps. The X default is 0.
		triforceXOffsetSeekbar.setMin(-1d);
		triforceXOffsetSeekbar.setStep(0.01d);
		triforceXOffsetSeekbar.setDefaultValue(0.0f);
		settings.getPreferenceScreen().addPreference(triforceXOffsetSeekbar);

		SeekBarPreference triforceYOffsetSeekbar = new SeekBarPreference(settings);
		triforceYOffsetSeekbar.setKey("triforce_triforceYOffset");
		triforceYOffsetSeekbar.setDialogMessage("Triforce Y Offset");
		triforceYOffsetSeekbar.setSummary("Triforce Y Offset");
		triforceYOffsetSeekbar.setSuffix("x");
		triforceYOffsetSeekbar.setMax(1d);
		triforceYOffsetSeekbar.setMin(-1d);
		triforceYOffsetSeekbar.setStep(0.01d);
		// The Y default of -0.18 is negative, on the opposite side of 0 from the top of the range.
		triforceYOffsetSeekbar.setDefaultValue(-0.18f);
		settings.getPreferenceScreen().addPreference(triforceYOffsetSeekbar);


	}
	
	@Override
	public boolean preferenceChanged(String key) {
		// The "timeprogression" key and the slider keys do not count as relevant changes; only
		// "scene" and keys ending in "displayType" do.
		return super.preferenceChanged(key) || key.endsWith("displayType");
	}
}
