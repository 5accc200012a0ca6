/*
 * Base for the per-scene settings builders. Each subclass adds its own entries to the shared
 * preference screen in setupSceneMenu, and decides in preferenceChanged which keys count as
 * relevant changes. The base class supplies the "scene" key check and a shared display type list
 * built from an ordered label map.
 */
package org.calsavan.sneslwp.settings;

import android.preference.ListPreference;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.calsavan.sneslwp.WpSettings;

public abstract class SceneSettings {
    protected WpSettings settings;
    /**
     * A LinkedHashMap keeps insertion order, so the list always shows No Force, Force Portrait,
     * Force Landscape. The stored values are the map keys, not the labels.
     */
    protected Map<String,String> displayTypeNames = new LinkedHashMap<String, String>();

    public SceneSettings(WpSettings settings) {
        this.settings = settings;
        displayTypeNames.put("normal", "No Force");
        displayTypeNames.put("force_portrait", "Force Portrait");
        displayTypeNames.put("force_landscape", "Force Landscape");
    }

    public abstract void setupSceneMenu();

    public boolean preferenceChanged(String key) {
        // Subclasses call this first and then OR in their own keys.
        return key.equals("scene");
    }

    protected void addDisplayTypeSelector(String wallpaperName) {

        ListPreference displayTypeList = new ListPreference(settings);
        // The key is the scene name plus "_displayType", for example "zeromus_displayType".
        displayTypeList.setKey(wallpaperName + "_displayType");

        Log.e("fff", "Scene name lookup = " + wallpaperName);
        displayTypeList.setSummary("Display type: " +
                (displayTypeNames.get(settings.getPreferenceManager()
                        .getSharedPreferences().getString(wallpaperName + "_displayType", "normal"))));
        String[] displayTypeLabels = new String[displayTypeNames.size()];
        String [] displayTypeKeys = new String[displayTypeNames.size()];
        int i = 0;
        // Keys and labels fill the two arrays in a single pass, so index i refers to the same
        // option in both.
        for (String key : displayTypeNames.keySet()) {
            displayTypeKeys[i] = key;
            displayTypeLabels[i] = displayTypeNames.get(key);
            i++;
        }
        displayTypeList.setEntries(displayTypeLabels);
        displayTypeList.setEntryValues(displayTypeKeys);
        settings.getPreferenceScreen().addPreference(displayTypeList);
    }
}
