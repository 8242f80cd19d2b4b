package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * One chat thread with a contact. Its unread count is mirrored onto the contact every time it
 * changes.
 */
public class Conversation {

	// The message list for this conversation
	private List<ChatRecord> messageList = new ArrayList<ChatRecord>();

	// The unread message number
	private int unreadMessageNumber = 0;

	private Contact contact;
	
	private boolean isChating = false;
	
	/**
	 * Constructor method.
	 * 
	 * @param contact
	 */
	public Conversation(Contact contact) {
		this.contact = contact;
		// Starts from the contact's stored unread count, so the two agree. With a null contact the
		// count stays 0.
		if(null != contact){
			unreadMessageNumber = contact.getUnreadNumber();
		}
	}

	/**
	 * Constructor method.
	 * 
	 * @param userId
	 */
	public Conversation(String userId) {
		// The contact built here has only an id. It is locked by default and has no unread
		// messages.
		this.contact = new Contact();
		contact.setId(userId);
	}

	/**
	 * return the userId of this conversation belong to.
	 */
	public String getUserId() {
		return contact.getId();
	}
	
	/**
	 * Get the message list of this conversation
	 * 
	 * @return
	 */
	public List<ChatRecord> getMessageList() {
		return messageList;
	}
	
	/**
	 * add a message to this conversation
	 * 
	 * @param msg
	 */
	public void addMessage(ChatRecord msg) {
		if (null != msg) {
			messageList.add(msg);
			// Only an appended message becomes the contact's last message.
			contact.setLastMessage(msg);
		}
	}
	
	/**
	 * add a message to this conversation by specifying the index
	 * 
	 * @param index
	 * @param msg
	 */
	public void addMessage(int index,ChatRecord msg){
		// Does not update the contact's last message. The index must be between 0 and the list
		// size, or ArrayList throws IndexOutOfBoundsException.
		if(null != msg){
			messageList.add(index,msg);
		}
	}
	
	/**
	 * add all messages to this conversation
	 * @param list
	 */
	public void addAllMessages(List<ChatRecord> list) {
		if(null != list){
			setAndSortMessages(list);
		}
	}
	
	/**
	 * Merge the given messages with the current ones, drop duplicates
	 * and sort them by time, oldest first.
	 * 
	 * @param list
	 */
	private void setAndSortMessages(List<ChatRecord> list){
		// This changes the caller's list, which must be mutable. The HashSet then drops duplicates
		// as ChatRecord's equals and hashCode define them, and loses order, so the sort must
		// follow.
		list.addAll(messageList);
		List<ChatRecord> newList = new ArrayList<ChatRecord>(new HashSet<ChatRecord>(list));
		Collections.sort(newList, new Comparator<ChatRecord>(){

			@Override
			public int compare(ChatRecord msg1, ChatRecord msg2) {
				Date d1=TimeUtil.parseTimeString(msg1.getTime());
				Date d2=TimeUtil.parseTimeString(msg2.getTime());
				long t1=0;
				long t2=0;
				try {
					t1=d1.getTime();
					t2=d2.getTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
				 // Sorts oldest first. Equal times compare as 0.
				 if(t1==t2){
					return 0;
				}else if(t2>t1){
					return -1;
				}
				return 1;
			}});
		// Refills the same list object instead of replacing it, so lists already returned by
		// getMessageList see the merge.
		messageList.clear();
		messageList.addAll(newList);
	}
	
	/**
	 * clear all messages for this conversation
	 */
	public void clearMessages(){
		messageList.clear();
	}

	/**
	 * add one to the unread message number
	 */
	public void addUnreadMessageNumber() {
		// Pre-increment, so the contact receives the new value.
		contact.setUnreadNumber(++unreadMessageNumber);
	}

	/**
	 * make all messages to read status
	 */
	public void markAllMessagesRead() {
		unreadMessageNumber = 0;
		contact.setUnreadNumber(0);
	}
	/**
	 * mark a single message read.
	 * just decrease the unread message for this conversation
	 */
	public void markSingleMessageRead(){
		// Never goes below zero.
		if(unreadMessageNumber>0){
			contact.setUnreadNumber(--unreadMessageNumber);
		}
	}
	/**
	 * return the count of unread messages
	 * @return
	 */
	public int getUnreadMessageNumber() {
		return unreadMessageNumber;
	}	
	
	/**
	 * Set the contact for this conversation
	 * @param contact
	 */
	public void setContact(Contact contact){
		this.contact = contact;
		// A null contact leaves the unread count as it was.
		if(null!=contact){
			unreadMessageNumber = contact.getUnreadNumber();
		}
	}
	
	/**
	 * return the contact for this conversation
	 * @return
	 */
	public Contact getContact(){
		return contact;
	}
	
	/**
	 * set whether this conversation is on chatting
	 * 
	 * @param isChating
	 */
	public void setChating(boolean isChating){
		this.isChating = isChating;
	}
	
	/**
	 * return whether this conversation is on chating.
	 * 
	 * @return
	 */
	public boolean isChating(){
		return isChating;
	}
	
	/**
	 * Check if the user of this conversation is locked.
	 * 
	 * @return
	 */
	public boolean isLocked(){
		// A conversation without a contact counts as locked.
		return  null == contact ? true: contact.isLocked();
	}
	/**
	 * unlock the user of this conversation
	 */
	public void unlock(){
		if(null != contact){
			contact.setLocked(false);
			// The in-memory flag changes first, then the database service stores the unlock under
			// the contact's id.
			BBWooApp.getDatabaseService().unlockFriend(contact.getId());
		}
	}
}
