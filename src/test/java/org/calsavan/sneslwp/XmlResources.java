/*
 * Builds a Resources over the app's assets whose getXml ignores the id and returns a pull parser
 * over the given string. A dynamic proxy lets that parser be returned as an XmlResourceParser.
 */
package org.calsavan.sneslwp;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's resources, except that every XML resource reads the given text: lets a parser's test
 * feed it a file of its own.
 */
class XmlResources {
	static Resources reading(String xml) {
		Resources app = RuntimeEnvironment.getApplication().getResources();
		return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(new StringReader(xml));
					// The proxy forwards each method to the parser if the parser implements the
					// method's declaring interface. Otherwise it forwards to this AttributeSet
					// view of the same parser, so attribute lookups read the current tag.
					Object attributes = Xml.asAttributeSet(parser);
					return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
							new Class<?>[] { XmlResourceParser.class }, (proxy, method, args) -> {
								// close is absorbed here, so code that closes the parser when it
								// is done does not fail.
								if (method.getName().equals("close")) {
									return null;
								}
								Object target = method.getDeclaringClass().isInstance(parser) ? parser : attributes;
								return method.invoke(target, args);
							});
				} catch (Exception e) {
					// Setup errors surface as test failures instead of checked exceptions.
					throw new AssertionError(e);
				}
			}
		};
	}
}
