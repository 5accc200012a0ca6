/*
 * Runs WpService under WallpaperHost with a display surface shadow that counts and describes the
 * strips each frame draws. The tests check frame pacing while the wallpaper is visible and while
 * it is hidden. They also check that the scrolled background still spans the 720-pixel width, and
 * that a palette file without a palette does not stop drawing.
 */
package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.util.TypedValue;

import java.io.InputStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calsavan.sneslwp.host.ShadowDisplaySurfaceHolder;
import org.calsavan.sneslwp.host.WallpaperHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WpServiceTest {

	@Test
	public void drawsTheWavedBackgroundEvery50msWhileVisibleAndNoneOnceHidden() {
		// Clears the frames the shadow recorded in earlier tests before the service starts.
		ShadowDisplaySurfaceHolder.reset(null);
		WallpaperHost host = WallpaperHost.start(WpService.class, 720, 1280);
		host.setVisible(true);
		int shown = host.frameCount();
		// 260 ms at one frame per 50 ms gives five more frames, at 50, 100, 150, 200 and 250 ms.
		host.pass(260);
		assertEquals(shown + 5, host.frameCount());
		// 32 strips of 8 source rows per 1024-pixel tile, two tiles down 1280 pixels
		assertEquals(64, ShadowDisplaySurfaceHolder.lastStrips());
		host.setVisible(false);
		int hidden = host.frameCount();
		host.pass(200);
		// Once the wallpaper is hidden, no frame is drawn however much time passes.
		assertEquals(hidden, host.frameCount());
		host.destroy();
	}

	@Test
	public void theBackgroundScrollsOnPastTheSourceWidthAndStillCoversTheSurface() {
		ShadowDisplaySurfaceHolder.reset(null);
		WallpaperHost host = WallpaperHost.start(WpService.class, 720, 1280);
		// 3 px left every 100 ms: 360 px after 12 s, past the 256-pixel source and past the
		// 304 px that one 1024-pixel tile has to spare on a 720-pixel surface
		ShadowSystemClock.advanceBy(Duration.ofSeconds(12));
		host.setVisible(true);
		int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
		// Each strip description gives its x, y, height and width. The smallest x and the largest
		// x plus width bound what the frame covered.
		Matcher strip = Pattern.compile("at \\((-?\\d+),-?\\d+\\) with height=\\d+ and width=(\\d+)")
				.matcher(ShadowDisplaySurfaceHolder.lastDescription());
		while (strip.find()) {
			left = Math.min(left, Integer.parseInt(strip.group(1)));
			right = Math.max(right, Integer.parseInt(strip.group(1)) + Integer.parseInt(strip.group(2)));
		}
		// A left edge of -360 shows that the offset is not wrapped back within the 256-pixel
		// source.
		assertEquals(-360, left);
		assertTrue("right edge " + right, right >= 720);
		host.destroy();
	}

	/** Its background's palette file is triforce_parts_3, packed as a grey PNG with no PLTE chunk. */
	public static class NoPaletteWpService extends WpService {
		@Override
		public Resources getResources() {
			Resources app = super.getResources();
			return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
				@Override
				public InputStream openRawResource(int id, TypedValue value) {
					// Only bg_002's raw id is redirected; every other id reads its own resource.
					return super.openRawResource(id == R.raw.bg_002 ? R.drawable.triforce_parts_3 : id, value);
				}
			};
		}
	}

	@Test
	public void aBackgroundWithNoPaletteIsStillDrawn() {
		ShadowDisplaySurfaceHolder.reset(null);
		WallpaperHost host = WallpaperHost.start(NoPaletteWpService.class, 720, 1280);
		host.setVisible(true);
		// The strip count is the same 64 as with the real palette.
		assertEquals(64, ShadowDisplaySurfaceHolder.lastStrips());
		host.destroy();
	}
}
