/*
 * Gathers one chat record for each last-message entry read by its parser, keeping them in arrival
 * order.
 */
package com.galdenix.bbwoo.im.packet;

import com.galdenix.bbwoo.data.ChatRecord;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class LastMessages extends IQ {
	
	/**
	 * Null until the first record arrives, so getMessages returns null for an empty result; null
	 * records are skipped, not stored.
	 */
	private List<ChatRecord> mItems;
	
	public LastMessages(IQ iq) {
        super(iq);
    }
	
	public LastMessages(String childElementName, String childElementNamespace) {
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

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		return null;
	}

}
