/*
 * Reads sprite, animation and texture definitions from a named XML resource into lookup maps at
 * construction, uploading each referenced drawable once as a GL texture. drawSprite picks the
 * current frame of an animation for a caller-chosen instance id, using the time since that id last
 * switched animation. It draws that frame as two blended quads, a mask pass followed by an image
 * pass. Sprites must appear in the XML before the frames that use them, because frames resolve
 * sprite names during parsing. deinit frees the textures in the GL context given to the
 * constructor.
 */
package org.calsavan.sneslwp;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.wp.SnesWp;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for drawing sprites to the canvas.  This loads sprite and animation
 * definitions from an XML resource and provides a method to render the
 * current frame of an animation.
 */
public class SpriteRenderer {
	
	/**
	 * tx, ty, tw, th and the mask origin mx, my are fractions of the texture size, while width and
	 * height keep the region size in pixels for sizing on screen.
	 */
	private static class Sprite {
		String spriteName;
		SnesWp.GlTexture sourceTexture;
		float tx, ty, tw, th;
		float mx, my;
		int width, height;
		boolean mirror;
	}
	
	private static class Frame {
		int frameNum;
		Sprite sprite;
		/**
		 * Display time in milliseconds, matching SystemClock.elapsedRealtime in drawSprite.
		 */
		long timeLength;
	}
	
	private static class Animation {
		String animationName;
		/**
		 * Sorted by frame number, so frames play in num order whatever their XML order; a repeated
		 * num replaces the earlier frame.
		 */
		TreeMap<Integer, Frame> frames = new TreeMap<Integer, Frame>();
		long totalAnimationTime;
	}

	/**
	 * For each instance id, these record when its current animation started and which animation it
	 * shows, so several instances of one animation run on independent clocks.
	 */
	private Map<Integer, Long> spriteStartTimes = new HashMap<Integer, Long>();
	private Map<Integer, String> spriteAnimationNames = new HashMap<Integer, String>();
	
	private Map<String, Animation> loadedAnimations = new HashMap<String, Animation>();
	private Map<String, Sprite> loadedSprites = new HashMap<String, Sprite>();
	private Map<String, SnesWp.GlTexture> loadedTextures = new HashMap<String, SnesWp.GlTexture>();
	
	/**
	 * The context the textures were loaded in; deinit deletes them there.
	 */
	private GL10 gl;
	
	public SpriteRenderer(GL10 gl, Resources res, String xmlResourceName) {
		this.gl = gl;
		loadConfigFile(gl, res, xmlResourceName);
		
	}
	
	private void loadConfigFile(GL10 gl, Resources res, String xmlResourceName) {
		loadedAnimations.clear();
		int resourceXmlId = 0;
		
		try
	    {
		        // Looks the resource id up by field name in the generated R.xml class; if the
		        // field is missing or not a number, the id stays 0.
		        Field f = R.xml.class.getDeclaredField(xmlResourceName);
		        
		        f.setAccessible(true);
		        Object val = f.get(null);
		        if(val instanceof Number)
		        	resourceXmlId = ((Number)val).intValue();
		        
		    }
		    catch (NoSuchFieldException e)
		    {
		        e.printStackTrace();
		    }
		    catch (IllegalAccessException e)
		    {
		        e.printStackTrace();
		    }
		    catch (IllegalArgumentException e)
		    {
		        e.printStackTrace();
		    }
		
		XmlResourceParser xrp = res.getXml(resourceXmlId);
	    try {
			xrp.next();
			int eventType = xrp.getEventType();
			Animation parsingAnimation = null;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
				} else if(eventType == XmlPullParser.START_TAG) {
					if (xrp.getName().equals("sprite")) {
						// this is a sprite!
						Sprite parsingSprite = new Sprite();
						parsingSprite.spriteName = xrp.getAttributeValue(null, "name");
						String textureName = xrp.getAttributeValue(null, "sourceTexture");
						// Textures are shared between sprites by name, so each drawable is decoded
						// and uploaded once.
						parsingSprite.sourceTexture = maybeLoadTexture(gl, res, textureName);
						
						int tx = xrp.getAttributeIntValue(null, "tx", 0);
						int ty = xrp.getAttributeIntValue(null, "ty", 0);
						int tw = xrp.getAttributeIntValue(null, "tw", 0);
						int th = xrp.getAttributeIntValue(null, "th", 0);
						int mx = xrp.getAttributeIntValue(null, "mx", 0);
						int my = xrp.getAttributeIntValue(null, "my", 0);
						// Values are normalised against the fixed 256-pixel texture size, so tx 64
						// becomes 0.25.
						parsingSprite.tx = ((float)tx / (float)parsingSprite.sourceTexture.width);
						parsingSprite.ty = ((float)ty / (float)parsingSprite.sourceTexture.height);
						parsingSprite.tw = ((float)tw / (float)parsingSprite.sourceTexture.width);
						parsingSprite.th = ((float)th / (float)parsingSprite.sourceTexture.height);
						parsingSprite.mx = ((float)mx / (float)parsingSprite.sourceTexture.width);
						parsingSprite.my = ((float)my / (float)parsingSprite.sourceTexture.height);
						parsingSprite.width = tw;
						parsingSprite.height = th;
						String mirror = xrp.getAttributeValue(null, "mirror");
						// The mirror attribute must be present, because a missing one makes
						// toLowerCase throw.
						parsingSprite.mirror = mirror.toLowerCase().equals("true");
						
						loadedSprites.put(parsingSprite.spriteName, parsingSprite);
					} else if (xrp.getName().equals("animation")) {
						parsingAnimation = new Animation();
						parsingAnimation.animationName = xrp.getAttributeValue(null, "name");
					} else if (xrp.getName().equals("frame")) {
						// Frames outside an animation element are ignored.
						if (parsingAnimation != null) {
							Frame parsingFrame = new Frame();
							parsingFrame.frameNum = xrp.getAttributeIntValue(null, "num", 0);
							String spriteName = xrp.getAttributeValue(null, "spriteid");
							// A sprite name not defined earlier in the file gives a null sprite.
							parsingFrame.sprite = loadedSprites.get(spriteName);
							parsingFrame.timeLength = xrp.getAttributeIntValue(null, "timeup", 0);
							
							parsingAnimation.frames.put(parsingFrame.frameNum, parsingFrame);
						}
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					if (xrp.getName().equals("animation")) {
						loadedAnimations.put(parsingAnimation.animationName, parsingAnimation);
						
						// The total must be above zero, since drawSprite takes the elapsed time
						// modulo it.
						long totalTime = 0;
						for (Frame f : parsingAnimation.frames.values())
							totalTime += f.timeLength;
						parsingAnimation.totalAnimationTime = totalTime;
						
						parsingAnimation = null;
					}
				}
				eventType = xrp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The parser is closed whether parsing finished or failed; after a parse error,
			// whatever was loaded up to that point is kept.
			xrp.close();
		}
	}

