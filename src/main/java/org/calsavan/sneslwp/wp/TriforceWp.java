/*
 * Draws an animated live-wallpaper scene with OpenGL ES 1.x: scrolling cloud strips, a mountain
 * band and flat sky and ground fills cut from one texture atlas, all tinted by a six-entry
 * palette, with three spinning yellow prisms on top. _init reads preferences, picks one of three
 * time sequences and uploads the atlas. Each frame, _draw ramps the layer scroll speeds and maps
 * elapsed or wall-clock time through the chosen sequence to blend palette colors into the red,
 * green and blue arrays. It then batches every 2D quad into direct buffers for one draw call and
 * finishes with three drawTriforces calls. _deinit releases the texture, and _draw needs _init to
 * have run since then.
 */
package org.calsavan.sneslwp.wp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.R;

/**
 * Renders a Zelda-type background with the triforce things needed for that to make sense.
 * Colors all kinds of depend on the time of day and all that.
 */
public class TriforceWp extends SnesWp {
	
	/**
	 * RGB triple on a 0–255 scale; _draw divides each channel by 255 before writing it to the
	 * color array.
	 */
	private static class Color {
		int r;
		int g;
		int b;
		
		public Color(int r, int g, int b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}
	
	/**
	 * Maps time offsets in milliseconds to keys of sunriseColors; _draw finds the two entries
	 * around the current time and blends their palettes linearly.
	 */
	private static class Sequence {
		public boolean basedOnRealTime;
		/**
		 * Must stay a sorted map: _draw walks the keys in ascending order and stops at the first
		 * key greater than the current time.
		 */
		public Map<Long,Integer> sequence = new TreeMap<Long,Integer>();
		/**
		 * When non-null, elapsed time is taken modulo this length so the sequence repeats; left
		 * null, time runs past the last key and that key's palette stays on screen.
		 */
		public Long loopLength = null;
	}
	
	private boolean touching = false;
	/**
	 * Top scroll speed that every entry of layerSpeeds ramps up to in _draw.
	 */
	float maxSpeed = 8.0f;
	float[] layerSpeeds = new float[6];
	/**
	 * Six scroll layers: indices 0–4 are the cloud strips and 5 the mountain band, with positions
	 * in atlas texels wrapped into 0..256.
	 */
	double[] layerPositions = new double[6];
	/**
	 * Current per-band colors, rewritten every frame from the palette; the starting values equal
	 * palette 100. Index 0 tints the sky fill and first cloud column, 4 the filler below the
	 * clouds, 3–5 the mountain rows and 5 the ground fill.
	 */
	double[] red = new double[] { 240,208,172,156,128,64  };
	double[] green=new double[] { 16,8,0,0,0,0  };
	double[] blue=new double[] {  0,0,0,0,0,0 };
	/**
	 * Screen pixels per atlas texel; with 8.9 a 32-texel cloud tile is (int)(32*8.9) = 284 pixels
	 * wide.
	 */
	float zoomRatio = 8.9f;
	boolean bilinearFilter = false;
	/**
	 * These four are fractions of the surface height; each fill quad's height is the difference
	 * between two of them.
	 */
	double skyPosition = 0.2;
	double cloudsPosition = 0.3;
	double mountainsPosition = 0.6;
	double bottomPosition = 0.8;
	float triangleSizeMultiplier = 1.0f;
	
	/**
	 * Scale and shift for the three prisms' positions in drawTriforces' coordinates; separation
	 * multiplies the base offsets of 0.3 sideways and 0.4 upward.
	 */
	float triforceSeparation = 1.0f;
	float triforceOffsetX = 0.0f;
	float triforceOffsetY = -0.18f;
	
	/**
	 * Palettes of six colors keyed by the integer values stored in the sequences: 0 black, 1 night
	 * blue, and 100 to 110 steps from red dawn to full daylight.
	 */
	private Map<Integer, Color[]> sunriseColors = new TreeMap<Integer, TriforceWp.Color[]>();

	/**
	 * The original sequence has no loop, so after 14 s it stays at palette 110; the sunrise/sunset
	 * sequence runs a 108 s loop; the equinox sequence follows the wall clock.
	 */
	private Sequence sunriseOriginalSequence = new Sequence();
	private Sequence sunriseSunsetSequence = new Sequence();
	private Sequence sunriseSunsetEquinoxSequence = new Sequence();
	
