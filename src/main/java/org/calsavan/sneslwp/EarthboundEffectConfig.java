/*
 * Holds one named effect made of up to three layers, with flags marking whether layers two and
 * three are used.
 */
package org.calsavan.sneslwp;

public class EarthboundEffectConfig {
	public String name;
	public EarthboundEffectLayer layer1, layer2, layer3;
	public boolean layer2Enabled, layer3Enabled;
	
	
	public static class Sprite {
		public String spriteNum;
		public int x = -1, y = -1;
	}
}
