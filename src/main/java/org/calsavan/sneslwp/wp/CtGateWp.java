/*
 * Draws an animated scene in two layers each frame. The 3D pass lays two long planes that cross in
 * depth, each carrying a generated sine-line texture whose coordinates scroll every frame under a
 * cycling tint. The 2D pass then overlays one frame from a set of gate textures, at half opacity,
 * as four quads around the screen center. _init builds the sine bitmap and obtains both texture
 * sets, _draw does nothing until they exist and advances the overlay frame, and _deinit deletes
 * them. Tint, scroll offsets and frame index live in fields and advance once per drawn frame.
 */
package org.calsavan.sneslwp.wp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.PaletteShiftUtil;
import org.calsavan.sneslwp.R;

public class CtGateWp extends SnesWp
{
	/**
	 * Set on a press only while reverseOnTouch is true, and cleared on release.
	 */
	private boolean touching = false;

	boolean reverseOnTouch = true;
	boolean bilinearFilter = false;
	/**
	 * Scroll offsets subtracted from the u coordinates of the bottom and top planes; each grows
	 * every frame and wraps back by 1.
	 */
	float bottomShiftPosition = 0;
	float topShiftPosition = 0.3f;
	/**
	 * Tint phase, advanced by 0.005 per frame and wrapped into (0, 2], which makes a 400-frame
	 * cycle.
	 */
	float colorAmount = 0;
	/**
	 * Peak offset in pixels of the sine line from the middle row of the 64-pixel texture.
	 */
	double sineAmplitude = 12;
	/**
	 * Scales the 500 texture repeats across each plane's width; 0.945 gives 472.5.
	 */
	float waveDensity = 0.945f;
	/**
	 * Each plane's near edge sits planeHeight off the axis and its far edge this amount on the
	 * other side, so with both at 0.15 the planes cross at depth 5.
	 */
	float planeCrossoverAmount = 0.15f;
	float planeHeight = 0.15f;
	/**
	 * Rows drawn on each side of the line's center, with brightness dropping by 255/sineLineWidth
	 * per row.
	 */
	int sineLineWidth = 10;
	float sineMovementSpeed = 1.5f;

    private SnesWp.GlTexture sineTexture;
	
    private PaletteShiftUtil.GlTextures gateTextures;
    
	/**
	 * Index into gateTextures.destTextureIds of the overlay frame drawn next.
	 */
	int textureIndex = 0;
	
	/**
	 * Both orientation forces are off, so setCanvas stores the surface size unswapped and set2d
	 * uses the plain orthographic range.
	 */
	public CtGateWp()
	{
		landscapeForce = false;
		portraitForce = false;
		
	}

	@Override
	public void _init(GL10 gl, Resources resources,
			SharedPreferences prefs) {
		Log.e("fff", "init width " + width + " height " + height);
        
        // The line's center stays within 32 ± 12 rows, so with width 10 the drawn rows stay within
        // 11 to 53; keeping sineAmplitude plus sineLineWidth at or below 32 keeps every row inside
        // the bitmap.
        int textureSize = 64;
        Bitmap tb = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        
        // Every pixel starts fully transparent, so only the sine line is visible on the
        // planes.
        for(int y = 0; y < textureSize; y++)
        {
        	for(int x = 0; x < textureSize; x++)
        	{
        		tb.setPixel(x, y, Color.TRANSPARENT);
        	}
        }
        
        // one sine period across the texture, drawn as a line fading out from its center
        for(int x = 0; x < textureSize; x++)
        {
            double s = Math.sin(6.28318 * ((double)x/(double)textureSize)) * sineAmplitude;
            tb.setPixel(x, (int)(textureSize/2 + s) + 0, Color.argb(255, 255, 255, 255));
        	for(int yy = 0; yy < sineLineWidth; yy++)
        	{
	        	// Both sides share the brightness (width - yy)*255/width at full alpha, e.g. 255
	        	// at yy 0 and 127 at yy 5, so the line darkens away from its center; the yy 0 pair
	        	// rewrites the center pixel.
	        	tb.setPixel(x, (int)(textureSize/2 + s) - yy, Color.argb(255, ((sineLineWidth - yy)*255 / sineLineWidth), ((sineLineWidth - yy)*255 / sineLineWidth),((sineLineWidth - yy)*255 / sineLineWidth)));
	        	tb.setPixel(x, (int)(textureSize/2 + s) + yy, Color.argb(255, ((sineLineWidth - yy)*255 / sineLineWidth), ((sineLineWidth - yy)*255 / sineLineWidth),((sineLineWidth - yy)*255 / sineLineWidth)));
        	}
        }

        sineTexture = new GlTexture();
        sineTexture.width = tb.getWidth ();
        sineTexture.height = tb.getHeight();        
    	
        gl.glClearColor(0, 0, 0, 0.5f);
		gl.glClearDepthf(1.0f);
		// Depth testing lets the two planes, which cross in depth, hide each other where they
		// overlap.
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        
        gl.glGenTextures(1, sineTexture.textureId, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, sineTexture.textureId[0]);
        
        // The filters are set while the sine texture is bound, so they apply to that texture.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tb, 0);        

        // The result holds a source texture id and the destTextureIds array that _draw cycles
        // through and _deinit deletes.
        this.gateTextures = PaletteShiftUtil.generate16Textures(gl, resources, R.drawable.ct_gate_bg, R.raw.ct_gate_bg, 1, 15);    		
	}

