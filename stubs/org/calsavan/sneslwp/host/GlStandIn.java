package org.calsavan.sneslwp.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.x driver (Robolectric has none). It draws nothing: it
 * hands out texture ids and records what each frame did, which ShadowEglHelper's swap closes.
 * Every other GL call is accepted and answers 0.
 */
public final class GlStandIn implements InvocationHandler {

	/** What one frame drew. */
	public static final class Frame {
		public int number, draws, indices, textures;
		/** The first colour of the first draw that had a colour array, 0 to 255, or null. */
		public int[] colour;
		/** Each draw's first texture coordinate (u, v), or null where it had none. */
		public final List<float[]> uvs = new ArrayList<float[]>();

		@Override
		public String toString() {
			StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
					"frame %d: %d draws, %d indices, %d textures", number, draws, indices, textures));
			if (colour != null) {
				line.append(String.format(Locale.ROOT, ", colour %d %d %d", colour[0], colour[1], colour[2]));
			}
			if (!uvs.isEmpty()) {
				line.append(", uv");
				for (float[] uv : uvs) {
					line.append(uv == null ? " -" : String.format(Locale.ROOT, " %.3f,%.3f", uv[0], uv[1]));
				}
			}
			return line.toString();
		}
	}

	/** Called with each finished frame, on the GL thread. */
	public interface FrameListener {
		void onFrame(Frame frame);
	}

	private static final Set<Integer> liveTextures = new HashSet<Integer>();
	private static final List<Frame> frames = new ArrayList<Frame>();
	private static int nextTextureId = 1;
	private static Frame current = new Frame();
	private static FrameListener listener;

	private final Set<Integer> clientStates = new HashSet<Integer>();
	private Buffer colourPointer, texCoordPointer;

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new GlStandIn());
	}

	public static synchronized void reset(FrameListener frameListener) {
		liveTextures.clear();
		frames.clear();
		nextTextureId = 1;
		current = new Frame();
		listener = frameListener;
	}

	public static synchronized int liveTextureCount() {
		return liveTextures.size();
	}

	public static synchronized int frameCount() {
		return frames.size();
	}

	/** The frame with the given number, counted from 1. */
	public static synchronized Frame frame(int number) {
		return frames.get(number - 1);
	}

	public static synchronized Frame lastFrame() {
		return frames.isEmpty() ? null : frames.get(frames.size() - 1);
	}

	/** Ends the frame under way; ShadowEglHelper calls it on each swap. */
	public static void endFrame() {
		Frame done;
		FrameListener to;
		synchronized (GlStandIn.class) {
			done = current;
			done.number = frames.size() + 1;
			done.textures = liveTextures.size();
			frames.add(done);
			current = new Frame();
			to = listener;
		}
		if (to != null) {
			to.onFrame(done);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		synchronized (GlStandIn.class) {
			if (name.equals("glGenTextures") && args[1] instanceof int[]) {
				int[] ids = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++) {
					ids[(Integer) args[2] + i] = nextTextureId;
					liveTextures.add(nextTextureId++);
				}
			} else if (name.equals("glDeleteTextures") && args[1] instanceof int[]) {
				int[] ids = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++) {
					liveTextures.remove(ids[(Integer) args[2] + i]);
				}
			} else if (name.equals("glEnableClientState")) {
				clientStates.add((Integer) args[0]);
			} else if (name.equals("glDisableClientState")) {
				clientStates.remove(args[0]);
			} else if (name.equals("glColorPointer")) {
				colourPointer = (Buffer) args[3];
			} else if (name.equals("glTexCoordPointer")) {
				texCoordPointer = (Buffer) args[3];
			} else if (name.equals("glDrawElements")) {
				current.draws++;
				current.indices += (Integer) args[1];
				if (current.colour == null && clientStates.contains(GL10.GL_COLOR_ARRAY)) {
					FloatBuffer c = (FloatBuffer) colourPointer;
					current.colour = new int[] { Math.round(c.get(0) * 255), Math.round(c.get(1) * 255),
							Math.round(c.get(2) * 255) };
				}
				FloatBuffer t = (FloatBuffer) texCoordPointer;
				current.uvs.add(clientStates.contains(GL10.GL_TEXTURE_COORD_ARRAY) && t != null
						? new float[] { t.get(0), t.get(1) } : null);
			}
		}
		Class<?> type = method.getReturnType();
		if (type == int.class) {
			return 0;
		}
		return type == boolean.class ? Boolean.FALSE : null;
	}
}
