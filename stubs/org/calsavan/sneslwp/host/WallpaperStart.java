package org.calsavan.sneslwp.host;

import org.calsavan.sneslwp.NewWpService;
import org.calsavan.sneslwp.WpService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wallpaper's start under Robolectric, an example rather than a test: it runs only when named,
 * mvn -q test -Dtest=WallpaperStart -Dprefs="scene=triforce" -Dsize=720x1280 -Dframes=40
 * -Dtouch="down 360 640;up 360 640" -Dlater="scene=ctgate", or -Dservice=WpService for the canvas
 * wallpaper (README.md explains each option).
 * It prints a line a frame, and one for each touch and preference change it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
	@Test
	public void run() {
		String[] size = System.getProperty("size", "720x1280").split("x");
		int frames = Integer.getInteger("frames", 20);
		GlStandIn.reset(frame -> System.out.println(frame));
		ShadowDisplaySurfaceHolder.reset(
				(number, strips) -> System.out.println("frame " + number + ": " + strips + " bitmap strips"));
		WallpaperHost.storePrefs(System.getProperty("prefs", ""));
		WallpaperHost host = WallpaperHost.start(
				System.getProperty("service", "NewWpService").equals("WpService") ? WpService.class : NewWpService.class,
				Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		host.setVisible(true);
		for (String touch : System.getProperty("touch", "").split(";")) {
			if (!touch.isBlank()) {
				host.runUntilFrame(host.frameCount() + 1);
				host.touch(touch);
			}
		}
		host.runUntilFrame(frames / 2);
		WallpaperHost.storePrefs(System.getProperty("later", ""));
		host.runUntilFrame(frames);
		host.setVisible(false);
		int shown = host.frameCount();
		host.pass(200);
		System.out.println("while hidden: " + (host.frameCount() - shown) + " frames, "
				+ GlStandIn.liveTextureCount() + " textures");
		host.setVisible(true);
		host.runUntilFrame(host.frameCount() + 3);
		host.destroy();
		shown = host.frameCount();
		host.pass(200);
		System.out.println("after destroy: " + (host.frameCount() - shown) + " frames");
	}
}
