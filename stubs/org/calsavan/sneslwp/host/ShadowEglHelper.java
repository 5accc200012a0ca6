package org.calsavan.sneslwp.host;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's EGL (Robolectric has none): it shadows GLSurfaceView's private
 * EglHelper, so Android's real GLThread runs the renderer on GlStandIn. A swap ends a frame and
 * waits a little, as a display would.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
	static final long FRAME_MILLIS = 10;

	@Implementation
	protected void start() {
	}

	@Implementation
	protected boolean createSurface() {
		return true;
	}

	@Implementation
	protected GL createGL() {
		return GlStandIn.create();
	}

	@Implementation
	protected int swap() {
		GlStandIn.endFrame();
		try {
			Thread.sleep(FRAME_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return EGL10.EGL_SUCCESS;
	}

	@Implementation
	protected void destroySurface() {
	}

	@Implementation
	protected void finish() {
	}
}
