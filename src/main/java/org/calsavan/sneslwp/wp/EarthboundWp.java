/*
 * Renders animated, layered backgrounds with OpenGL ES 1.x. _init picks a named effect config and
 * calls loadConfig, which runs loadLayer for each enabled layer. loadLayer reads a 16-colour
 * palette from the layer's raw file, maps every pixel of its image to a palette index, and uploads
 * textures for the base image, each palette-cycle step and each interleave variant. Each _draw
 * measures the time since loadConfig. For each layer it binds the texture for the current cycle
 * step and draws a grid of tiles, cut into 4-pixel strips when a wave effect is on. Textures are
 * kept in loadedTextures until _deinit deletes them, and configLock is held while a config is
 * chosen and loaded and while it is drawn.
 */
package org.calsavan.sneslwp.wp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.EarthboundEffectConfig;
import org.calsavan.sneslwp.EarthboundEffectLayer;
import org.calsavan.sneslwp.EarthboundSettingsManager;
import org.calsavan.sneslwp.NewWpService;
import org.calsavan.sneslwp.R;

public class EarthboundWp extends SnesWp {

    public static WeakReference<NewWpService> theService = null;

    private EarthboundSettingsManager settingsManager;
	private EarthboundEffectConfig config;
	
	private long startTime;

	private Bitmap destBitmap;
	private boolean visible;
	private SharedPreferences prefs;
	/**
	 * Palette entries as the signed R, G, B bytes copied from the raw file; the pixel-matching
	 * loop in loadLayer compares against these bytes directly.
	 */
	private byte[][] sourcePal = new byte[16][3];
	/**
	 * The same 16 colours packed with alpha 0xff in the top byte, blue in bits 16-23, green in
	 * bits 8-15 and red in the low byte, which is the layout the pixel loop reads out of
	 * copyPixelsToBuffer.
	 */
	private int[] sourcePal32 = new int[16];
	/**
	 * Palette index per pixel, addressed [x][y], with -1 where a pixel's colour matches no palette
	 * entry; each loadLayer call replaces it.
	 */
	private byte[][] sourceIndexes;
	
	/**
	 * Filled by loadLayer and read by drawLayer, both keyed by layer.layerNum, so a later layer
	 * with the same number replaces the earlier entry.
	 */
	private Map<String, GlTextures> loadedTextures = new HashMap<String, GlTextures>();
	
	/**
	 * Fallback config used by _init when the stored name matches no parsed config.
	 */
	private String defaultConfigName = "Tenda Tea Break";
	private String configName;
	
	/**
	 * Held by _init while config is chosen and textures are built, and by _draw while they are
	 * used, so a draw never sees a half-loaded layer.
	 */
	private Object configLock = new Object();
	private SharedPreferences sharedPreferences;

