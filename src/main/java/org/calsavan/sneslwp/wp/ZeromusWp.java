/*
 * Animates a wallpaper of 8-texel horizontal texture strips that scroll above and below a horizon
 * row, drawn with OpenGL ES 1.x from one bitmap texture. _init loads the texture and reads
 * preferences for zoom, horizon, speed, strip counts, filtering and forced orientation. _touch
 * sets or clears a flag, and _draw reads it each frame to ease every strip's speed toward maxSpeed
 * or -4*maxSpeed, advance its position, build vertex and index buffers and issue a single
 * glDrawElements. The parallel speed and position arrays are shared state replaced as a set by
 * setCloudCounts.
 */
package org.calsavan.sneslwp.wp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.R;

public class ZeromusWp extends SnesWp {
	private GlTexture texture;
	private boolean touching = false;
	/**
	 * Forward speed cap; while touching, speeds are driven toward -4 times this value instead.
	 */
	float maxSpeed = 8;
	float[] upperSpeeds = new float[5];
	float[] lowerSpeeds = new float[12];
	double[] upperPositions = new double[5];
	double[] lowerPositions = new double[12];
	boolean autoExtendClouds = false;
	int topCloudsManual = 5, bottomCloudsManual = 12;

	public ZeromusWp() {
		setCloudCounts(5, 12);
	}

	/**
	 * Replaces all four arrays, so every strip restarts at position 0 and at the current maxSpeed;
	 * earlier scroll progress is lost.
	 */
	private void setCloudCounts(int topClouds, int bottomClouds) {
		currentTopClouds = topClouds;
		currentBottomClouds = bottomClouds;
		upperSpeeds = new float[topClouds];
		lowerSpeeds = new float[bottomClouds];
		upperPositions = new double[topClouds];
		lowerPositions = new double[bottomClouds];
		for (int i = 0; i < topClouds; i++) {
			upperSpeeds[i] = maxSpeed;
			upperPositions[i] = 0;
		}
		for (int i = 0; i < bottomClouds; i++) {
			lowerSpeeds[i] = maxSpeed;
			lowerPositions[i] = 0;
		}
	}

	float zoomRatio = 1f;
	boolean bigBangOnTouch = true;
	boolean bilinearFilter = false;
	double horizonPosition = 0.33;
	/**
	 * Field initializers run before the constructor body, so the constructor's setCloudCounts(5,
	 * 12) sets these again.
	 */
	int currentTopClouds = topCloudsManual, currentBottomClouds = bottomCloudsManual;

	@Override
    public void _init(GL10 gl, Resources resources, SharedPreferences sharedPreferences) {
		Log.e("fff", "init width " + width + " height " + height);
		int resourceImgId = R.drawable.zeromustexture;
		Bitmap sourceBitmap = BitmapFactory.decodeResource(resources, resourceImgId);
		// copy(config, true) yields a mutable bitmap of the same format for upload.
		sourceBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);

