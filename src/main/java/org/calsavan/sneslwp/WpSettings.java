/*
 * Builds the wallpaper's settings screen from a scene list followed by the preferences of the
 * chosen scene, all stored in the "sneslwpsettings" preferences file. onCreate fills two maps
 * keyed by scene id and builds the menu once. Any later change is passed to the current scene's
 * settings object, and the whole screen is rebuilt when that object reports a change or a new
 * scene is picked. The change listener lives only from the end of onCreate until onDestroy.
 */
package org.calsavan.sneslwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.calsavan.sneslwp.settings.CtGateSettings;
import org.calsavan.sneslwp.settings.EarthboundSettings;
import org.calsavan.sneslwp.settings.Ff6AirshipSettings;
import org.calsavan.sneslwp.settings.SceneSettings;
import org.calsavan.sneslwp.settings.TriforceSettings;
import org.calsavan.sneslwp.settings.ZeromusSettings;

/**
 * Shows settings menu for scene selection and tweaking.
 */
public class WpSettings extends PreferenceActivity implements
      SharedPreferences.OnSharedPreferenceChangeListener {
   /** holds name of scene we just selected */
   private String currentScene = "zeromus";
   /**
    * Insertion order is kept, so the list shows scenes in the order they are put in onCreate.
    */
   private Map<String, String> sceneNames = new LinkedHashMap<String, String>();
   /**
    * Keys must match those in sceneNames; a scene with no entry here gets only the scene list.
    */
   private Map<String, SceneSettings> individualSettings = new LinkedHashMap<String, SceneSettings>();
   
   @Override
   protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      // This is how we read/write settings
      getPreferenceManager().setSharedPreferencesName("sneslwpsettings");
      // The name must be set before loading the XML so its preferences read and write that file.
      addPreferencesFromResource(R.xml.wpsettings);
      
      // Reads the same file the preference manager uses, falling back to "zeromus" when nothing is
      // saved.
      currentScene = getSharedPreferences(
            "sneslwpsettings", Context.MODE_PRIVATE).getString("scene", "zeromus");
      
      sceneNames.put("zeromus", "Zeromus Space Clouds");
      sceneNames.put("ff6airship", "FF6 Airship");
      sceneNames.put("ctgate", "CT Time Gate");
      sceneNames.put("earthbound", "Earthbound Battle BGs");
      sceneNames.put("triforce", "LTTP Credits");

      individualSettings.put("zeromus", new ZeromusSettings(this));
      individualSettings.put("ff6airship", new Ff6AirshipSettings(this));
      individualSettings.put("ctgate", new CtGateSettings(this));
      individualSettings.put("earthbound", new EarthboundSettings(this));
      individualSettings.put("triforce", new TriforceSettings(this));
      
      setupSceneMenu();
      
      // Let us know when we are setting stuff ... Registered after the first build, so storing
      // the scene list's default does not rebuild the menu inside it.
      getPreferenceManager().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
   }

   private void setupSceneMenu() {
      // Clear out the current menu and rebuild it
      getPreferenceScreen().removeAll();
      
      // Built in code on every rebuild, so it is always the first item above the scene's own
      // preferences.
      ListPreference scenesList = new ListPreference(this);
      scenesList.setKey("scene");
      scenesList.setSummary("Scene type: " + sceneNames.get(currentScene));
      // Convert the map of scenes into arrays so we can feed it into the
      // list preference
      String[] sNames = new String[sceneNames.size()];
      // values() and keySet() of one LinkedHashMap iterate in the same order, so each name lines
      // up with its key.
      sNames = sceneNames.values().toArray(sNames);
      String[] sKeys = new String[sceneNames.size()];
      sKeys = sceneNames.keySet().toArray(sKeys);
      scenesList.setEntries(sNames);
      scenesList.setEntryValues(sKeys);
      scenesList.setDefaultValue("zeromus");
      
      getPreferenceScreen().addPreference(scenesList);
      
      // Added after the list, so the scene's preferences appear below it.
      SceneSettings individualSetting = individualSettings.get(currentScene);
      if(individualSetting != null) {
         individualSetting.setupSceneMenu();
      }
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }
   
   @Override
   protected void onDestroy() {
      // Paired with the registration in onCreate so no callbacks reach a destroyed activity.
      getPreferenceManager().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
      super.onDestroy();
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
         String key) {
      // Called when any preference changes.
      if("scene".equals(key)) {
         // Updated before the lookup below, so a scene change is passed to the new scene's
         // settings.
         currentScene = sharedPreferences.getString("scene", "zeromus");
      }
      
      SceneSettings individualSetting = individualSettings.get(currentScene);
      if(individualSetting != null) {
         Log.e("fff", "CHECKING WITH: " + individualSetting);
         // A true result means that scene's menu layout depends on this key.
         boolean result = individualSetting.preferenceChanged(key);
         if(result) {
            Log.e("fff", "YEP REFRESHING");
            setupSceneMenu();
         }
      }
   }
}
