package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.util.CommonLib;

import org.json.JSONObject;

/**
 * Holds the counts of new items per category, as whole numbers set from the server or through
 * setValue.
 */
public class Badge {
	
	//badge keys
	public static final String[] TYPE_NAMES={"message","fav","match","viewed_me","notification","like_me","moment","follower","follow"};
	/**
	 * This is negative, so it lies outside TYPE_NAMES, and setValue ignores it.
	 */
	public static final int TYPE_MY_LIKE=-2;
	public static final int TYPE_MESSAGE=1;
	public static final int TYPE_FLIRT=2;
	public static final int TYPE_MATCH=3;
	public static final int TYPE_VIEWED_ME=4;
	public static final int TYPE_NOTIFICATION=5;
	public static final int TYPE_LIKE_ME=6;
	public static final int TYPE_MOMENT=7;
	public static final int TYPE_FOLLOWER=8;
	public static final int TYPE_FOLLOW=9;
	
	private int newMessageCount;	//new message count
	private int newMatchCount;		//new match count
	private int newMomentCount;		//new moment count
	private int newLikeMeCount;		//new like me count
	private int newViewedMeCount;	//new viewed me count
	private int photoRequestCount;	//new album requests count
	private int newNotificationCount;	//new notification count
	private int newFlirtMeCount;  //new flirt count
	private int newFollowMeCount;  //new follow me count
	
	
	
	public void setNewMessageCount(int number) {
		this.newMessageCount = number;
	}
	public int getNewMessageCount() {
		return newMessageCount;
	}
	public void setNewMatchCount(int number) {
		this.newMatchCount = number;
	}
	public int getNewMatchCount() {
		return newMatchCount;
	}
	public void setNewMomentCount(int number) {
		this.newMomentCount = number;
	}
	public int getNewMomentCount() {
		return newMomentCount;
	}
	public void setNewLikeMeCount(int number) {
		this.newLikeMeCount = number;
	}
	public int getNewLikeMeCount() {
		return newLikeMeCount;
	}
	public void setNewViewedMeCount(int number) {
		this.newViewedMeCount = number;
	}
	public int getNewViewedMeCount() {
		return newViewedMeCount;
	}
	
	/**
	 * @return the newFlirtMeCount
	 */
	public int getNewFlirtMeCount() {
		return newFlirtMeCount;
	}
	/**
	 * @param newFlirtMeCount the newFlirtMeCount to set
	 */
	public void setNewFlirtMeCount(int newFlirtMeCount) {
		this.newFlirtMeCount = newFlirtMeCount;
	}
	/**
	 * @return the newFollowMeCount
	 */
	public int getNewFollowMeCount() {
		return newFollowMeCount;
	}
	/**
	 * @param newFollowMeCount the newFollowMeCount to set
	 */
	public void setNewFollowMeCount(int newFollowMeCount) {
		this.newFollowMeCount = newFollowMeCount;
	}
	public void setPhotoRequestCount(int number) {
		this.photoRequestCount = number;
	}
	public int getPhotoRequestCount() {
		return photoRequestCount;
	}
	
	/**
	 * get notification count
	 * @return
	 */
	public int getNewNotificationCount(){
		return newNotificationCount;
	}
	
	/**
	 * set notification count
	 * @param count
	 */
	public void setNewNotificationCount(int count){
		this.newNotificationCount = count;
	}
	
	/**
	 * Stops at zero, so extra calls never make the count negative.
	 */
	public void reducePhotoRequestCount() {
		if (photoRequestCount > 0) {
			photoRequestCount--;
		}
	}
	
	/**
	 * get all count for connections
	 * @return
	 */
	public int getNewConnectionCount(){
		// Only viewed-me, flirt and follow-me counts belong to connections. Messages, moments,
		// notifications and photo requests are left out.
		return newViewedMeCount+newFlirtMeCount+newFollowMeCount;
	}
	
	/**
	 * get all count for History
	 * @return
	 */
	public int getNewHistoryCount(){
		return newLikeMeCount+newMatchCount;
	}
	
	
	/**
	 * The total count of all new badges
	 * @return the total count of all new badges
	 */
	public int getNewBadgeCount() {
		// Connections plus history only. For example, viewed 2, flirt 1, follow 0, like-me 3 and
		// match 1 give 7. Message, moment, notification and photo-request counts are not part of
		// this total.
		return getNewConnectionCount()+getNewHistoryCount();
	}
	
	/** 
	 * Initialize badge data
	 * @param obj
	 */
	public void initData(JSONObject obj){
		// A null or empty object leaves every count as it was. Otherwise every count is
		// overwritten, and optInt turns a missing or non-numeric key into 0.
		if(!CommonLib.empty(obj)){
			newMessageCount = obj.optInt("message");
			newMatchCount = obj.optInt("match");
			newMomentCount = obj.optInt("moment");
			newLikeMeCount = obj.optInt("likeme");
			newFlirtMeCount = obj.optInt("flirt");
			newViewedMeCount = obj.optInt("viewedme");
			newFollowMeCount = obj.optInt("follow");
			newNotificationCount = obj.optInt("notification");
			photoRequestCount = obj.optInt("album_request");
		}
	}
	
	/** 
	 * clear all the counts.
	 */
	public void clear(){
		newMessageCount = 0;
		newMatchCount = 0;
		newMomentCount = 0;
		newLikeMeCount = 0;
		newNotificationCount = 0;
		newFlirtMeCount = 0;
		newFollowMeCount = 0;
		newViewedMeCount = 0;
		photoRequestCount = 0;
	}
	
	/**
	 * Moment, follow, my-like and unknown types fall through and change nothing. TYPE_FOLLOWER
	 * sets the follow-me count. The photo-request count cannot be set here.
	 */
	public void setValue(int type,int newCount){
		switch (type){
		case Badge.TYPE_MESSAGE:this.newMessageCount = newCount;break;
		case Badge.TYPE_MATCH:this.newMatchCount = newCount;break;
		case Badge.TYPE_LIKE_ME:this.newLikeMeCount = newCount;break;
		case Badge.TYPE_VIEWED_ME:this.newViewedMeCount = newCount;break;
		case Badge.TYPE_NOTIFICATION:this.newNotificationCount = newCount;break;
		case Badge.TYPE_FLIRT:this.newFlirtMeCount = newCount;break;
		case Badge.TYPE_FOLLOWER:this.newFollowMeCount = newCount;break;
		default:break;
		}
	}
}
