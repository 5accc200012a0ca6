/*
 * Opens the settings screen through SettingsHost and checks which preferences it lists for each
 * scene and what it stores. A final test checks that a scene chosen here swaps the scene a running
 * NewWpService draws. choose takes "key=value" strings, where the value may be an entry label such
 * as "CT Time Gate" or a stored value such as "ctgate". A trailing " cancel" dismisses a slider's
 * dialog.
 */
package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.ListPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calsavan.sneslwp.host.GlStandIn;
import org.calsavan.sneslwp.host.SettingsHost;
import org.calsavan.sneslwp.host.WallpaperHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WpSettingsTest {
	private SettingsHost settings;
	private SharedPreferences stored;

	@Before
	public void open() {
		settings = SettingsHost.open();
		// Assertions read the same SharedPreferences that the activity's preference manager
		// writes.
		stored = settings.activity.getPreferenceManager().getSharedPreferences();
	}

	/**
	 * Lists only the screen's direct children in display order, so the assertions check order as
	 * well as membership.
	 */
	private List<String> keys() {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < settings.screen().getPreferenceCount(); i++) {
			keys.add(settings.screen().getPreference(i).getKey());
		}
		return keys;
	}

	@Test
	public void theFirstOpenListsTheScenesAndZeromusOptionsOnce() {
		ListPreference scenes = (ListPreference) settings.screen().findPreference("scene");
		assertEquals(Arrays.asList("zeromus", "ff6airship", "ctgate", "earthbound", "triforce"),
				Arrays.asList(scenes.getEntryValues()));
		// The first open stores zeromus as the scene even though nothing was chosen.
		assertEquals("zeromus", stored.getString("scene", null));
		// Each key must appear exactly once, so a rebuild that appended options instead of
		// replacing them would fail this list.
		assertEquals(Arrays.asList("scene", "zeromus_displayType", "zeromus_bigbang", "zeromus_bilinear",
				"zeromus_zoom", "zeromus_horizon", "zeromus_speed", "zeromus_numClouds"), keys());
	}

	@Test
	public void choosingASceneShowsThatScenesOwnOptions() {
		settings.choose("scene=CT Time Gate");
		// The time gate scene has no options of its own, so only the scene picker is left.
		assertEquals(Arrays.asList("scene"), keys());
		settings.choose("scene=ff6airship");
		// The summary shows the entry label for the stored value.
		assertEquals("Scene type: FF6 Airship", settings.screen().findPreference("scene").getSummary());
		assertTrue(keys().contains("ff6airship_wor"));
	}

	@Test
	public void manualCloudLayersAddTheCountSlidersAndADisplayTypeRebuildsTheMenu() {
		// Choosing manual adds the top and bottom count sliders, and choosing fit removes them
		// again.
		settings.choose("zeromus_numClouds=manual");
		assertTrue(keys().containsAll(Arrays.asList("zeromus_topClouds", "zeromus_bottomClouds")));
		settings.choose("zeromus_numClouds=fit");
		assertFalse(keys().contains("zeromus_topClouds"));
		// A display type change rebuilds the menu, and the new summary names the chosen type.
		settings.choose("zeromus_displayType=force_portrait");
		assertEquals("Display type: Force Portrait",
				settings.screen().findPreference("zeromus_displayType").getSummary());
	}

	@Test
	public void earthboundListsEveryConfigAndStoresTheChosenName() {
		settings.choose("scene=earthbound");
		ListPreference configs = (ListPreference) settings.screen().findPreference("chosen_config");
		assertEquals(Arrays.asList("Tenda Tea Break", "Rolling Bands", "Woven Layers"),
				Arrays.asList(configs.getEntries()));
		settings.choose("chosen_config=Rolling Bands");
		// The chosen config is stored under its own name.
		assertEquals("Rolling Bands", stored.getString("chosen_config", null));
	}

	@Test
	public void aSliderStoresItsFloatOnOkAndNothingWhenDismissed() {
		settings.choose("scene=triforce");
		settings.choose("triforce_zoom=12.5 cancel");
		// A dismissed dialog leaves the key absent rather than writing a default.
		assertFalse(stored.contains("triforce_zoom"));
		settings.choose("triforce_zoom=12.5");
		// The stored value is 12.5 plus 0.0001, the slider's small upward nudge.
		assertEquals(12.5001f, stored.getFloat("triforce_zoom", 0), 1e-6);
	}

	@Test
	public void aSceneChosenHereSwapsTheSceneTheWallpaperDraws() {
		GlStandIn.reset(null);
		// Two frames must be drawn before the change so that the scene being swapped out is
		// already live.
		WallpaperHost wallpaper = WallpaperHost.start(NewWpService.class, 720, 1280);
		wallpaper.setVisible(true);
		wallpaper.runUntilFrame(2);
		settings.choose("scene=ctgate");
		wallpaper.runUntilFrame(GlStandIn.frameCount() + 2);
		// The live count of exactly 17 is ctgate's set alone, so zeromus's texture was released in
		// the swap.
		assertEquals(2, GlStandIn.lastFrame().draws);
		assertEquals(17, GlStandIn.liveTextureCount());
		wallpaper.destroy();
	}
}