	{
		sunriseOriginalSequence.sequence.put(0L, 0);
		sunriseOriginalSequence.sequence.put(4000L, 100);
		sunriseOriginalSequence.sequence.put(5000L, 101);
		sunriseOriginalSequence.sequence.put(6000L, 102);
		sunriseOriginalSequence.sequence.put(7000L, 103);
		sunriseOriginalSequence.sequence.put(8000L, 104);
		sunriseOriginalSequence.sequence.put(9000L, 105);
		sunriseOriginalSequence.sequence.put(10000L, 106);
		sunriseOriginalSequence.sequence.put(11000L, 107);
		sunriseOriginalSequence.sequence.put(12000L, 108);
		sunriseOriginalSequence.sequence.put(13000L, 109);
		sunriseOriginalSequence.sequence.put(14000L, 110);

		// Same sunrise as the original sequence, but starting from night palette 1 instead of
		// black.
		sunriseSunsetSequence.sequence.put(0L, 1);
		sunriseSunsetSequence.sequence.put(4000L, 100);
		sunriseSunsetSequence.sequence.put(5000L, 101);
		sunriseSunsetSequence.sequence.put(6000L, 102);
		sunriseSunsetSequence.sequence.put(7000L, 103);
		sunriseSunsetSequence.sequence.put(8000L, 104);
		sunriseSunsetSequence.sequence.put(9000L, 105);
		sunriseSunsetSequence.sequence.put(10000L, 106);
		sunriseSunsetSequence.sequence.put(11000L, 107);
		sunriseSunsetSequence.sequence.put(12000L, 108);
		sunriseSunsetSequence.sequence.put(13000L, 109);
		sunriseSunsetSequence.sequence.put(14000L, 110);
		
		// Sunset replays the same palettes in reverse from 54 s to 64 s, reaching night at 68 s.
		sunriseSunsetSequence.sequence.put(54000L, 110);
		sunriseSunsetSequence.sequence.put(55000L, 109);
		sunriseSunsetSequence.sequence.put(56000L, 108);
		sunriseSunsetSequence.sequence.put(57000L, 107);
		sunriseSunsetSequence.sequence.put(58000L, 106);
		sunriseSunsetSequence.sequence.put(59000L, 105);
		sunriseSunsetSequence.sequence.put(60000L, 104);
		sunriseSunsetSequence.sequence.put(61000L, 103);
		sunriseSunsetSequence.sequence.put(62000L, 102);
		sunriseSunsetSequence.sequence.put(63000L, 101);
		sunriseSunsetSequence.sequence.put(64000L, 100);
		sunriseSunsetSequence.sequence.put(68000L, 1);
		
		
		// Keys cover 68 s; the last key's night palette then holds for 40 s more until the wrap.
		sunriseSunsetSequence.loopLength = 108000L;
		
		long adjustment = -3000000L; // 50 min 
		sunriseSunsetEquinoxSequence.sequence.put(0L, 1);

		// Night palette holds until 18,480,000 ms (5 h − 50 min + 58 min = 05:08 local); the next
		// ten keys, ten minutes apart, move from 101 at 05:18 to 110 at 06:48, skipping palette
		// 100.
		sunriseSunsetEquinoxSequence.sequence.put(5*3600000L+adjustment+3480000L, 1);

		sunriseSunsetEquinoxSequence.sequence.put(6*3600000L+adjustment+480000L, 101);
		sunriseSunsetEquinoxSequence.sequence.put(6*3600000L+adjustment+1080000L, 102);
		sunriseSunsetEquinoxSequence.sequence.put(6*3600000L+adjustment+1680000L, 103);
		sunriseSunsetEquinoxSequence.sequence.put(6*3600000L+adjustment+2280000L, 104);
		sunriseSunsetEquinoxSequence.sequence.put(6*3600000L+adjustment+2880000L, 105);
		sunriseSunsetEquinoxSequence.sequence.put(6*3600000L+adjustment+3480000L, 106);


		sunriseSunsetEquinoxSequence.sequence.put(7*3600000L+adjustment+480000L, 107);
		sunriseSunsetEquinoxSequence.sequence.put(7*3600000L+adjustment+1080000L, 108);
		sunriseSunsetEquinoxSequence.sequence.put(7*3600000L+adjustment+1680000L, 109);
		sunriseSunsetEquinoxSequence.sequence.put(7*3600000L+adjustment+2280000L, 110);

		
		// Sunset mirrors sunrise: from 110 at 17:11 down in ten-minute steps to 101 at 18:41, then
		// night palette 1 at 18:51.
		sunriseSunsetEquinoxSequence.sequence.put(18*3600000L+adjustment+60000L, 110);

		sunriseSunsetEquinoxSequence.sequence.put(18*3600000L+adjustment+660000L, 109);
		sunriseSunsetEquinoxSequence.sequence.put(18*3600000L+adjustment+1260000L, 108);

		sunriseSunsetEquinoxSequence.sequence.put(18*3600000L+adjustment+1860000L, 107);
		sunriseSunsetEquinoxSequence.sequence.put(18*3600000L+adjustment+2460000L, 106);
		sunriseSunsetEquinoxSequence.sequence.put(18*3600000L+adjustment+3060000L, 105);


		sunriseSunsetEquinoxSequence.sequence.put(19*3600000L+adjustment+60000L, 104);
		sunriseSunsetEquinoxSequence.sequence.put(19*3600000L+adjustment+660000L, 103);

		sunriseSunsetEquinoxSequence.sequence.put(19*3600000L+adjustment+1260000L, 102);
		sunriseSunsetEquinoxSequence.sequence.put(19*3600000L+adjustment+1860000L, 101);

		sunriseSunsetEquinoxSequence.sequence.put(19*3600000L+adjustment+2460000L, 1);
		
		// _draw replaces the elapsed time with milliseconds since local midnight for this
		// sequence, so the 24-hour loopLength applied before that has no effect on it.
		sunriseSunsetEquinoxSequence.basedOnRealTime = true;
		sunriseSunsetEquinoxSequence.loopLength = 86400000L;
	}
	
