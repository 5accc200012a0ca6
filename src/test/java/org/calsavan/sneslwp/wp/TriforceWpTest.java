/*
 * Checks how TriforceWp blends colours over time. colourAfter stores a time progression and inits
 * a fresh scene on a proxy GL10 whose calls draw nothing. It then backdates the scene's start so
 * it seems to have run for the given milliseconds, draws one frame and reads the first band's red,
 * green and blue.
 */
package org.calsavan.sneslwp.wp;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.host.GlStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TriforceWpTest {
	private final GL10 gl = GlStandIn.create();

	/** The first band's colour drawn by a scene that has been running for the given time. */
	private double[] colourAfter(String progression, long elapsed) {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("sneslwpsettings", Context.MODE_PRIVATE);
		prefs.edit().putString("timeprogression", progression).commit();
		TriforceWp wp = new TriforceWp();
		wp.init(gl, RuntimeEnvironment.getApplication().getResources(), prefs);
		// A negative elapsed puts the start in the future, which is the case the second test uses.
		wp.creationTimeMinusPauses = SystemClock.elapsedRealtime() - elapsed;
		wp.draw(gl);
		return new double[] { wp.red[0], wp.green[0], wp.blue[0] };
	}

	/**
	 * 16 + (80 - 16) * 0.25 = 32 gives the expected green.
	 */
	@Test
	public void betweenTwoKeysTheNearerKeyWeighsMore() {
		// a quarter of the way from entry 100 (240, 16, 0) to entry 101 (240, 80, 0)
		assertArrayEquals(new double[] { 240, 32, 0 }, colourAfter("lttp", 4250), 1e-9);
	}

	@Test
	public void beforeTheFirstKeyItsColoursAreUsedUnblended() {
		assertArrayEquals(new double[] { 0, 40, 128 }, colourAfter("daynight", -500), 1e-9);
	}

	@Test
	public void theLastKeyIsHeldUntilALoopedSequenceWraps() {
		assertArrayEquals(new double[] { 240, 255, 255 }, colourAfter("lttp", 200000), 1e-9);
		assertArrayEquals(new double[] { 0, 40, 128 }, colourAfter("daynight", 100000), 1e-9);
		// This is the same colour lttp shows at 4250 ms, expected here once daynight has wrapped
		// back to its start at 108000 ms.
		assertArrayEquals(new double[] { 240, 32, 0 }, colourAfter("daynight", 108000 + 4250), 1e-9);
	}
}
