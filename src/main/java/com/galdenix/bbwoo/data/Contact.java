package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.util.CommonLib;

/**
 * A user seen as a chat partner, with match time, unread count, lock flag and last message.
 */
public class Contact extends User {

	public static final String MATCH_TIME = "match_time";

	private String matchTime;

	private int unreadNumber = 0;

	/**
	 * A new contact starts locked until setLocked(false) is called.
	 */
	private boolean isLocked = true;

	private ChatRecord lastMessage;

	public Contact() {}

	/**
	 * Constructor method
	 * 
	 * @param id
	 * @param name
	 */
	public Contact(String id, String name) {
		setId(id);
		setNickname(name);
	}
	
	/**
	 * Constructor method
	 * @param id
	 * @param name
	 * @param headImage
	 * @param gender
	 */
	public Contact(String id, String name, String headImage, int gender) {
		super(id,name,headImage,gender);
	}
	
	/**
	 * set the datetime when matched
	 * 
	 * @param date
	 */
	public void setMatchTime(String date) {
		matchTime = date;
	}

	/**
	 * Get the datetime when the user was matched
	 * 
	 * @return always return null when the datetime has not been set
	 * @see setMatchTime
	 */
	public String getMatchTime() {
		return matchTime;
	}

	/**
	 * Set the unread message number from friend
	 * 
	 * @param number
	 */
	public void setUnreadNumber(int number) {
		unreadNumber = number;
	}

	/**
	 * return the unread message number from friend
	 * 
	 * @return
	 */
	public int getUnreadNumber() {
		return unreadNumber;
	}

	/**
	 * Check whether the user is locked or not.
	 * 
	 * @return
	 */
	public boolean isLocked() {
		return isLocked;
	}

	/**
	 * Set the flag to check whether the user is locked or not.
	 * 
	 * @param locked
	 */
	public void setLocked(boolean locked) {
		isLocked = locked;
	}

	/**
	 * Set the last message for this contact
	 * 
	 * @param message
	 */
	public void setLastMessage(ChatRecord message) {
		lastMessage = message;
	}

	/**
	 * Get the last message for this contact
	 * 
	 * @return
	 * @see setLastMessage
	 */
	public ChatRecord getLastMessage() {
		return lastMessage;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Contact)) {
			return false;
		}
		Contact contact = (Contact) o;
		// Equal only when both id and nickname match, as judged by CommonLib.isObjectEquals.
		return CommonLib.isObjectEquals(getId(), contact.getId()) && CommonLib.isObjectEquals(getNickname(), contact.getNickname());
	}

	@Override
	public int hashCode() {
		// Sums the hashes of the same two fields that equals compares. A null field adds 0.
		int hashCode = 0;
		if (getId() != null)
			hashCode += getId().hashCode();
		if (getNickname() != null)
			hashCode += getNickname().hashCode();
		return hashCode;
	}
}
