/*
 * Models one moment post and fills itself from a server JSON object through initData, which reads
 * the post, its author, counters, photo ids and likers using the public key constants. Author
 * fields come either from a nested author object or, when that object is absent, from flat keys on
 * the moment itself. Photo ids and likers are appended to lists this object owns. The class is
 * Serializable, so an instance can be stored or passed whole.
 */
package com.galdenix.bbwoo.data;

import android.util.Log;

import com.galdenix.bbwoo.util.CommonLib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Moment implements Serializable {
	/**
	 * Fixed serialization id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1204795426945L;

	/**
	 * JSON keys read by initData. SENDER_GENDER and IS_FOLLOWED are looked up only inside the
	 * nested author object, and SENDER_ID only on the flat moment.
	 */
	public static final String ID = "moment_id";
	public static final String SENDER_ID = "by";
	public static final String CONTENT = "text";
	public static final String AUTHOR = "author";

	public static final String SENDER_NICK = "nickname";
	public static final String SENDER_AVATAR = "headimg";
	
	public static final String SENDER_GENDER = "author_gender";
	public static final String SENDER_VIP = "is_vip";
	
	public static final String DISTANCE = "distance";
	public static final String CREATE_TIME = "create_time";
	public static final String LIKE_COUNT = "likes";
	public static final String LIKED = "is_liked";
	public static final String COMMENT_COUNT = "comment_count";

	public static final String PHOTO = "photo_new";
	public static final String LIKE_DETAIL = "liked_list";
	public static final String IS_FOLLOWED = "is_followed";
	public static final String LOCATION = "location";
	public static final String TITLE = "title";

	private String momentId;
	
	private String title;
	private String content;
	private String senderId;
	private String senderNick;
	private String senderAvatar;
	private int senderGender;
	
	private boolean isSenderVip = false;
	private boolean isSenderVerified = false;
	
	private long createTime;
	private int likeCount;
	private boolean isLiked;
	private int commentCount;
	private double distance;
	private String location;

	private List<User> likerList = new ArrayList<User>();
	private List<String> momentImageList = new ArrayList<String>();
	
	private boolean isFollowed = false;
	
	/**
	 * Defaults to true, and initData also treats a missing is_processed key as true.
	 */
	private boolean isProcessed = true;
	
	private boolean isFollowShow = true;
	
	public Moment() {}

	public void setMomentId(String id) {
		this.momentId = id;
	}

	public String getMomentId() {
		return momentId;
	}

	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setSenderId(String sender) {
		this.senderId = sender;
	}

	public String getSenderId() {
		return senderId;
	}
	
	public void setSenderNick(String nick) {
		this.senderNick = nick;
	}
	
	public String getSenderNick() {
		return this.senderNick;
	}
	
	public void setSenderAvatar(String avatar) {
		this.senderAvatar = avatar;
	}
	
	public String getSenderAvatar() {
		return this.senderAvatar;
	}
	
	public void setSenderGender(int gender) {
		this.senderGender = gender;
	}
	
	public int getSenderGender() {
		return this.senderGender;
	}

	public void setCreateTime(long time) {
		this.createTime = time;
	}

	public long getCreateTime() {
		return createTime;
	}
	
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public void setLikeCount(int count) {
		this.likeCount = count;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLiked(boolean liked) {
		this.isLiked = liked;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public void setSenderVip(boolean isVip) {
		this.isSenderVip = isVip;
	}

	public boolean isSenderVip() {
		return this.isSenderVip;
	}
	
	public void setSenderVerified(boolean vertified) {
		this.isSenderVerified = vertified;
	}

	public boolean isSenderVerified() {
		return this.isSenderVerified;
	}
	
	public void setCommentCount(int count) {
		this.commentCount = count;
	}

	public int getCommentCount() {
		return this.commentCount;
	}

	public void addMomentImage(String image) {
		this.momentImageList.add(image);
	}

	/**
	 * Recreates the list when the field is null, so callers always get a non-null list to read or
	 * add to.
	 */
	public List<String> getMomentImageList() {
		if (this.momentImageList == null) {
			this.momentImageList = new ArrayList<String>();
		}
		return this.momentImageList;
	}
	
	/**
	 * The list is kept by reference and not copied; passing null makes a later addLiker throw.
	 */
	public void setLikerList(List<User> liker) {
		this.likerList = liker;
	}

	public List<User> getLikerList() {
		return this.likerList;
	}
	
	public void addLiker(User user) {
		this.likerList.add(user);
	}
	
	public boolean isFollowed() {
		return isFollowed;
	}

	public void setFollowed(boolean followed) {
		this.isFollowed = followed;
	}
	
	public boolean isProcessed() {
		return isProcessed;
	}

	public void setIsProcessed(boolean isProcessed) {
		this.isProcessed = isProcessed;
	}
	
	public boolean isFollowShow() {
		return isFollowShow;
	}

	public void setFollowShow(boolean isFollow) {
		this.isFollowShow = isFollow;
	}
	
	public double getDistance(){
		return this.distance;
	}
	
	public void setDistance(double distance){
		this.distance = distance;
	}
	
	/**
	 * Returns without touching any field when CommonLib.empty reports the object empty.
	 */
	public void initData(JSONObject value) {
		if (CommonLib.empty(value)) {
			return;
		}

		this.setMomentId(value.optString(ID));
		// Falls back to _id when moment_id is missing or empty. optString yields an empty string
		// for a missing key, so with neither key the id ends up empty; for example {"_id":"a1"}
		// gives momentId a1.
		if (CommonLib.empty(this.momentId)) {
			this.setMomentId(value.optString("_id"));
		}
		
		JSONObject author = value.optJSONObject(AUTHOR);
		if (!CommonLib.empty(author)) {
			this.setSenderId(author.optString("user_id"));
			if (CommonLib.empty(this.senderId)) {
				this.setSenderId(author.optString("_id"));
			}
			this.setSenderGender(author.optInt(SENDER_GENDER));
			this.setSenderNick(author.optString(SENDER_NICK));
			// is_vip counts as VIP when greater than zero, so 1 or 2 both give true. Verification
			// is true only for VERIFY_SUCCESS (4), so pending or failed states give false.
			this.setSenderVip(author.optInt(SENDER_VIP, 0) > 0);
			this.setSenderVerified(author.optInt(Profile.VERIFY_STATUS, 0) == Profile.VERIFY_SUCCESS);
			
			// The avatar is assigned only when the key exists, so an object given a second
			// initData call keeps its earlier avatar. The flat branch below overwrites it
			// unconditionally.
			if (author.has(SENDER_AVATAR)) {
				this.setSenderAvatar(author.optString(SENDER_AVATAR));
			}
			
			this.setFollowed(author.optInt(IS_FOLLOWED, 0) > 0);
		} else {
			// In the flat layout the sender fields sit on the moment itself; gender and followed
			// state are not set here, so they keep their previous values.
			this.setSenderId(value.optString(SENDER_ID));
			this.setSenderNick(value.optString(SENDER_NICK));
			this.setSenderAvatar(value.optString(SENDER_AVATAR));
			this.setSenderVip(value.optInt(SENDER_VIP, 0) > 0);
			this.setSenderVerified(value.optInt(Profile.VERIFY_STATUS, 0) == Profile.VERIFY_SUCCESS);
		}
		this.setContent(value.optString(CONTENT));
		
		this.setLikeCount(value.optInt(LIKE_COUNT, 0));
		this.setLiked(value.optInt(LIKED, 0) > 0);
		this.setCommentCount(value.optInt(COMMENT_COUNT, 0));
		this.setCreateTime(value.optLong(CREATE_TIME));
		// Unlike the other flags, a missing is_processed defaults to processed.
		this.setIsProcessed(value.optInt("is_processed", 1) > 0);
		this.setLocation(value.optString(LOCATION));
		this.setDistance(value.optDouble(DISTANCE, 0));
		
		// Photo ids are appended, not replaced, so calling initData twice on one object lists them
		// twice.
		JSONArray imageArray = value.optJSONArray(PHOTO);
		if (!CommonLib.empty(imageArray)) {
			for (int i = 0; i < imageArray.length(); i++) {
				this.addMomentImage(imageArray.optString(i));
			}
		}
		
		JSONArray likeArray = value.optJSONArray(LIKE_DETAIL);
		if (!CommonLib.empty(likeArray)) {
			// An entry that throws, such as a non-object element for which optJSONObject returns
			// null, ends the loop. Likers added before it stay, and the error is only logged.
			try {
				for (int i = 0; i < likeArray.length(); i++) {
					JSONObject item = likeArray.optJSONObject(i);
					// Each liker takes its id from _id and defaults to GENDER_MAN when gender is
					// absent.
					this.addLiker(new User(
						item.optString("_id"),
						item.optString(SENDER_NICK),
						item.optString(SENDER_AVATAR),
						item.optInt(Profile.GENDER, Profile.GENDER_MAN)
					));
				}
			} catch (Exception e) {
				Log.e("MomentObj", "Init liker array failed", e);
			}
		}
	}
	
}
