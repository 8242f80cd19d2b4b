/*
 * Builds ChatHistoryItems from a history IQ: it reads the partner id from the opening element's
 * with attribute, then builds one record per message element. Each closing field tag copies the
 * buffered text into the current record, and a closing message tag adds that record to the result.
 */
package com.galdenix.bbwoo.im.provider;

import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.im.packet.ChatHistoryItems;
import com.galdenix.bbwoo.util.TimeUtil;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryMessageIQProvider extends IQProvider<ChatHistoryItems> {

	@Override
	public ChatHistoryItems parse(XmlPullParser xmlPullParser, int depth)
			throws XmlPullParserException, IOException,
			SmackException {
		ChatHistoryItems historyItems = new ChatHistoryItems(xmlPullParser.getName(), xmlPullParser.getNamespace());
		
		ChatRecord record = null;
		// Read before next() is called, while the parser still sits on the opening tag that
		// carries the attribute.
		String withId = xmlPullParser.getAttributeValue(null, "with");
		historyItems.setWith(withId);
		
		String value = "";
		while (true) {
			int eventType = xmlPullParser.next();
			if (eventType == XmlPullParser.START_TAG) {
				switch (xmlPullParser.getName()) {
				case "message":
					record = new ChatRecord();
					break;
				default:
					break;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				value = xmlPullParser.getText();
			} else if (eventType == XmlPullParser.END_TAG) {
				switch (xmlPullParser.getName()) {
				// The receiver is inferred from the sender. With own id "u1" and with "u2", sender
				// "u1" gives receiver "u2", and sender "u2" gives receiver "u1".
				case "sender":
					record.setSender(value);
					record.setReceiver(value.equals(UserInfoHolder.getInstance().getProfile().getId()) ? withId : UserInfoHolder.getInstance().getProfile().getId()) ;
					break;
				case "id":
					record.setId(Long.parseLong(value));
					break;
				case "body":
					record.setMessage(value);
					break;
				case "type":
					record.setType(Integer.parseInt(value));
					break;
				case "time":
					// Unlike in the contact list, the time text is passed to TimeUtil as a string.
					record.setTime(TimeUtil.formatGMTTime(value));
					break;
				case "voice":
					record.setVoiceLength(Integer.parseInt(value));
					break;
				case "message":
					historyItems.addLastMessage(record);
					break;
				case "history":
					if (xmlPullParser.getDepth() == depth)
						return historyItems;
					break;	
				default:
					break;
				}
				// an end tag carries no text, so this drops the consumed value
				value = xmlPullParser.getText();
			}
		}
	}

}
