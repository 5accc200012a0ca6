package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.host.GlStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SpriteRendererTest {
	private static final String SPRITES = "<sprites>"
			+ "<sprite name=\"narrow\" sourceTexture=\"airship_sprite_texture\" tx=\"16\" ty=\"0\" tw=\"16\" th=\"8\" mx=\"16\" my=\"32\" mirror=\"false\"/>"
			+ "<sprite name=\"wide\" sourceTexture=\"airship_sprite_texture\" tx=\"64\" ty=\"0\" tw=\"64\" th=\"8\" mx=\"64\" my=\"32\" mirror=\"true\"/>"
			+ "<animation name=\"fly\">"
			+ "<frame num=\"1\" spriteid=\"narrow\" timeup=\"100\"/>"
			+ "<frame num=\"2\" spriteid=\"wide\" timeup=\"100\"/>"
			+ "<frame num=\"3\" spriteid=\"narrow\" timeup=\"200\"/>"
			+ "</animation></sprites>";

	private GL10 gl;
	private SpriteRenderer renderer;

	@Before
	public void load() {
		GlStandIn.reset(null);
		gl = GlStandIn.create();
		// Definitions are read through XmlResources, so whatever id this name resolves to, the
		// renderer parses SPRITES.
		renderer = new SpriteRenderer(gl, XmlResources.reading(SPRITES), "airship_sprite_definitions");
	}

	/** Draws "fly" after the given time and gives the image layer's first texture coordinate. */
	private float[] imageAfter(long millis) {
		// The clock only moves forward, so elapsed time adds up across calls within a test: after
		// 0, 100, 150 and 200 ms the animation is 450 ms in.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		renderer.drawSprite(gl, 480, 0, 10, 10, 2f, "fly");
		GlStandIn.endFrame();
		return GlStandIn.lastFrame().uvs.get(1);
	}

	@Test
	public void theFrameIsTheFirstWhoseCumulativeEndPassesTheElapsedTimeAndTheAnimationLoops() {
		// At 0 ms frame 1 shows, and narrow's u starts at tx 16.
		assertEquals(16 / 256f, imageAfter(0)[0], 1e-6);
		// frame 1 ends at 100 ms, frame 2 at 200
		assertEquals(128 / 256f, imageAfter(100)[0], 1e-6);
		// 250 ms in falls inside frame 3, which runs from 200 to 400 ms and uses narrow again.
		assertEquals(16 / 256f, imageAfter(150)[0], 1e-6);
		// 450 ms in: the 400 ms loop starts again with frame 1
		assertEquals(16 / 256f, imageAfter(200)[0], 1e-6);
		assertEquals(128 / 256f, imageAfter(50)[0], 1e-6);
	}

	@Test
	public void aMirroredSpriteSwapsItsHorizontalTextureCoordinatesOnBothLayers() {
		renderer.drawSprite(gl, 480, 0, 10, 10, 2f, "fly");
		SystemClock.sleep(150);
		renderer.drawSprite(gl, 480, 0, 10, 10, 2f, "fly");
		GlStandIn.endFrame();
		GlStandIn.Frame frame = GlStandIn.lastFrame();
		// 150 ms after the first draw the mirrored wide sprite is showing. Layers 2 and 3 both
		// start u at 128/256, which is tx 64 plus tw 64.
		assertEquals(128 / 256f, frame.uvs.get(2)[0], 1e-6);
		assertEquals(32 / 256f, frame.uvs.get(2)[1], 1e-6);
		assertEquals(128 / 256f, frame.uvs.get(3)[0], 1e-6);
		assertEquals(0f, frame.uvs.get(3)[1], 1e-6);
	}

	@Test
	public void theWidthIsTheWidestFrames() {
		// 64 is the wide sprite's width rather than narrow's 16.
		assertEquals(64, renderer.getWidth("fly"));
	}
}
