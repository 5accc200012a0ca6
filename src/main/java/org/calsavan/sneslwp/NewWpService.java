/*
 * Live wallpaper service that shows one scene at a time, chosen by the "scene" preference from a
 * fixed map of scenes, and draws it through each engine's GL renderer. Preference changes and
 * surface size changes deinit and re-init the current scene. All engines share that one scene and
 * the globalGl handle from the most recent surface creation. A static weak list tracks engines,
 * with the most recently shown engine moved to the front, so isAnyEngineVisible can be asked
 * without holding a service.
 */
package org.calsavan.sneslwp;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.wp.CtGateWp;
import org.calsavan.sneslwp.wp.EarthboundWp;
import org.calsavan.sneslwp.wp.FF6AirshipWp;
import org.calsavan.sneslwp.wp.SnesWp;
import org.calsavan.sneslwp.wp.TriforceWp;
import org.calsavan.sneslwp.wp.ZeromusWp;

public class NewWpService extends GLWallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreate and cleared in onDestroy; weak so it does not keep the service alive.
	 */
	public static WeakReference<NewWpService> theService = null;
	
	/**
	 * Guarded by synchronizing on the list itself; isAnyEngineVisible, engine creation,
	 * destruction and visibility changes all lock it.
	 */
	private static LinkedList<WeakReference<PenroserGLEngine>> engines = new LinkedList<WeakReference<PenroserGLEngine>>();
	
	private SharedPreferences prefs, sharedPreferences;
	
	Map<String, SnesWp> wallpapers;
	{
		wallpapers = new HashMap<String, SnesWp>();
		wallpapers.put("zeromus", new ZeromusWp());
		wallpapers.put("ctgate", new CtGateWp());
		wallpapers.put("ff6airship", new FF6AirshipWp());
		wallpapers.put("earthbound", new EarthboundWp());
		wallpapers.put("triforce", new TriforceWp());
	}

	SnesWp currentWallpaper = null;
	String currentScene = "zeromus";
	
	
	/**
	 * A null key re-inits the current scene without switching, which onCreate and onSurfaceChanged
	 * use. For key "scene" changing from "zeromus" to "ctgate", the old scene is deinit'd, the new
	 * one is looked up, then deinit'd and init'd. Any other key re-inits the current scene. An
	 * unknown scene value makes currentWallpaper null. globalGl is null until a surface has been
	 * created.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.e("fff", "PREF CHG " + key);
		if (key!=null && key.equals("scene")) {
			String newValue = sharedPreferences.getString("scene",  "zeromus");
			if (!newValue.equals(currentScene)) {
				currentScene = newValue;
				currentWallpaper.deinit(globalGl);
				currentWallpaper = wallpapers.get(currentScene);
			}
		} 
		currentWallpaper.deinit(globalGl);
		currentWallpaper.init(globalGl, getResources(), sharedPreferences);
	}

	@Override
	public void touch(MotionEvent event) {
		currentWallpaper._touch(event);
	}
	
	@Override
	public void onCreate() {
		
		// The listener is registered before the first scene is chosen, so later changes to "scene"
		// switch scenes.
		prefs = getSharedPreferences("sneslwpsettings", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		String newValue = prefs.getString("scene", "zeromus");
		currentWallpaper = wallpapers.get(newValue);
		currentScene = newValue;
		
		// A null key initializes the chosen scene at startup without a scene switch.
		onSharedPreferenceChanged(prefs, null);
		
		theService = new WeakReference<NewWpService>(this);
		
		super.onCreate();
		
		
	}

	@Override
	public void onDestroy() {
		
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		if (theService!=null) {
			theService.clear();
			theService = null;
		}
		
		// Clears every weak reference and empties the list, so isAnyEngineVisible then returns
		// false.
		synchronized(engines) {
			for (WeakReference<PenroserGLEngine> engine : engines) {
				if (engine.get() != null) {
					engine.clear();
				}
			}
			engines.clear();
		}
		
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each new engine is added at the back; it moves to the front when it becomes visible.
		PenroserGLEngine newEngine = new PenroserGLEngine();
		synchronized(engines) {
			engines.addLast(new WeakReference<PenroserGLEngine>(newEngine));
		}
		return newEngine;
	}
	
	public static boolean isAnyEngineVisible() {
		synchronized(engines) {
			for (WeakReference<PenroserGLEngine> eng : engines) {
				PenroserGLEngine inst = eng.get();
				if (inst != null) {
					if (inst.isVisible()) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Renders the shared scene continuously with OpenGL ES 1, with touch events turned on.
	 */
	class PenroserGLEngine extends GLEngine {
		private GLRenderer renderer;

		public PenroserGLEngine() {
			super();
			renderer = new GLRenderer();
			setTouchEventsEnabled(true);
			setEGLContextClientVersion(1);
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		
		@Override
		public void onDestroy() {
			// Removes only this engine's reference and stops at the first match.
			synchronized(engines) {
				for (Iterator<WeakReference<PenroserGLEngine>> it = engines.iterator(); it.hasNext();) {
					WeakReference<PenroserGLEngine> engine = it.next();
					PenroserGLEngine inst = engine.get();
					if (inst == this) {
						
						it.remove();
						break;
					}
				}
			}
			super.onDestroy();
		}
		
		@Override
		public void onVisibilityChanged(boolean v) {
			if (v) {
			synchronized(engines) {
				// Move the now visible engine to the front of the list
				for (Iterator<WeakReference<PenroserGLEngine>> it = engines.iterator(); it.hasNext();) {
					WeakReference<PenroserGLEngine> weak = it.next();
					
					
					PenroserGLEngine engine = weak.get();
					if (engine == this) {
						it.remove();
						engines.addFirst(weak);
						break;
					}
				}
			}}
			Log.e("fff", "vis="+v);
			// Hiding any engine releases the shared scene's GL resources. An exception is logged
			// rather than thrown, so super.onVisibilityChanged still runs.
			if (!v) {
				try {
					currentWallpaper.deinit(globalGl);
				} catch (Exception e) {
					Log.e("fff", "Exception: "+e.getMessage());
				}
			}
			super.onVisibilityChanged(v);
		}
		
	}
	
	private Object configLock = new Object();
	
	public NewWpService() {
	}

	/**
	 * Written by whichever renderer last had its surface created, and used by preference changes
	 * and by hiding.
	 */
	private GL10 globalGl = null;
	public class GLRenderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			globalGl = gl;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Clears color and depth each frame before the scene draws over the whole buffer.
			gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
	        
			currentWallpaper.draw(gl);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		
			// When setCanvas returns true, the preferences are reread and the scene is deinit'd
			// and rebuilt on this surface's gl.
			if (currentWallpaper.setCanvas(gl, width, height)) {
				
				onSharedPreferenceChanged(prefs, null);
				// Sized again now that the stored display type has been read.
				currentWallpaper.setCanvas(gl, width, height);
				currentWallpaper.deinit(gl);
				currentWallpaper.init(gl, getResources(), prefs);
			}			
		}
	}


}
