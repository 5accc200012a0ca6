/*
 * Base for OpenGL ES 1 wallpaper scenes. The public init, deinit and draw are synchronized
 * wrappers that check an initialized flag and forward to the subclass hooks, so a scene draws only
 * between an init and the next deinit. The class also holds the surface size, swapped when an
 * orientation is forced, and sets 2D orthographic or 3D perspective projections from it. drawQuad
 * and drawPlane only append vertex and texture coordinates to the caller's buffers, and the caller
 * draws them all in one batch.
 */
package org.calsavan.sneslwp.wp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLU;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class SnesWp {
	protected SharedPreferences prefs;
	protected int width = 1;
	protected int height = 1;
	protected boolean landscapeSwitch = false;
	/**
	 * When true, setCanvas treats a portrait surface as landscape by swapping width and height;
	 * portraitForce does the reverse.
	 */
	protected boolean landscapeForce = true;
	protected boolean portraitForce = false;
	private boolean initialized = false;
	
	protected long creationTime = SystemClock.elapsedRealtime();
	/**
	 * Moved forward by each interval between a deinit and the next init, so elapsed time measured
	 * from it leaves out those pauses.
	 */
	protected long creationTimeMinusPauses = creationTime;
	protected long startTime;
	/**
	 * Stays -1 until the first deinit, which keeps the first init from adding a pause.
	 */
	private long lastDeinitTime = -1;
	
	public static class GlTexture
    {
    	public int[] textureId = new int[1];
    	public int width;
    	public int height;
    }	
	
	public synchronized void init(GL10 gl, Resources res, SharedPreferences prefs)
	{
		if (!initialized)
		{
			// With a null gl the clock update and the hook are skipped, yet the flag is still set,
			// so later init calls are ignored until a deinit.
			if (gl != null)
			{
				startTime = SystemClock.elapsedRealtime();
				if (lastDeinitTime != -1)
				{
					// A deinit at 10000 ms followed by an init at 13000 ms adds 3000.
					creationTimeMinusPauses += (startTime - lastDeinitTime);
				}

				_init(gl, res, prefs);
			}
			initialized = true;
		}
	}
	
	public synchronized void deinit(GL10 gl)
	{
		if (initialized)
		{
			lastDeinitTime = SystemClock.elapsedRealtime();
			_deinit(gl);
			initialized = false;
		}
	}
	
	public synchronized void draw(GL10 gl)
	{
		if (initialized)
		{
			_draw(gl);
		}
	}

	abstract public void _init(GL10 gl, Resources res, SharedPreferences prefs);
	abstract public void _deinit(GL10 gl);
	abstract public void _draw(GL10 gl);
	abstract public void _touch(MotionEvent e);
	
	public boolean setCanvas(GL10 gl, int width, int height)
	{
        // On a 1080x1920 surface with landscapeForce, width becomes 1920, height becomes 1080 and
        // landscapeSwitch becomes true.
        if (width < height && landscapeForce || width > height && portraitForce)
        {
           this.width = height;
           this.height = width;
           this.landscapeSwitch = true;
        }
        else
        {
           this.width = width;
           this.height = height;
           this.landscapeSwitch = false;
        }

		// The viewport takes the parameters, which are the real surface size, not the possibly
		// swapped fields.
		gl.glViewport(0, 0, width, height);
        
		set2d(gl);
        
		return true;
	}
	
	protected void set2d(GL10 gl)
	{
		gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        if (this.landscapeSwitch)
        {
        	// Under a switch the fields are swapped, so this range matches the real surface: 0 to
        	// 1080 by 0 to 1920 in the example above.
        	gl.glOrthof(0, height, 0, width, -10, 10);
        }
        else
        {
        	gl.glOrthof(0, width, 0, height, -10, 10);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();		
	}	
	
	protected void set3d(GL10 gl)
	{
		gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 67, (float) width / (float) height, 0.1f, 100.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();		
	}		
	
    /**
     * Takes top-down pixel coordinates and flips them into the bottom-up projection with height -
     * y; scale multiplies position and size alike. The texture corner arguments go in the order
     * upper left, upper right, lower left, lower right, and are reordered to match the vertex
     * order.
     */
    protected void drawQuad(GL10 gl, int x, int y, float scale, 
			int iw, int ih, 
			float ftx1, float ftx2,float ftx3, float ftx4, 
			float fty1, float fty2, float fty3, float fty4, boolean blend, 
			FloatBuffer floatBuffer, FloatBuffer textureBuffer)
	{
        // 2D vertices: upper left, lower left, lower right, upper right
        float[] coords = {
        		x * scale, height - y * scale,
        		x * scale, height - (y + ih) * scale,
        		(x + iw) * scale, height - (y + ih) * scale,
        		(x + iw) * scale, height - y * scale,
        };

        textureBuffer.put((new float[] {
        		ftx1, fty1, 
        		ftx3, fty3, 
        		ftx4, fty4, 
        		ftx2, fty2,
        }));        

        floatBuffer.put(coords);
	}    
    
    /**
     * Writes the x1 and x2 corners at height y1 and depth z1, and at height y2 and depth z2.
     * Depths are negated so positive values lie in front of the camera. ftx1/fty1 and ftx2/fty2
     * belong to the z2 edge, and ftx3 and ftx4 to the z1 edge.
     */
    protected void drawPlane(GL10 gl, float x1, float x2, float y1, float y2, float z1, float z2, float ftx1, float ftx2,float ftx3, float ftx4, float fty1, float fty2, float fty3, float fty4, 
			FloatBuffer floatBuffer, FloatBuffer textureBuffer)
	{
        float[] coords = {
        		x1, y2, -z2, 
        		x1, y1, -z1, 
        		x2, y1, -z1,
        		x2, y2, -z2, 
        };	

        textureBuffer.put((new float[] {
        		ftx1, fty1, 
        		ftx3, fty3, 
        		ftx4, fty4, 
        		ftx2, fty2,
        }));        

        floatBuffer.put(coords);
	}      
}
