/*
 * Keeps one process-wide copy of the signed-in user's state and backs most of it with shared
 * preferences. Profile, notification settings and search filters are loaded lazily from preference
 * groups on first read and then cached in fields. Daily match-play counts, profile-completion
 * marks, and matched-user and history marks are read and written straight through the preference
 * store on each call. The blocked list must be filled by initBlockedList before it is queried,
 * while the followed list and matcher set live only in memory. Per-user keys join a preference
 * name or date with the profile id, so a profile must be loaded before the filter and match-play
 * methods run.
 */
package com.galdenix.bbwoo;

import com.galdenix.bbwoo.data.Badge;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.data.FilterOptions;
import com.galdenix.bbwoo.data.NotificationSetting;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.TimeUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * class holds user info
 */
public class UserInfoHolder {
    /**
     * Lazily created by getInstance and then shared by every caller.
     */
    private static UserInfoHolder instance = null;

    private Profile profile;
    private Badge badge;
    private Map<String, FilterOptions> filterMap = new HashMap<>();
    private NotificationSetting notificationSetting;
    private HashSet<String> blockedList;

    private boolean isHoldOnline = false;

    private HashSet<Contact> matcherList = new HashSet<>();

    private HashSet<String> followedList = new HashSet<>();

    public static UserInfoHolder getInstance() {
        if (instance == null) {
            instance = new UserInfoHolder();
        }
        return instance;
    }

    /**
     * Replaces the cached profile and hands it to ProfileHelper for saving in shared preferences.
     */
    public void saveProfile(Profile profile) {
        this.profile = profile;
        ProfileHelper.saveProfileToSharedPreference(profile);
    }

    public Profile getProfile() {
        // Only a read that finds the field null builds a Profile from the "profile" preference
        // group; later calls return the same object.
        if (this.profile == null) {
            this.profile = new Profile();
            Map<String, ?> profileData = BBWooApp.getSharedPrefUtil().getData("profile");
            ProfileHelper.initProfile(this.profile, profileData);
        }
        return this.profile;
    }

    public Badge getBadge() {
        if (this.badge == null) {
            this.badge = new Badge();
        }
        return this.badge;
    }

    public NotificationSetting getNotificationSettings() {

        // Rebuilt from the "notification_setting" group whenever CommonLib.empty judges the cached
        // object empty, not only when it is null.
        if (CommonLib.empty(notificationSetting)) {
            notificationSetting = new NotificationSetting();
            Map<String, ?> data = BBWooApp.getSharedPrefUtil().getData("notification_setting");
            notificationSetting.initData(data);
        }

        return notificationSetting;
    }

    /**
     * Warms the filter cache for the four known preference names; the returned options are
     * discarded.
     */
    public void getSearchFilters() {
        getSearchFilter("search_preference");
        getSearchFilter("last_login_preference");
        getSearchFilter("newbie_preference");
        getSearchFilter("nearby_preference");
    }

    /**
     * Gets search filter set in settings
     *
     * @return search filter
     */
    public FilterOptions getSearchFilter(String spType) {

        // Keys are per user, e.g. spType "nearby_preference" with profile id 42 gives
        // "nearby_preference-42"; this reads the profile field directly, so a profile must already
        // be loaded.
        String key = spType + "-" + profile.getId();

        // Each key is read from preferences once; later calls return the cached object, so changes
        // must go through setSearchFilter to reach storage.
        if (!filterMap.containsKey(key)) {
            FilterOptions filterOptions = new FilterOptions();
            filterOptions.initData(BBWooApp.getSharedPrefUtil().getData(key));

            filterMap.put(key, filterOptions);
        }
        FilterOptions filterOptions = filterMap.get(key);

        //reset vip filter data if user is not VIP
        if (!profile.isVip() && filterOptions != null) {
            filterOptions.clearForNoVip();
        }
        return filterOptions;
    }

    public void setSearchFilter(String spType, FilterOptions filterOptions) {

        String key = spType + "-" + profile.getId();
        // Updates the cache and persists the map form under the same per-user key that
        // getSearchFilter reads.
        filterMap.put(key, filterOptions);

        BBWooApp.getSharedPrefUtil().savePreference(key, filterOptions.toMap());
    }


    public boolean isMatchPlayDayLimit() {

        // The counter key is the profile id plus today's formatted date, so each day uses a new
        // counter entry.
        String today = TimeUtil.stdSdf.format(new Date());
        int count = BBWooApp.getSharedPrefUtil().getIntData("match_play_limit", profile.getId() + today);

        boolean isLimit = false;

        // VIP users are never limited. For example, 120 rounds today reaches the base limit of
        // 100, but not the limit of 150 that applies once isProfileCompleteDone reports completion
        // today.
        if (!profile.isVip()) {
            // a completed profile earns 50 extra rounds per day
            int limit = isProfileCompleteDone() ? (100 + 50) : 100;
            if (count >= limit) {
                isLimit = true;
            }
        }

        return isLimit;
    }