    /**
     * Starts with the default name so _init has a name to match when preferences hold no
     * chosen_config.
     */
    public EarthboundWp() {
    	configName = defaultConfigName;
    	landscapeForce = false;
    }

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	
		Log.e("fff", "PREF CHG " + key);
	}
    
	/**
	 * GL texture names for one layer. sourceTextureId is always generated. The Interleave1 and
	 * Interleave2 arrays are generated only for interleaveMode 1 and 2. The dest arrays are
	 * generated only when paletteCycle is set, with one texture per cycle step. width and height
	 * are the source image size that drawLayer uses for zoom, tiling and shift wrapping.
	 */
	private class GlTextures {
		int sourceTextureId[] = new int[1];
		int sourceTextureIdInterleave1[];
		int sourceTextureIdInterleave2[];
		int destTextureIds[];
		int destTextureIdsInterleave1[];
		int destTextureIdsInterleave2[];
		int width;
		int height;
	}
	
	public static class Sprite {
		public String spriteNum;
		public int x = -1;
		public int y = -1;
	}

	public enum DisplaySettingEnum {
		FIT_WIDTH_AND_REPEAT,
		FIT_WIDTH_AND_CENTER,
		ZOOM_1X_AND_LOOP,
		ZOOM_2X_AND_LOOP,
		ZOOM_4X_AND_LOOP,
		ZOOM_8X_AND_LOOP
	}
    
    @Override
    public void _touch(MotionEvent event) {}
    
    /**
     * Sets the fixed GL state, resolves the config name and loads that config's textures. config
     * is not cleared here, so on a repeated _init an earlier config stays in place when neither
     * the stored name nor the default is found. The loops do not break, so when names repeat the
     * last match wins.
     */
    @Override
    public void _init(GL10 gl, Resources resources, SharedPreferences prefs) {
        Log.e("fff", "INIT");
        
        // The manager is fetched once and reused on later _init calls.
        if (settingsManager == null) {
            this.settingsManager = EarthboundSettingsManager.getInstance(resources);
        }
        
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    	
        set2d(gl);

    	this.prefs = prefs;
    	
    	// A saved chosen_config overrides the default name; without it configName keeps its
    	// current value.
    	if (prefs != null && prefs.contains("chosen_config")) {
    		configName = prefs.getString("chosen_config", configName);
    	}
    	
        List<EarthboundEffectConfig> parsedConfigs = settingsManager.getParsedConfigs();
                
        Iterator<EarthboundEffectConfig> iter = parsedConfigs.iterator();
        while(iter.hasNext()) {
        	EarthboundEffectConfig candidate = iter.next();
        	if(configName.equals(candidate.name)) {
        		config = candidate;
        	}
        }

        // Failed to find
        if(config == null) {
            iter = parsedConfigs.iterator();
            while(iter.hasNext()) {
            	EarthboundEffectConfig candidate = iter.next();
            	if(defaultConfigName.equals(candidate.name)) {
            		config = candidate;
            	}
            }        	
        }

        Log.e("fff", "cfg 3 " + parsedConfigs);
        
        // The search runs again under the lock, and loadConfig dereferences config, so a config
        // must have been found by now.
        synchronized (configLock) {
	        Iterator<EarthboundEffectConfig> it = parsedConfigs.iterator();
	        while(it.hasNext()) {
	        	EarthboundEffectConfig candidate = it.next();
	        	if(candidate.name.equals(configName)) {
	        		config = candidate;    
	        	}
	        }
	        
	        loadConfig(gl, resources);
		}
    }

	/**
	 * Frees every texture name in every GlTextures entry; the null checks cover the arrays that
	 * loadLayer only creates for interleave or palette-cycle layers. With a null gl nothing is
	 * deleted, but the map is still cleared.
	 */
	@Override
	public void _deinit(GL10 gl) {
		if (gl != null) {
        	Iterator<GlTextures> values = loadedTextures.values().iterator();
        	while(values.hasNext()) {
        		GlTextures tex = values.next();
            	gl.glDeleteTextures(1, tex.sourceTextureId, 0);
            	
            	if (tex.sourceTextureIdInterleave1 != null) {
                	gl.glDeleteTextures(tex.sourceTextureIdInterleave1.length, tex.sourceTextureIdInterleave1, 0);            		
            	}
            	if (tex.sourceTextureIdInterleave2 != null) {
                	gl.glDeleteTextures(tex.sourceTextureIdInterleave2.length, tex.sourceTextureIdInterleave2, 0);            		
            	}
            	
            	if(tex.destTextureIds != null) {
            		gl.glDeleteTextures(tex.destTextureIds.length, tex.destTextureIds, 0);
            	}
            	if (tex.destTextureIdsInterleave1 != null) {
                	gl.glDeleteTextures(tex.destTextureIdsInterleave1.length, tex.destTextureIdsInterleave1, 0);            		
            	}
            	if (tex.destTextureIdsInterleave2 != null) {
                	gl.glDeleteTextures(tex.destTextureIdsInterleave2.length, tex.destTextureIdsInterleave2, 0);            		
            	}
        	}
        }
		
		Log.e("fff", "cfg 2 " + loadedTextures);
        
		loadedTextures.clear();
    }
    
	/**
	 * Builds all textures for one layer. In order, it resolves the resource ids, reads the palette
	 * from the raw file, indexes the image pixels, uploads the base and interleave textures, and
	 * then renders one texture per palette-cycle step. The order matters, because the cycle steps
	 * overwrite sourceBitmap after the base textures have been uploaded from it.
	 */
	private void loadLayer(GL10 gl, EarthboundEffectLayer layer, Resources resources) {

		Log.e("fff", "Contains: " + layer.bgNum + " : " + loadedTextures.containsKey(layer.bgNum));
		
		if(loadedTextures.containsKey(layer.bgNum)) {
		}
		
		Log.e("FFF", "Loading " + layer.bgNum);
		
		// The entry is registered before any GL work, so drawLayer finds it under layer.layerNum
		// even if later steps leave some arrays unset.
		GlTextures newTextures = new GlTextures();
		loadedTextures.put(layer.layerNum, newTextures);
		
        TypedValue value = new TypedValue();
        value.density = TypedValue.DENSITY_DEFAULT;
        value.type = TypedValue.TYPE_ATTRIBUTE;
        
        // bg_002 ids are the fallback when reflection finds no matching field; failures are only
        // printed.
        int resourceRawId = R.raw.bg_002;
        int resourceImgId = R.drawable.bg_002;
        
        try {
        	// The field name is "bg_" followed by bgNum as a string. If the raw field exists but
        	// the drawable does not, only the raw id changes and the image id stays at bg_002.
        	Field f = R.raw.class.getDeclaredField("bg_" + layer.bgNum);
        	f.setAccessible(true);
			Object val = f.get(null);
			if(val instanceof Number) {
				resourceRawId = ((Number) val).intValue();
			}
			f = R.drawable.class.getDeclaredField("bg_" + layer.bgNum);
			f.setAccessible(true);
			val = f.get(null);
			if(val instanceof Number) {
				resourceImgId = ((Number) val).intValue();
			}
		} catch (NoSuchFieldException e2) {
			e2.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
        
        // The whole raw file is read into memory one byte at a time before searching, because the
        // palette marker can sit anywhere in it.
        InputStream inputStream = resources.openRawResource(resourceRawId, value);
        // The ASCII chunk tag PLTE, which in a PNG file precedes the palette entries of 3 bytes
        // each.
        char[] hdrValues = new char[4];
        hdrValues[0] = 'P';
        hdrValues[1] = 'L';
        hdrValues[2] = 'T';
        hdrValues[3] = 'E';
        
        try {
        	List<Byte> data = new ArrayList<Byte>();
        	Log.e("fff", "AVAIL: " + inputStream.available());
        	int val = inputStream.read();
			while(val != -1) {
				data.add((byte)val);
				val = inputStream.read();
			}
			
			inputStream.close();
			byte[] fileData = new byte[data.size()];
			for(int i = 0; i < data.size(); ++i) {
				fileData[i] = data.get(i);
			}
			inputStream.close();
			
			boolean foundPalette = false;
			// Only the first PLTE marker is used. The 16 palette entries follow it as 3 bytes each
			// (R, G, B); a marker with fewer bytes after it is not used.
			for(int i = 0; !foundPalette && i + hdrValues.length + 16 * 3 <= fileData.length; ++i) {
				boolean match = true;
				for(int j = 0; j < hdrValues.length; ++j) {
					if(hdrValues[j] != fileData[i + j]) {
						match = false;
					}
				}
				
				if(match) {
					Log.e("hi", "LALALA 1: " + i + " " + fileData.length);
					for(int j = 0; j < 16; ++j) {
						Log.e("hi", "LALALA index: " + j + " = " + fileData[hdrValues.length + i + j * 3] + " " + fileData[hdrValues.length + i + j * 3 + 1] + " " + fileData[hdrValues.length + i + j * 3 + 2]);
						sourcePal[j][0] = fileData[hdrValues.length + i + j * 3];
						sourcePal[j][1] = fileData[hdrValues.length + i + j * 3 + 1];
						sourcePal[j][2] = fileData[hdrValues.length + i + j * 3 + 2];
						
	            		// Java bytes are signed, so adding 0x100 to a negative value restores
	            		// 0..255, for example -1 becomes 255. With R=0x10, G=0x20 and B=0x30 the
	            		// packed colour is 0xff302010.
	            		int newCol = 0xff000000;
	            		int newR = sourcePal[j][0];
	            		if(newR < 0) {
	            			newR += 0x100;
	            		}
	            		int newG = sourcePal[j][1];
	            		if(newG < 0) {
	            			newG += 0x100;
	            		}
	            		int newB = sourcePal[j][2];
	            		if(newB < 0) {
	            			newB += 0x100;
	            		}
	            		newCol |= (newB << 16);
	            		newCol |= (newG << 8);
	            		newCol |= newR;
	            		
	            		sourcePal32[j] = newCol;
					}
					
					
					foundPalette = true;
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} 
        
    	// A mutable copy is taken because the palette-cycle steps later write their pixels into
    	// this bitmap with copyPixelsFromBuffer.
    	Bitmap sourceBitmap = BitmapFactory.decodeResource(resources, resourceImgId);
    	
        sourceBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        newTextures.width = sourceBitmap.getWidth();
        newTextures.height = sourceBitmap.getHeight();
    	
		sourceIndexes = new byte[newTextures.width][newTextures.height];
		
		IntBuffer buf = IntBuffer.allocate(sourceBitmap.getHeight() * sourceBitmap.getWidth());
		sourceBitmap.copyPixelsToBuffer(buf);
		
		for(int y = 0; y < newTextures.height; ++y) {
			for(int x = 0; x < newTextures.width; ++x) {
				// Channels are taken as signed bytes so they compare equal to sourcePal entries.
				// The first matching entry wins when the palette repeats a colour, and an
				// unmatched colour stores -1.
				int col = buf.get(newTextures.width * y + x);
				byte blue = (byte) ((col >> 16) & 0xFF);
				byte green = (byte) ((col >> 8) & 0xFF);
				byte red = (byte) (col & 0xFF);
				
				int palIndex = -1;
				for(int i = 0; palIndex == -1 && i < 16; ++i) {
					if(red == sourcePal[i][0] && green == sourcePal[i][1] && blue == sourcePal[i][2]) {
						palIndex = i;
					}
				}
				
				sourceIndexes[x][y] = (byte)palIndex;
			}
		}
		
		// Nearest filtering keeps the hard pixel edges when the image is scaled up to the screen.
		gl.glGenTextures(1, newTextures.sourceTextureId, 0);
		// generate the source texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextures.sourceTextureId[0]);        
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
	
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sourceBitmap, 0);
        
        
        // The mode 1 variant clears the alpha byte on even rows (y = 0, 2, …), so only the odd
        // rows stay opaque; mode 2 below does the same to the odd rows.
        if(layer.interleaveMode == 1) {	// Mode1, odd
        	newTextures.sourceTextureIdInterleave1 = new int[1];
    		gl.glGenTextures(1, newTextures.sourceTextureIdInterleave1, 0);
    		// generate the source texture
    		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextures.sourceTextureIdInterleave1[0]);        
    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        	
    		Bitmap copy = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        	for(int y = 0; y < copy.getHeight(); ++y) {
        		for(int x = 0; x < copy.getWidth(); ++x) {
        			int col = copy.getPixel(x, y);
        			if(y % 2 == 0) {
        				col &= 0xFFFFFF;
        				copy.setPixel(x, y, col);
        			}
        		}
        	}
        	
    		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, copy, 0);
        }
        
        if(layer.interleaveMode == 2) {	// Mode2, even
        	newTextures.sourceTextureIdInterleave2 = new int[1];
    		gl.glGenTextures(1, newTextures.sourceTextureIdInterleave2, 0);
    		// generate the source texture
    		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextures.sourceTextureIdInterleave2[0]);        
    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        	
    		Bitmap copy = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        	for(int y = 0; y < copy.getHeight(); ++y) {
        		for(int x = 0; x < copy.getWidth(); ++x) {
        			int col = copy.getPixel(x, y);
        			if(y % 2 == 1) {
        				col &= 0xFFFFFF;
        				copy.setPixel(x, y, col);
        			}
        		}
        	}
        	
    		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, copy, 0);
        }
        
		// One texture per colour in the source range, so src 2..5 gives 4 steps. With pingpong the
		// range is walked up and back without repeating the ends: 4*2-2 = 6 steps, for indices
		// 2,3,4,5,4,3.
		int numTextures = layer.cyclePaletteMaxSrc - layer.cyclePaletteMinSrc + 1;
		
		if(layer.pingpongPalette) {
			numTextures = numTextures * 2 - 2;
		}
		
    
		// Without palette cycling only the source textures exist, and drawLayer binds those
		// instead.
		if(layer.paletteCycle) {
			
			
			newTextures.destTextureIds = new int[numTextures];
			gl.glGenTextures(numTextures, newTextures.destTextureIds, 0);
			
			if(layer.interleaveMode == 1) {	// Mode1, odd
				newTextures.destTextureIdsInterleave1 = new int[numTextures];
				gl.glGenTextures(numTextures, newTextures.destTextureIdsInterleave1, 0);
			}
			
			if(layer.interleaveMode == 2) {	// Mode2, even
				newTextures.destTextureIdsInterleave2 = new int[numTextures];
				gl.glGenTextures(numTextures, newTextures.destTextureIdsInterleave2, 0);
			}

			
			// Holds the interleaved copy of each step, so buf still has the unmasked pixels when
			// it is read back.
			IntBuffer copyBuf = IntBuffer.allocate(buf.capacity());
			for(int i = 0; i < numTextures; ++i) {

				// Puts advance the position, so buf is rewound for every step; each pass writes
				// exactly width*height pixels.
				buf.rewind();
				for(int y = 0; y < sourceBitmap.getHeight(); ++y) {
					for(int x = 0; x < sourceBitmap.getWidth(); ++x) {
						int palIndex = sourceIndexes[x][y];
						
						if(x == 42 && y == 17) {
							Log.e("fff", "Palindex = " + palIndex);
						}
						
						// Indices outside the destination range keep their own colour. The -1 of
						// unmatched pixels takes this branch whenever cyclePaletteMinDst is at
						// least 0, and becomes 0, which is fully transparent.
						if(palIndex < layer.cyclePaletteMinDst || palIndex > layer.cyclePaletteMaxDst) {
							if(palIndex >= 0) {								
								buf.put((sourcePal32[palIndex]));
							}
							else {
								buf.put(0); // alpha = 0
							}					
						}
						else {

							// Shifts by the step number, then maps into the source range. With dst
							// 2..5, src 2..5, pingpong and pixel index 2, steps 0..5 give
							// 2,3,4,5,6,7; the rule below folds 6 and 7 to 6-6+4=4 and 6-7+4=3.
							int newIndex = i + palIndex + layer.cyclePaletteMinSrc - layer.cyclePaletteMinDst;
							if(x == 42 && y == 17) {
								Log.e("fff", "i = " + i + " src index = " + palIndex + " new index = " + newIndex);
							}
							
							if(!layer.pingpongPalette) {
								// Without pingpong, one wrap brings the index back into range.
								// With src 2..5 (4 steps), index 6 becomes 2.
								if(newIndex > layer.cyclePaletteMaxSrc) {
									newIndex -= numTextures;
								}
							}
							else {
								if(newIndex > layer.cyclePaletteMaxSrc) {
									newIndex = numTextures - newIndex + 2 * layer.cyclePaletteMinSrc;
								}
							}
							
							// This reflects indices that fell below the start back up. With src
							// 2..5, 1 becomes 3.
							if(newIndex < layer.cyclePaletteMinSrc && layer.pingpongPalette) {
								newIndex = -(newIndex) + 2 * layer.cyclePaletteMinSrc;
							}
							
							if(x == 42 && y == 17) {
								Log.e("fff", "transformed index = " + newIndex);
							}
							
							// An index outside the 16-entry palette is logged with its inputs and
							// rethrown, which ends loading of this layer.
							try {
								buf.put(sourcePal32[newIndex]);
							}
							catch(ArrayIndexOutOfBoundsException e) {
								Log.e("fff", "x = " + x + " y = " + y + " i = " + i + " src index = " + palIndex + " new index = " + newIndex + " numtx = " + numTextures);
								throw e;
							}							
						}
					}
				}
	
				// The step's pixels go back into sourceBitmap so GLUtils can upload them as
				// destTextureIds[i].
				buf.rewind();
				sourceBitmap.copyPixelsFromBuffer(buf);
				
				// copy the destination texture
				gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextures.destTextureIds[i]);        
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sourceBitmap, 0);
			
				// The just-uploaded pixels are read back, and their even rows lose their alpha in
				// copyBuf, as in the source interleave variant. The next step rewrites every pixel
				// from buf, so the masked bitmap does not leak into it.
				if(layer.interleaveMode == 1) {	// Mode1, odd
        			buf.rewind();
        			sourceBitmap.copyPixelsToBuffer(buf);

        			buf.rewind();
        			copyBuf.rewind();
        			gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextures.destTextureIdsInterleave1[i]);        
    				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
    				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

    				for(int y = 0; y < newTextures.height; ++y) {
    					for(int x = 0; x < newTextures.width; ++x) {
    						int pos = (newTextures.width) * y + x;
    						if(y % 2 == 0) {
    							copyBuf.put(buf.get(pos) & 0xFFFFFF);
    						}
    						else {
    							copyBuf.put(buf.get(pos));
    						}
    					}
    				}
	
    				copyBuf.rewind();
    				sourceBitmap.copyPixelsFromBuffer(copyBuf);
    				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sourceBitmap, 0);
        		}
				else if(layer.interleaveMode == 2) {	// Mode2, even
        			buf.rewind();
        			sourceBitmap.copyPixelsToBuffer(buf);

        			buf.rewind();
        			copyBuf.rewind();
        			gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextures.destTextureIdsInterleave2[i]);        
    				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); 
    				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

    				for(int y = 0; y < newTextures.height; ++y) {
    					for(int x = 0; x < newTextures.width; ++x) {
    						int pos = (newTextures.width) * y + x;
    						if(y % 2 == 1) {
    							copyBuf.put(buf.get(pos) & 0xFFFFFF);
    						}
    						else {
    							copyBuf.put(buf.get(pos));
    						}
    					}
    				}
	
    				copyBuf.rewind();
    				sourceBitmap.copyPixelsFromBuffer(copyBuf);
    				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sourceBitmap, 0);
        		}
			}
		}

	}
	
    /**
     * Layer 1 is always loaded, and layers 2 and 3 only when enabled. Resetting startTime restarts
     * every animation at step 0. With a null gl nothing is loaded and the clock is not reset.
     */
    public void loadConfig(GL10 gl, Resources resources) {
		if(gl != null) {
			Log.e("fff", "Loading config " + config.name);
			
			loadLayer(gl, config.layer1, resources);
			if(config.layer2Enabled) {
				loadLayer(gl, config.layer2, resources);
			}
			if(config.layer3Enabled) {
				loadLayer(gl, config.layer3, resources);
			}
			
			startTime = SystemClock.elapsedRealtime();
		}
	}
    
    /**
     * Elapsed time is clamped at 0 in case startTime is ahead of the clock. Layers are drawn in
     * order 1, 2, 3 under the lock, and the client states and culling that drawLayer turns on are
     * switched off afterwards.
     */
    @Override
    public void _draw(GL10 gl) {
		if(gl != null) {
	    	set2d(gl);
			
	    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			long timeDiff = SystemClock.elapsedRealtime() - startTime;
			
			if(timeDiff < 0) {
				timeDiff = 0;
			}
			
			synchronized (configLock) {
				drawLayer(gl, config.layer1, timeDiff);
				if (config.layer2Enabled) {
					drawLayer(gl, config.layer2, timeDiff);
				}
				if (config.layer3Enabled) {
					drawLayer(gl, config.layer3, timeDiff);
				}
				
				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

				gl.glDisable(GL10.GL_CULL_FACE);
			}
		}
	}
	
	/**
	 * Draws one layer as a grid of screen-wide tiles. A layer with no loaded textures is skipped.
	 */
	private void drawLayer(GL10 gl, EarthboundEffectLayer layer, long timeDiff) {
		GlTextures texConfig = loadedTextures.get(layer.layerNum);
		
		if(texConfig != null) {
			if(layer.paletteCycle) {
				int numColorsForShift = layer.cyclePaletteMaxSrc - layer.cyclePaletteMinSrc + 1;
				
				if(layer.pingpongPalette) {
					numColorsForShift = numColorsForShift * 2 - 2;
				}
				
				// Tenths of a second times the time scale, wrapped to the step count. With scale
				// 1, 2500 ms gives 25 % 6 = step 1 for a 6-step pingpong cycle.
				int cycleNum = (int) (timeDiff * layer.paletteCycleTimeScale / 100.0) % numColorsForShift;

				// The paletteCycle branch uses the per-step dest arrays, which loadLayer created
				// for interleave modes 1 and 2 as well.
				if(layer.interleaveMode == 1) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texConfig.destTextureIdsInterleave1[cycleNum]);
				}
				else if(layer.interleaveMode == 2) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texConfig.destTextureIdsInterleave2[cycleNum]);
				}
				else {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texConfig.destTextureIds[cycleNum]);
				}
			}
			else {
				if(layer.interleaveMode == 1) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texConfig.sourceTextureIdInterleave1[0]);
				}
				else if(layer.interleaveMode == 2) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texConfig.sourceTextureIdInterleave2[0]);
				}
				else {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texConfig.sourceTextureId[0]);
				}
			}
			
			
			int bitmapWidth = texConfig.width;
			int bitmapHeight = texConfig.height; 
			
			// The tile is scaled so one bitmap width spans the screen; for example, 1080 / 256 =
			// 4.21875.
			float zoomFactor = (float)width / (float)bitmapWidth;
			
			float xShift = 0.0f;
			if(layer.xShiftConstant != 0) {
				// The constant scroll grows with time and is wrapped to one bitmap width. With
				// multiplier 1 and constant 2, 1000 ms gives 10*2 = 20 px.
				xShift = (float)((((timeDiff * layer.shiftPeriodMultiplierX / 100.0) * layer.xShiftConstant) % bitmapWidth));
			}
			
			float yShift = 0.0f;
			if(layer.yShiftConstant != 0) {
				yShift = (float)((((timeDiff * layer.shiftPeriodMultiplierY / 100.0) * layer.yShiftConstant) % bitmapHeight));
			}
			
			// Phases in radians: with a multiplier of 1, each sine completes a cycle every 2000
			// ms.
			double piMul = timeDiff * Math.PI * 2 * layer.wavyEffectYTimeMultiplier / 2000.0;
			double piMulShiftX = timeDiff * Math.PI * 2 * layer.shiftPeriodMultiplierX / 2000.0;
			double piMulShiftY = timeDiff * Math.PI * 2 * layer.shiftPeriodMultiplierY / 2000.0;
			
			if(layer.xShiftSine != 0) {
				// A sine shift adds a steady drift of timeDiff/100 plus the oscillation, and this
				// sum is not wrapped by the modulo above.
				xShift += (timeDiff / 100.0 + Math.sin(piMulShiftX) * layer.xShiftSine);
			}
			
			if(layer.yShiftSine != 0) {
				yShift += (timeDiff / 100.0 + Math.sin(piMulShiftY) * layer.yShiftSine);
			}
			
			float yOverBitmapHeight, yOverBitmapHeightGranularity;
			
			// Height in bitmap pixels of each strip in the wave modes.
			int granularity = 4;
	
			int prevZshift = 0;
			int zShift;
			float texTop, texBottom;
			
			double wvMul = 0.1 * layer.wavyEffectPeriodMultiplier;
			
			int numCols = 0;
			int numRows = 0;
			int numRowsY = 0;
			
			// Counts tiles until one full tile lies past the screen edge. With a 1080-wide screen,
			// a 256-pixel bitmap and zoom 4.21875, x=0 and x=256 pass (0 and 1080 < 1336), giving
			// 2 columns.
			for(int x = 0; x * zoomFactor < width + bitmapWidth; x += bitmapWidth) {
				++numCols;
			}
			
			for(int y = 0; y * zoomFactor < height + bitmapHeight; y += bitmapHeight) {	
				++numRows;
			}
			
			short quadIndices[] = {0, 1, 2, 0, 2, 3};
			
			FloatBuffer vertices;
			ShortBuffer indices;
			FloatBuffer coords;
			ByteBuffer vbb, ibb;
			
			// This test matches the branch chosen per tile below, so the buffers hold exactly the
			// quads that get drawn. Each quad needs 4 vertices of 2 floats (32 bytes) and 6 short
			// indices (12 bytes).
			if(layer.wavyEffectXAmplitude == 0 && !(layer.wavyEffectYAmplitude > 0)) {
				vbb = ByteBuffer.allocateDirect(4 * 2 * 4 * numCols * numRows);
				vbb.order(ByteOrder.nativeOrder());
				vertices = vbb.asFloatBuffer();
				
				ibb = ByteBuffer.allocateDirect(numCols * numRows * 2 * 6);
				ibb.order(ByteOrder.nativeOrder());
				indices = ibb.asShortBuffer();
				
				// Quad i uses vertices 4i..4i+3 and is split into two triangles, (0,1,2) and
				// (0,2,3).
				for(int i = 0; i < numCols * numRows; ++i) {
					indices.put((short)(i * 4 + quadIndices[0]));
					indices.put((short)(i * 4 + quadIndices[1]));
					indices.put((short)(i * 4 + quadIndices[2]));
					indices.put((short)(i * 4 + quadIndices[3]));
					indices.put((short)(i * 4 + quadIndices[4]));
					indices.put((short)(i * 4 + quadIndices[5]));
				}
				
				vbb = ByteBuffer.allocateDirect(4 * 2 * 4 * numCols * numRows);
				vbb.order(ByteOrder.nativeOrder());
				coords = vbb.asFloatBuffer();
			}
			else {
				// One quad per strip: a 256-pixel bitmap gives 64 strips per tile.
				for(int y = 0; y < bitmapHeight; y += granularity) {	
					++numRowsY;
				}
				
				vbb = ByteBuffer.allocateDirect(4 * 2 * 4 * numCols * numRows * numRowsY);
				vbb.order(ByteOrder.nativeOrder());
				vertices = vbb.asFloatBuffer();
				
				ibb = ByteBuffer.allocateDirect(numCols * numRows * numRowsY * 2 * 6);
				ibb.order(ByteOrder.nativeOrder());
				indices = ibb.asShortBuffer();
				
				for(int i = 0; i < numCols * numRows * numRowsY; ++i) {
					indices.put((short)(i * 4 + quadIndices[0]));
					indices.put((short)(i * 4 + quadIndices[1]));
					indices.put((short)(i * 4 + quadIndices[2]));
					indices.put((short)(i * 4 + quadIndices[3]));
					indices.put((short)(i * 4 + quadIndices[4]));
					indices.put((short)(i * 4 + quadIndices[5]));
				}
				
				vbb = ByteBuffer.allocateDirect(4 * 2 * 4 * numCols * numRows * numRowsY);
				vbb.order(ByteOrder.nativeOrder());
				coords = vbb.asFloatBuffer();
			}
			
			// Transparent layers blend by source alpha and are drawn with a colour alpha of 0.5.
			if(layer.transparent) {
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			}
			else {
				gl.glDisable(GL10.GL_BLEND);
			}
			
			gl.glFrontFace(GL10.GL_CCW);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glCullFace(GL10.GL_BACK);
	    	
			// MUST ENABLE THESE EVERY DRAW!
			gl.glColor4f(1.0f,1.0f,1.0f, layer.transparent ? 0.5f : 1.0f);
			// These must be enabled on every call because the end of each drawLayer disables both
			// client states again.
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	    	for(int x = 0; x * zoomFactor < width + bitmapWidth; x += bitmapWidth) {

	    		// The wave phase and row offset restart for each column but carry on through the
	    		// rows below it. prevZshift carries across columns too.
	    		double offset = 0.0;
				double piMultiplier = piMul;
				
				for(int y = 0; y * zoomFactor < height + bitmapHeight; y += bitmapHeight) {
					
					if(layer.wavyEffectXAmplitude != 0) {

						for(int yOffset = 0; yOffset < bitmapHeight; yOffset += granularity) {
							// Shifts by sin*amp + |amp|, giving 0..2|amp|: with amp 8 and sin 0.5
							// the strip moves 12 px.
							double shift = (int)(Math.sin(piMultiplier) * layer.wavyEffectXAmplitude + Math.abs(layer.wavyEffectXAmplitude));
							zShift = (int)shift;
							
							yOverBitmapHeight = (float)yOffset / (float)bitmapHeight;
							yOverBitmapHeightGranularity = (float)(yOffset + granularity) / (float)bitmapHeight;
							
							// The top edge uses the previous strip's shift and the bottom edge
							// this strip's, so neighbouring strips meet without a horizontal step.
							// The +1.0 spans one full bitmap width.
							float texTopLeft = (float)(-xShift - prevZshift) / (float)bitmapWidth;
							float texBottomLeft = (float)(-xShift - zShift) / (float)bitmapWidth;
							
							float verticalShift = (float)-yShift / (float)bitmapHeight;
							texTop = verticalShift + yOverBitmapHeight;
							texBottom = verticalShift + yOverBitmapHeightGranularity;
							
							drawQuad(gl, x, y + yOffset, zoomFactor, bitmapWidth, granularity, texTopLeft, texTopLeft + 1.0f, texBottomLeft, texBottomLeft + 1.0f, texTop, texTop, texBottom, texBottom, layer.transparent, vertices, coords);
							
							// With a period multiplier of 1, the phase steps 0.1 per strip, so one
							// wave spans about 63 strips, or roughly 251 bitmap pixels.
							piMultiplier += wvMul;
							prevZshift = zShift;
						}
					}
					else if(layer.wavyEffectYAmplitude > 0) {
						for(int yOffset = 0; yOffset < bitmapHeight; yOffset += granularity) {
							// Each 4-pixel strip on screen samples (sin*amp + 1)*4 source rows,
							// but at least 1. With amp 0.5 and sin 1, it squeezes 6 rows into 4,
							// and offset keeps the strips reading consecutive bands.
							double newSize = (Math.sin(piMultiplier) * layer.wavyEffectYAmplitude + 1.0);
							newSize *= granularity;
							if(newSize < 1.0) {
								newSize = 1.0;
							}
							
							// Draw wave here
							// Pass back and forth horizontally
							// modulate size
							
							float texLeft = (float)-xShift / (float)bitmapWidth;
							float texRight = texLeft + 1.0f;
							
							float verticalShift = (float)-yShift / (float)bitmapHeight;
							texTop = verticalShift + (float)offset / (float)bitmapHeight;
							texBottom = verticalShift + ((float)offset + (float)newSize) / (float)bitmapHeight;
							
							drawQuad(gl, x, y + yOffset, zoomFactor, bitmapWidth, granularity, texLeft, texRight, texLeft, texRight, texTop, texTop, texBottom, texBottom, layer.transparent, vertices, coords);
							
							piMultiplier += 0.2;
							offset += newSize;
						}					
					}
					else {
						// With no wave, one quad covers the whole tile. Coordinates outside 0..1
						// follow the texture's wrap mode, which loadLayer leaves at the GL default
						// of repeat.
						float texLeft = (float)-xShift / (float)bitmapWidth;
						float texRight = texLeft + 1.0f;
						
						float verticalShift = (float)-yShift / (float)bitmapHeight;
						texTop = verticalShift;
						texBottom = verticalShift + 1.0f;
						
						drawQuad(gl, x, y, zoomFactor, bitmapWidth, bitmapHeight, texLeft, texRight, texLeft, texRight, texTop, texTop, texBottom, texBottom, layer.transparent, vertices, coords);
					}
				}
	    	}
	    	
			// Each put advanced the positions, and GL reads from the current position, so all
			// three buffers are rewound before drawing.
			vertices.position(0);
			indices.position(0);
			coords.position(0);

			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
	    	gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
	    	gl.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_SHORT, indices);
	    	
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
	}

	/**
	 * Sets a pixel-unit orthographic projection with the origin at the bottom left. The width and
	 * height stored here drive drawLayer's zoom and tile counts.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		
		gl.glLoadIdentity();
		
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		this.width = width;
		this.height = height;
	}
		
}
