/*
 * Collects contacts in the order the contact parser hands them over; callers then read the list
 * through getFriends.
 */
package com.galdenix.bbwoo.im.packet;

import com.galdenix.bbwoo.data.Contact;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ContactItems extends IQ {
	
	/**
	 * Created up front, so getFriends returns an empty list rather than null when no friend was
	 * parsed; addFriend ignores null arguments.
	 */
	private List<Contact> mItems = new ArrayList<Contact>();
	
	public ContactItems(String childElementName, String childElementNamespace) {
		super(childElementName, childElementNamespace);
	}
	
	public ContactItems(IQ iq) {
		super(iq);
	}
	
	public void addFriend(Contact object) {
        if (object == null)
            return;
        if (mItems == null)
            mItems = new ArrayList<Contact>();

        mItems.add(object);
    }
	
	public List<Contact> getFriends() {
		return mItems;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		return null;
	}

}
