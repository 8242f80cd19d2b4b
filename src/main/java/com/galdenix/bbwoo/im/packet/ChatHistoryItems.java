/*
 * Holds the chat records parsed from a history result, together with the id of the other party,
 * which the history parser sets as it reads each message. Records keep the order in which they
 * were added.
 */
package com.galdenix.bbwoo.im.packet;

import com.galdenix.bbwoo.data.ChatRecord;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ChatHistoryItems extends IQ {
	
	/**
	 * Stays null until the first non-null record is added, so getMessages returns null for a
	 * history with no messages.
	 */
	private List<ChatRecord> mItems;
	private String with;
	
	public ChatHistoryItems(IQ iq) {
        super(iq);
    }
	
	public ChatHistoryItems(String childElementName, String childElementNamespace) {
		super(childElementName, childElementNamespace);
	}

	public void addLastMessage(ChatRecord object) {
        if (object == null)
            return;
        if (mItems == null)
            mItems = new ArrayList<ChatRecord>();

        mItems.add(object);
    }
	
	public List<ChatRecord> getMessages() {
		return mItems;
	}
	
	public void setWith(String with) {
		this.with = with;
	}
	
	public String getWith() {
		return this.with;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		return null;
	}

}
