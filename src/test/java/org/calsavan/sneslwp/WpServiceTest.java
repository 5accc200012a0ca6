package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;

import org.calsavan.sneslwp.host.ShadowDisplaySurfaceHolder;
import org.calsavan.sneslwp.host.WallpaperHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WpServiceTest {

	@Test
	public void drawsTheWavedBackgroundEvery50msWhileVisibleAndNoneOnceHidden() {
		ShadowDisplaySurfaceHolder.reset(null);
		WallpaperHost host = WallpaperHost.start(WpService.class, 720, 1280);
		host.setVisible(true);
		int shown = host.frameCount();
		host.pass(260);
		assertEquals(shown + 5, host.frameCount());
		// 32 strips of 8 source rows per 1024-pixel tile, two tiles down 1280 pixels
		assertEquals(64, ShadowDisplaySurfaceHolder.lastStrips());
		host.setVisible(false);
		int hidden = host.frameCount();
		host.pass(200);
		assertEquals(hidden, host.frameCount());
		host.destroy();
	}
}
