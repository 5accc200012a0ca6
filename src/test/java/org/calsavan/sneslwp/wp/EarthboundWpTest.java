package org.calsavan.sneslwp.wp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.EarthboundEffectConfig;
import org.calsavan.sneslwp.EarthboundEffectLayer;
import org.calsavan.sneslwp.EarthboundSettingsManager;
import org.calsavan.sneslwp.PaletteShiftUtilTest;
import org.calsavan.sneslwp.PaletteShiftUtilTest.RecordingGLUtils;
import org.calsavan.sneslwp.R;
import org.calsavan.sneslwp.host.GlStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EarthboundWpTest {
	private final GL10 gl = GlStandIn.create();
	private final Resources resources = RuntimeEnvironment.getApplication().getResources();
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("sneslwpsettings", Context.MODE_PRIVATE);

	@Before
	public void resetTextures() {
		GlStandIn.reset(null);
	}

	/**
	 * Sizes the scene to 720x1280 and then initializes it with the given resources, which is when
	 * its textures are created.
	 */
	private EarthboundWp start(Resources res) {
		EarthboundWp wp = new EarthboundWp();
		wp.setCanvas(gl, 720, 1280);
		wp.init(gl, res, prefs);
		return wp;
	}

	private EarthboundWp start() {
		return start(resources);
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
		// Two sources plus 6 + 6 frames gives 14.
		assertEquals(14, GlStandIn.liveTextureCount());
	}

	/** The palette entries that the frames of a one-layer cycle over bg_002 (all index 7) show. */
	private List<Integer> cycleFrames(boolean pingpong, int minSrc, int maxSrc, int minDst, int maxDst) {
		EarthboundEffectLayer layer = new EarthboundEffectLayer();
		layer.bgNum = "002";
		layer.pingpongPalette = pingpong;
		layer.cyclePaletteMinSrc = minSrc;
		layer.cyclePaletteMaxSrc = maxSrc;
		layer.cyclePaletteMinDst = minDst;
		layer.cyclePaletteMaxDst = maxDst;
		EarthboundEffectConfig config = new EarthboundEffectConfig();
		config.name = "Cycle";
		config.layer1 = layer;
		// Adding to the list getInstance returns makes "Cycle" selectable by name when the scene
		// starts.
		List<EarthboundEffectConfig> configs = EarthboundSettingsManager.getInstance(resources).getParsedConfigs();
		configs.add(config);
		try {
			prefs.edit().putString("chosen_config", "Cycle").commit();
			RecordingGLUtils.uploaded.clear();
			start();
		} finally {
			// Removing the config in finally restores the list even if start throws, so later
			// tests see only the packed configs.
			configs.remove(config);
		}
		// the first upload is the layer's source
		return RecordingGLUtils.uploaded.subList(1, RecordingGLUtils.uploaded.size());
	}

	/**
	 * Maps palette indices to the colours PaletteShiftUtilTest.entry gives them, for comparison
	 * with the recorded uploads.
	 */
	private static List<Integer> entries(int... indices) {
		Integer[] colours = new Integer[indices.length];
		for (int i = 0; i < indices.length; i++) {
			colours[i] = PaletteShiftUtilTest.entry(indices[i]);
		}
		return Arrays.asList(colours);
	}

	@Test
	@Config(shadows = RecordingGLUtils.class)
	public void aCycleStaysInsideItsSourceRangeWhereverTheRangeStarts() {
		// dst 4..7 puts index 7 three steps in: 5, then wrapped back to the start of 2..5
		assertEquals(entries(5, 2, 3, 4), cycleFrames(false, 2, 5, 4, 7));
		// Ping-pong over 0..3 runs 0, 1, 2, 3 and back through 2, 1 without repeating the ends,
		// giving six frames. With dst 7..7, index 7 starts the cycle at 0.
		assertEquals(entries(0, 1, 2, 3, 2, 1), cycleFrames(true, 0, 3, 7, 7));
	}

	@Test
	public void aLayerFileWithNoPaletteStillLoads() {
		// Tenda Tea Break's raw backgrounds read as triforce_parts_3, a grey PNG with no PLTE chunk
		Resources noPalettes = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
				resources.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id, TypedValue value) {
				return super.openRawResource(
						id == R.raw.bg_233 || id == R.raw.bg_234 ? R.drawable.triforce_parts_3 : id, value);
			}
		};
		// Both Tenda layers' raw files lack a palette, yet the count still matches the normal 16,
		// so no texture is skipped.
		start(noPalettes);
		assertEquals(16, GlStandIn.liveTextureCount());
	}

	@Test
	public void anUnknownConfigNameFallsBackToTendaTeaBreak() {
		// Two draws and 16 live textures match Tenda Tea Break's two layers and its count at the
		// top of the first test.
		prefs.edit().putString("chosen_config", "No Such Config").commit();
		EarthboundWp wp = start();
		wp.draw(gl);
		GlStandIn.endFrame();
		assertEquals(2, GlStandIn.lastFrame().draws);
		assertEquals(16, GlStandIn.liveTextureCount());
	}
}