	private Sequence currentSequence;
	
	{
		// Defaults used when _init gets no preferences; otherwise a recognised display-type
		// setting overwrites them.
		landscapeForce = false;
		portraitForce = false;
		
		sunriseColors.put(0, new Color[] {
			new Color(  0,   0,   0),
			new Color(  0,   0,   0),
			new Color(  0,   0,   0),
			new Color(  0,   0,   0),
			new Color(  0,   0,   0),
			new Color(  0,   0,   0)
		});
		
		sunriseColors.put(100, new Color[] {
				new Color(240,  16,   0),
				new Color(208,   8,   0),
				new Color(172,   0,   0),
				new Color(156,   0,   0),
				new Color(128,   0,   0),
				new Color( 64,   0,   0)
			});
		
		sunriseColors.put(101, new Color[] {
				new Color(240,  80,   0),
				new Color(208,  72,   0),
				new Color(172,  40,   0),
				new Color(156,  24,   0),
				new Color(128,   8,   0),
				new Color( 64,   0,   0)
			});
		
		sunriseColors.put(102, new Color[] {
				new Color(240, 120,   0),
				new Color(208, 112,   0),
				new Color(172,  80,   0),
				new Color(156,  64,   0),
				new Color(128,  48,   0),
				new Color( 64,   0,   0)
			});
		
		sunriseColors.put(103, new Color[] {
				new Color(240, 172,   0),
				new Color(208, 164,   0),
				new Color(172, 128,   0),
				new Color(156, 112,   0),
				new Color(128, 96,   0),
				new Color( 64,  24,   0)
			});
		
		sunriseColors.put(104, new Color[] {
				new Color(240, 216,   0),
				new Color(208, 208,   0),
				new Color(172, 172,   0),
				new Color(156, 156,   0),
				new Color(128, 140,   0),
				new Color( 64,  64,   0)
			});
		
		sunriseColors.put(105, new Color[] {
				new Color(240, 255,   8),
				new Color(208, 248,   8),
				new Color(172, 216,   8),
				new Color(156, 200,   8),
				new Color(128, 184,   8),
				new Color( 64, 104,   0)
			});
		
		sunriseColors.put(106, new Color[] {
				new Color(240, 255,  56),
				new Color(208, 248,  56),
				new Color(172, 216,  56),
				new Color(156, 200,  56),
				new Color(128, 184,  56),
				new Color( 64, 104,  0)
			});
		
		sunriseColors.put(107, new Color[] {
				new Color(240, 255, 104),
				new Color(208, 248, 104),
				new Color(172, 216, 104),
				new Color(156, 200, 104),
				new Color(128, 184, 104),
				new Color( 64, 104,  0)
			});
		
		sunriseColors.put(108, new Color[] {
				new Color(240, 255, 164),
				new Color(208, 248, 164),
				new Color(172, 216, 164),
				new Color(156, 200, 164),
				new Color(128, 184, 164),
				new Color( 64, 112,  8)
			});
		
		sunriseColors.put(109, new Color[] {
				new Color(240, 255, 216),
				new Color(208, 248, 216),
				new Color(172, 216, 216),
				new Color(156, 200, 216),
				new Color(128, 184, 216),
				new Color( 64, 112,  56)
			});
		
		sunriseColors.put(110, new Color[] {
				new Color(240, 255, 255),
				new Color(208, 248, 255),
				new Color(172, 216, 255),
				new Color(156, 200, 255),
				new Color(128, 184, 255),
				new Color( 64, 112,  96)
			});
		
		sunriseColors.put(1, new Color[] {
				new Color(  0,  40, 128),
				new Color(  0,  32, 112),
				new Color(  0,  24,  64),
				new Color(  0,  16,  48),
				new Color(  0,   8,  32),
				new Color(  0,   0,   8)
			});

		// Default when _init gets null preferences.
		currentSequence = sunriseSunsetSequence;

	}
	
	private GlTexture texture;
	
