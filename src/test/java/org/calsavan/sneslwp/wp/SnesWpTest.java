/*
 * Tests SnesWp's base behaviour through CountingWp, whose hooks do nothing but count calls. The
 * tests cover init, deinit and draw reaching their hooks only from the right state, and a null GL.
 * They also cover pause time being left out of creationTimeMinusPauses and setCanvas swapping
 * sides under a forced orientation.
 */
package org.calsavan.sneslwp.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.host.GlStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnesWpTest {
	/** Counts the calls the base class lets through to its hooks. */
	static class CountingWp extends SnesWp {
		int inits, deinits, draws;

		@Override
		public void _init(GL10 gl, Resources res, SharedPreferences prefs) {
			inits++;
		}

		@Override
		public void _deinit(GL10 gl) {
			deinits++;
		}

		@Override
		public void _draw(GL10 gl) {
			draws++;
		}

		@Override
		public void _touch(MotionEvent e) {
		}
	}

	private final GL10 gl = GlStandIn.create();

	@Test
	public void initDeinitAndDrawReachTheirHooksOnlyInTheirState() {
		CountingWp wp = new CountingWp();
		// Draws before init and after deinit reach nothing, and a repeated init or deinit is
		// ignored, so each count ends at one.
		wp.draw(gl);
		wp.init(gl, null, null);
		wp.init(gl, null, null);
		wp.draw(gl);
		wp.deinit(gl);
		wp.deinit(gl);
		wp.draw(gl);
		assertEquals(1, wp.inits);
		assertEquals(1, wp.deinits);
		assertEquals(1, wp.draws);
	}

	@Test
	public void aNullGlMarksItInitializedWithoutInit() {
		CountingWp wp = new CountingWp();
		// A null GL marks the scene initialized without calling _init. The real init that follows
		// is then ignored, yet draw still goes through.
		wp.init(null, null, null);
		wp.init(gl, null, null);
		wp.draw(gl);
		assertEquals(0, wp.inits);
		assertEquals(1, wp.draws);
	}

	@Test
	public void thePauseBetweenDeinitAndInitIsLeftOutOfTheActiveTime() {
		CountingWp wp = new CountingWp();
		long start = wp.creationTimeMinusPauses;
		wp.init(gl, null, null);
		// The 1000 ms before deinit stays counted; only the 5000 ms between deinit and init moves
		// the creation time forward.
		SystemClock.sleep(1000);
		wp.deinit(gl);
		SystemClock.sleep(5000);
		wp.init(gl, null, null);
		assertEquals(start + 5000, wp.creationTimeMinusPauses);
	}

	@Test
	public void setCanvasSwapsTheSidesWhenTheForcedOrientationDisagrees() {
		CountingWp wp = new CountingWp();
		wp.setCanvas(gl, 1080, 1920);
		assertEquals(1920, wp.width);
		assertEquals(1080, wp.height);
		assertTrue(wp.landscapeSwitch);
		wp.setCanvas(gl, 1920, 1080);
		assertEquals(1920, wp.width);
		assertFalse(wp.landscapeSwitch);
		// Forcing portrait instead swaps a landscape size to portrait.
		wp.landscapeForce = false;
		wp.portraitForce = true;
		wp.setCanvas(gl, 1920, 1080);
		assertEquals(1080, wp.width);
		assertTrue(wp.landscapeSwitch);
	}
}