		texture = new GlTexture();
        texture.width = sourceBitmap.getWidth();
        texture.height = sourceBitmap.getHeight();
        if (sharedPreferences != null) {
        	bigBangOnTouch = sharedPreferences.getBoolean("zeromus_bigbang", true);
        	bilinearFilter = sharedPreferences.getBoolean("zeromus_bilinear", false);

        	String displayType = sharedPreferences.getString("zeromus_displayType", "normal");

        	Log.e("fff", "Zeromus display type: " + displayType);
            if (displayType.equals("normal")) {
            	landscapeForce = false;
            	portraitForce = false;
            } else if (displayType.equals("force_landscape")) {
            	landscapeForce = true;
            	portraitForce = false;
            } else if (displayType.equals("force_portrait")) {
            	landscapeForce = false;
            	portraitForce = true;
            }

	        zoomRatio = sharedPreferences.getFloat("zeromus_zoom", 1.70f); // zoom
	        horizonPosition = sharedPreferences.getFloat("zeromus_horizon", 0.42f);
	        maxSpeed = sharedPreferences.getFloat("zeromus_speed", 6f);
	        String cloudType = sharedPreferences.getString("zeromus_numClouds", "fit");
	        // Starts from the current counts; only a differing result reaches setCloudCounts
	        // below.
	        int numTopClouds = currentTopClouds, numBottomClouds = currentBottomClouds;
	        if (cloudType.equals("manual")) {
	        	// Counts are stored as floats; the cast truncates, so 5.9 becomes 5.
	        	topCloudsManual = (int)sharedPreferences.getFloat("zeromus_topClouds", 5);
	        	numTopClouds = topCloudsManual;
	        	bottomCloudsManual = (int)sharedPreferences.getFloat("zeromus_bottomClouds", 12);
	        	numBottomClouds = bottomCloudsManual;
	        } else if (cloudType.equals("fit")) {
	        	// Rows of 8*zoomRatio pixels are fitted on each side of the horizon: height 1280,
	        	// horizon 0.42, zoom 1.7 give horizonPixel 537, 537/13.6 = 39 top rows and
	        	// 743/13.6 = 54 bottom rows.
	        	int horizonPixel = (int)(height * horizonPosition);
	        	numTopClouds = (int)(horizonPixel / (8f * zoomRatio));
	        	numBottomClouds = (int)((height - horizonPixel) / (8f * zoomRatio));
	        } else { // constant
	        	numTopClouds = 5;
	        	numBottomClouds = 12;
	        }
	        // && binds tighter than ||, so a changed top count alone reallocates, while a changed
	        // bottom count needs width and height above 1.
	        if ((numTopClouds != currentTopClouds) || ((numBottomClouds != currentBottomClouds) && (width > 1 && height > 1))) {
	        	// we got width/height, ship it
	        	setCloudCounts(numTopClouds, numBottomClouds);
	        }
        }

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        // Create a new texture.
        gl.glGenTextures(1, texture.textureId, 0);
        // Bind ourselves to the new texture.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId[0]);
        // set up filter modes
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        // The same preference picks linear or nearest sampling for both minification and
        // magnification.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        // ok, now put the image in the texture.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sourceBitmap, 0);
	}

	@Override
	public void _deinit(GL10 gl) {
		// The null check and reset make a second _deinit without a new _init do nothing.
		if (texture != null) {
			gl.glDeleteTextures(1, texture.textureId, 0);
			texture = null;
		}
		Log.e("fff", "deinit width " + width + " height " + height);
	}

	@Override
	public void _touch(MotionEvent motionEvent) {
        // Press starts the reversal only when bigBangOnTouch is set; release or cancel always ends
        // it.
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (bigBangOnTouch) {
                	touching = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	touching = false;
            	break;
        }
	}

	@Override
	public void _draw(GL10 gl) {
		/* bring up clouds */
		if (touching) {
			for (int j = 0; j < upperSpeeds.length; j++) {
				// The step is maxSpeed/20, plus maxSpeed/40*(4-j) for the first four rows; with
				// maxSpeed 6 row 0 steps 0.9, row 3 steps 0.45, later rows 0.3. A step may
				// overshoot -4*maxSpeed once before the next frame clamps it.
				double amount = maxSpeed / 20f;
				if (j < 4) {
					amount += maxSpeed / 40f * (4 - j);
				}
				if (upperSpeeds[j] > -maxSpeed * 4) {
					upperSpeeds[j] -= amount;
				} else {
					upperSpeeds[j] = -maxSpeed * 4;
				}
			}
			for (int j = 0; j < lowerSpeeds.length; j++) {
				double amount = maxSpeed / 20f;
				if (j < 4) {
					amount += maxSpeed / 40f * (4 - j);
				}
				if (lowerSpeeds[j] > -maxSpeed * 4) {
					lowerSpeeds[j] -= amount;
				} else {
					lowerSpeeds[j] = -maxSpeed * 4;
				}
			}
		} else {
			for (int i = 0; i < upperSpeeds.length; i++) {
				// Same per-row steps as the touch branch, climbing back up to maxSpeed and
				// clamping there.
				double amount = maxSpeed / 20f;
				if (i < 4) {
					amount += maxSpeed / 40f * (4 - i);
				}
				if (upperSpeeds[i] < maxSpeed) {
					upperSpeeds[i] += amount;
				} else {
					upperSpeeds[i] = maxSpeed;
				}
			}
			for (int i = 0; i < lowerSpeeds.length; i++) {
				double amount = maxSpeed / 20f;
				if (i < 4) {
					amount += maxSpeed / 40f * (4 - i);
				}
				if (lowerSpeeds[i] < maxSpeed) {
					lowerSpeeds[i] += amount;
				} else {
					lowerSpeeds[i] = maxSpeed;
				}
			}
		}

		/* count pixels */
		// A 256-texel strip spans width * zoomRatio pixels. Width 720 and zoom 1.7 give 4.78, so
		// tiles are 1224 px wide and rows 38 px tall.
		double sizeRatio = width * zoomRatio / 256.0;
		// Shifts the horizon up one row height: height 1280 at 0.42 gives 537.6 - 38.25 = 499.
		int horizonPixel = (int) (height * horizonPosition - 8.0 * sizeRatio);

		/* update positions */
		for (int i = 0; i < upperSpeeds.length; i++) {
			// Each row moves speed*0.1*(i+1) texels per frame, so higher indices scroll faster;
			// one add or subtract of 512 keeps the position in range while a step stays well under
			// 512, e.g. -24*0.1*12 = -28.8.
			upperPositions[i] += upperSpeeds[i] * 0.1 * (i + 1);
			if (upperPositions[i] < 0) {
				upperPositions[i] += 512;
			} else if (upperPositions[i] > 512) {
				upperPositions[i] -= 512;
			}
		}
		for (int i = 0; i < lowerSpeeds.length; i++) {
			lowerPositions[i] += lowerSpeeds[i] * 0.1 * (i + 1);
			if (lowerPositions[i] < 0) {
				lowerPositions[i] += 512;
			} else if (lowerPositions[i] > 512) {
				lowerPositions[i] -= 512;
			}
		}

        // Rotates 270 degrees about z and shifts by -width; the block at the end undoes both in
        // reverse order, restoring the matrix for the next frame.
        if (landscapeSwitch) {
    		gl.glRotatef(270, 0.0f, 0.0f, 1.0f);
    		gl.glTranslatef(-width, 0, 0);
        }

		gl.glDisable(GL10.GL_BLEND);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);

		gl.glColor4f(1f, 1f, 1f, 1);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Starts at 1 for the horizon row; these loops must test exactly as the drawing loops do,
		// or the buffers will not match the quads drawn.
		int totalQuads = 1;
		for (int i = 0; i < upperPositions.length; i++) {
			// Position 100 at sizeRatio 4.78 gives offset -478; with 1224-pixel tiles on a
			// 720-pixel screen only j=0 passes, so the row needs one quad.
			int xOffset = (int) ((int) (upperPositions[i]) % 256 * sizeRatio);
			xOffset = -xOffset;
			for (int j = 0; ((int) (256 * sizeRatio) * j) + xOffset < width; j++) {
				totalQuads++;
			}
		}
		for (int i = 0; i < lowerPositions.length; i++) {
			int xOffset = (int) ((int) (lowerPositions[i]) % 256 * sizeRatio);
			xOffset = -xOffset;
			for (int j = 0; ((int) (256 * sizeRatio) * j) + xOffset < width; j++) {
				totalQuads++;
			}
		}

		// Four vertices of two floats, four bytes each, per quad; the texture buffer below has the
		// same layout.
		ByteBuffer vbb = ByteBuffer.allocateDirect(totalQuads * 4 * 4 * 2);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();

		// Six short indices per quad, forming triangles (0,1,2) and (0,2,3) over its four
		// vertices.
		ByteBuffer ibb = ByteBuffer.allocateDirect(totalQuads * 2 * 2 * 3);
		ibb.order(ByteOrder.nativeOrder());
		ShortBuffer indexBuffer = ibb.asShortBuffer();
		for (int i = 0; i < totalQuads; i++) {
			indexBuffer.put((short) (i * 4));
			indexBuffer.put((short) (i * 4 + 1));
			indexBuffer.put((short) (i * 4 + 2));

			indexBuffer.put((short) (i * 4));
			indexBuffer.put((short) (i * 4 + 2));
			indexBuffer.put((short) (i * 4 + 3));
		}
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(
				totalQuads * 4 * 4 * 2);
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer textureBuffer = byteBuffer.asFloatBuffer();

		gl.glColor4f(1, 1, 1, 1);

		/* draw upper clouds */
		int cloudHeight = (int) (8 * sizeRatio);
		for (int i = 0; i < upperPositions.length; i++) {
			// The second half of each 512-texel cycle flips the mirroring, and alternate tiles
			// swap u from 0..1 to 1..0, so mirrored tiles stay aligned as the offset wraps every
			// 256.
			boolean backwards = (((int) (upperPositions[i])) % 512 >= 256);
			int xOffset = (int) ((int) (upperPositions[i]) % 256 * sizeRatio);
			xOffset = -xOffset;

			// Upper row i sits i+1 row heights above the horizon.
			int yOffset = horizonPixel - cloudHeight * (i + 1);

			// Rows 0-4 read texture rows 4 down to 0; from row 5 they read 12 + i%5, so row 7
			// reads row 14.
			int srcY = 4 - i;
			if (i >= 5) {
				srcY = 5 + (i % 5) + 7;
			}
			float srcTop = (8 * srcY) / 256f;
			float srcBottom = (8 * (srcY + 1)) / 256f;
			for (int j = 0; ((int) (256 * sizeRatio) * j) + xOffset < width; j++) {
				boolean isEven = j % 2 == 0;
				boolean invert = backwards && isEven || !backwards && !isEven;
				drawQuad(gl,
						xOffset + ((int) (256 * sizeRatio) * j),
						yOffset, 1,
						(int) (256 * sizeRatio), (int) (8 * sizeRatio),
						invert ? 1f : 0f,
						invert ? 0f : 1f,
						invert ? 1f : 0f,
						invert ? 0f : 1f,
						srcTop, srcTop,
						srcBottom, srcBottom,
						false,
						vertexBuffer, textureBuffer);
			}
		}
		/* draw lower clouds */
		for (int i = 0; i < lowerPositions.length; i++) {
			boolean backwards = (((int) (lowerPositions[i])) % 512 >= 256);
			int xOffset = (int) ((int) (lowerPositions[i]) % 256 * sizeRatio);
			xOffset = -xOffset;

			// Lower row i sits i+1 row heights below the horizon.
			int yOffset = horizonPixel + cloudHeight * (i + 1);

			// The first twelve lower rows read texture rows 6-17; later ones read 12 + i%5, so row
			// 13 reads row 15.
			int srcY = i + 6;
			if (i >= 12) {
				srcY = (i % 5) + 12;
			}
			float srcTop = (8 * srcY) / 256f;
			float srcBottom = (8 * (srcY + 1)) / 256f;
			for (int j = 0; ((int) (256 * sizeRatio) * j) + xOffset < width; j++) {
				boolean isEven = j % 2 == 0;
				boolean invert = backwards && isEven || !backwards && !isEven;
				drawQuad(gl,
						xOffset + ((int) (256 * sizeRatio) * j),
						yOffset, 1,
						(int) (256 * sizeRatio), (int) (8 * sizeRatio),
						invert ? 1f : 0f,
						invert ? 0f : 1f,
						invert ? 1f : 0f,
						invert ? 0f : 1f,
						srcTop, srcTop,
						srcBottom, srcBottom,
						false,
						vertexBuffer, textureBuffer);
			}
		}
		/* draw horizon row */
		float bgSrcTop = (8 * 5) / 256f;
		// The horizon row reads texture row 5, between the upper and lower rows.
		float bgSrcBottom = (8 * 6) / 256f;
		int leftSide = 0; // centres the row when zoomed
		if (zoomRatio != 1) {
			// With width 720 and zoom 1.7 the row is 1224 pixels, so leftSide -252 leaves 252
			// pixels past each edge.
			leftSide = (int)((width - (zoomRatio * width)) / 2f);
		}
		drawQuad(gl,
				leftSide, horizonPixel, 1,
				(int) (256 * sizeRatio), (int) (8 * sizeRatio),
				0f, 1f,
				0f, 1f,
				bgSrcTop, bgSrcTop, bgSrcBottom, bgSrcBottom,
				false, vertexBuffer, textureBuffer);

		/* draw to screen and finish up */
		vertexBuffer.position(0);
		indexBuffer.position(0);
		textureBuffer.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		// capacity() is totalQuads*6, so every quad counted above is drawn in this one call.
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(),
				GL10.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Reverses the earlier translate and rotate in opposite order.
        if (landscapeSwitch) {
    		gl.glTranslatef(width, 0, 0);
    		gl.glRotatef(-270, 0.0f, 0.0f, 1.0f);
        }
	}
}