	@Override
	public void _deinit(GL10 gl) {
        if (this.gateTextures != null)
        {
        	gl.glDeleteTextures(1, this.gateTextures.sourceTextureId, 0);
        	gl.glDeleteTextures(this.gateTextures.destTextureIds.length, this.gateTextures.destTextureIds, 0);
        	// Nulling the fields makes _draw skip frames and keeps a repeated call from deleting
        	// the same ids again.
        	this.gateTextures = null;        	
        }
        if (sineTexture != null)
        {
        	gl.glDeleteTextures(1, sineTexture.textureId, 0);
        	sineTexture = null;
        }
        Log.e("fff", "deinit width " + width + " height " + height);
	}

	@Override
	public void _draw(GL10 gl)
	{
		// Skips the frame before _init has built the textures and after _deinit.
		if (this.gateTextures != null)
		{
			// The planes are drawn with blending off; the overlay is drawn with it on, and its 0.5
			// color alpha, under the default modulate texture mode, halves its opacity.
			gl.glDisable(GL10.GL_BLEND);
			draw3dPart(gl);
	        
			gl.glEnable(GL10.GL_BLEND);
	        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	        draw2dPart(gl);     
	        // Advances one overlay frame per drawn frame, so with n destination textures the
	        // sequence repeats every n frames.
	        textureIndex = (textureIndex + 1)%this.gateTextures.destTextureIds.length;
		}
	}
	
	private void draw2dPart(GL10 gl)
	{
        set2d(gl);

    	gl.glFrontFace(GL10.GL_CCW);
        // drawQuad emits its corners counterclockwise in the y-up projection, so the quads face
        // front and survive back-face culling.
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);		