    public void addMatchPlayRoundCount() {
        String today = TimeUtil.stdSdf.format(new Date());
        int count = BBWooApp.getSharedPrefUtil().getIntData("match_play_limit", profile.getId() + today);

        // Read, increment and write on the same daily key that isMatchPlayDayLimit checks.
        count++;
        BBWooApp.getSharedPrefUtil().updatePreference("match_play_limit", profile.getId() + today, count);

    }

    public int getMatchPlayCountDown() {
        String today = TimeUtil.stdSdf.format(new Date());
        int count = BBWooApp.getSharedPrefUtil().getIntData("match_play_limit", profile.getId() + today);

        // Subtracts from the base of 100: 30 rounds played gives 70, and 120 rounds gives -20.
        count = 100 - count;
        return count;
    }

    public HashSet<Contact> getMatcherList() {
        return matcherList;
    }

    /**
     * Builds a temporary Contact and relies on its equals and hashCode to find a match in the set.
     */
    public boolean isMatchedUser(String uid, String nickname) {
        return matcherList.contains(new Contact(uid, nickname));
    }

    public String isMessageHistoryLoad(String uid) {
        return BBWooApp.getSharedPrefUtil().getStringData("history_mark", uid);
    }

    public boolean isCachedMatchUser(String uid) {
        // A user counts as cached only when the int stored under their uid is exactly 1, as
        // written by cacheMatchUser.
        return 1 == BBWooApp.getSharedPrefUtil().getIntData("match_users", uid);
    }

    public void cacheMatchUser(String uid){
        BBWooApp.getSharedPrefUtil().updatePreference("match_users", uid, 1);
    }

    public void setProfileCompleteShowed() {
        // Stores the current time in milliseconds; isProfileCompleteShowed compares it by calendar
        // date.
        BBWooApp.getSharedPrefUtil().updatePreference("profile_completion", "date", System.currentTimeMillis());
    }

    public boolean isProfileCompleteShowed() {
        long saved = BBWooApp.getSharedPrefUtil().getLongData("profile_completion", "date");
        Date showedDate = new Date(saved);
        Date today = new Date();

        // True only if the stored time falls on today's date, so the prompt counts as shown for
        // one day at a time.
        return TimeUtil.isSameDate(today, showedDate);
    }

    public void setProfileCompleteDone() {
        String today = TimeUtil.stdSdf.format(new Date());
        // Stores a formatted date string rather than a timestamp; isProfileCompleteDone matches it
        // by string equality, so the mark lasts until the date changes.
        BBWooApp.getSharedPrefUtil().updatePreference("profile_completion", "done_time", today);
    }

    public boolean isProfileCompleteDone() {
        String saved = BBWooApp.getSharedPrefUtil().getStringData("profile_completion", "done_time");
        String today = TimeUtil.stdSdf.format(new Date());

        return today.equals(saved);
    }

    public void initBlockedList(){
        if (blockedList==null){
            blockedList = new HashSet<>();
        }

        // The keys of the "blocked" group are the uids; they are merged into the set without
        // removing existing entries, and isBlockedUser and addBlockedUser need this to have run
        // first because the set starts null.
        Map<String, ?> datas = BBWooApp.getSharedPrefUtil().getData("blocked");
        blockedList.addAll(datas.keySet());
    }

    public boolean isBlockedUser(String uid){
        return blockedList.contains(uid);
    }

    public void addBlockedUser(String uid){

        // HashSet.add returns false for a uid already present, which skips rewriting the same
        // preference entry.
        boolean success = blockedList.add(uid);
        if (success){
            BBWooApp.getSharedPrefUtil().updatePreference("blocked", uid, "true");
        }
    }

    public void addFollowedUser(String uid){
        // Followed uids are kept only in memory and are not written to preferences.
        followedList.add(uid);
    }

    public void removeFollowedUser(String uid){
        followedList.remove(uid);
    }

    public boolean isFollowedUser(String uid){
        return followedList.contains(uid);
    }

    public boolean isHoldOnline() {
        return isHoldOnline;
    }

    public void setHoldOnline(boolean holdOnline) {
        isHoldOnline = holdOnline;
    }

    public void clear(){
        // Empties the cached objects in place rather than dropping them, and leaves the blocked
        // and followed sets untouched; the badge and notification settings must already have been
        // created.
        profile.clear();
        badge.clear();
        matcherList.clear();
        filterMap.clear();
        notificationSetting.clear();
    }
}
