package org.calsavan.sneslwp.wp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.host.GlStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EarthboundWpTest {
	private final GL10 gl = GlStandIn.create();
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("sneslwpsettings", Context.MODE_PRIVATE);

	@Before
	public void resetTextures() {
		GlStandIn.reset(null);
	}

	private EarthboundWp start() {
		EarthboundWp wp = new EarthboundWp();
		wp.setCanvas(gl, 720, 1280);
		wp.init(gl, RuntimeEnvironment.getApplication().getResources(), prefs);
		return wp;
	}

	@Test
	public void aCycleHasAFramePerColourAndPingPongRunsBackWithoutTheEnds() {
		// Tenda Tea Break cycles 2..15: its source, 14 frames, and the second layer's source
		start();
		assertEquals(16, GlStandIn.liveTextureCount());
		// Rolling Bands ping-pongs 2..5 (2,3,4,5,4,3) on odd rows: two sources and 6 + 6 frames
		GlStandIn.reset(null);
		prefs.edit().putString("chosen_config", "Rolling Bands").commit();
		start();
		assertEquals(14, GlStandIn.liveTextureCount());
	}

	@Test
	public void anUnknownConfigNameFallsBackToTendaTeaBreak() {
		prefs.edit().putString("chosen_config", "No Such Config").commit();
		EarthboundWp wp = start();
		wp.draw(gl);
		GlStandIn.endFrame();
		assertEquals(2, GlStandIn.lastFrame().draws);
		assertEquals(16, GlStandIn.liveTextureCount());
	}
}
