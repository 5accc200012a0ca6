package org.calsavan.sneslwp.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's display behind a wallpaper engine's SurfaceHolder: Robolectric's engine
 * is not attached, so setFormat would fail and lockCanvas would give null. Here setFormat is taken,
 * lockCanvas hands out a canvas over a bitmap of the surface's size, and each post ends a frame,
 * counting the bitmap strips drawn on it.
 */
@Implements(value = BaseSurfaceHolder.class, isInAndroidSdk = false)
public class ShadowDisplaySurfaceHolder {
	/** Called with each posted frame's number and its bitmap strips, on the thread that posts. */
	public interface FrameListener {
		void onFrame(int number, int strips);
	}

	private static int frames;
	private static int lastStrips;
	private static String lastDescription = "";
	private static FrameListener listener;

	@RealObject
	private BaseSurfaceHolder holder;

	public static synchronized void reset(FrameListener frameListener) {
		frames = 0;
		lastStrips = 0;
		listener = frameListener;
	}

	public static synchronized int frameCount() {
		return frames;
	}

	public static synchronized int lastStrips() {
		return lastStrips;
	}

	/** What the last posted frame drew: Robolectric's description of its canvas. */
	public static synchronized String lastDescription() {
		return lastDescription;
	}

	@Implementation
	protected void setFormat(int format) {
		// the display takes any format
	}

	@Implementation
	protected Canvas lockCanvas() {
		Rect frame = holder.getSurfaceFrame();
		return new Canvas(Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888));
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		// the description's first line is the canvas's own bitmap, then one line per bitmap drawn
		String description = shadowOf(canvas).getDescription();
		int strips = description.split("\n").length - 1;
		FrameListener to;
		synchronized (ShadowDisplaySurfaceHolder.class) {
			frames++;
			lastStrips = strips;
			lastDescription = description;
			to = listener;
		}
		if (to != null) {
			to.onFrame(frames, strips);
		}
	}
}