        gl.glColor4f(1, 1, 1, 0.5f);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.gateTextures.destTextureIds[textureIndex]);
        
        int nQuads = 4;
        
        short[][] faces = new short[nQuads][6];
        
        // Quad i uses vertices 4i to 4i+3 as triangles (0,1,2) and (0,2,3); quad 1 gives
        // 4,5,6,4,6,7. Four quads need 24 indices, 48 bytes.
        ByteBuffer indexBuffer = ByteBuffer.allocateDirect(faces.length * faces[0].length * 2);
        indexBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = indexBuffer.asShortBuffer();        
        for(int i = 0; i < faces.length; i++)
        {
	        faces[i][0] = (short) (i*4 + 0);
	        faces[i][1] = (short) (i*4 + 1);
	        faces[i][2] = (short) (i*4 + 2);
	        faces[i][3] = (short) (i*4 + 0);
	        faces[i][4] = (short) (i*4 + 2);
	        faces[i][5] = (short) (i*4 + 3);
	        
	        shortBuffer.put(faces[i][0]);
	        shortBuffer.put(faces[i][1]);
	        shortBuffer.put(faces[i][2]);
	        shortBuffer.put(faces[i][0]);
	        shortBuffer.put(faces[i][2]);
	        shortBuffer.put(faces[i][3]);

        }

        // two floats (x, y) per vertex, four vertices per quad
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(nQuads * 8 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

        // Sized like the vertex buffer: two texture coordinates for each of the 16 vertices.
        ByteBuffer buffer = ByteBuffer.allocateDirect(nQuads * 8 * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer textureBuffer = buffer.asFloatBuffer();        
        
        gl.glColor4f(1, 1, 1, 0.5f); 	
        boolean landscape = width > height;
        
        // four mirrored quads forming a square centered on the screen
        int cx = width/2;
        int cy = height/2;
        // Half is taken from the larger dimension so the square covers the screen; on 1080x1920,
        // cx is 540, cy 960 and half 960, so the square spans x -420 to 1500 and y 0 to 1920.
        int half = landscape? width/2 : height/2;
        int left = cx - half;
        int top = cy - half;
        
        // Texture corners go upper left, upper right, lower left, lower right. The top-right quad
        // reverses the top-left quad's u order and the bottom row reverses the v order, so
        // neighbouring quads meet in mirror image along the center lines.
        drawQuad(gl, left, top, 1, half, half, 1, 0, 1, 0, 1, 1, 0, 0, false, floatBuffer, textureBuffer);
        drawQuad(gl, cx, top, 1, half, half, 0, 1, 0, 1, 1, 1, 0, 0, false, floatBuffer, textureBuffer);
        drawQuad(gl, left, cy, 1, half, half, 1, 0, 1, 0, 0, 0, 1, 1, false, floatBuffer, textureBuffer);
        drawQuad(gl, cx, cy, 1, half, half, 0, 1, 0, 1, 0, 0, 1, 1, false, floatBuffer, textureBuffer);
        
        // put() left each buffer positioned at its end, and GL reads from the current position, so
        // all three are rewound first.
        textureBuffer.position(0);
        floatBuffer.position(0);
        shortBuffer.position(0);     
        
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floatBuffer);        
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        
        // capacity() is 24 indices, two triangles for each quad.
        gl.glDrawElements(GL10.GL_TRIANGLES, shortBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, shortBuffer);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	private void draw3dPart(GL10 gl)
	{
        set3d(gl);
        
    	gl.glDisable(GL10.GL_CULL_FACE);
        gl.glColor4f(1, 1, 1, 0.5f);
        
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        int nQuads = 2;

        float planeHalfWidth = 100;
        
        short[][] faces = new short[nQuads][6];
        
        ByteBuffer indexBuffer = ByteBuffer.allocateDirect(faces.length * faces[0].length * 2);
        indexBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = indexBuffer.asShortBuffer();        
        for(int i = 0; i < faces.length; i++)
        {
	        faces[i][0] = (short) (i*4 + 0);
	        faces[i][1] = (short) (i*4 + 1);
	        faces[i][2] = (short) (i*4 + 2);
	        faces[i][3] = (short) (i*4 + 0);
	        faces[i][4] = (short) (i*4 + 2);
	        faces[i][5] = (short) (i*4 + 3);
	        
	        shortBuffer.put(faces[i][0]);
	        shortBuffer.put(faces[i][1]);
	        shortBuffer.put(faces[i][2]);
	        shortBuffer.put(faces[i][0]);
	        shortBuffer.put(faces[i][2]);
	        shortBuffer.put(faces[i][3]);

        }        

        
        // Two quads of four vertices with x, y, z each: 24 floats, 96 bytes; the texture buffer
        // holds 16 floats.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(nQuads * 12 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

        
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * nQuads * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer textureBuffer = buffer.asFloatBuffer();        
        
        // cycle the tint between blue-ish red and green
        colorAmount += 0.005f;
        if (colorAmount > 2)
        {
        	colorAmount -= 2;
        }
        // With colorAmount c, red is |1 - c|, green is its complement and blue stays 1: c 1 gives
        // (0,1,1), c 2 gives (1,0,1), c 0.5 gives (0.5,0.5,1).
        float red = (float)Math.abs(1.0 - colorAmount);
        float green = 1 - red;
        gl.glColor4f(red, green, 1, 1);
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.sineTexture.textureId[0]);
        
        
        float originShift = 0;

        // The top plane's near edge is at y 0.15 and depth 0, its far edge at y -0.15 and depth
        // 10. The sine texture's u axis runs along depth with five repeats, and v covers 472.5
        // repeats across the width. Subtracting topShiftPosition scrolls the pattern along depth.
        drawPlane(gl, -planeHalfWidth, planeHalfWidth, planeHeight, -planeCrossoverAmount, originShift, 10, 0.3f - topShiftPosition, 0.9f - topShiftPosition, 5.3f - topShiftPosition, 5.9f - topShiftPosition, 500*waveDensity, 0, 500*waveDensity, 0, floatBuffer, textureBuffer);// x y double-sided
        // The bottom plane mirrors the top one in height, rising from -0.15 to 0.15, so the two
        // meet at depth 5; its u starts 0.3 lower and its v has an extra 0.5, which offsets its
        // waves from the top plane's.
        drawPlane(gl, -planeHalfWidth,  planeHalfWidth, -planeHeight, planeCrossoverAmount, originShift, 10, 0 - bottomShiftPosition, 0.6f - bottomShiftPosition, 5.0f - bottomShiftPosition, 5.6f - bottomShiftPosition, 500*waveDensity + 0.5f, 0.5f, 500*waveDensity + 0.5f, 0.5f, floatBuffer, textureBuffer);// x y double-sided

        floatBuffer.position(0);     
        shortBuffer.position(0);     
        textureBuffer.position(0);
        
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, floatBuffer);        
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

        
        gl.glDrawElements(GL10.GL_TRIANGLES, shortBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, shortBuffer);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        

        // At speed 1.5 the planes scroll by 0.009 and 0.0105 per frame, so their waves drift
        // against each other; a wrap by 1 equals one texture period in u, so it causes no visible
        // jump.
        bottomShiftPosition += 0.006f*sineMovementSpeed;
        if (bottomShiftPosition > 1)
        {
        	bottomShiftPosition -= 1;
        }
        
        topShiftPosition += 0.007f*sineMovementSpeed;
        if (topShiftPosition > 1)
        {
        	topShiftPosition -= 1;
        }

	}
	
	@Override
	public void _touch(MotionEvent e) {
		// Only the exact DOWN and UP action codes change state; moves, cancels and other pointer
		// codes leave touching as it is.
		switch(e.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (reverseOnTouch)
			{
				touching = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			break;
		}
	}

}
