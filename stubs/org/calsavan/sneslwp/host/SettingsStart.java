package org.calsavan.sneslwp.host;

import org.calsavan.sneslwp.NewWpService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen's start under Robolectric, an example rather than a test: it runs only when
 * named, mvn -q test -Dtest=SettingsStart -Dchoose="scene=triforce;triforce_zoom=12.5", and with
 * -Dwallpaper=true NewWpService runs under the screen (README.md explains each option). It prints
 * the screen, then makes each choice the way a user does and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStart {
	@Test
	public void run() {
		WallpaperHost.storePrefs(System.getProperty("prefs", ""));
		WallpaperHost wallpaper = null;
		if (Boolean.getBoolean("wallpaper")) {
			GlStandIn.reset(null);
			wallpaper = WallpaperHost.start(NewWpService.class, 720, 1280);
			wallpaper.setVisible(true);
			wallpaper.runUntilFrame(3);
			System.out.println("wallpaper " + GlStandIn.lastFrame());
			wallpaper.setVisible(false);
		}
		SettingsHost settings = SettingsHost.open();
		System.out.print("settings opened\n" + settings.describe());
		for (String choice : System.getProperty("choose", "").split(";")) {
			if (!choice.isBlank()) {
				settings.choose(choice.trim());
				System.out.print("chose " + choice.trim() + "\n" + settings.describe());
			}
		}
		settings.close();
		System.out.println("settings closed");
		if (wallpaper != null) {
			wallpaper.setVisible(true);
			wallpaper.runUntilFrame(GlStandIn.frameCount() + 3);
			System.out.println("wallpaper " + GlStandIn.lastFrame());
			wallpaper.destroy();
		}
	}
}
