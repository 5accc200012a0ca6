/*
 * Builds palette-cycling animation frames for a 16-color image. It reads 16 RGB colors after the
 * first "PLTE" bytes of a raw resource, maps each pixel of the decoded drawable to its palette
 * index, and uploads the unchanged image as a source texture. It then uploads one texture per
 * cycle step, with each pixel whose index lies between cycleMin and cycleMax shifted forward by
 * the step. Drawing the returned destTextureIds in turn animates the cycle.
 */
package org.calsavan.sneslwp;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class PaletteShiftUtil {
	/**
	 * Texture names from glGenTextures plus the image size, returned to the caller, who owns the
	 * textures.
	 */
	public static class GlTextures {
		public int[] sourceTextureId = new int[1];
		public int[] destTextureIds;
		public int width; // of images
		public int height;
	}
	/**
	 * Needs a current GL context and cycleMax >= cycleMin. paletteFile and drawableId should be
	 * the same image, or pixel colors will not match the palette.
	 */
	public static GlTextures generate16Textures(GL10 gl, Resources resources, int drawableId, int paletteFile, int cycleMin, int cycleMax) {
		byte paletteCount = 16;
		byte[][] sourcePalette = new byte[paletteCount][3]; // RGB
		int[] sourcePalette32 = new int[paletteCount];
		
		GlTextures newTextures = new GlTextures();

		TypedValue value = new TypedValue();
		value.density = TypedValue.DENSITY_DEFAULT;
		value.type = TypedValue.TYPE_ATTRIBUTE;
		InputStream inputStream = resources.openRawResource(paletteFile, value);
		
		char[] tofind = "PLTE".toCharArray();
		try {
			// Reads the whole stream one byte at a time into a list, then copies it into an array
			// for the search.
			List<Byte> bytes = new ArrayList<Byte>();
			Log.e("fff", "AVAIL: "+inputStream.available());
			int bt = inputStream.read();
			int i = 0;
			while (bt != -1) {
				bytes.add((byte)bt);
				bt = inputStream.read();
				i++;
			}
			inputStream.close();
			
			byte[] ibytes = new byte[bytes.size()];
			for (i = 0; i < bytes.size(); i++) {
				ibytes[i] = bytes.get(i);
			}
			inputStream.close();
			
			// Find the PLTE chunk and read the 16 RGB entries that follow it
			boolean found = false;
			// The first match wins. The next 48 bytes are read as 16 RGB triples; a match with fewer
			// bytes after it is not used, and the palette stays all zeros.
			for (i = 0; !found && i + tofind.length + paletteCount*3 <= ibytes.length; i++) {
				boolean allgood = true;
				for (int j = 0; j < tofind.length; j++) {
					if (tofind[j] != ibytes[i+j]) {
						allgood = false;
					}
				}
				if (allgood) {
					for (int j = 0; j < paletteCount; j++) {
						sourcePalette[j][0] = ibytes[tofind.length+i+j*3];
						sourcePalette[j][1] = ibytes[tofind.length+i+j*3+1];
						sourcePalette[j][2] = ibytes[tofind.length+i+j*3+2];
						// Packs alpha 255, then blue, green and red into one int, matching how
						// pixels are unpacked below. A byte read as -56 becomes 200 via +256, so
						// the color (200, 16, 32) packs to 0xFF2010C8.
						int val = 0|(255<<24);
						int red = sourcePalette[j][0] >= 0 ? sourcePalette[j][0] : 256+sourcePalette[j][0];
						int green = sourcePalette[j][1] >= 0 ? sourcePalette[j][1] : 256+sourcePalette[j][1];
						int blue = sourcePalette[j][2] >= 0 ? sourcePalette[j][2] : 256+sourcePalette[j][2];
						val = val|(blue<<16)|(green<<8)|red;
						sourcePalette32[j] = val;
					}
					found = true;
				}
			}
			
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Bitmap sourceRawBitmap = BitmapFactory.decodeResource(resources, drawableId);
		// A mutable copy, because every cycle frame is written back into this bitmap before
		// upload.
		sourceRawBitmap = sourceRawBitmap.copy(sourceRawBitmap.getConfig(), true);
		newTextures.width = sourceRawBitmap.getWidth();
		newTextures.height = sourceRawBitmap.getHeight();
		
		// Indexed [x][y], unlike the row-major pixel buffer.
		byte[][] sourceImageIndexes = new byte[newTextures.width][newTextures.height];
		IntBuffer sourceIntBuffer = IntBuffer.allocate(sourceRawBitmap.getHeight() * sourceRawBitmap.getWidth());
		sourceRawBitmap.copyPixelsToBuffer(sourceIntBuffer);
		for (int y = 0; y < newTextures.height; y++) {
			for (int x = 0; x < newTextures.width; x++) {
				int col = sourceIntBuffer.get(y*newTextures.width+x);
				// Both sides of the compare are signed bytes, so colors match without converting
				// to unsigned.
				byte b = (byte) ((col >> 16) & 0xFF);
				byte g = (byte) ((col >> 8) & 0xFF);
				byte r = (byte) ((col) & 0xFF);
				// Stays -1 for a color missing from the palette, which is written transparent.
				int index = -1;
				// If the palette repeats a color, the first matching index wins.
				for (int i = 0; index == -1 && i < paletteCount; i++) {
					if (r == sourcePalette[i][0] && g == sourcePalette[i][1] && b == sourcePalette[i][2]) {
						index = i;
					}
				}
				sourceImageIndexes[x][y] = (byte) index;
				 
			}
		}

		
		// Nearest filtering keeps hard pixel edges when the texture is scaled.
		gl.glGenTextures(1, newTextures.sourceTextureId, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextures.sourceTextureId[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sourceRawBitmap, 0);
		
		
		// One texture per cycle step; the default range 2 to 15 gives 14 textures.
		newTextures.destTextureIds = new int[cycleMax - cycleMin + 1];
		gl.glGenTextures(newTextures.destTextureIds.length, newTextures.destTextureIds, 0);
		
		int numTextures = newTextures.destTextureIds.length;
		for (int i = 0; i < numTextures; i++) {
			sourceIntBuffer.rewind();
			
			for (int y = 0; y < sourceRawBitmap.getHeight(); y++) {
				for (int x = 0; x < sourceRawBitmap.getWidth(); x++) {
					int srcIndex = sourceImageIndexes[x][y];
					
					int destIndex = srcIndex + i;
					// With range 2 to 15 and 14 textures, index 13 at step 5 gives 18, and 18 - 14
					// = 4, which stays in the cycle range.
					if (destIndex >= paletteCount) {
						destIndex -= numTextures;
					}
					try {
						// Pixels outside the range keep their color. Unmatched pixels, index -1,
						// become 0, which is fully transparent.
						if (srcIndex >= cycleMin && srcIndex <= cycleMax) {
							sourceIntBuffer.put(sourcePalette32[destIndex]);
						} else {
							sourceIntBuffer.put(srcIndex >= 0 ? sourcePalette32[srcIndex] : 0);
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						Log.e("fff", "x = "+x+" y = "+y+" i = "+i+" src index = "+srcIndex+" new index = "+destIndex+" numtx = "+numTextures);
						throw e;
					}
				}
			}
			// put advanced the buffer to its end, so it is rewound before copying into the bitmap.
			sourceIntBuffer.rewind();
			sourceRawBitmap.copyPixelsFromBuffer(sourceIntBuffer);
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, newTextures.destTextureIds[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sourceRawBitmap, 0);
		}
		
		return newTextures;
	}


}
