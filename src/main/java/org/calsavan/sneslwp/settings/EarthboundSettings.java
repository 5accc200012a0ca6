package org.calsavan.sneslwp.settings;

import android.content.SharedPreferences;
import android.preference.ListPreference;

import java.util.List;

import org.calsavan.sneslwp.EarthboundEffectConfig;
import org.calsavan.sneslwp.EarthboundSettingsManager;
import org.calsavan.sneslwp.WpSettings;

/**
 * Lists the parsed effect configs by name and stores the chosen name under "chosen_config".
 */
public class EarthboundSettings extends SceneSettings {

    private EarthboundSettingsManager settingsManager;

    public EarthboundSettings(WpSettings settings) {
        super(settings);
    }

    public void setupSceneMenu() {
        // The manager is fetched on the first setup only and reused on later calls.
        if (settingsManager == null)
            settingsManager = EarthboundSettingsManager.getInstance(settings.getResources());

        List<EarthboundEffectConfig> configs = settingsManager.getParsedConfigs();

        String[] options = new String[configs.size()];
        for (int i = 0; i < configs.size(); i++) {
            options[i] = configs.get(i).name;
        }

        SharedPreferences prefs = settings.getPreferenceManager().getSharedPreferences();
        String lk = "chosen_config";
        // "Tenda Tea Break" is shown in the summary when nothing has been stored yet.
        String selectedBg = prefs.getString(lk, "Tenda Tea Break");

        ListPreference scenesList = new ListPreference(settings);
        scenesList.setKey(lk);
        scenesList.setSummary("BG type (More later!): " + selectedBg);
        scenesList.setEntries(options);
        // Entries and values are the same names, so the stored value is the config name itself.
        scenesList.setEntryValues(options);
        scenesList.setValue(selectedBg);
        // Repeats the fallback used when reading the stored value; keep both strings the same.
        scenesList.setDefaultValue("Tenda Tea Break");
        settings.getPreferenceScreen().addPreference(scenesList);
    }

    @Override
    public boolean preferenceChanged(String key) {
        return super.preferenceChanged(key) || key.endsWith("displayType")
                || key.equals("chosen_config");
    }

}
