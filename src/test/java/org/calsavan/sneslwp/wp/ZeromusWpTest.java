/*
 * Checks how ZeromusWp sizes and moves its cloud rows. Each test stores zeromus settings, re-inits
 * the one scene through deinit and init, sometimes gives it a 720 by 1280 canvas first, and then
 * reads its row arrays. The scene is a subclass whose drawQuad notes each quad's top edge before
 * drawing as usual, so one draw can be checked for distinct rows. Whether setCanvas came before a
 * re-init changes the expected counts.
 */
package org.calsavan.sneslwp.wp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.host.GlStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZeromusWpTest {
	private final GL10 gl = GlStandIn.create();
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("sneslwpsettings", Context.MODE_PRIVATE);
	/** The top edge of each quad drawn, in drawing order. */
	private final List<Integer> quadTops = new ArrayList<Integer>();
	private final ZeromusWp wp = new ZeromusWp() {
		@Override
		protected void drawQuad(GL10 gl, int x, int y, float scale, int iw, int ih, float ftx1, float ftx2,
				float ftx3, float ftx4, float fty1, float fty2, float fty3, float fty4, boolean blend,
				FloatBuffer floatBuffer, FloatBuffer textureBuffer) {
			quadTops.add(y);
			super.drawQuad(gl, x, y, scale, iw, ih, ftx1, ftx2, ftx3, ftx4, fty1, fty2, fty3, fty4, blend,
					floatBuffer, textureBuffer);
		}
	};

	/** Re-inits the scene with the stored values, as the service does after a change. */
	private void reinit(String numClouds, float top, float bottom) {
		// Top and bottom are stored as floats whichever layer mode is chosen.
		prefs.edit().putString("zeromus_displayType", "normal").putString("zeromus_numClouds", numClouds)
				.putFloat("zeromus_topClouds", top).putFloat("zeromus_bottomClouds", bottom).commit();
		wp.deinit(gl);
		wp.init(gl, RuntimeEnvironment.getApplication().getResources(), prefs);
	}

	@Test
	public void theCloudCountsFollowTheLayerMode() {
		reinit("fit", 0, 0);
		wp.setCanvas(gl, 720, 1280);
		reinit("manual", 2, 3);
		assertEquals(2, wp.upperSpeeds.length);
		assertEquals(3, wp.lowerSpeeds.length);
		// rows of 8 * 1.7 px: 537 px above the horizon at 0.42, 743 below
		reinit("fit", 0, 0);
		// 537 / 13.6 is about 39.5 and 743 / 13.6 is about 54.6, so the expected counts are the
		// whole rows only.
		assertEquals(39, wp.currentTopClouds);
		assertEquals(54, wp.currentBottomClouds);
		reinit("ff4_like", 0, 0);
		assertEquals(5, wp.upperPositions.length);
		assertEquals(12, wp.lowerPositions.length);
	}

	@Test
	public void everyCloudRowAndTheHorizonHaveARowOfTheirOwn() {
		wp.setCanvas(gl, 720, 1280);
		reinit("ff4_like", 0, 0);
		wp.draw(gl);
		// 5 rows above the horizon and 12 below
		assertEquals(18, new HashSet<Integer>(quadTops).size());
	}

	@Test
	public void aTopCountChangesAtOnceAndABottomCountOnlyOnceTheSizeIsKnown() {
		// Before any canvas size is set, this first re-init is expected to give 12 lower rows, not
		// the 7 stored.
		reinit("manual", 5, 7);
		assertEquals(12, wp.lowerSpeeds.length);
		reinit("manual", 3, 7);
		assertEquals(3, wp.upperSpeeds.length);
		assertEquals(7, wp.lowerSpeeds.length);
		// 9 is stored, yet 7 stays expected while the size is still unknown.
		reinit("manual", 3, 9);
		assertEquals(7, wp.lowerSpeeds.length);
		wp.setCanvas(gl, 720, 1280);
		reinit("manual", 3, 9);
		assertEquals(9, wp.lowerSpeeds.length);
	}

	@Test
	public void aTouchReversesTheCloudsOnlyWithBigBangOn() {
		wp.setCanvas(gl, 720, 1280);
		prefs.edit().putBoolean("zeromus_bigbang", false).commit();
		reinit("ff4_like", 0, 0);
		// ACTION_DOWN at (10, 10) with down and event time 0; the speed change is checked only
		// after the next draw.
		wp._touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wp.draw(gl);
		assertEquals(6f, wp.upperSpeeds[0], 0);
		prefs.edit().putBoolean("zeromus_bigbang", true).commit();
		reinit("ff4_like", 0, 0);
		wp._touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 6 / 20 + 6 / 40 * 4 = 0.3 + 0.6 = 0.9.
		wp.draw(gl);
		// row 0 slows by 6 / 20 + 6 / 40 * 4 a frame
		assertEquals(6f - 0.9f, wp.upperSpeeds[0], 1e-5);
		// One draw after the finger lifts is expected to bring row 0 back to 6.
		wp._touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		wp.draw(gl);
		assertEquals(6f, wp.upperSpeeds[0], 1e-5);
	}
}
