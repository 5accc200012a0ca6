package org.calsavan.sneslwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Live wallpaper service. Every engine shares this one main-thread handler, so each engine has to
 * remove its own runnable when it stops.
 */
public class WpService extends WallpaperService  {
   private final Handler handler = new Handler();
   
   @Override
   public Engine onCreateEngine() {
      return new EngineThingy();
   }
   
   /**
    * Minimal OpenGL renderer that only clears the surface to black.
    */
   public class GLRenderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			// Set the background frame color
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			// Redraw background color
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}
	}
   
   class GLThingy extends GLSurfaceView {
		public GLThingy(Context context) {
			super(context);
			// the client version must be set before the renderer
			setEGLContextClientVersion(2);
			setRenderer(new GLRenderer());
			// Frames are drawn only when requestRender is called, not continuously.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}
   
   /**
    * Draws one background tiled at 4x zoom, scrolled and optionally waved, and redraws every 50 ms
    * while visible. All bitmaps and palette frames are built once in the constructor.
    */
   class EngineThingy extends Engine {
      /**
       * OpenGL view instance held by this engine.
       * @see GLThingy
       */
      GLThingy gLView = new GLThingy(WpService.this);
      
      private Bitmap destBitmap; // only bitmap drawn at anyone time
      private final Paint paint = new Paint();
      private boolean visible;
      
      private byte[][] sourcePal = new byte[16][3]; // palette
      private int[] sourcePal32 = new int[16]; // palette (converted)
      private Bitmap sourceBitmap; // original bitmap
      private byte[][] sourceIndexes; // bitmap converted to palette indexes
      private Bitmap[] destBitmaps = new Bitmap[14]; // bitmaps used for cycling
      IntBuffer buf; // buffer used for cycling palettes
      
      private boolean paletteCycle = false; // whether palette cycle is on
      /**
       * Pixels moved per 100 ms on the destination canvas. These are not multiplied by the zoom
       * factor. A value of 0 turns scrolling off on that axis.
       */
      private int xShiftConstant = -3; // scrollx
      private int yShiftConstant = -3; // scrolly
      private int xShiftSine = 0; // x amplitude
      private int yShiftSine = 0; // y amplitude
      private int wavyEffectXAmplitude = 0; // xskew amplitude (pixels)
      /**
       * Only used when wavyEffectXAmplitude is 0, because the x wave takes priority in drawFrame.
       */
      private double wavyEffectYAmplitude = 0.75; // yskew amplitude
      private double wavyEffectYTimeMultiplier = 0.5; // time multiplier for the y wave
      
      private String bgNum = "068"; // which bg to use
      
      private long startTime;
      
      private final Runnable drawRunnable = new Runnable() {
         @Override
         public void run() {
            drawFrame();
         }
      };
      
      EngineThingy() {
         paint.setColor(Color.WHITE);
         paint.setAntiAlias(false);
         paint.setStrokeWidth(1);
         paint.setFilterBitmap(false);
         
         startTime = SystemClock.elapsedRealtime();
         
         // get the resources we're working with. The resource ID's are
         // looked up by name depending on which bg number (bgNum) is used.
         TypedValue tv = new TypedValue();
         tv.density = TypedValue.DENSITY_DEFAULT;
         tv.type = TypedValue.TYPE_ATTRIBUTE;
         
         // default background is bg_002
         int resourceRawId = R.raw.bg_002;
         int resourceImgId = R.drawable.bg_002;
         
         // look up the resource IDs by reflection
         try {
            // If the raw field is missing, the exception skips the drawable lookup as well, so
            // both stay at bg_002. If only the drawable is missing, the raw data of bgNum is
            // paired with the bg_002 image.
            Field field = R.raw.class.getDeclaredField("bg_" + bgNum);
            field.setAccessible(true);
            Object val = field.get(null);
            if(val instanceof Number) {
               resourceRawId = ((Number)val).intValue();
            }
            
            field = R.drawable.class.getDeclaredField("bg_" + bgNum);
            field.setAccessible(true);
            val = field.get(null);
            if(val instanceof Number) {
               resourceImgId = ((Number)val).intValue();
            }
         } catch (NoSuchFieldException e) {
            e.printStackTrace();
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         }
         
         // open input stream for raw data
         InputStream inputStream = getResources().openRawResource(resourceRawId, tv);
         char[] hdrValues = "PLTE".toCharArray(); // thing we search for to find palette
         try {
            byte[] fileData;
            List<Byte> data = new ArrayList<Byte>();
            Log.e("fff", "AVAIL: " + inputStream.available());
            int val = inputStream.read();
            int byteNum = 0;
            while(val != -1) {
               Log.e("fff", "READING BYTE " + byteNum + ": " + val);
               data.add((byte) val);
               val = inputStream.read();
               byteNum++;
            }
            inputStream.close();
            fileData = new byte[data.size()];
            for(int i = 0; i < data.size(); i++) {
               fileData[i] = data.get(i);
            }
            inputStream.close();
            
            // search entire thing for the palette header
            boolean found = false, match = true;
            // The first PLTE match wins. If there is none, or too few bytes follow it for 16
            // colours, sourcePal stays all zeros and every pixel matches index 0 or none.
            for(int i = 0; !found && i + hdrValues.length + 16*3 <= fileData.length; i++) {
               match = true;
               for(int j = 0; j < hdrValues.length; j++) {
                  if(hdrValues[j] != fileData[i+j]) {
                     match = false;
                  }
               }
               
               if(match) {
                  // found header. we've found the palette section.
                  Log.e("hi", "LALALA 1: " + i + " " + fileData.length);
                  // Reads 16 RGB triples, 48 bytes, directly after the 4 tag bytes.
                  for(int j = 0; j < 16; j++) {
                     Log.e("hi", "LALALA index: " + j + " = " + fileData[hdrValues.length + i + j*3] + " " +
                           fileData[hdrValues.length + i + j*3 + 1] + " " + fileData[hdrValues.length + i + j*3 + 2]);
                     // add all 3 channels.
                     sourcePal[j][0] = fileData[hdrValues.length + i + j*3];
                     sourcePal[j][1] = fileData[hdrValues.length + i + j*3 + 1];
                     sourcePal[j][2] = fileData[hdrValues.length + i + j*3 + 2];
                     
                     // convert R,G,B to color int
                     int newCol = 0xff000000, newR, newG, newB;
                     newR = sourcePal[j][0];
                     // Java doesn't have unsigned byte type, mask negative bytes
                     if(newR < 0) { newR += 256; }
                     newG = sourcePal[j][1];
                     if(newG < 0) { newG += 256; }
                     newB = sourcePal[j][2];
                     if(newB < 0) { newB += 256; }
                     // Red goes in the low byte and blue in bits 16-23, not the ARGB order of
                     // getPixel. These ints go straight to copyPixelsFromBuffer. For example,
                     // bytes 0x10, 0x20, 0x30 give 0xff302010.
                     newCol |= newB << 16;
                     newCol |= newG << 8;
                     newCol |= newR;
                     sourcePal32[j] = newCol;
                  }
                  found = true;
               }
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
         
         // make a copy of bitmap...
         sourceBitmap = BitmapFactory.decodeResource(getResources(), resourceImgId);
         // The array is indexed [x][y], not [y][x].
         sourceIndexes = new byte[sourceBitmap.getWidth()][sourceBitmap.getHeight()];
         // loop over the whole thing and determine palette indexes
         for(int y = 0; y < sourceBitmap.getHeight(); y++) {
            for(int x = 0; x < sourceBitmap.getWidth(); x++) {
               int col = sourceBitmap.getPixel(x, y);
               // split into channels as signed bytes, matching how the
               // palette is stored
               byte r = (byte) ((col >> 16) & 0xff);
               byte g = (byte) ((col >> 8) & 0xff);
               byte b = (byte) (col & 0xff);
               int palIndex = -1;
               // When palette entries repeat, a pixel takes the lowest matching index. A pixel
               // with no match keeps -1, and frame building writes it as 0.
               for(int i = 0; palIndex == -1 && i < 16; i++) {
                  // note that alpha must be ignored when converting
                  if(r == sourcePal[i][0] && g == sourcePal[i][1] && b == sourcePal[i][2]) {
                     palIndex = i;
                  }
               }
               sourceIndexes[x][y] = (byte) palIndex;
            }
         }
         
         // set up the pixel buffer for the cycled bitmaps
         buf = IntBuffer.allocate(sourceBitmap.getHeight() * sourceBitmap.getWidth());
         
         // Builds the 14 cycle frames ahead of time so that drawFrame only has to choose one.
         for(int i = 0; i < 14; i++) {
            // rewind the buffer
            buf.rewind();
            
            // copy source bitmap for destination
            destBitmaps[i] = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            
            // loop over the colors and pull the colors from the proper
            // place in the list
            for(int y = 0; y < sourceBitmap.getHeight(); y++) {
               for(int x = 0; x < sourceBitmap.getWidth(); x++) {
                  int palIndex = sourceIndexes[x][y];
                  if(palIndex >= 2) {
                     // colors that aren't the first 2 get offset
                     int newIndex = ((palIndex + i) % 14) + 2;
                     buf.put(sourcePal32[newIndex]);
                  } else if(palIndex >= 0) {
                     // colors from the first 2 just get copied
                     buf.put(sourcePal32[palIndex]);
                  } else {
                     // this should never happen.
                     Log.e("fff", "No match at x " + x + " y " + y);
                     buf.put(0);
                  }
               }
            }
            
            // copy it back into target bitmap
            buf.rewind();
            destBitmaps[i].copyPixelsFromBuffer(buf);
         }
      }
      
      /**
       * Reads 10240-byte chunks and stops at the first read that returns 0 or -1.
       */
      public byte[] convertStreamToByteArray(InputStream is) throws IOException {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte[] buff = new byte[10240];
         int i = Integer.MAX_VALUE;
         while ((i = is.read(buff, 0, buff.length)) > 0) {
            baos.write(buff, 0, i);
         }

         byte[] ret = baos.toByteArray();

         baos.close();

         return ret;
      }
      
      @Override
      public void onDestroy() {
         super.onDestroy();
         handler.removeCallbacks(drawRunnable);
      }
      
      @Override
      public void onVisibilityChanged(boolean visible) {
         this.visible = visible;
         if (visible) {
            drawFrame();
         } else {
            handler.removeCallbacks(drawRunnable);
         }
      }
      
      @Override
      public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         super.onSurfaceChanged(holder, format, width, height);
         drawFrame();
      }
      
      @Override
      public void onSurfaceCreated(SurfaceHolder holder) {
         super.onSurfaceCreated(holder);
      }
      
      @Override
      public void onSurfaceDestroyed(SurfaceHolder holder) {
         super.onSurfaceDestroyed(holder);
         // Clearing visible stops drawFrame from posting itself again.
         visible = false;
         handler.removeCallbacks(drawRunnable);
      }
      
      @Override
      public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
         drawFrame();
      }
      
      void drawFrame() {
         final SurfaceHolder holder = getSurfaceHolder();
         // Sets the surface format on every frame before locking the canvas.
         holder.setFormat(PixelFormat.RGBA_8888);
         final int zoomFactor = 4;
         
         Canvas c = null;
         try {
            c = holder.lockCanvas();
            if(c != null) {
               long t1 = SystemClock.elapsedRealtime();
               // update bitmap if needed
               generateDestBitmap();
               // determine the constants we're going to use
               int ch = c.getHeight();
               int cw = c.getWidth();
               int h = destBitmap.getHeight();
               int w = destBitmap.getWidth();
               int xShift, yShift, x, y, h2, w2;
               
               h2 = h * zoomFactor;
               w2 = w * zoomFactor;
               
               long timeDiff = SystemClock.elapsedRealtime() - startTime;
               
               xShift = 0;
               if(xShiftConstant != 0) {
                  // Divides before multiplying, so the image moves in steps every 100 ms. It wraps
                  // at the zoomed tile size, so a wrap moves the image by whole tiles. Java's
                  // remainder keeps the sign, so with a negative constant the shift is in (-w2, 0].
                  xShift = (int) ((timeDiff / 100 * xShiftConstant) % w2);
               }
               yShift = 0;
               if(yShiftConstant != 0) {
                  yShift = (int) ((timeDiff / 100 * yShiftConstant) % h2);
               }
               // The wave phase repeats every 2 s. The scroll shifts above already used the
               // unwrapped time.
               timeDiff = timeDiff % 2000;
               
               int granularity = 8; // granularity for skewing
               // The angle reaches 2π times the multiplier over each 2000 ms. With 0.5, t = 1000
               // gives π/2.
               double piMul = timeDiff * Math.PI * 2 * wavyEffectYTimeMultiplier / 2000.0d;
               // Tiles zoomed copies from the shifted origin until both canvas edges are covered.
               for (y = 0; y < ch - yShift; y += h2) {
                  // The bottom of a band is 8 source rows times zoom 4, which is 32 pixels below
                  // its top.
                  int yzfg = y + (granularity*zoomFactor);
                  for (x = 0; x < cw - xShift; x += w2) {
                     int xw2 = x + w2;
                     
                     if(wavyEffectXAmplitude > 0) {
                        double angle = piMul;
                        for(int srcY = 0; srcY < h; srcY += granularity) {
                           int srcYz = srcY * zoomFactor;
                           // Adding the amplitude keeps the shift at zero or above. With amplitude
                           // A it ranges from 0 to 2·A·4 pixels.
                           int zShift = ((int)(Math.sin(angle) * wavyEffectXAmplitude) + wavyEffectXAmplitude) * zoomFactor;
                           c.drawBitmap(
                                 destBitmap,
                                 new Rect(0, srcY, w, srcY+granularity),
                                 new Rect(
                                       xShift + x - zShift, yShift + y + srcYz,
                                       xShift + xw2 - zShift, yShift + srcYz + yzfg
                                       ),
                                 null);
                           angle += .02;
                        }
                     } else if(wavyEffectYAmplitude > 0) {
                        double angle = piMul, newSize, render_y = 0;
                        for(int srcY = 0; srcY < h; srcY += granularity) {
                           newSize = Math.sin(angle);
                           // Source rows taken per 32-pixel band. With amplitude 0.75 this is
                           // between 0.25·8 = 2 and 1.75·8 = 14. It is clamped to at least 1 so no
                           // band is empty.
                           newSize = (newSize * wavyEffectYAmplitude) + 1.0D;
                           newSize = newSize * granularity;
                           if(newSize < 1) { newSize = 1; }
                           int intNewSize = (int)newSize;
                           int srcYz = srcY * zoomFactor;
                           c.drawBitmap(
                                 destBitmap,
                                 new Rect(0, (int)render_y, w, (int)render_y+intNewSize),
                                 new Rect(
                                       xShift + x, yShift + y + srcYz,
                                       xShift + xw2, yShift + srcYz + yzfg
                                       ),
                                 null);
                           angle += .2;
                           // render_y stays a double so fractional band sizes build up instead of
                           // being lost on each band.
                           render_y += newSize;
                        }
                     } else {
                        c.drawBitmap(
                              destBitmap,
                              new Rect(0, 0, w, h),
                              new Rect(
                                    xShift + x, yShift + y,
                                    xShift + x + w2, yShift + y + h2
                                    ),
                              null);
                     }
                  }
               }
               long t2 = SystemClock.elapsedRealtime();
               Log.e("fff", "Render took " + (t2-t1) + " ms");
            }
         } finally {
            if (c != null){
               // ignore failures posting an invalid canvas
               try {
                  holder.unlockCanvasAndPost(c);
               } catch (IllegalStateException e) {
               } catch (IllegalArgumentException e) {
               }
            }
         }
         
         // Removing first keeps at most one pending redraw, however many callbacks trigger
         // drawFrame.
         handler.removeCallbacks(drawRunnable);
         if (visible) {
            handler.postDelayed(drawRunnable, 50);
         }
      }
      
      private void generateDestBitmap() {
         long timeDiff = SystemClock.elapsedRealtime() - startTime;
         if(timeDiff < 0) {
            timeDiff = 0;
         }
         if(paletteCycle) {
            // The frame advances every 100 ms, so one full cycle takes 1.4 s. Negative time is
            // clamped above so the index is never negative.
            int cycleNum = (int) (timeDiff / 100) % 14;
            destBitmap = destBitmaps[cycleNum];
         } else {
            destBitmap = sourceBitmap;
         }
      }
   }
}
