package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EarthboundSettingsManagerTest {

	@Test
	public void readsEveryConfigWithItsLayersFromThePackedResources() {
		List<EarthboundEffectConfig> configs = new EarthboundSettingsManager(
				RuntimeEnvironment.getApplication().getResources()).getParsedConfigs();

		String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.configNames);
		assertEquals(names.length, configs.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], configs.get(i).name);
		}
		EarthboundEffectConfig tenda = configs.get(0);
		assertEquals("233", tenda.layer1.bgNum);
		assertTrue(tenda.layer1.paletteCycle);
		assertEquals(6, tenda.layer1.wavyEffectXAmplitude);
		assertTrue(tenda.layer2Enabled);
		assertFalse(tenda.layer3Enabled);
		assertEquals("2", tenda.layer2.layerNum);
		assertTrue(tenda.layer2.transparent);
		EarthboundEffectConfig woven = configs.get(2);
		assertTrue(woven.layer3Enabled);
		assertEquals(Arrays.asList("234", "002", "233"),
				Arrays.asList(woven.layer1.bgNum, woven.layer2.bgNum, woven.layer3.bgNum));
		assertEquals(2, woven.layer1.interleaveMode);
	}
}
