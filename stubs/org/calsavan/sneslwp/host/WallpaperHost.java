package org.calsavan.sneslwp.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import java.time.Duration;

import org.calsavan.sneslwp.GLWallpaperService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the wallpaper system's part, which Robolectric does not play: it stores the
 * preferences, creates the service, asks it for an engine and gives that engine a surface, its
 * visibility and touches the way WallpaperService does, while the clock runs.
 */
public class WallpaperHost {
	public final ServiceController<? extends WallpaperService> controller;
	public final WallpaperService.Engine engine;
	private final BaseSurfaceHolder holder;
	private final boolean drawsWithGl;
	private long downTime;

	private WallpaperHost(Class<? extends WallpaperService> type, int width, int height) {
		drawsWithGl = GLWallpaperService.class.isAssignableFrom(type);
		controller = Robolectric.buildService(type).create();
		engine = controller.get().onCreateEngine();
		holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
		engine.onCreate(holder);
		holder.setSurfaceFrameSize(width, height);
		engine.onSurfaceCreated(holder);
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceCreated(holder);
		}
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		}
	}

	/** The callbacks registered on the engine's holder, which getCallbacks gives as null for none. */
	private SurfaceHolder.Callback[] callbacks() {
		SurfaceHolder.Callback[] callbacks = holder.getCallbacks();
		return callbacks == null ? new SurfaceHolder.Callback[0] : callbacks;
	}

	/** Starts the service with a surface of the given size, not yet visible. */
	public static WallpaperHost start(Class<? extends WallpaperService> type, int width, int height) {
		return new WallpaperHost(type, width, height);
	}

	/**
	 * Stores "key=value,key=value" in "sneslwpsettings" as the settings screen would: true and
	 * false as booleans, a number ending in f (1.5f) as a float, anything else as a string.
	 */
	public static void storePrefs(String spec) {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("sneslwpsettings", Context.MODE_PRIVATE);
		for (String pair : spec.split(",")) {
			if (pair.isEmpty()) {
				continue;
			}
			String key = pair.substring(0, pair.indexOf('=')).trim();
			String value = pair.substring(pair.indexOf('=') + 1).trim();
			SharedPreferences.Editor editor = prefs.edit();
			if (value.equals("true") || value.equals("false")) {
				editor.putBoolean(key, Boolean.parseBoolean(value));
			} else if (value.matches("-?[0-9.]+f")) {
				editor.putFloat(key, Float.parseFloat(value));
			} else {
				editor.putString(key, value);
			}
			System.out.println("pref " + key + "=" + value);
			editor.commit();
		}
	}

	public void setVisible(boolean visible) {
		engine.onVisibilityChanged(visible);
		System.out.println(visible ? "shown" : "hidden");
	}

	/** Sends one touch, "down 360 640", "move 200 640" or "up 200 640", to the engine. */
	public void touch(String spec) {
		String[] parts = spec.trim().split("\\s+");
		int action = parts[0].equals("down") ? MotionEvent.ACTION_DOWN
				: parts[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, Float.parseFloat(parts[1]),
				Float.parseFloat(parts[2]), 0);
		System.out.println("touch " + spec.trim());
		engine.onTouchEvent(event);
		event.recycle();
	}

	/** The frames the display has shown so far. */
	public int frameCount() {
		return drawsWithGl ? GlStandIn.frameCount() : ShadowDisplaySurfaceHolder.frameCount();
	}

	/** Lets the clock run until the display has shown the given number of frames in all. */
	public void runUntilFrame(int frames) {
		long deadline = System.currentTimeMillis() + 30000;
		while (frameCount() < frames) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no frame " + frames + " within 30 s");
			}
			pass(ShadowEglHelper.FRAME_MILLIS);
		}
	}

	/** Lets the given time pass on the clock and on the wall. */
	public void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Takes the surface away and destroys the engine and the service, as the system does. */
	public void destroy() {
		engine.onSurfaceDestroyed(holder);
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceDestroyed(holder);
		}
		engine.onDestroy();
		controller.destroy();
		System.out.println("destroyed");
	}
}
