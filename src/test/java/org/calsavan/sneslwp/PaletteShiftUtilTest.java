package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

import org.calsavan.sneslwp.host.GlStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaletteShiftUtilTest.RecordingGLUtils.class)
public class PaletteShiftUtilTest {
	/** Keeps the first pixel of every bitmap uploaded as a texture. */
	@Implements(GLUtils.class)
	public static class RecordingGLUtils {
		public static final List<Integer> uploaded = new ArrayList<Integer>();

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			uploaded.add(bitmap.getPixel(0, 0));
		}
	}

	/** Palette entry k of the placeholder backgrounds, with the image's own colour at its index. */
	public static int entry(int k) {
		return Color.rgb(k * 16, 255 - k * 8, k * 16);
	}

	@Before
	public void clear() {
		RecordingGLUtils.uploaded.clear();
	}

	@Test
	public void eachTextureRotatesTheCycledIndicesOneStepFurther() {
		// ct_gate_bg is palette index 12; over 1..15 texture i shows 12 + i, wrapping past 15 to 1
		PaletteShiftUtil.generate16Textures(GlStandIn.create(), RuntimeEnvironment.getApplication().getResources(),
				R.drawable.ct_gate_bg, R.raw.ct_gate_bg, 1, 15);
		assertEquals(16, RecordingGLUtils.uploaded.size());
		assertEquals(Color.rgb(81, 11, 81), (int) RecordingGLUtils.uploaded.get(1));
		assertEquals(entry(13), (int) RecordingGLUtils.uploaded.get(2));
		assertEquals(entry(15), (int) RecordingGLUtils.uploaded.get(4));
		assertEquals(entry(1), (int) RecordingGLUtils.uploaded.get(5));
		assertEquals(entry(11), (int) RecordingGLUtils.uploaded.get(15));
	}

	@Test
	public void indicesOutsideTheCycledRangeKeepTheirColour() {
		// bg_002 is palette index 7, below the cycled 8..15
		PaletteShiftUtil.generate16Textures(GlStandIn.create(), RuntimeEnvironment.getApplication().getResources(),
				R.drawable.bg_002, R.raw.bg_002, 8, 15);
		assertEquals(9, RecordingGLUtils.uploaded.size());
		for (int colour : RecordingGLUtils.uploaded) {
			assertEquals(Color.rgb(33, 201, 33), colour);
		}
	}

	@Test
	public void aPaletteFileWithNoPaletteGivesTransparentFrames() {
		// triforce_parts_3 is packed as a grey PNG with no PLTE chunk, so no pixel matches the
		// palette, which stays black
		PaletteShiftUtil.generate16Textures(GlStandIn.create(), RuntimeEnvironment.getApplication().getResources(),
				R.drawable.triforce_parts_3, R.drawable.triforce_parts_3, 1, 15);
		assertEquals(16, RecordingGLUtils.uploaded.size());
		assertEquals(0, (int) RecordingGLUtils.uploaded.get(1));
	}
}
