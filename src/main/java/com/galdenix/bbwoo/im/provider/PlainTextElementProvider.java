/*
 * Reads an extension element of any name into a DefaultExtensionElement that holds one entry,
 * "value", set to text found inside the element.
 */
package com.galdenix.bbwoo.im.provider;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlainTextElementProvider extends ExtensionElementProvider<DefaultExtensionElement> {
	
	@Override
    public DefaultExtensionElement parse(XmlPullParser xp, final int initialDepth) throws XmlPullParserException, IOException, SmackException{
        String elementName = xp.getName();
        String namespace = xp.getNamespace();
        DefaultExtensionElement el = new DefaultExtensionElement(elementName, namespace);
        String value = "";
        while (true) {
            int eventType = xp.next();
            if (eventType == XmlPullParser.TEXT) {
                value = xp.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Set on every closing tag, nested ones included, so the result is the last text
                // event before the outer element closes. With no text it stays empty, and nested
                // <a>1</a><b>2</b> leaves "2".
                el.setValue("value", value);
                // Only the closing tag at the starting depth ends the loop.
                if (xp.getDepth() == initialDepth)
                    return el;
            }
        }
    }

}