	@Override
	public void _init(GL10 gl, Resources resources,
			SharedPreferences prefs) {

		Log.e("fff", "init width " + width + " height " + height);
		int resourceImgId = R.drawable.triforce_parts_3;
		Bitmap images = BitmapFactory.decodeResource(resources, resourceImgId);
		// Replaces the decoded bitmap with a mutable copy of the same config; texture width and
		// height are taken from that copy.
		images = images.copy(images.getConfig(), true);
		
		texture = new GlTexture();
		texture.width = images.getWidth();
		texture.height = images.getHeight();
		

		// With null preferences every setting keeps its field default. An unrecognised display
		// type leaves both force flags as they were.
		if(prefs != null) {
			String displayType = prefs.getString("triforce_displayType", "normal");
			Log.e("fff", "Display type: " + displayType);
			
			if(displayType.equals("normal")) {
				landscapeForce = false;
				portraitForce = false;
			} else if(displayType.equals("force_landscape")) {
				landscapeForce = true;
				portraitForce = false;
			} else if(displayType.equals("force_portrait")) {
				landscapeForce = false;
				portraitForce = true;				
			}

			zoomRatio = prefs.getFloat("triforce_zoom", 8.9f);
			skyPosition = prefs.getFloat("triforce_topPos", 0.2f);
			cloudsPosition = prefs.getFloat("triforce_cloudPos", 0.3f);
			mountainsPosition = prefs.getFloat("triforce_mountainsPos", 0.6f);
			bottomPosition = prefs.getFloat("triforce_bottomPos", 0.8f);
			
			triangleSizeMultiplier = prefs.getFloat("triforce_triforceSize", 1.0f);

			triforceSeparation = prefs.getFloat("triforce_triforceSeparation", 1.0f);
			triforceOffsetX = prefs.getFloat("triforce_triforceXOffset", 0.0f);
			triforceOffsetY = prefs.getFloat("triforce_triforceYOffset", -0.18f);
			
			// Resets to the day/night cycle first so that an unknown value still selects a
			// sequence.
			String chosenSequence = prefs.getString("timeprogression", "daynight");
			currentSequence = sunriseSunsetSequence;
			if(chosenSequence.equals("daynight")) {
				currentSequence = sunriseSunsetSequence;
			} else if(chosenSequence.equals("lttp")) {
				currentSequence = sunriseOriginalSequence;
			} else if(chosenSequence.equals("realtime")) {
				currentSequence = sunriseSunsetEquinoxSequence;
			}
		}
		
		// Set the background clear color to black.
		gl.glClearColor(0, 0, 0, 0.5f);		
		gl.glClearDepthf (1.0f);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable (GL10.GL_TEXTURE_2D);
        gl.glDepthFunc (GL10.GL_LEQUAL);
        gl.glHint (GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // Generates one texture name into texture.textureId[0], which _draw binds every frame and
        // _deinit deletes.
        gl.glGenTextures(1, texture.textureId, 0);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId[0]);
        // bilinearFilter is false and not changed in this class, so texels are sampled with
        // nearest filtering when scaled by zoomRatio.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
        		GL10.GL_TEXTURE_MIN_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
        		GL10.GL_TEXTURE_MAG_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, images, 0);
        
	}
	

	@Override
	public void _deinit(GL10 gl) {
		// Clearing the field makes a repeated call a no-op; _draw dereferences texture, so it
		// needs _init to run again after this.
		if(texture != null) {
			gl.glDeleteTextures(1, texture.textureId, 0);
			texture = null;
		}
		Log.e("fff", "deinit width " + width + " height " + height);
	}

	@Override
	public void _touch(MotionEvent event) {
	}
	
