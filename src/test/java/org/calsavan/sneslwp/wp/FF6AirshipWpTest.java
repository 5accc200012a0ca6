package org.calsavan.sneslwp.wp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.calsavan.sneslwp.host.GlStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FF6AirshipWpTest {

	@Test
	public void aForcedLandscapeKeepsItsWideViewAfterTheFirstFrame() {
		// the width over the height of the last perspective set up
		float[] aspect = new float[1];
		GL10 standIn = GlStandIn.create();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glFrustumf")) {
						// glFrustumf takes left, right, bottom and top, so right over top gives
						// the aspect of a symmetric frustum.
						aspect[0] = (Float) args[1] / (Float) args[3];
					}
					return method.invoke(standIn, args);
				});
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("sneslwpsettings", Context.MODE_PRIVATE);
		FF6AirshipWp wp = new FF6AirshipWp();
		prefs.edit().putString("ff6airship_displayType", "normal").commit();
		wp.init(gl, resources, prefs);
		wp.setCanvas(gl, 720, 1280);
		// the service re-inits the scene when the display type changes while it runs
		prefs.edit().putString("ff6airship_displayType", "force_landscape").commit();
		// setCanvas is not called again after the re-init, so the forced orientation must be
		// applied to the size given earlier.
		wp.deinit(gl);
		wp.init(gl, resources, prefs);
		wp.draw(gl);
		wp.draw(gl);
		// 1280/720 is the portrait canvas with its sides swapped.
		assertEquals(1280f / 720f, aspect[0], 1e-3);
	}
}
