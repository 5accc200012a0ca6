/*
 * Holds the settings for one layer of an effect: palette cycling range and timing, shift, squish
 * and wavy motion amounts, interleave mode, transparency and background number. These defaults
 * apply only to layers built outside EarthboundSettingsManager, which overwrites most fields with
 * its own fallbacks, e.g. shiftPeriodMultiplierX is 0.2 here but 1.0 when parsed without that
 * attribute.
 */
package org.calsavan.sneslwp;

public class EarthboundEffectLayer {
	public String layerNum = "1";
	public boolean paletteCycle = true;
	public boolean pingpongPalette = false;
	public double paletteCycleTimeScale = 1;
	
	public int xShiftConstant = -16, yShiftConstant = 0,
			xShiftSine = 0, yShiftSine = 0;
	
	public double xSquishConstant, ySquishConstant,
		xSquishSine, ySquishSine,
		xSquishPeriodMultiplier, ySquishPeriodMultiplier;
	
	public double shiftPeriodMultiplierX = 0.2, shiftPeriodMultiplierY = 0.2;
	
	public int wavyEffectXAmplitude = 0;
	public double wavyEffectYAmplitude = 1.0, wavyEffectYTimeMultiplier = 0.5, wavyEffectPeriodMultiplier = 1.0;
	
	public int cyclePaletteMaxSrc = 15, cyclePaletteMinSrc = 2,
			cyclePaletteMaxDst = 15, cyclePaletteMinDst = 2;
	
	public int interleaveMode = 0;
	
	public boolean transparent = false;
	
	public String bgNum = "157";
}
