/*
 * Checks, for each scene's settings class, which preference keys make preferenceChanged return
 * true. Each class is built with a null argument and asked about every key in KEYS. The expected
 * lists give each scene's keys in KEYS order.
 */
package org.calsavan.sneslwp.settings;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SceneSettingsTest {
	/**
	 * Several of these keys rebuild the menu for none of the scenes: scenery, zeromus_zoom,
	 * ff6airship_wor, timeprogression and triforce_zoom.
	 */
	private static final String[] KEYS = { "scene", "scenery", "zeromus_displayType", "ff6airship_displayType",
			"zeromus_numClouds", "zeromus_zoom", "chosen_config", "ff6airship_wor", "timeprogression",
			"triforce_zoom" };

	/** The keys among KEYS that make the scene's settings rebuild the menu. */
	private static List<String> rebuildingKeys(SceneSettings settings) {
		List<String> rebuilding = new ArrayList<String>();
		for (String key : KEYS) {
			// The result keeps the order of KEYS, so each expected list must be written in that
			// order.
			if (settings.preferenceChanged(key)) {
				rebuilding.add(key);
			}
		}
		return rebuilding;
	}

	@Test
	public void eachSceneRebuildsForTheSceneAndDisplayTypesZeromusForItsCloudLayersEarthboundForItsConfig() {
		// Every scene rebuilds on the scene key and on both display types, including the other
		// scene's display type.
		List<String> common = List.of("scene", "zeromus_displayType", "ff6airship_displayType");
		assertEquals(List.of("scene", "zeromus_displayType", "ff6airship_displayType", "zeromus_numClouds"),
				rebuildingKeys(new ZeromusSettings(null)));
		assertEquals(common, rebuildingKeys(new CtGateSettings(null)));
		// its summary names the chosen config
		assertEquals(List.of("scene", "zeromus_displayType", "ff6airship_displayType", "chosen_config"),
				rebuildingKeys(new EarthboundSettings(null)));
		assertEquals(common, rebuildingKeys(new Ff6AirshipSettings(null)));
		assertEquals(common, rebuildingKeys(new TriforceSettings(null)));
	}
}