	private SnesWp.GlTexture maybeLoadTexture(GL10 gl, Resources res, String textureName) {
		SnesWp.GlTexture spriteTexture;

		if (loadedTextures.containsKey(textureName)) {
			spriteTexture = loadedTextures.get(textureName);
		} else {
			int resourceImgId = 0;
			
			try
		    {
			        Field f = R.drawable.class.getDeclaredField(textureName);
			        
			        f.setAccessible(true);
			        Object val = f.get(null);
			        if(val instanceof Number)
			        	resourceImgId = ((Number)val).intValue();
			        
			    }
			    catch (NoSuchFieldException e)
			    {
			        e.printStackTrace();
			    }
			    catch (IllegalAccessException e)
			    {
			        e.printStackTrace();
			    }
			    catch (IllegalArgumentException e)
			    {
			        e.printStackTrace();
			    }
			Bitmap spriteBitmap = BitmapFactory.decodeResource(res,resourceImgId);
			
			spriteTexture = new SnesWp.GlTexture();
			// The size is fixed rather than read from the bitmap, so sprite coordinates are
			// normalised as if every drawable were 256 pixels square.
			spriteTexture.width = 256;
			spriteTexture.height = 256;
			
			gl.glGenTextures(1, spriteTexture.textureId, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, spriteTexture.textureId[0]);
			// Nearest filtering samples a single texel, so scaled sprites keep hard pixel edges.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			
			// Uploads into the texture bound just above, so the bind must come first.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, spriteBitmap, 0);
			
			loadedTextures.put(textureName, spriteTexture);
		}
		
		return spriteTexture;
	}

	/**
	 * Returns the widest frame sprite in unscaled pixels; the animation name must exist or this
	 * throws NullPointerException.
	 */
	public int getWidth(String animationName) {
		Animation anim = loadedAnimations.get(animationName);
		int width = 0;
		for (Frame f : anim.frames.values()) {
			if (f.sprite.width > width)
				width = f.sprite.width;
		}
		
		return width;
	}

	/**
	 * Only textures are freed; the sprite maps keep the deleted texture ids, so nothing should be
	 * drawn after this.
	 */
	public void deinit() {
		for (SnesWp.GlTexture texture : loadedTextures.values()) {
			gl.glDeleteTextures(1, texture.textureId, 0);
		}
		loadedTextures.clear();
	}
	
