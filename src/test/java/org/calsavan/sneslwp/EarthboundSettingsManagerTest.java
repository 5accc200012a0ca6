/*
 * Checks how EarthboundSettingsManager turns XML into a list of EarthboundEffectConfig. One test
 * reads the packed resources, where the order of the configs must follow the configNames string
 * array. The other tests use small hand-written documents fed in through XmlResources.reading,
 * whose getXml returns the given text for any id. Those cases pin down the parser's values for
 * absent attributes, which layers a config enables, and that layer tags outside a config are
 * dropped.
 */
package org.calsavan.sneslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

		// The configNames array sets both the expected count and the order, so a config added to
		// the XML without a matching name in the array fails the size check.
		String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.configNames);
		assertEquals(names.length, configs.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], configs.get(i).name);
		}
		// The first packed config enables layer 2 but not layer 3, and its layer 2 reports
		// layerNum "2".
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

	/**
	 * Each call builds a fresh manager over a Resources whose getXml ignores the id, so this one
	 * string stands for whatever XML resource the manager asks for.
	 */
	private static List<EarthboundEffectConfig> parse(String xml) {
		return new EarthboundSettingsManager(XmlResources.reading(xml)).getParsedConfigs();
	}

	@Test
	public void missingAttributesTakeTheParsersDefaultsNotTheFieldInitializers() {
		// A bare layer1 tag carries no attributes, so every asserted value is what the parser
		// writes itself: multipliers of 1.0, a palette range from 2 to 15 and a null bgNum.
		EarthboundEffectLayer layer = parse("<configs><config name=\"A\"><layer1/></config></configs>").get(0).layer1;
		assertFalse(layer.paletteCycle);
		assertEquals(0, layer.xShiftConstant);
		assertEquals(1.0, layer.shiftPeriodMultiplierX, 0);
		assertEquals(0.0, layer.wavyEffectYAmplitude, 0);
		assertEquals(1.0, layer.wavyEffectYTimeMultiplier, 0);
		assertNull(layer.bgNum);
		assertEquals(2, layer.cyclePaletteMinSrc);
		assertEquals(15, layer.cyclePaletteMaxDst);
	}

	@Test
	public void onlyTheLayerTagsPresentInAConfigEnableTheirLayers() {
		List<EarthboundEffectConfig> configs = parse("<configs>"
				+ "<config name=\"A\"><layer1 bgNum=\"002\"/><layer3 bgNum=\"233\"/></config>"
				+ "<config name=\"B\"><layer1 bgNum=\"234\"/></config></configs>");
		assertFalse(configs.get(0).layer2Enabled);
		assertTrue(configs.get(0).layer3Enabled);
		// The layer3 tag has no layerNum attribute, so the "3" comes from the tag itself.
		assertEquals("3", configs.get(0).layer3.layerNum);
		// Config B starts clean: layer 3 being enabled in config A does not carry over to the next
		// config.
		assertFalse(configs.get(1).layer3Enabled);
	}

	@Test
	public void aLayerTagOutsideAConfigIsIgnored() {
		// The layer2 tag before the config and the layer3 tag after it sit directly under configs,
		// so neither may create a config or attach to A.
		List<EarthboundEffectConfig> configs = parse("<configs><layer2 bgNum=\"002\"/>"
				+ "<config name=\"A\"><layer1 bgNum=\"233\"/></config><layer3 bgNum=\"234\"/></configs>");
		assertEquals(1, configs.size());
		assertEquals("233", configs.get(0).layer1.bgNum);
		assertFalse(configs.get(0).layer2Enabled);
		assertFalse(configs.get(0).layer3Enabled);
	}
}
