package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.calsavan.sneslwp.host.GlStandIn;
import org.calsavan.sneslwp.host.WallpaperHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewWpServiceTest {
	private WallpaperHost host;

	@Before
	public void resetDisplay() {
		GlStandIn.reset(null);
	}

	@After
	public void destroy() {
		host.destroy();
	}

	private GlStandIn.Frame show(String prefs, int frames) {
		WallpaperHost.storePrefs(prefs);
		host = WallpaperHost.start(NewWpService.class, 720, 1280);
		host.setVisible(true);
		host.runUntilFrame(frames);
		return GlStandIn.frame(frames);
	}

	@Test
	public void zeromusFitsTheStoredCloudSettingsToTheSurface() {
		// rows 8 * 3.4 px high fill 640 px above and below the horizon of the 720x1280 surface:
		// 23 + 23 rows and the horizon, one tile each while the scroll is young
		GlStandIn.Frame frame = show("zeromus_numClouds=fit,zeromus_zoom=3.4f,zeromus_horizon=0.5f", 2);
		assertEquals(1, frame.draws);
		assertEquals(47 * 6, frame.indices);
		assertEquals(1, frame.textures);
	}

	@Test
	public void ctgateDrawsItsPlanesAndPaletteTextures() {
		// the sine texture, the gate's source and its 15 palette frames
		GlStandIn.Frame frame = show("scene=ctgate", 3);
		assertEquals(2, frame.draws);
		assertEquals(17, frame.textures);
	}

	@Test
	public void triforceDrawsItsBandsAndTriforcesInTheProgressionsColours() {
		GlStandIn.Frame frame = show("scene=triforce,timeprogression=daynight", 3);
		assertEquals(4, frame.draws);
		assertNotNull(frame.colour);
		assertTrue("night blue at the start of daynight", frame.colour[2] > 100);
	}

	@Test
	public void earthboundDrawsTheChosenConfigsLayersWithTheirTextures() {
		// layer 1: source, even-row source and 14 palette frames of each; layer 2: source and
		// odd-row source; layer 3: source
		GlStandIn.Frame frame = show("scene=earthbound,chosen_config=Woven Layers", 2);
		assertEquals(3, frame.draws);
		assertEquals(33, frame.textures);
	}

	@Test
	public void aDragTurnsTheAirshipAndItFacesForwardOnceTouchesStop() {
		show("scene=ff6airship", 2);
		assertEquals(2 / 256f, GlStandIn.lastFrame().uvs.get(3)[0], 1e-6);
		host.touch("down 360 640");
		host.touch("move 200 640");
		host.runUntilFrame(GlStandIn.frameCount() + 2);
		// blackjack_right is blackjack_left (34..58) mirrored, so u starts at the right edge
		float[] image = GlStandIn.lastFrame().uvs.get(3);
		assertEquals(58 / 256f, image[0], 1e-6);
		assertEquals(2 / 256f, image[1], 1e-6);
		host.touch("up 200 640");
		host.pass(150);
		host.runUntilFrame(GlStandIn.frameCount() + 2);
		assertEquals(2 / 256f, GlStandIn.lastFrame().uvs.get(3)[0], 1e-6);
	}

	@Test
	public void aStoredSceneChangeSwapsTheScene() {
		show("scene=ctgate", 2);
		WallpaperHost.storePrefs("scene=zeromus");
		host.runUntilFrame(GlStandIn.frameCount() + 2);
		assertEquals(1, GlStandIn.lastFrame().draws);
		assertEquals(1, GlStandIn.liveTextureCount());
	}

	@Test
	public void hidingReleasesTheSceneAndShowingSetsItUpAgain() {
		show("scene=ff6airship", 2);
		host.setVisible(false);
		int frames = GlStandIn.frameCount();
		host.pass(100);
		assertEquals(0, GlStandIn.liveTextureCount());
		assertEquals(frames, GlStandIn.frameCount());
		host.setVisible(true);
		host.runUntilFrame(frames + 2);
		// the tiles, the sky, the scene's airship texture and the sprite renderer's
		assertEquals(4, GlStandIn.lastFrame().textures);
	}
}
