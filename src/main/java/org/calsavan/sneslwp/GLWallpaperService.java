package org.calsavan.sneslwp;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engines draw with OpenGL. Each GLEngine drives Android's own
 * GLSurfaceView on the engine's surface: the view's holder is the engine's, so the view hears
 * the surface callbacks that the wallpaper system sends to the engine.
 */
public abstract class GLWallpaperService extends WallpaperService {

	/**
	 * Receives every touch an engine gets. Subclasses override it; here it does nothing.
	 */
	public void touch(MotionEvent event) {
	}

	public class GLEngine extends Engine {
		private final EngineGLSurfaceView glSurfaceView = new EngineGLSurfaceView();

		/**
		 * A GLSurfaceView that draws on the engine's surface instead of a window's.
		 */
		class EngineGLSurfaceView extends GLSurfaceView {
			EngineGLSurfaceView() {
				super(GLWallpaperService.this);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			void detach() {
				onDetachedFromWindow();
			}
		}

		public void setRenderer(GLSurfaceView.Renderer renderer) {
			glSurfaceView.setRenderer(renderer);
		}

		public void setRenderMode(int renderMode) {
			glSurfaceView.setRenderMode(renderMode);
		}

		public void setEGLContextClientVersion(int version) {
			glSurfaceView.setEGLContextClientVersion(version);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				glSurfaceView.onResume();
			} else {
				glSurfaceView.onPause();
			}
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			touch(event);
			super.onTouchEvent(event);
		}

		@Override
		public void onDestroy() {
			glSurfaceView.detach();
			super.onDestroy();
		}
	}
}
