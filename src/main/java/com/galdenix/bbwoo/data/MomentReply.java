/*
 * Extends a moment comment with the moment it replies to. After the base fields are read, it adds
 * the moment id, the moment text and a main image id from a nested moment object.
 */
package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.util.CommonLib;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentReply extends MomentComment {
	
	private String momentId;
	private String momentContent;
	private String mainImage;

	public String getMomentId() {
		return momentId;
	}

	public void setMomentId(String momentId) {
		this.momentId = momentId;
	}
	
	public String getMainImage() {
		return mainImage;
	}

	public void setMainImage(String mainImage) {
		this.mainImage = mainImage;
	}

	public String getMomentContent() {
		return momentContent;
	}

	public void setMomentContent(String momentContent) {
		this.momentContent = momentContent;
	}

	@Override
	public void initData(JSONObject value) {
		super.initData(value);
		if (CommonLib.empty(value)) {
			return;
		}

		this.setMomentId(value.optString("moment_id"));
		// Replaces the create_time set by the base class with date. optLong gives 0 when date is
		// missing, so the time becomes 0 in that case.
		this.setCreateTime(value.optLong("date"));
		
		JSONObject moment = value.optJSONObject("moment");
		// Without a moment object, its text and main image stay unset.
		if (moment == null) {
			return;
		}
		this.setMomentContent(moment.optString("text"));
		
		JSONArray momentImage = moment.optJSONArray("photo");
		if(!CommonLib.empty(momentImage) && momentImage.length() > 0){
			// Every photo with order_id 1 sets the main image. With several such photos the last
			// one wins, and with none it stays null.
			for(int i = 0; i < momentImage.length(); i++){
				JSONObject temp = momentImage.optJSONObject(i);
				if(CommonLib.empty(temp)){
					continue;
				}
				
				// the photo with order 1 is used as the main image
				if(1 == temp.optInt("order_id")){
					this.setMainImage(temp.optString("photo_id"));
				}
			}
		}
	}

}
