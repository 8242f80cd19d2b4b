/*
 * Turns a contact-list IQ into ContactItems in a single pass over the XML events. An opening
 * friend or last_message tag starts a fresh object, text is held in one shared buffer, and each
 * closing tag copies that buffer into the field it names. A finished last_message is attached to
 * the current contact, and a finished friend is added to the result. The lock flag reads the
 * current user's profile, so that profile must be available before parsing.
 */
package com.galdenix.bbwoo.im.provider;

import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.im.packet.ContactItems;
import com.galdenix.bbwoo.util.TimeUtil;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactIQProvider extends IQProvider<ContactItems> {

	@Override
	public ContactItems parse(XmlPullParser xmlPullParser, int initialDepth)
			throws XmlPullParserException, IOException,
			SmackException {
		ContactItems contactItems = new ContactItems(xmlPullParser.getName(), xmlPullParser.getNamespace());
		
		ChatRecord record = null;
		Contact contact = null;
		
		String value = "";
		while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (xmlPullParser.getName()) {
                    case "friend":
                        contact = new Contact();
                        break;
                    case "last_message":
                    	record = new ChatRecord();
                    	break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                value = xmlPullParser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
            	switch (xmlPullParser.getName()) {
                case "friend":
                	contactItems.addFriend(contact);
                    break;
                // Field tags write into whichever contact was opened last, so they must follow an
                // opening friend tag.
                case "uid":
                	contact.setId(value);
                    break;
                case "nickname":
                	contact.setNickname(value);
                    break;
                case "headimg":
                	contact.setHeadImage(value);
                    break;
                case "date":
                	contact.setMatchTime(value);
                    break;
                // Only the text "true", in any letter case, gives status 1; "1" or "yes" give 0.
                case "vip":
                	contact.setVipStatus(Boolean.parseBoolean(value) ? 1 : 0);
                    break;
                // A contact is unlocked when the current user is VIP or the status is nonzero; a
                // non-VIP user reading status 0 gets a locked contact, while status 2 unlocks it.
                case "status":
                	if (UserInfoHolder.getInstance().getProfile().isVip() || Integer.parseInt(value) != 0)
                		contact.setLocked(false);
                	else 
                		contact.setLocked(true);
                    break;
                // Records taken from the contact list are marked as already read before being
                // attached to the contact.
                case "last_message":
                	record.setStatus(ChatRecord.Status.READED);
                	contact.setLastMessage(record);
                	break;
                case "msgid":
                	record.setId(Long.parseLong(value));
                	break;
                case "sender":
                	record.setSender(value);
                	break;
                case "receiver":
                	record.setReceiver(value);
                	break;
                case "msgtype":
                	record.setType(Integer.parseInt(value));
                	break;
                case "msgbody":
                	record.setMessage(value);
                	break;
                // The text is parsed as a long and converted by TimeUtil; non-numeric text throws
                // NumberFormatException out of parse.
                case "msgtime_new":
                	record.setTime(TimeUtil.formatGMTTime(Long.parseLong(value)));
                	break;
                // A closing tag reports the same depth as its opening tag, so only the element the
                // parser started on ends the loop; a nested contact element at a deeper depth does
                // not.
                case "contact":
                	if (xmlPullParser.getDepth() == initialDepth) {
                        return contactItems;
                    }
                	break;
            	}
            	// an end tag carries no text, so this drops the consumed value
            	value = xmlPullParser.getText();
            }
        }
	}

}
