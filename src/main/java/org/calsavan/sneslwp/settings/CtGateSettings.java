/*
 * Adds no menu entries of its own, and counts the "scene" key or any key ending in "displayType"
 * as a relevant change.
 */
package org.calsavan.sneslwp.settings;

import org.calsavan.sneslwp.WpSettings;

public class CtGateSettings extends SceneSettings {

	public CtGateSettings(WpSettings settings) {
		super(settings);
	}

	public void setupSceneMenu() {
	}

	@Override
	public boolean preferenceChanged(String key) {
		return super.preferenceChanged(key) || key.endsWith("displayType");
	}
	
	
}
