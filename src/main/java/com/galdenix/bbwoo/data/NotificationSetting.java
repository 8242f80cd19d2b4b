/*
 * Keeps three notification flags, all true by default, and loads them either from a map of string
 * values or from a server JSON object. The JSON path also writes each flag into the
 * notification_setting preference. It uses the same keys the map path reads, and the strings true
 * or false that the map path accepts.
 */
package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.Map;

import org.json.JSONObject;

public class NotificationSetting {
    public static final String NEW_MATCH_NOTIFICATION = "match";
    
    public static final String NEW_MESSAGE_NOTIFICATION = "message";
    
    public static final String NEW_TOPIC_NOTIFICATION = "moment";
    
    private boolean isNewMatchNotification = true;
    
    private boolean isNewMessageNotification = true;
    
    private boolean isNewTopicNotification = true;
    
    public NotificationSetting() {
    
    }
    
    public void setNewMatchNotification(boolean isNewMatch) {
        isNewMatchNotification = isNewMatch;
    }
    
    public boolean isNewMatchNotification() {
        return isNewMatchNotification;
    }
    
    public void setNewMessageNotification(boolean isNewMessage) {
        isNewMessageNotification = isNewMessage;
    }
    
    public boolean isNewMessageNotification() {
        return isNewMessageNotification;
    }
    
    public void setNewTopicNotification(boolean isNewTopic) {
        this.isNewTopicNotification = isNewTopic;
    }
    
    public boolean isNewTopicNotification() {
        return isNewTopicNotification;
    }
    
    public void initData(Map<String, ?> value) {
        if (value != null && value.size() > 0) {
            // Only the exact string true enables a flag; a missing key, the string false or a
            // Boolean object gives false. A null or empty map keeps the current values.
            this.setNewMatchNotification("true".equals(value.get(NEW_MATCH_NOTIFICATION)));
            this.setNewMessageNotification("true".equals(value.get(NEW_MESSAGE_NOTIFICATION)));
            this.setNewTopicNotification("true".equals(value.get(NEW_TOPIC_NOTIFICATION)));
        }
    }
    
    public void initData(JSONObject value) {
        if (CommonLib.empty(value)) {
            return;
        }

        // Each flag is true only when its value is exactly 1, so 2 or a missing key gives false.
        // The setter must run before the preference write, because the write reads the field.
        this.setNewMatchNotification(1 == value.optInt(NEW_MATCH_NOTIFICATION, 0));
        BBWooApp.getSharedPrefUtil().updatePreference("notification_setting", NEW_MATCH_NOTIFICATION, isNewMatchNotification ? "true" : "false");
        this.setNewMessageNotification(1 == value.optInt(NEW_MESSAGE_NOTIFICATION, 0));
        BBWooApp.getSharedPrefUtil().updatePreference("notification_setting", NEW_MESSAGE_NOTIFICATION, isNewMessageNotification ? "true" : "false");
        this.setNewTopicNotification(1 == value.optInt(NEW_TOPIC_NOTIFICATION, 0));
        BBWooApp.getSharedPrefUtil().updatePreference("notification_setting", NEW_TOPIC_NOTIFICATION, isNewTopicNotification ? "true" : "false");
    }
    
    /**
     * Turns every flag off, unlike the constructor defaults, and writes nothing to preferences.
     */
    public void clear(){
        this.isNewMatchNotification = false;
        this.isNewMessageNotification = false;
        this.isNewTopicNotification = false;
    }
}
