/*
 * Renders a scrolling pseudo-3D map view: a 256×256 tile map read from a bitmap is drawn as a
 * textured floor under a pitched and yawed camera, with a sky backdrop and a 2D airship sprite on
 * top. _init reads preferences, decodes the map and textures and sets GL state. Each _draw call
 * culls tiles outside a 50-degree cone, builds one triangle batch, moves the camera along its
 * heading and draws the sprite. _touch changes camAngle and planeY under renderLock, which _draw
 * holds for the whole world pass, and picks a sprite frame that _draw resets after 100 ms without
 * touch. _deinit frees the textures and the sprite renderer.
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

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.R;
import org.calsavan.sneslwp.SpriteRenderer;

public class FF6AirshipWp extends SnesWp {

    /**
     * Camera position in map tiles. The integer parts select tiles and the fractions shift the
     * grid for smooth scrolling; negative values are raised by 256 after each move.
     */
    double camPosX = 0, camPosY = 0;
    /**
     * Distance in tiles added along the heading after each _draw; replaced by the speed preference
     * in _init.
     */
    double camVelocity = 0.2;
    /**
     * Heading in degrees, used as the GL yaw and, through degToRad, for movement and culling. It
     * is not wrapped, so a long drag can take it past 360 or below 0.
     */
    double camAngle = 45;

    /**
     * Chooses GL_LINEAR or GL_NEAREST for all three textures; _init sets it false before uploading
     * them.
     */
    boolean bilinearFilter = false;

    /**
     * numX is the number of tiles per row in the tileset. The UV tables divide by it on both axes,
     * so the tileset is read as a 16×16 grid of square tiles.
     */
    private int numX = 16, numY = 16;
    private Bitmap mapBitmap;
    /**
     * Tile index per map cell, stored as signed bytes. _init fills only [0..255][0..255], and
     * every read masks its coordinates with 0xff.
     */
    private byte mapData[][] = new byte[512][512];
    private GlTexture tileTexture;
    private GlTexture skyTexture;

    /**
     * UV edges for each of the 256 tile indices, filled once in _init so _draw can look them up by
     * index.
     */
    float[] tileLefts = new float[256];
    float[] tileRights = new float[256];
    float[] tileTops = new float[256];
    float[] tileBottoms = new float[256];

    /**
     * Half-extent of the visible grid: _draw walks x1 and y1 from -20 to 19, which is 40×40 cells
     * around the camera.
     */
    int numTilesX = 20, numTilesY = 20;
    /**
     * Cull result for the current frame, indexed by x1+numTilesX and y1+numTilesY. The first pass
     * in _draw writes it and the second pass reads it with the same offsets.
     */
    private boolean[][] renderFlags = new boolean[numTilesX*2+1][numTilesY*2+1];

    /**
     * Per-column values rebuilt each frame: the left and right x of each column and its x offset
     * from the cull origin. They do not depend on the row, so each is computed once per frame.
     */
    float[] _xPos1 = new float[numTilesX*2+1];
    float[] _xPos2 = new float[numTilesX*2+1];
    double[] _xDiff = new double[numTilesX*2+1];

    /**
     * planeY is the floor height and also sets the pitch; _touch clamps it to [-5, -0.5].
     * horizonSize sets the vertical extent of the sky quad in drawHorizon.
     */
    float planeY = -1, horizonSize = 8f;
    /**
     * Guards planeY and camAngle between _touch and the world pass of _draw.
     */
    private Object renderLock = new Object();

    /**
     * Movement modes, each with a preference key and a display label.
     */
    public enum MovementModeEnum {

        SWIPE_THEN_RANDOM ("swipe_then_random", "Random w/ Swipe Controls"),
        SWIPE("swipe", "Swipe Only"),
        RANDOM ("random", "Random Movement");

        private String propertyKey, displayString;

        MovementModeEnum(String propertyKey, String displayString){
            this.propertyKey = propertyKey;
            this.displayString = displayString;
        }

        public String getDisplayString() {
            return displayString;
        }

        public String getPropertyKey() {
            return propertyKey;
        }

        /**
         * Linear search by preference key. It returns null when nothing matches, including when
         * value is null, because equals(null) is false.
         */
        public static MovementModeEnum getByKey(String value){
            for (MovementModeEnum mme : values()){
                if (mme.getPropertyKey().equals(value)){
                    return mme;
                }
            }
            return null;
        }

    }

    private MovementModeEnum movementMode = MovementModeEnum.SWIPE_THEN_RANDOM;

    private boolean worldOfRuin = true;
    /**
     * Surface size before any forced swap in _init; _draw restores it around the sprite draw.
     */
    private int actualWidth, actualHeight;

    private SpriteRenderer spriteRenderer;

    /**
     * Frame name passed to spriteRenderer. _touch sets a direction frame, and _draw sets it back
     * to the forward frame.
     */
    private String spriteName = "blackjack_forward";

    /**
     * airshipScale multiplies the sprite size, and a value of 0 or below hides the sprite.
     * airshipHeight places the sprite vertically as a fraction of the surface height.
     */
    float airshipScale = 8, airshipHeight = 0.3f;

    @Override
    public void _init(GL10 gl, Resources r, SharedPreferences prefs) {
        spriteRenderer = new SpriteRenderer(gl, r, "airship_sprite_definitions");

        // Saved before the swap below, so _draw can still place the sprite in real pixels.
        actualWidth = width;
        actualHeight = height;
        // With null prefs, the field defaults above are kept.
        if (prefs != null) {
            bilinearFilter = false;
            worldOfRuin = prefs.getBoolean("ff6airship_wor", true);
            String displayType = prefs.getString("ff6airship_displayType", "normal");
            Log.e("fff", "ff6 display type: " + displayType);
            // Only "normal" clears landscapeForce and portraitForce. The two force modes leave
            // those flags as they were and swap width and height instead.
            if (displayType.equals("normal")) {
                landscapeForce = false;
                portraitForce = false;
            } else if (displayType.equals("force_landscape")) {
                if (height > width) {
                    // switch
                    width ^= height;
                    height ^= width;
                    width ^= height;
                }
            } else if (displayType.equals("force_portrait")) {
                if (width > height) {
                    // switch
                    width ^= height;
                    height ^= width;
                    width ^= height;
                }
            }

            // The preference defaults match the field initialisers except for camVelocity, which
            // falls back to 0.3 here but starts at 0.2 when prefs is null.
            horizonSize = prefs.getFloat("ff6airship_horizonsize", 8);

            camVelocity = prefs.getFloat("ff6airship_speed", 0.3f);

            airshipScale = prefs.getFloat("ff6airship_airshipSize", 8f);
            airshipHeight = prefs.getFloat("ff6airship_airshipHeight", 0.3f);

        }
        // The map bitmap, chosen by worldOfRuin, holds one tile index per pixel.
        mapBitmap = BitmapFactory.decodeResource(r, worldOfRuin ? R.drawable.ff6_wor_map : R.drawable.ff6_wob_map);

        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                // Keeps the low 8 bits of the ARGB pixel, which is the blue channel. Indices
                // 128..255 become negative bytes, and _draw adds 256 to restore them.
                mapData[x][y] = (byte) (mapBitmap.getPixel(x, y) & 0xff);
            }
        }
        for (int i = 0; i < 256; i++) {
            // Tile i sits at column i % 16 and row i / 16. For i = 37 that is column 5, row 2, so
            // u runs from 0.3125 to 0.375 and v from 0.125 to 0.1875.
            tileLefts[i] = (i % numX) / (float) numX;
            tileRights[i] = (i % numX + 1) / (float) numX;
            tileTops[i] = i / numX / (float) numX;
            tileBottoms[i] = (i / numX + 1) / (float) numX;
        }

        Bitmap tileBitmap = BitmapFactory.decodeResource(r, worldOfRuin ? R.drawable.ff6_wor_tileset : R.drawable.ff6_wob_tileset);
        // The size fields are set to 256; the texture itself takes whatever size the bitmap has
        // when texImage2D uploads it.
        tileTexture = new GlTexture();
        tileTexture.width = 256;
        tileTexture.height = 256;

        Bitmap overlayBitmap = BitmapFactory.decodeResource(r, worldOfRuin ? R.drawable.ff6_wor_overlay : R.drawable.ff6_wob_overlay);
        skyTexture = new GlTexture();
        skyTexture.width = 256;
        skyTexture.height = 256;

        Bitmap airshipBitmap = BitmapFactory.decodeResource(r, R.drawable.airship_sprite_texture);
        spriteTexture = new GlTexture();
        spriteTexture.width = 256;
        spriteTexture.height = 256;

        // The depth test with LEQUAL lets a fragment at the same depth as one already drawn still
        // pass.
        gl.glClearColor(0f, 0f, 0f, 0.5f);
        gl.glClearDepthf(1.0f);

        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        // Each texture gets its own id, filter settings and upload. The bitmaps must be decoded
        // before these calls.
        gl.glGenTextures(1, tileTexture.textureId, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tileTexture.textureId[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tileBitmap, 0);

        gl.glGenTextures(1, skyTexture.textureId, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, skyTexture.textureId[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, overlayBitmap, 0);

        gl.glGenTextures(1, spriteTexture.textureId, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, spriteTexture.textureId[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, bilinearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, airshipBitmap, 0);

    }

    @Override
    public void _deinit(GL10 gl) {
        // Each release is guarded by a null check and clears its field, so a repeat call skips
        // anything already freed.
        if (mapBitmap != null) {
            mapBitmap.recycle();
            mapBitmap = null;
        }
        if (tileTexture != null) {
            gl.glDeleteTextures(1, tileTexture.textureId, 0);
            tileTexture = null;
        }
        if (skyTexture != null) {
            gl.glDeleteTextures(1, skyTexture.textureId, 0);
            skyTexture = null;
        }
        if (spriteTexture != null) {
            gl.glDeleteTextures(1, spriteTexture.textureId, 0);
            spriteTexture = null;
        }
        if (spriteRenderer != null) {
            spriteRenderer.deinit();
            spriteRenderer = null;
        }
        Log.e("fff", "deinit width " + width+" height "+height);
    }

    @Override
    public void _touch(MotionEvent event) {


        Log.e("lalala","LALALALALA "+event);

        // Only DOWN and UP change the anchor. Other actions fall through to the code below, which
        // measures from the anchor set on DOWN.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // The angle and height at touch start. Later events are computed from these rather
                // than from the previous event, so rounding does not build up over a long drag.
                initialAngle = camAngle;
                xTouch = (int)event.getX();
                initialYPlane = planeY;
                yTouch = (int)event.getY();
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                // -1 marks no active touch, so the blocks below skip on UP.
                xTouch = -1;
                initialAngle = -1;
                yTouch = -1;
                initialYPlane = -1;
                break;
        }

        int xDir = 0;
        if (xTouch != -1){
            int newX = (int)event.getX();
            // 15 pixels per degree, and dragging right lowers the angle: a 150-pixel drag right
            // sets camAngle to the start angle minus 10. On DOWN the change is 0, so the angle is
            // rewritten unchanged.
            double angleChange = (newX - xTouch) / 15.0;
            double nextCamAngle = initialAngle - angleChange;
            // Compared with the current angle, not the start angle, so the direction reflects only
            // this event's step. Steps within 0.5 degree give 0.
            if (nextCamAngle > camAngle + 0.5){
                xDir = 1;
            }
            if (nextCamAngle < camAngle - 0.5){
                xDir = -1;
            }
            synchronized (renderLock){
                camAngle = nextCamAngle;
            }
        }

        int yDir = 0;
        if (yTouch != -1){
            int newY = (int)event.getY();
            // 500 pixels per unit: a 100-pixel drag down lowers planeY by 0.2, and the result is
            // then clamped to [-5, -0.5].
            float yChange = (newY - yTouch)/ 500f;
            float nextPlaneY = initialYPlane - yChange;
            if (nextPlaneY > -0.5f){
                nextPlaneY = -0.5f;
            }
            if (nextPlaneY < -5f){
                nextPlaneY = -5f;
            }
            // yDir runs opposite to planeY's change: a rising planeY gives -1, which selects the
            // down frames.
            if (nextPlaneY > planeY + 0.01){
                yDir = -1;
            }
            if (nextPlaneY < planeY - 0.01){
                yDir = 1;
            }
            synchronized (renderLock){
                planeY = nextPlaneY;
            }

        }

        // The nine direction combinations choose a frame. With xDir 0 and yDir 0 no case matches,
        // and spriteName keeps its value.
        switch (xDir){
            case -1:
                switch (yDir){
                    case -1 :
                        spriteName = "blackjack_downleft";
                        break;
                    case 0 :
                        spriteName = "blackjack_left";
                        break;
                    case 1 :
                        spriteName = "blackjack_upleft";
                        break;
                }
                break;
            case 0 :
                switch (yDir){
                    case -1 :
                        spriteName = "blackjack_down";
                        break;
                    case 1 :
                        spriteName = "blackjack_up";
                        break;
                }
                break;
            case 1 :
                switch (yDir){
                    case -1 :
                        spriteName = "blackjack_downright";
                        break;
                    case 0:
                        spriteName = "blackjack_right";
                        break;
                    case 1 :
                        spriteName = "blackjack_upright";
                        break;
                }
                break;
        }
        // Stamped on every event, including UP. _draw switches back to the forward frame once 100
        // ms pass without a new event.
        touchTimer = SystemClock.elapsedRealtime();

    }

    boolean touching = false;
    int xTouch = -1;
    double initialAngle = -1;

    int yTouch = -1;
    float initialYPlane = -1;

    /**
     * Starts at -1, so before any touch the 100 ms test in _draw is always true.
     */
    long touchTimer = -1;

    @Override
    public void _draw(GL10 gl) {


        set3d(gl);
        gl.glEnable(GL10.GL_BLEND);
        // Additive blending: each fragment's colour, scaled by its alpha, is added to the colour
        // already there.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

        // Back faces are culled, so a quad seen from its rear draws nothing; the vertex order each
        // quad is given decides which side that is.
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);

        gl.glColor4f(1f, 1f, 1f, 1f);

        // set up polygon/vertex buffers
        synchronized (renderLock) {

            // planeY and camAngle are written by the touch handler under the same lock, so the
            // whole world pass sees one value of each. The horizon is drawn after the pitch but
            // before the yaw, so it follows the tilt but not the heading. planeY in [-5, -0.5]
            // gives a pitch of 40 down to 4 degrees.
            gl.glRotatef(planeY * -8, 1, 0, 0);
            drawHorizon(gl);

            gl.glRotatef((float) camAngle, 0, 1, 0);

            // Stretches the floor 1.5× in x and z after the yaw. It widens the drawn spacing only;
            // the cull loop still works in unscaled tile units.
            gl.glScalef(1.5f, 1f, 1.5f);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            int numQuads = 0;

            gl.glBindTexture(GL10.GL_TEXTURE_2D, tileTexture.textureId[0]);

            // Truncation here equals floor because camPosX and camPosY are kept non-negative. For
            // camPosX 10.25, xStart is 10 and the columns run from -20.25 to 19.75.
            int xStart = (int) camPosX;
            int yStart = (int) camPosY;

            float xLeftover = (float) (camPosX - xStart);
            float yLeftover = (float) (camPosY - yStart);

            int xIndex = 0;
            int yIndex = 0;

            // Cull origin at (-4·sin, -4·cos) of the heading, in the same x/z frame as the tile
            // positions. Angles to tiles are measured from this point.
            double trigXPos = Math.sin(camAngle * degToRad) * -4;
            double trigZPos = Math.cos(camAngle * degToRad) * -4;

            for (int x1 = -numTilesX; x1 < numTilesX; x1++) {
                _xPos1[xIndex] = x1 - xLeftover;
                _xPos2[xIndex] = _xPos1[xIndex] + 1f;
                _xDiff[xIndex] = _xPos1[xIndex] - trigXPos;
                xIndex++;
            }
            int camAngleInt = (int) camAngle;


            for (int y1 = -numTilesY; y1 < numTilesY; y1++) {

                // Row y1 maps to z = -y1 + yLeftover, so y1 = -20 gives a z of about 20.
                float zPos1 = -y1 + yLeftover;

                double zDiff = zPos1 - trigZPos;

                xIndex = 0;
                for (int x1 = -numTilesX; x1 < numTilesX; x1++) {

                    double xDiff = _xDiff[xIndex];
                    // Angle from the cull origin to the tile's near-left corner, in degrees,
                    // truncated to an int.
                    int angleToTile = (int) (Math.atan2(xDiff, zDiff) * radToDeg);

                    // Folds any difference into 0..180, so headings on either side of the 0/360
                    // seam, or turned past a full circle, compare correctly. For example, tile at
                    // 350 and camera at 10 gives 340, folded to 20.
                    int theta = Math.abs(angleToTile - camAngleInt) % 360;
                    if (theta > 180) {
                        theta = 360 - theta;
                    }

                    // A tile is kept when its direction is within 50 degrees of the heading.
                    // numQuads counts the kept tiles to size the buffers, up to 1600.
                    boolean render = theta < 50;
                    if (render) {
                        numQuads++;
                        renderFlags[xIndex][yIndex] = true;
                    } else {
                        renderFlags[xIndex][yIndex] = false;
                    }

                    xIndex++;
                }
                yIndex++;
            }


            // setup buffers
            ByteBuffer vbb = ByteBuffer.allocateDirect(numQuads * 3 * 4 * 4);
            vbb.order(ByteOrder.nativeOrder());
            FloatBuffer vertexBuffer = vbb.asFloatBuffer();

            // Six short indices per quad, two bytes each. The largest index is 4·1599+3 = 6399,
            // which fits in a short.
            ByteBuffer ibb = ByteBuffer.allocateDirect(numQuads * 2 * 2 * 3);
            ibb.order(ByteOrder.nativeOrder());
            ShortBuffer indexBuffer = ibb.asShortBuffer();

            // put indices
            for (int i = 0; i < numQuads; i++) {

                short index_1, index_2, index_3, index_4;
                // Two triangles per quad, sharing the 0–2 diagonal: quad 3 gives 12,13,14 and
                // 12,14,15.
                index_1 = (short) (i * 4);
                index_2 = (short) (i * 4 + 1);
                index_3 = (short) (i * 4 + 2);
                index_4 = (short) (i * 4 + 3);

                indexBuffer.put(index_1);
                indexBuffer.put(index_2);
                indexBuffer.put(index_3);

                indexBuffer.put(index_1);
                indexBuffer.put(index_3);
                indexBuffer.put(index_4);

            }

            // Eight floats per quad: one (u, v) pair for each of the four vertices.
            ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(numQuads * 8 * 4);
            texCoordByteBuffer.order(ByteOrder.nativeOrder());
            FloatBuffer texCoordBuffer = texCoordByteBuffer.asFloatBuffer();

            for (int y1 = -numTilesY; y1 < numTilesY; y1++) {

                // Masking wraps the map: y1 + yStart of -3 gives 253 and 258 gives 2, so the
                // 256×256 map repeats without end.
                int tileIndexY = (y1 + yStart) & 0xff;

                float zPos1 = -y1 + yLeftover;
                float zPos2 = zPos1 + 1f;

                xIndex = 0;
                for (int x1 = -numTilesX; x1 < numTilesX; x1++) {

                    // This pass must use the same loop bounds and flags as the cull pass, so the
                    // quads it writes match numQuads and fill the buffers exactly.
                    if (renderFlags[numTilesX + x1][numTilesY + y1]) {

                        int tileIndexX = (x1 + xStart) & 0xff;

                        int tileLookupIndex = mapData[tileIndexX][tileIndexY];
                        // Undoes the signed byte: a stored -56 becomes tile 200.
                        if (tileLookupIndex < 0) {
                            tileLookupIndex += 256;
                        }

                        float tileXPos1 = _xPos1[xIndex];
                        float tileXPos2 = _xPos2[xIndex];

                        float u1 = tileLefts[tileLookupIndex], u2 = tileRights[tileLookupIndex];
                        float v1 = tileTops[tileLookupIndex], v2 = tileBottoms[tileLookupIndex];

                        // Both y values are planeY, so the quad lies flat as floor. The u and v
                        // pairs repeat so the four corners span the tile's box in the tileset.
                        drawPlane(gl,
                                tileXPos1, tileXPos2,
                                planeY, planeY,
                                zPos1, zPos2,
                                u1, u2,
                                u1, u2,
                                v1, v1,
                                v2, v2,
                                vertexBuffer, texCoordBuffer);

                    }

                    xIndex++;
                }
            }

            // bind buffers
            vertexBuffer.position(0);
            indexBuffer.position(0);
            texCoordBuffer.position(0);

            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(),
                    GL10.GL_UNSIGNED_SHORT, indexBuffer);

            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        // Moves along the heading, outside the lock. A heading of 90 adds camVelocity to x and
        // leaves y unchanged; a heading of 0 subtracts it from y.
        camPosX += Math.sin(camAngle * degToRad) * camVelocity;
        camPosY -= Math.cos(camAngle * degToRad) * camVelocity;

        // Only the low end is wrapped. Values above 256 are left as they are, because tile lookups
        // mask with 0xff.
        while (camPosX < 0) {
            camPosX += 256;
        }
        while (camPosY < 0) {
            camPosY += 256;
        }

        // Restores the real surface size that _init may have swapped for a forced orientation, so
        // the sprite is placed in screen pixels. The swapped size is put back after the sprite.
        int forcedWidth = width, forcedHeight = height;
        width = actualWidth;
        height = actualHeight;
        set2d(gl);

        // The sprite is centred using its scaled width. A 32-pixel frame at scale 8 on a 1080-wide
        // surface starts at 540 - 128 = 412, and y is height·airshipHeight, e.g. 1920·0.3 = 576.
        float airshipWidth = spriteRenderer.getWidth(spriteName) * airshipScale;
        if (airshipScale > 0){
            spriteRenderer.drawSprite(gl, height, 0, (int)((width / 2) - (airshipWidth / 2f)), (int) (height * airshipHeight), airshipScale, spriteName);
        }
        width = forcedWidth;
        height = forcedHeight;

        // Runs after the sprite is drawn, so a frame set by a touch is shown for at least one
        // draw.
        if (SystemClock.elapsedRealtime() - touchTimer > 100){
            spriteName = "blackjack_forward";
        }

    }

    private int[][] mapIndexes;

    private GlTexture spriteTexture;

    /**
     * Conversion factors between degrees and radians for Math.sin, Math.cos and Math.atan2.
     */
    private final double degToRad = 0.017453277777777776;
    private final double radToDeg = 57.295827908797776;

    /**
     * Draws one 2D quad from spriteTexture with a white per-vertex colour array. GL_ZERO with
     * GL_ONE_MINUS_SRC_COLOR darkens the target where the texture is bright, so white texels turn
     * it black.
     */
    private void drawAirship1(GL10 gl) {
        set2d(gl);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_ONE_MINUS_SRC_COLOR);
        gl.glColor4f(1f, 1f, 1f, 1f);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, spriteTexture.textureId[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        FloatBuffer vertexBuffer;
        FloatBuffer texCoordBuffer;
        FloatBuffer colorBuffer;
        ShortBuffer indexBuffer;
        int numQuads = 1;
        // Two floats per vertex, matching the size 2 given to glVertexPointer below.
        ByteBuffer vbb = ByteBuffer.allocateDirect(2 * 4 * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        ByteBuffer ibb = ByteBuffer.allocateDirect(2 * 2 * 3);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        // put indices
        for (int i = 0; i < numQuads; i++) {
            indexBuffer.put((short) (i * 4));
            indexBuffer.put((short) (i * 4 + 1));
            indexBuffer.put((short) (i * 4 + 2));

            indexBuffer.put((short) (i * 4));
            indexBuffer.put((short) (i * 4 + 2));
            indexBuffer.put((short) (i * 4 + 3));
        }
        ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(2 * 4 * 4);
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
        // Four RGBA floats per vertex, all set to 1.
        ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(4 * 4 * 4);
        colorByteBuffer.order(ByteOrder.nativeOrder());
        colorBuffer = colorByteBuffer.asFloatBuffer();
        float alpha = 1f;
        for (int i = 0; i < 4; i++) {
            colorBuffer.put(alpha);
            colorBuffer.put(alpha);
            colorBuffer.put(alpha);
            colorBuffer.put(1f);
        }
        drawQuad(gl,
                500, 500, 1f,
                240, 280,
                0.0078125f, 0.1015625f,
                0.0078125f, 0.1015625f,
                0.12890625f, 0.12890625f, 0.23828125f, 0.23828125f, false,
                vertexBuffer, texCoordBuffer);
        // bind buffers
        vertexBuffer.position(0);
        indexBuffer.position(0);
        texCoordBuffer.position(0);
        colorBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(),
                GL10.GL_UNSIGNED_SHORT, indexBuffer);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * The same quad as drawAirship1 with a different texture row and additive blending, so the
     * texture's colour is added onto the target instead of darkening it.
     */
    private void drawAirship2(GL10 gl) {
        set2d(gl);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, spriteTexture.textureId[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        FloatBuffer vertexBuffer;
        FloatBuffer texCoordBuffer;
        FloatBuffer colorBuffer;
        ShortBuffer indexBuffer;
        int numQuads = 1;
        ByteBuffer vbb = ByteBuffer.allocateDirect(2 * 4 * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        ByteBuffer ibb = ByteBuffer.allocateDirect(2 * 2 * 3);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        // put indices
        for (int i = 0; i < numQuads; i++) {
            indexBuffer.put((short) (i * 4));
            indexBuffer.put((short) (i * 4 + 1));
            indexBuffer.put((short) (i * 4 + 2));

            indexBuffer.put((short) (i * 4));
            indexBuffer.put((short) (i * 4 + 2));
            indexBuffer.put((short) (i * 4 + 3));
        }
        ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(2 * 4 * 4);
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
        ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(4 * 4 * 4);
        colorByteBuffer.order(ByteOrder.nativeOrder());
        colorBuffer = colorByteBuffer.asFloatBuffer();
        float alpha = 1f;
        for (int i = 0; i < 4; i++) {
            colorBuffer.put(alpha);
            colorBuffer.put(alpha);
            colorBuffer.put(alpha);
            colorBuffer.put(1f);
        }
        drawQuad(
                gl, 500, 500, 1f, 240, 280,
                0.0078125f, 0.1015625f,
                0.0078125f, 0.1015625f, 0.0078125f, 0.0078125f, 0.1171875f, 0.1171875f, false,
                vertexBuffer, texCoordBuffer);
        // bind buffers
        vertexBuffer.position(0);
        indexBuffer.position(0);
        texCoordBuffer.position(0);
        colorBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(),
                GL10.GL_UNSIGNED_SHORT, indexBuffer);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }


    /**
     * Draws two sky quads, both at z = numTilesY - 1 with x from -100 to 100. Each has equal z
     * values and differing y values, so it stands upright, unlike the flat floor quads.
     */
    private void drawHorizon(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        FloatBuffer vertexBuffer;
        FloatBuffer texCoordBuffer;
        ShortBuffer indexBuffer;
        int numQuads = 2;
        // Two quads × four vertices × three floats × four bytes per float.
        ByteBuffer vbb = ByteBuffer.allocateDirect(numQuads * 4 * 4 * 3);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        ByteBuffer ibb = ByteBuffer.allocateDirect(numQuads * 2 * 2 * 3);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        // put indices
        for (int i = 0; i < numQuads; i++) {
            indexBuffer.put((short) (i * 4));
            indexBuffer.put((short) (i * 4 + 1));
            indexBuffer.put((short) (i * 4 + 2));
            indexBuffer.put((short) (i * 4));
            indexBuffer.put((short) (i * 4 + 2));
            indexBuffer.put((short) (i * 4 + 3));
        }
        ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(numQuads * 8 * 4);
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
        // The first quad spans y from planeY - horizonSize - 0.1 to planeY + horizonSize - 0.1
        // with the full texture; for 8 and -1 that is -9.1 to 6.9. The second continues from 6.9
        // to 1000 with every v at 0, stretching the texture's first row across it.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, skyTexture.textureId[0]);

        // draw top plane
        drawPlane(gl,
                -100, 100,
                -horizonSize + planeY - 0.1f, horizonSize + planeY - 0.1f,
                numTilesY - 1, numTilesY - 1,
                0.0f, 1.0f,
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 1.0f,
                vertexBuffer, texCoordBuffer);

        // draw bottom plane
        drawPlane(gl,
                -100, 100,
                horizonSize + planeY - 0.1f, 1000,
                numTilesY - 1, numTilesY - 1,
                0.0f, 1.0f,
                0.0f, 1.0f,
                0, 0,
                0, 0,
                vertexBuffer, texCoordBuffer);

        // bind buffers
        vertexBuffer.position(0);
        indexBuffer.position(0);
        texCoordBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }


    /**
     * Draws two skyTexture quads through drawQuad under the 2D projection, using fixed numeric
     * sizes rather than values taken from width or height.
     */
    private void draw2dPart(GL10 gl) {
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        // bind to vertex array, draw
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        set2d(gl);

        // final, 2D layers
        FloatBuffer vertexBuffer;
        FloatBuffer texCoordBuffer;
        ShortBuffer indexBuffer;

        int numQuads = 2;

        // setup buffers
        ByteBuffer vbb = ByteBuffer.allocateDirect(numQuads * 4 * 4 * 3);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        // Six short indices for each of the two quads.
        ByteBuffer ibb = ByteBuffer.allocateDirect(numQuads * 2 * 2 * 3);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();

        // put indices
        for (int i = 0; i < numQuads; i++) {
            indexBuffer.put((short) (i * 4));
            indexBuffer.put((short) (i * 4 + 1));
            indexBuffer.put((short) (i * 4 + 2));

            indexBuffer.put((short) (i * 4));
            indexBuffer.put((short) (i * 4 + 2));
            indexBuffer.put((short) (i * 4 + 3));
        }

        ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(numQuads * 8 * 4);
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordByteBuffer.asFloatBuffer();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, skyTexture.textureId[0]);
        // draw top part

        int horizonHeight = 512;
        // The first quad uses v from 0 to 1 over the full texture. The second quad below uses v 0
        // throughout, so it repeats one texture row.
        drawQuad(gl,
                0, 186,
                1f,
                1920, horizonHeight,
                0f, 1f,
                0f, 1f,
                0f,
                0f, 1f, 1f,
                false, vertexBuffer, texCoordBuffer);

        // draw bottom part
        drawQuad(gl,
                0, 0,
                1f,
                1920, 186,
                0.0f, 1.0f,
                0.0f, 1.0f,
                0.0f,
                0, 0, 0,
                false, vertexBuffer, texCoordBuffer);

        // bind buffers
        vertexBuffer.position(0);
        indexBuffer.position(0);
        texCoordBuffer.position(0);

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(),
                GL10.GL_UNSIGNED_SHORT, indexBuffer);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

    }
}