	public void drawSprite(GL10 gl, int surfaceHeight, int animId, int x, int y, float scale, 
			String animationName) {
		long currentTime = SystemClock.elapsedRealtime();
		boolean sameAnimationAsLastTime = false;

		// first, figure out if this animation has actually changed...
		if (spriteAnimationNames.containsKey(animId)) {
			// An instance restarts its clock only when asked for a different animation name;
			// repeated calls with the same name keep advancing.
			sameAnimationAsLastTime = spriteAnimationNames.get(animId).equals(animationName);
		}
		
		if (!sameAnimationAsLastTime) {
			spriteStartTimes.put(animId, currentTime);
			spriteAnimationNames.put(animId, animationName);
		}
		
		Animation anim = loadedAnimations.get(animationName);
		
		long startTime = spriteStartTimes.get(animId);
		// Loops the animation: with frames of 100, 200 and 100 ms (total 400), 1250 ms since start
		// becomes 50.
		long elapsedTimeInAnimation = (currentTime - startTime) % anim.totalAnimationTime;
		
		Frame displayFrame = anim.frames.values().iterator().next();
		long seekTime = 0;
		// Walks frames in order, summing durations, and takes the first whose running end passes
		// the elapsed time: at 50 ms that is the first frame (end 100), at 250 ms the second (end
		// 300). The first frame is the fallback.
		for (int frameNum : anim.frames.keySet()) {
			Frame thisFrame = anim.frames.get(frameNum);
			seekTime += thisFrame.timeLength;
			
			if (seekTime > elapsedTimeInAnimation) {
				displayFrame = thisFrame;
				break;
			}
		}
		
		Sprite renderSprite;
		if (displayFrame != null) {
			renderSprite = displayFrame.sprite;
			
			// The mask pass goes first so the additive image pass lands on the area it darkened.
			renderSpriteLayer(gl, false, renderSprite, surfaceHeight, x, y, renderSprite.width * scale, renderSprite.height * scale);
			renderSpriteLayer(gl, true, renderSprite, surfaceHeight, x, y, renderSprite.width * scale, renderSprite.height * scale);
		}
		
		
	}
	
	private void renderSpriteLayer(GL10 gl, boolean image, Sprite sprite, int surfaceHeight, 
			int x, int y, float width, float height) {
		// The mask pass multiplies the destination by one minus the mask colour, so white mask
		// texels clear to black and black ones leave the background; the image pass then adds its
		// colour scaled by its alpha.
		gl.glEnable(GL10.GL_BLEND);
		if (image)
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		else
			gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_ONE_MINUS_SRC_COLOR);
		gl.glColor4f(1, 1, 1, 1);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.sourceTexture.textureId[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// here's the vertex and index buffers!
		int numQuads = 1;
		FloatBuffer vertexBuffer;
		FloatBuffer textureBuffer;
		FloatBuffer colorBuffer;
		ShortBuffer indexBuffer;
		
		// Direct buffers in native byte order are what the GL pointer calls read: four vertices of
		// two floats at four bytes each. They are rebuilt on every call.
		ByteBuffer vbb = ByteBuffer.allocateDirect(numQuads * 4 * 2 * 4); // x, y
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		
		ByteBuffer ibb = ByteBuffer.allocateDirect(numQuads * 6 * 2); // 2 bytes per short
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		for (int i = 0; i < numQuads; i++) {
			// Two triangles, 0-1-2 and 0-2-3, cover the quad.
			indexBuffer.put((short)(i*4));
			indexBuffer.put((short)(i*4+1));
			indexBuffer.put((short)(i*4+2));
			indexBuffer.put((short)(i*4));
			indexBuffer.put((short)(i*4+2));
			indexBuffer.put((short)(i*4+3));
		}
		
		ByteBuffer tbb = ByteBuffer.allocateDirect(numQuads * 4 * 2 * 4); // x, y
		tbb.order(ByteOrder.nativeOrder());
		textureBuffer = tbb.asFloatBuffer();
		
		ByteBuffer cbb = ByteBuffer.allocateDirect(numQuads * 4 * 4 * 4); // r, g, b, a
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		for (int i = 0; i < 4; i++) {
			colorBuffer.put(1.0f);
			colorBuffer.put(1.0f);
			colorBuffer.put(1.0f);
			colorBuffer.put(1.0f);
		}
		
		// put in vertex values
		float x1 = x;
		float x2 = x + width;
		// Subtracting from the surface height lets callers give y growing downward: with surface
		// height 800, y 100 and height 32, the quad spans 700 down to 668.
		float y1 = surfaceHeight - y;
		float y2 = surfaceHeight - (y+height);
		
		float[] vertices = new float[] {
				x1, y1,
				x1, y2,
				x2, y2,
				x2, y1
				};
		vertexBuffer.put(vertices);
		
		// put in texture coordinates, either for the image or for its mask
		float ty1;
		float tx1;
		float ty2;
		float tx2;
		if (image) {
			tx1 = sprite.tx;
			tx2 = sprite.tx + sprite.tw;
			ty1 = sprite.ty;
			ty2 = sprite.ty + sprite.th;
		} else {
			// The mask sits at its own origin in the same texture but uses the image's width and
			// height.
			tx1 = sprite.mx;
			tx2 = sprite.mx + sprite.tw;
			ty1 = sprite.my;
			ty2 = sprite.my + sprite.th;
		}
		// Swapping the left and right texture coordinates flips the sprite horizontally.
		if (sprite.mirror) {
			float tempswap = tx1;
			tx1 = tx2;
			tx2 = tempswap;
		}
		
		float[] textureCoords = new float[] {
				tx1, ty1,
				tx1, ty2,
				tx2, ty2,
				tx2, ty1
				};
		textureBuffer.put(textureCoords);
		
		// finally draw. first put the buffers back to start
		vertexBuffer.position(0);
		indexBuffer.position(0);
		textureBuffer.position(0);
		colorBuffer.position(0);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
		
		// Client states are switched off again so later drawing does not pick up these arrays.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
	}
}
