/*
 * Holds one event parsed from a JSON object: its content, a formatted time and who caused it.
 * fromJSON builds each instance. It takes the sender's id, name and head image from a nested user
 * object when present, and otherwise only the id from the top-level by key.
 */
package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.TimeUtil;

import org.json.JSONObject;

public class Event {
	public static final String BY = "by";
	public static final String ADD_TIME = "add_time";
	public static final String CONTENT = "content";
	private String content;
	private String time;
	private String fromId;
	private String fromHeadImage;
	private String fromUsername;
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String datetime) {
		this.time = datetime;
	}
	public String getFromId() {
		return fromId;
	}
	public void setFromId(String fromId) {
		this.fromId = fromId;
	}
	public String getFromHeadImage() {
		return fromHeadImage;
	}
	public void setFromHeadImage(String fromHeadImage) {
		this.fromHeadImage = fromHeadImage;
	}
	public String getFromUsername() {
		return fromUsername;
	}
	public void setFromUsername(String fromUsername) {
		this.fromUsername = fromUsername;
	}
	
	public static Event fromJSON(JSONObject obj){
		Event e = new Event();
		// When CommonLib.empty reports the object empty, the returned Event keeps every field
		// null.
		if(!CommonLib.empty(obj)){
			// add_time is multiplied by 1000, turning seconds into milliseconds; a missing key
			// gives optLong's 0 before formatting.
			e.setTime(TimeUtil.fromTimestamp(obj.optLong(ADD_TIME)*1000,TimeUtil.stdPartSdf));
			e.setContent(obj.optString(CONTENT));
			JSONObject uObj = obj.optJSONObject("user");
			if(!CommonLib.empty(uObj)){
				e.setFromId(uObj.optString("_id"));
				e.setFromUsername(uObj.optString("nickname"));
				e.setFromHeadImage(uObj.optString("headimg"));
			} else {
				e.setFromId(obj.optString(BY));
			}
		}
		return e;
	}
}