	/**
	 * Draws one yellow triangular prism centred at (x, y) two units in front of the camera, spun
	 * by timeDiff. Every GL change here is undone before returning: the client arrays are disabled
	 * again, the rotations and translation are reversed in opposite order, and set2d follows
	 * set3d.
	 */
	private void drawTriforces(GL10 gl, float x, float y, long timeDiff) {
		set3d(gl);
		gl.glDisable(GL10.GL_BLEND);
		gl.glFrontFace(GL10.GL_CCW);
		// Depth testing is off, so culling back faces (counter-clockwise is front) is what hides
		// the prism's far faces.
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
		int numQuads = 5;

		// 5 quads × 4 vertices × 3 floats × 4 bytes = 240 bytes, exactly the 60 floats of the
		// vertices array below.
		ByteBuffer vbb = ByteBuffer.allocateDirect(numQuads * 3 * 4 * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();

		// short is 2 bytes, 3 indices per triangle, 2 triangles per quad
		ByteBuffer ibb = ByteBuffer.allocateDirect(numQuads * 3 * 2 * 2);
		ibb.order(ByteOrder.nativeOrder());
		ShortBuffer indexBuffer = ibb.asShortBuffer();

		for (int i = 0; i < numQuads; i++) {
			indexBuffer.put((short) (i * 4));
			indexBuffer.put((short) (i * 4 + 1));
			indexBuffer.put((short) (i * 4 + 2));
			indexBuffer.put((short) (i * 4));
			indexBuffer.put((short) (i * 4 + 2));
			indexBuffer.put((short) (i * 4 + 3));
		}

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(numQuads * 2 * 4 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());

		FloatBuffer textureBuffer = byteBuffer.asFloatBuffer();

		ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(numQuads * 4 * 4 * 4);
		colorByteBuffer.order(ByteOrder.nativeOrder());

		FloatBuffer colorBuffer = colorByteBuffer.asFloatBuffer();

		// With the default multiplier the triangle spans 0.25 units in width and height and is
		// 0.05 units deep.
		float len = 0.125f * triangleSizeMultiplier;
		float depth = 0.05f;
		float dist = 2.0f;
		
		gl.glTranslatef(x,y,-dist);

		// One degree per 20 ms about the y axis (50° after one second) and one per 80 ms about the
		// x axis; the axis vectors need not be unit length.
		gl.glRotatef(timeDiff/20.0f, 0.0f, 2.0f, 0);
		gl.glRotatef(timeDiff/80.0f, 0.5f, 0.0f, 0.0f);
		// Front and back are written as quads whose apex vertex is repeated, so their second
		// triangle has zero area and each renders as one triangle. Vertex order decides which side
		// counts as front for culling.
		float vertices[] = new float[] {
			// front
			-len, -len, 0.0f,
			 len, -len, 0.0f,
			   0,  len, 0.0f,
			   0,  len, 0.0f,

			// back
			   0,  len, -depth*triangleSizeMultiplier,
			   0,  len, -depth*triangleSizeMultiplier,
			 len, -len, -depth*triangleSizeMultiplier,
			-len, -len, -depth*triangleSizeMultiplier,

			// bottom
			-len, -len, 0.0f,
			-len, -len, -depth*triangleSizeMultiplier,
			 len, -len, -depth*triangleSizeMultiplier,
			 len, -len, 0.0f,

			// right side
			 len, -len, 0.0f,
			 len, -len, -depth*triangleSizeMultiplier,
			   0,  len, -depth*triangleSizeMultiplier,
			   0,  len, 0.0f,

			// left side
			   0,  len, 0.0f,
			   0,  len, -depth*triangleSizeMultiplier,
			-len, -len, -depth*triangleSizeMultiplier,
			-len, -len, 0.0f
		};

		vertexBuffer.put(vertices);

		// texture is unused, all coordinates are zero
		for(int i = 0 ; i < 40 ; i++) {
			textureBuffer.put(0.0f);
		}
		
		// The first 8 vertices (front and back faces) get full yellow, the 12 side vertices a
		// darker yellow: 20 colors, one per vertex.
		for(int i = 0 ; i < 8 ; i++) {
			colorBuffer.put(1.0f);
			colorBuffer.put(1.0f);
			colorBuffer.put(0.0f);
			colorBuffer.put(1.0f);
		}

		for(int i = 0 ; i < 12; i++) {
			colorBuffer.put(0.75f);
			colorBuffer.put(0.75f);
			colorBuffer.put(0.0f);
			colorBuffer.put(1.0f);
		}
		
		// Rewinds each buffer after filling, since GL reads from the current position.
		vertexBuffer.position(0);
		indexBuffer.position(0);
		textureBuffer.position(0);
		colorBuffer.position(0);
		

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		// Index count is numQuads × 6 = 30: two triangles per quad.
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		// Reverses the transforms in opposite order so the next prism starts from the same matrix.
		gl.glRotatef(-timeDiff/80.0f, 0.5f, 0.0f, 0.0f);
		gl.glRotatef(-timeDiff/20.0f, 0.0f, 2.0f, 0);
		gl.glTranslatef(-x,-y,dist);

		set2d(gl);		
		
		
	}
	
	@Override
	public void _draw(GL10 gl) {
		// Ramps each layer toward maxSpeed: with 8.0 the per-frame step is 0.4, 0.6, 0.8 and 1.0
		// for layers 0–3 and 0.4 for layers 4 and 5. The add happens while the speed is still
		// below the maximum, so a layer can overshoot for one frame before being clamped (layer 1
		// goes 7.8 → 8.4 → 8.0).
		for(int i = 0 ; i < layerSpeeds.length ; i++) {
			double increment = maxSpeed/20.0f;
			if(i < 4) {
				increment += maxSpeed/40.0f*i;
			}
			if(layerSpeeds[i] < maxSpeed) {
				layerSpeeds[i] += increment;
			} else {
				layerSpeeds[i] = maxSpeed;
			}
		}

		// Kept unwrapped for the prism rotation so the spin does not jump back when the color
		// sequence loops.
		long timeDiffReal = SystemClock.elapsedRealtime()-creationTimeMinusPauses;
		long timeDiff = timeDiffReal;
		
		// Example: with the 108,000 ms loop, 113,500 ms elapsed becomes 5,500 ms, between the
		// sunrise keys at 5,000 and 6,000.
		if(currentSequence.loopLength != null) {
			timeDiff = timeDiff % currentSequence.loopLength;
		}
		
		if(currentSequence.basedOnRealTime) {
			// milliseconds since local midnight
			Calendar c = Calendar.getInstance();
			long nowMillis = c.getTimeInMillis();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Calendar.getInstance uses the default time zone, so this is local wall-clock time
			// since midnight.
			timeDiff = nowMillis-c.getTimeInMillis();
			
			Date now = new Date();
			boolean inDaylightTime = TimeZone.getDefault().inDaylightTime(now);

			Calendar cal2 = Calendar.getInstance();
			
			// Seasonal shift of sunrise and sunset, up to 95.5 minutes
			int day = cal2.get(Calendar.DAY_OF_YEAR);
			// Shifts the day of year so that the shifted day is 0 at day 285 and 182 at day 102;
			// sin(dayRatio*π) is then 0 at day 285 and about 1 near day 102, so the shift runs
			// from 0 up to 95.5 minutes (5,730,000 ms). A leap day 366 gives (366+80)%365 = 81.
			day += 80;
			day = day % 365;
			double dayRatio = day / 365.0;
			double dayRatioSin = Math.sin(dayRatio * 3.14159);
			long extraMilliseconds = (long) (dayRatioSin * 95.5 * 60000.0);
			// Before noon the clock moves forward, so sunrise keys are reached earlier; after noon
			// it moves back, so sunset keys come later; daylight saving time moves it back one
			// hour either way. Day 1: (1+80)/365 ≈ 0.222, sin ≈ 0.642, shift ≈ 3,680,000 ms (61
			// min).
			if(timeDiff > 43200000 /*12hrs */) {
				// Past noon
				timeDiff -= extraMilliseconds;
				if(inDaylightTime) {
					timeDiff -= 60*60*1000;
				}
			} else {
				// Before noon
				timeDiff += extraMilliseconds;
				if(inDaylightTime) {
					timeDiff -= 60*60*1000;
				}
			}
			// Java's % keeps the sign, so a time pushed below zero (just after midnight in
			// daylight time) stays negative; the lookup then finds no earlier key and uses the
			// first key's palette unblended.
			timeDiff %= 24*60*60*1000L;
		}
		
		// Scans keys in ascending order, remembering the last key not after timeDiff; the first
		// key past it ends the scan and the colors are blended between the two. Keys are distinct,
		// so the blend never divides by zero.
		Map<Long, Integer> currentSequenceValues = currentSequence.sequence;
		Iterator<Long> times = currentSequenceValues.keySet().iterator();
		Integer prevValue = null;
		Long prevTime = null;
		boolean timeFound = false;
		while(times.hasNext()) {
			Long time = times.next();
			if(timeDiff >= time) {
				prevValue = currentSequenceValues.get(time);
				prevTime = time;
			} else {
				if(prevValue == null) {
					Color[] currentColors = sunriseColors.get(currentSequenceValues.get(time));
					for(int j = 0 ; j < 6 ; j++) {
						red[j] = currentColors[j].r;
						green[j] = currentColors[j].g;
						blue[j] = currentColors[j].b;
					}
				} else {
					// Interpolate between the surrounding sequence entries
					long diffToPrev = Math.abs(timeDiff-prevTime);
					long diffToNext = Math.abs(timeDiff-time);
					long sum = diffToNext + diffToPrev;
					
					// Each side's weight is the other side's distance over the gap. At 4,250 ms
					// between 4,000 (palette 100) and 5,000 (101) the weights are 0.75 and 0.25,
					// so green[0] = 16×0.75 + 80×0.25 = 32.
					double prevValueRatio = (sum-diffToPrev)/((double)sum);
					double nextValueRatio = (sum-diffToNext)/((double)sum);
					
					Color[] prevColors = sunriseColors.get(currentSequenceValues.get(prevTime));
					Color[] nextColors = sunriseColors.get(currentSequenceValues.get(time));
					
					for(int j = 0 ; j < 6 ; j++) {
						red[j] = prevColors[j].r*prevValueRatio + nextColors[j].r*nextValueRatio;
						green[j] = prevColors[j].g*prevValueRatio + nextColors[j].g*nextValueRatio;
						blue[j] = prevColors[j].b*prevValueRatio + nextColors[j].b*nextValueRatio;
					}
				}
				timeFound = true;
				break;
			}
		}
		
		// Reached when timeDiff is at or past the last key; prevTime then holds that key, which
		// requires a non-empty sequence.
		if(!timeFound) {
			// Sequence drawn in full, draw the last one from it
			Color[] currentColors = sunriseColors.get(currentSequenceValues.get(prevTime));
			for(int j = 0 ; j < 6 ; j++) {
				red[j] = currentColors[j].r;
				green[j] = currentColors[j].g;
				blue[j] = currentColors[j].b;
			}
			
		}
		
		double sizeRatio = zoomRatio;

		// Advances each layer by speed × 0.005 × (6 − i) for the cloud strips and × 5 for
		// mountains; at speed 8 that is 0.24 texels per frame for layer 0 down to 0.08 for layer
		// 4. Wrapping by 256 keeps the scroll seamless because 256 is a multiple of both tile
		// widths.
		for(int i = 0 ; i < layerSpeeds.length ; i++) {
			if(i != layerSpeeds.length-1) {
				layerPositions[i] += layerSpeeds[i] * 0.005 * (5 - i + 1);
			} else {
				layerPositions[i] += layerSpeeds[i] * 0.005 * 5.0;
			}
			if(layerPositions[i] < 0) {
				layerPositions[i] += 256;
			} else if(layerPositions[i] > 256) {
				layerPositions[i] -= 256;
			} 
		}
		// Band edges in pixels; on a 1920-pixel-high surface the defaults give 576 (clouds), 384
		// (sky top), 1152 (mountains) and 1536 (bottom).
		int cloudTilePosition = (int)(height*cloudsPosition);
		int skyTilePosition = (int)(height*skyPosition);

		int mountainTilePosition = (int)(height*mountainsPosition);
		int bottomTilePosition = (int)(height*bottomPosition);

		// Rotates the whole scene a quarter turn and shifts it back by width; undone after the
		// prisms are drawn.
		if (landscapeSwitch) {
			gl.glRotatef(270, 0, 0, 1);
			gl.glTranslatef(-width, 0, 0);
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId[0]);

		gl.glEnable(GL10.GL_BLEND);
		// Additive blending: each quad's tinted texels are added onto what is already drawn.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		int numQuads = 5;
		
		int layersPerTile[] = new int[] { 
				5,
				5,
				5,
				5, 
				5, 
				6, // mountains
			};
		
		// First pass only counts quads so the direct buffers can be sized; its tile loops must
		// match the drawing loops below. The starting count of 5 leaves room for the filler,
		// ground and sky quads.
		for(int 
            k=0, 
            imax=layerPositions.length;
            k<imax;
            k++ 
        ) {
			int layerTileWidth = 32;
			if(k == 5) {
				// Mountains
				layerTileWidth = 256;
			}
			// Scroll offset in pixels: at position 45.7 a cloud layer gives 45 % 32 = 13 texels,
			// 13 × 8.9 → 115, so tiles start at x = −115 and repeat every 284 pixels while left of
			// width.
			int offsetX = (int)(((int)layerPositions[k])%(layerTileWidth)*sizeRatio);
			offsetX = -offsetX; // start left of the screen by the scroll offset
			
			for ( 
                int j=0; 
                offsetX + (int)(layerTileWidth*sizeRatio) * j < width;
                j++ 
            ) {
				numQuads += layersPerTile[k];
			}
		}

		// 4 vertices per quad, 2 floats per vertex, 4 bytes per float
		ByteBuffer vbb = ByteBuffer.allocateDirect(numQuads * 8 * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();

		// 6 shorts of 2 bytes per quad.
		ByteBuffer ibb = ByteBuffer.allocateDirect(numQuads * 4 * 3);
		ibb.order(ByteOrder.nativeOrder());
		ShortBuffer indexBuffer = ibb.asShortBuffer();

		for (int i = 0; i < numQuads; i++) {
			indexBuffer.put((short) (i * 4));
			indexBuffer.put((short) (i * 4 + 1));
			indexBuffer.put((short) (i * 4 + 2));
			indexBuffer.put((short) (i * 4));
			indexBuffer.put((short) (i * 4 + 2));
			indexBuffer.put((short) (i * 4 + 3));
		}

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(numQuads * 8 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());

		FloatBuffer textureBuffer = byteBuffer.asFloatBuffer();

		ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(numQuads * 16 * 4);
		colorByteBuffer.order(ByteOrder.nativeOrder());

		FloatBuffer colorBuffer = colorByteBuffer.asFloatBuffer();

		
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		int layer;
		float tx1;
		float tx2;
		float ty1;
		float ty2;

		int y = 0;

		// Texel heights of the five cloud rows, each at the top of a 16-texel row in the atlas,
		// whose coordinates are divided by 256.
		int[] layerPixelHeights = new int[] {
				11,
				8,
				8,
				6, 
				15, 
		};
		
		y = cloudTilePosition;
		// Stacks the five cloud strips downward from cloudTilePosition; y is an int, so each step
		// truncates (576 + 11 × 8.9 = 673.9 becomes 673).
		for(layer = 0 ; layer < 5 ; layer++) {
			int offsetX = (int)(((int)layerPositions[layer])%(32)*sizeRatio);
			offsetX = -offsetX; // start left of the screen by the scroll offset

			ty1 = layer*(16f) / 256.0f;
			ty2 = (layer*(16.0f) + layerPixelHeights[layer]) / 256.0f;
			
			
			for (
                int j=0; 
                offsetX + (int)(32*sizeRatio) * j < width;
                j++ 
            ) {
				tx1 = 0;
				// Each tile is drawn as five columns, one eighth of the atlas width each, and
				// column k takes palette color k.
				for(int k = 0 ; k < 5 ; k++) {
					tx2 = tx1+ (1f / 8f);

					for(int l =0; l < 4 ; l++) {
						// Four colors per quad, pushed just before the matching drawQuad call,
						// keep the color array aligned with the vertices it writes.
						colorBuffer.put((float)red[k]/255.0f);
						colorBuffer.put((float)green[k]/255.0f);
						colorBuffer.put((float)blue[k]/255.0f);
						colorBuffer.put(1.0f);
					}

					drawQuad(gl, offsetX + (int)(32 * sizeRatio) * j, y, 1.0f,
							(int)(32 * sizeRatio), (int)(layerPixelHeights[layer] *sizeRatio), tx1, tx2, tx1, tx2, ty1, ty1, ty2, ty2, false, vertexBuffer, textureBuffer);
					tx1 += (1f / 8f);
				}
			}
			
			y += layerPixelHeights[layer]*sizeRatio;
		}
		
		// Fills any gap between the last cloud strip and the mountain band with palette color 4,
		// using texture coordinate (0,0) for all corners.
		if(y < mountainTilePosition) {
			for(int l =0; l < 4 ; l++) {
				colorBuffer.put((float)red[4]/255.0f);
				colorBuffer.put((float)green[4]/255.0f);
				colorBuffer.put((float)blue[4]/255.0f);
				colorBuffer.put(1.0f);
			}
			
			drawQuad(gl, 0, y, 1.0f, width, mountainTilePosition-y, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, vertexBuffer, textureBuffer);

			y = mountainTilePosition;
		}

		int offsetX = (int)(((int)layerPositions[5])%(256)*sizeRatio);
		offsetX = -offsetX; // start left of the screen by the scroll offset

		// mountains
		for (
            int j=0; 
            offsetX + (int)(256*sizeRatio) * j < width;
            j++ 
        ) {
			for(int k = 0 ; k < 3 ;  k++) {
				// Three atlas rows (5, 6 and 7 of 16) are laid at the same y and tinted with
				// palette colors 3, 4 and 5; additive blending sums them where they overlap.
				ty1 = 5f / 16.0f + (k / 16.0f);
				ty2 = 6f / 16.0f + (k / 16.0f);
				tx1 = 0f;
				tx2 = 1f;


				for(int l =0; l < 4 ; l++) {
					colorBuffer.put((float)red[k+3]/255.0f);
					colorBuffer.put((float)green[k+3]/255.0f);
					colorBuffer.put((float)blue[k+3]/255.0f);
					colorBuffer.put(1.0f);
				}

				drawQuad(gl, offsetX + (int)(256 * sizeRatio) * j, y, 1.0f,
						(int)(256 * sizeRatio), (int)(16 * sizeRatio), tx1, tx2, tx1, tx2, ty1, ty1, ty2, ty2, false, vertexBuffer, textureBuffer);
			}
		}
		
		// Ground fill starts right below the 16-texel-high mountain band.
		y += 16*sizeRatio;
		
		ty1 = 0f;
		ty2 = 0f;
		tx1 = 0f;
		tx2 = 0f;
		
		for(int l =0; l < 4 ; l++) {
			colorBuffer.put((float)red[5]/255.0f);
			colorBuffer.put((float)green[5]/255.0f);
			colorBuffer.put((float)blue[5]/255.0f);
			colorBuffer.put(1.0f);
		}

		drawQuad(gl, 0, y, 1.0f, width, bottomTilePosition-y, tx1, tx2, tx1, tx2, ty1, ty1, ty2, ty2, false, vertexBuffer, textureBuffer);

		if(bottomTilePosition != height) {
		}
		
		
		for(int l =0; l < 4 ; l++) {
			colorBuffer.put((float)red[0]/255.0f);
			colorBuffer.put((float)green[0]/255.0f);
			colorBuffer.put((float)blue[0]/255.0f);
			colorBuffer.put(1.0f);
		}

		// Sky fill from skyTilePosition down to the first cloud strip, tinted with palette color
		// 0.
		drawQuad(gl, 0, skyTilePosition, 1.0f, width, cloudTilePosition-skyTilePosition, tx1, tx2, tx1, tx2, ty1, ty1, ty2, ty2, false, vertexBuffer, textureBuffer);

		vertexBuffer.position(0);
		indexBuffer.position(0);
		textureBuffer.position(0);
		colorBuffer.position(0);
		

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		// One draw call renders every 2D quad built this frame.
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
		// A size multiplier of zero or less skips the prisms; with defaults they sit at (−0.3,
		// −0.18), (0.3, −0.18) and (0, 0.22).
		if(triangleSizeMultiplier > 0.0f) {
			drawTriforces(gl, -0.3f*triforceSeparation+triforceOffsetX, 0f+triforceOffsetY, timeDiffReal);
			drawTriforces(gl,  0.3f*triforceSeparation+triforceOffsetX, 0f+triforceOffsetY, timeDiffReal);
			drawTriforces(gl,  0f+triforceOffsetX, 0.4f*triforceSeparation+triforceOffsetY, timeDiffReal);
		}
		
		// undo landscape mode rotation
		if(landscapeSwitch) {
			gl.glTranslatef( width, 0,0);
			gl.glRotatef(-270, 0, 0, 1);
		}
		

	}



}
