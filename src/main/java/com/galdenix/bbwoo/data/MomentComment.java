/*
 * Holds one comment on a moment and fills itself from a JSON object in initData using the key
 * constants. The optional reply target is taken from a nested at_user object.
 */
package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.util.CommonLib;

import java.io.Serializable;

import org.json.JSONObject;

public class MomentComment implements Serializable {
	private static final long serialVersionUID = 320427545629L;

	/**
	 * ID is the plain id key, unlike the moment_id key that Moment reads.
	 */
	public static final String ID = "id";
	public static final String SENDER_ID = "by";
	public static final String SENDER_AVATAR = "headimg";
	public static final String CREATE_TIME = "create_time";
	public static final String SENDER_NICK = "nickname";
	public static final String CONTENT = "content";
	private String commentId;
	private String senderId;
	private String senderNick;
	private String content;
	private String senderAvatar;
	private long createTime;
	private String replyAt;

	public MomentComment() {
	}

	public void setCommentId(String id) {
		this.commentId = id;
	}

	public String getCommentId() {
		return this.commentId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
	}

	public void setSenderId(String sender) {
		this.senderId = sender;
	}

	public String getSenderId() {
		return this.senderId;
	}

	public void setSenderNick(String nick) {
		this.senderNick = nick;
	}

	public String getSenderNick() {
		return this.senderNick;
	}

	public void setCreateTime(long time) {
		this.createTime = time;
	}

	public void setSenderAvatar(String avatar) {
		this.senderAvatar = avatar;
	}

	public String getSenderAvatar() {
		return this.senderAvatar;
	}

	public long getCreateTime() {
		return this.createTime;
	}

	public String getReplyAt(){
		return this.replyAt;
	}
	
	public void setReplyAt(String replyAt){
		this.replyAt = replyAt;
	}
	
	/**
	 * Returns without touching any field when CommonLib.empty reports the object empty. Otherwise,
	 * missing keys yield empty strings and a zero time.
	 */
	public void initData(JSONObject value) {
		if (CommonLib.empty(value)) {
			return;
		}

		this.setCommentId(value.optString(ID));
		this.setSenderId(value.optString(SENDER_ID));
		this.setSenderNick(value.optString(SENDER_NICK));
		this.setContent(value.optString(CONTENT));
		this.setCreateTime(value.optLong(CREATE_TIME));
		
		JSONObject atUser = value.optJSONObject("at_user");
		// replyAt is set only when at_user is present, so on a new object a comment with no target
		// keeps replyAt null.
		if(!CommonLib.empty(atUser)){
			this.setReplyAt(atUser.optString("nickname"));
		}
		
		// The avatar is assigned only when the key exists; otherwise the previous value is left in
		// place.
		if (value.has(SENDER_AVATAR)) {
			this.setSenderAvatar(value.optString(SENDER_AVATAR));
		}
	}
}
