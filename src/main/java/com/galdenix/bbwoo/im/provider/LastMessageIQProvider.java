/*
 * Builds LastMessages from a last-message IQ, one record per last_message element. The sender and
 * userid tags may come in either order, so their values are held in senderId and withId until the
 * record closes. Whichever of the two arrives second fills in the receiver.
 */
package com.galdenix.bbwoo.im.provider;

import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.im.packet.LastMessages;
import com.galdenix.bbwoo.util.CommonLib;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LastMessageIQProvider extends IQProvider<LastMessages> {

	@Override
	public LastMessages parse(XmlPullParser xmlPullParser, int initialDepth)
			throws XmlPullParserException, IOException {
		LastMessages lastMessages = new LastMessages(xmlPullParser.getName(), xmlPullParser.getNamespace());
		
		ChatRecord record = null;
		String value = "";
		String withId = "";
		String senderId = "";
		
		while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (xmlPullParser.getName()) {
                    case "last_message":
                    	record = new ChatRecord();
                    	break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                value = xmlPullParser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
            	switch (xmlPullParser.getName()) {
                // If someone else sent the message, the current user is the receiver. If the
                // current user sent it, withId is used when userid came earlier; otherwise the
                // receiver waits for the userid tag.
                case "sender":
                	senderId = value;
                	record.setSender(value);
                	if (!value.equals(UserInfoHolder.getInstance().getProfile().getId())) {
                		record.setReceiver(UserInfoHolder.getInstance().getProfile().getId());
                	} else {
                		if (!CommonLib.empty(withId))
                			record.setReceiver(withId);
                	}
                    break;
                // With own id "a", sender "a" followed by userid "b" sets receiver "b", while
                // sender "c" followed by userid "c" keeps the receiver "a" set in the sender step.
                case "userid":
                	if (!CommonLib.empty(senderId) && !senderId.equals(value)) 
                		record.setReceiver(value);
                	withId = value;
                	break;
                case "lastmsg":
                	if (xmlPullParser.getDepth() == initialDepth)
                		return lastMessages;
                	break;
                case "id":
                	record.setId(Long.parseLong(value));
                	break;
                // The time text is stored as received, without conversion.
                case "time":
                	record.setTime(value);
                	break;
                case "message":
                	record.setMessage(value);
                	break;
                // Both ids are cleared so the next record does not inherit them.
                case "last_message":
                	lastMessages.addLastMessage(record);
                	senderId = "";
                	withId = "";
                	break;
            	}
            	// an end tag carries no text, so this drops the consumed value
            	value = xmlPullParser.getText();
            }
        }
	}

}
