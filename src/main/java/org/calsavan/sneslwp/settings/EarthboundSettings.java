/*
 * Builds the menu entry for choosing an effect config. It reads the config names from a manager
 * created on first use, shows the saved choice in the summary, and saves the chosen name under
 * "chosen_config".
 */
package org.calsavan.sneslwp.settings;

import android.content.SharedPreferences;
import android.preference.ListPreference;

import java.util.List;

import org.calsavan.sneslwp.EarthboundEffectConfig;
import org.calsavan.sneslwp.EarthboundSettingsManager;
import org.calsavan.sneslwp.WpSettings;

public class EarthboundSettings extends SceneSettings {

    private EarthboundSettingsManager settingsManager;

    public EarthboundSettings(WpSettings settings) {
        super(settings);
    }

    public void setupSceneMenu() {
        // The manager is fetched only once per instance and then reused each time the menu is
        // rebuilt.
        if (settingsManager == null)
            settingsManager = EarthboundSettingsManager.getInstance(settings.getResources());

        List<EarthboundEffectConfig> configs = settingsManager.getParsedConfigs();

        String[] options = new String[configs.size()];
        for (int i = 0; i < configs.size(); i++) {
            // Each name is both the label and the stored value, so the saved preference is the
            // display name itself.
            options[i] = configs.get(i).name;
        }

        SharedPreferences prefs = settings.getPreferenceManager().getSharedPreferences();
        String configKey = "chosen_config";
        // "Tenda Tea Break" is used when nothing has been saved yet. It must match one of the
        // config names for the list to have a selection.
        String selectedBg = prefs.getString(configKey, "Tenda Tea Break");

        ListPreference configsList = new ListPreference(settings);
        configsList.setKey(configKey);
        configsList.setSummary("BG type (More later!): " + selectedBg);
        configsList.setEntries(options);
        configsList.setEntryValues(options);
        configsList.setValue(selectedBg);
        configsList.setDefaultValue("Tenda Tea Break");
        settings.getPreferenceScreen().addPreference(configsList);
    }

    @Override
    public boolean preferenceChanged(String key) {
        // A change to the chosen config counts as relevant, as do "scene" and any key ending in
        // "displayType".
        return super.preferenceChanged(key) || key.endsWith("displayType")
                || key.equals("chosen_config");
    }

}
