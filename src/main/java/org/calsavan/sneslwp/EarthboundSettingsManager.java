/*
 * Loads effect configs from the configs XML resource once, the first time getParsedConfigs is
 * called, and keeps the list. It walks pull parser events in order: a config start tag opens a new
 * config, layer1 to layer3 start tags attach a layer filled from the tag's attributes, and the
 * config end tag adds the finished config to the list. getInstance caches one shared manager,
 * though the public constructor still allows others.
 */
package org.calsavan.sneslwp;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EarthboundSettingsManager {
	/**
	 * Null until the first getParsedConfigs call. After init it is never null again, so a parse
	 * that failed partway returns a partial or empty list and is not retried.
	 */
	private List<EarthboundEffectConfig> parsedConfigs;
	
	private static EarthboundSettingsManager instance = null;
	
	private Resources res;
	
	/**
	 * The Resources from the first call are kept; arguments on later calls are ignored.
	 */
	public static EarthboundSettingsManager getInstance(Resources res) {
		if (instance == null) {
			instance = new EarthboundSettingsManager(res);
		}
		return instance;
	}
	
	public EarthboundSettingsManager(Resources res) {
		this.res = res;
	}
	
	public List<EarthboundEffectConfig> getParsedConfigs() {
		if (parsedConfigs == null) {
			init();
		}
		
		return parsedConfigs;
	}
	
	private void init() {
		// The list is created before parsing starts, so getParsedConfigs always returns a list
		// even when parsing throws.
		parsedConfigs = new ArrayList<EarthboundEffectConfig>();
		XmlResourceParser xrp = res.getXml(R.xml.configs);
		try {
			Log.e("fff", "HI");
			EarthboundEffectConfig parsingConfig = null;
			xrp.next();
			int eventType = xrp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					Log.e("fff", "Start docu");
				} else if(eventType == XmlPullParser.START_TAG) {
					Log.e("fff", "Start tag "+xrp.getName());
					if (xrp.getName().equals("config")) {
						// Layer flags start false and become true only when a layer2 or layer3 tag
						// appears inside this config.
						parsingConfig = new EarthboundEffectConfig();
						parsingConfig.layer2Enabled = false;
						parsingConfig.layer3Enabled = false;
						parsingConfig.name = xrp.getAttributeValue(null, "name");
					} else if (xrp.getName().equals("layer1") || xrp.getName().equals("layer2") || xrp.getName().equals("layer3")) {
						// Layer tags that appear outside a config element are skipped.
						if (parsingConfig != null) {
							EarthboundEffectLayer theLayer;
							theLayer = new EarthboundEffectLayer();
							// These three checks are independent; a repeated layer tag in one
							// config replaces the earlier layer object.
							if (xrp.getName().equals("layer1")) {
								parsingConfig.layer1 = theLayer;
								theLayer.layerNum = "1";
							}
							if (xrp.getName().equals("layer2")) {
								parsingConfig.layer2 = theLayer;
								parsingConfig.layer2Enabled = true;
								theLayer.layerNum = "2";
							}
							if (xrp.getName().equals("layer3")) {
								parsingConfig.layer3 = theLayer;
								parsingConfig.layer3Enabled = true;
								theLayer.layerNum = "3";
							}
									
							// Missing attributes take the fallbacks given here, not the field
							// defaults, so a layer without paletteCycle gets false although the
							// field starts true. A missing bgNum becomes null.
							theLayer.paletteCycle = xrp.getAttributeBooleanValue(null, "paletteCycle", false);
							theLayer.pingpongPalette= xrp.getAttributeBooleanValue(null, "pingpongPalette", false);
							theLayer.transparent = xrp.getAttributeBooleanValue(null, "transparent", false);
							theLayer.bgNum = xrp.getAttributeValue(null, "bgNum");
											
							// Params
							theLayer.xShiftConstant = xrp.getAttributeIntValue(null, "xShiftConstant", 0);
							theLayer.yShiftConstant = xrp.getAttributeIntValue(null, "yShiftConstant", 0);
							theLayer.xShiftSine = xrp.getAttributeIntValue(null, "xShiftSine", 0);
							theLayer.yShiftSine = xrp.getAttributeIntValue(null, "yShiftSine", 0);
											
							theLayer.wavyEffectXAmplitude = xrp.getAttributeIntValue(null, "wavyEffectXAmplitude", 0);
											
							theLayer.cyclePaletteMinSrc = xrp.getAttributeIntValue(null, "cyclePaletteMinSrc", 2);
							theLayer.cyclePaletteMaxSrc = xrp.getAttributeIntValue(null, "cyclePaletteMaxSrc", 15);
							theLayer.cyclePaletteMinDst = xrp.getAttributeIntValue(null, "cyclePaletteMinDst", 2);
							theLayer.cyclePaletteMaxDst = xrp.getAttributeIntValue(null, "cyclePaletteMaxDst", 15);
									
									
							theLayer.interleaveMode = xrp.getAttributeIntValue(null, "interleaveMode", 0);
										
							// The float attribute is widened to the double field.
							theLayer.paletteCycleTimeScale = xrp.getAttributeFloatValue(null, "paletteCycleTimeScale", 1.0f);
											
							theLayer.shiftPeriodMultiplierX = xrp.getAttributeFloatValue(null, "shiftPeriodMultiplierX", 1.0f);
							theLayer.shiftPeriodMultiplierY = xrp.getAttributeFloatValue(null, "shiftPeriodMultiplierY", 1.0f);
							theLayer.wavyEffectYAmplitude = xrp.getAttributeFloatValue(null, "wavyEffectYAmplitude", 0.0f);
							theLayer.wavyEffectYTimeMultiplier = xrp.getAttributeFloatValue(null, "wavyEffectYTimeMultiplier", 1.0f);
							theLayer.wavyEffectPeriodMultiplier = xrp.getAttributeFloatValue(null, "wavyEffectPeriodMultiplier", 1.0f);
						}
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					// A config is added only on its end tag, so a parse error partway through a
					// config drops that config. A second config start tag before an end tag
					// replaces the unfinished one.
					if (xrp.getName().equals("config")) {
						parsedConfigs.add(parsingConfig);
						parsingConfig = null;
					}
					Log.e("fff", "End tag "+xrp.getName());
				}
				eventType = xrp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("fff", "fuck off "+e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("fff", "eat shit "+e);
			e.printStackTrace();
		} finally {
			// The parser is closed on every path, including after a caught exception.
			xrp.close();
		}
	}
}
