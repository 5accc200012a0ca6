package org.calsavan.sneslwp.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for a device's GLSurfaceView pausing: Robolectric's shadow makes onPause and onResume
 * do nothing; here they do their real work, so a hidden view stops its GLThread and a shown one
 * builds its context again.
 */
@Implements(GLSurfaceView.class)
public class ShadowRunningGLSurfaceView extends ShadowGLSurfaceView {
	@RealObject
	private GLSurfaceView view;

	@Implementation
	@Override
	protected void onPause() {
		reflector(GLSurfaceViewReflector.class, view).onPause();
	}

	@Implementation
	@Override
	protected void onResume() {
		reflector(GLSurfaceViewReflector.class, view).onResume();
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct
		void onPause();

		@Direct
		void onResume();
	}
}
