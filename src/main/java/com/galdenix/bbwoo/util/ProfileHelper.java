/*
 * Converts user profile data between three shapes: a server JSON object, a flat key-value map
 * stored in shared preferences under "profile", and Profile objects. It also turns stored numeric
 * codes into display text. initProfile(Map) reads the same flat keys that
 * saveProfileToSharedPreference writes (uid, countryid, public_photo_N and so on), so a key
 * renamed in one must be renamed in the other. getOverview fetches "base/refresh", rebuilds the
 * current user's Profile through initProfile(JSONObject) and posts EventBus events. heightList and
 * weightList are lazily built caches shared by every caller, with no synchronization.
 */
package com.galdenix.bbwoo.util;

import android.content.Context;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.SessionManager;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.data.MetaData;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.BadgeChangeEvent;
import com.galdenix.bbwoo.event.VipStatusChangeEvent;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.net.NetStatusManager;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileHelper {

    /**
     * Built once by getHeightList; getHeightFromIndex parses a cm value back out of an entry, so
     * an entry's position is its meaning.
     */
    private static List<String> heightList;
    /**
     * Built once by getWeightList; entry i is always (60 + i) + "lb", which getWeightFromIndex
     * relies on without reading the list.
     */
    private static List<String> weightList;

    /**
     * initialize Profile
     *
     * @param pf     Profile object that holds data to be initialized
     * @param detail User data (user's detail info)
     */
    public static void initProfile(Profile pf, Map<String, ?> detail) {
        // A null or empty map leaves pf untouched: nothing is cleared or defaulted. The casts
        // expect values of the types saveProfileToSharedPreference stores; a value of another type
        // throws ClassCastException.
        if (detail != null && detail.size() > 0) {
            pf.setId((String) detail.get("uid"));
            pf.setAboutMe((String) detail.get("about_me"));
            pf.setAboutMyMatch((String) detail.get("about_my_match"));
            pf.setBirthday((String) detail.get("birthday"));
            pf.setNickname((String) detail.get("nickname"));
            pf.setHeadImage((String) detail.get("headimg"));
            pf.setGender(CommonLib.getNumberSafe((Integer) detail.get("gender")));
            pf.setRelationship(CommonLib.getNumberSafe((Integer) detail.get("relationship_status")));
            pf.setEthnicity(CommonLib.getNumberSafe((Integer) detail.get("ethnicity")));
            pf.setBodyType(CommonLib.getNumberSafe((Integer) detail.get("body_type")));
            pf.setEyeColor(CommonLib.getNumberSafe((Integer) detail.get("eye_color")));
            pf.setHairColor(CommonLib.getNumberSafe((Integer) detail.get("hair_color")));
            pf.setOccupation(CommonLib.getNumberSafe((Integer) detail.get("occupation")));
            pf.setEducation(CommonLib.getNumberSafe((Integer) detail.get("education")));
            pf.setSmoking(CommonLib.getNumberSafe((Integer) detail.get("smoking")));
            pf.setDrinking(CommonLib.getNumberSafe((Integer) detail.get("drinking")));
            pf.setReligion(CommonLib.getNumberSafe((Integer) detail.get("religion")));
            pf.setHobby(CommonLib.getLongSafe((Long) detail.get("hobby")));
            pf.setHeight(CommonLib.getNumberSafe((Integer) detail.get("height")));
            pf.setWeight(CommonLib.getNumberSafe((Integer) detail.get("weight")));
            pf.setVipStatus(CommonLib.getNumberSafe((Integer) detail.get("vip_status")));
            // A missing verify_status becomes Profile.VERIFY_INIT rather than 0, so "never set"
            // stays distinct from a real status code.
            pf.setVerifyStatus(detail.get("verify_status") != null ? ((Integer) detail.get("verify_status")).intValue() : Profile.VERIFY_INIT);
            pf.setVerifyImage((String) detail.get("verify_img"));
            pf.setTestUser(CommonLib.getNumberSafe((Integer) detail.get("is_tester")) > 0);

            // A location node is set only when both its id and its name are non-empty; otherwise
            // pf keeps whatever node it had. A country's parent is "", and its iso is read
            // separately.
            if (!CommonLib.empty(detail.get("countryid")) && !CommonLib.empty(detail.get("countryname"))) {
                LocNode country = new LocNode((String) detail.get("countryid"), (String) detail.get("countryname"), "");
                country.iso = (String) detail.get("countryiso");
                pf.setCountry(country);
            }
            if (!CommonLib.empty(detail.get("stateid")) && !CommonLib.empty(detail.get("statename"))) {
                LocNode district = new LocNode((String) detail.get("stateid"), (String) detail.get("statename"), (String) detail.get("stateparent"));
                pf.setDistrict(district);
            }
            if (!CommonLib.empty(detail.get("cityid")) && !CommonLib.empty(detail.get("cityname"))) {
                LocNode city = new LocNode((String) detail.get("cityid"), (String) detail.get("cityname"), (String) detail.get("cityparent"));
                pf.setCity(city);
            }

            // The photo list is always replaced, even when no photo keys exist. Gaps are skipped:
            // if only public_photo_0 and public_photo_2 exist, the result is a two-item list.
            pf.setPublicPhotoList(new LinkedList<String>());
            for (int i = 0; i < Profile.MAX_PHOTO_NUM; i++) {
                if (detail.get("public_photo_" + i) != null) {
                    pf.addPublicPhoto((String) detail.get("public_photo_" + i));
                }
            }
        }
    }

    /**
     * initialize Profile
     *
     * @param pf     Profile object that holds data to be initialized
     * @param detail User data (user's detail info)
     */
    public static void initProfile(Profile pf, JSONObject detail) {
        // The id key is tried in a fixed order: uid, _id, user_id, then id. If none is present,
        // optString yields an empty id. Unlike the Map overload, a null detail is not checked and
        // fails here.
        if (detail.has("uid")) {
            pf.setId(detail.optString("uid"));
        } else if (detail.has("_id")) {
            pf.setId(detail.optString("_id"));
        } else if (detail.has("user_id")) {
            pf.setId(detail.optString("user_id"));
        } else {
            pf.setId(detail.optString("id"));
        }
        pf.setNickname(detail.optString("nickname"));
        // Missing or non-numeric attributes fall back to 0, which the rest of this class treats as
        // "not set".
        pf.setGender(detail.optInt("gender", 0));
        pf.setHeadImage(detail.optString("headimg"));
        pf.setBirthday(detail.optString("birthday"));
        pf.setHeight(detail.optInt("height", 0));
        pf.setWeight(detail.optInt("weight", 0));
        pf.setRelationship(detail.optInt("relationship_status", 0));
        pf.setBodyType(detail.optInt("body_type", 0));
        pf.setEyeColor(detail.optInt("eye_color", 0));
        pf.setHairColor(detail.optInt("hair_color", 0));
        pf.setEthnicity(detail.optInt("ethnicity", 0));
        pf.setOccupation(detail.optInt("occupation", 0));
        pf.setEducation(detail.optInt("education", 0));
        pf.setSmoking(detail.optInt("smoking", 0));
        pf.setDrinking(detail.optInt("drinking", 0));
        pf.setReligion(detail.optInt("religion", 0));
        pf.setHobby(detail.optLong("hobby", 0));
        pf.setAboutMe(detail.optString("about_me"));
        pf.setAboutMyMatch(detail.optString("about_my_match"));
        pf.setVipStatus(detail.optInt("vip_status", 0));
        pf.setVerifyStatus(detail.optInt("verify_status", Profile.VERIFY_INIT));
        pf.setVerifyImage(detail.optString("verify_img"));
        pf.setTestUser(detail.optInt("is_tester", 0) > 0);

        // Location comes as nested objects here, not flat keys. A country's parent is null, while
        // the Map overload uses "". A state's parent is its country_id, and a city's parent is its
        // state_id.
        JSONObject country = detail.optJSONObject("country");
        if (country != null) {
            LocNode cLoc = new LocNode(country.optString("id"), country.optString("name"), null);
            cLoc.iso = country.optString("iso");
            pf.setCountry(cLoc);
        }
        JSONObject state = detail.optJSONObject("state");
        if (state != null) {
            LocNode cLoc = new LocNode(state.optString("id"), state.optString("name"), state.optString("country_id"));
            pf.setDistrict(cLoc);
        }
        JSONObject city = detail.optJSONObject("city");
        if (city != null) {
            LocNode cLoc = new LocNode(city.optString("id"), city.optString("name"), city.optString("state_id"));
            pf.setCity(cLoc);
        }
        // Album entries are appended in array order, and their count is not limited to
        // Profile.MAX_PHOTO_NUM. A missing or empty common_album still leaves an empty, non-null
        // list.
        pf.setPublicPhotoList(new LinkedList<String>());
        JSONArray album = detail.optJSONArray("common_album");
        if (album != null && album.length() > 0) {
            for (int i = 0; i < album.length(); i++) {
                pf.addPublicPhoto(album.optString(i));
            }
        }
    }

    /**
     * Save profile data to the local storage.
     */
    public static void saveProfileToSharedPreference(Profile pf) {
        // Location fields are written as "" when the node is null. initProfile(Map) skips empty
        // ids and names, so a missing node round-trips as missing.
        Map<String, Object> profile = new HashMap<>();
        profile.put("uid", pf.getId());
        profile.put("nickname", pf.getNickname());
        profile.put("gender", pf.getGender());
        profile.put("birthday", pf.getBirthday());
        profile.put("headimg", pf.getHeadImage());
        profile.put("countryid", pf.getCountry() != null ? pf.getCountry().id : "");
        profile.put("countryname", pf.getCountry() != null ? pf.getCountry().name : "");
        profile.put("countryiso", pf.getCountry() != null ? pf.getCountry().iso : "");
        profile.put("stateid", pf.getDistrict() != null ? pf.getDistrict().id : "");
        profile.put("statename", pf.getDistrict() != null ? pf.getDistrict().name : "");
        profile.put("stateparent", pf.getDistrict() != null ? pf.getDistrict().parent : "");
        profile.put("cityid", pf.getCity() != null ? pf.getCity().id : "");
        profile.put("cityname", pf.getCity() != null ? pf.getCity().name : "");
        profile.put("cityparent", pf.getCity() != null ? pf.getCity().parent : "");
        profile.put("vip_status", pf.getVipStatus());
        profile.put("verify_status", pf.getVerifyStatus());
        profile.put("verify_img", pf.getVerifyImage());
        profile.put("is_tester", pf.isTestUser() ? 1 : 0);
        // Each numeric attribute, and the about texts, are written only when set (greater than 0
        // or non-empty), so 0 or empty leaves the key out of the map.
        if (pf.getHeight() > 0) {
            profile.put("height", pf.getHeight());
        }
        if (pf.getWeight() > 0) {
            profile.put("weight", pf.getWeight());
        }
        if (pf.getRelationship() > 0) {
            profile.put("relationship_status", pf.getRelationship());
        }
        if (pf.getBodyType() > 0) {
            profile.put("body_type", pf.getBodyType());
        }
        if (pf.getEyeColor() > 0) {
            profile.put("eye_color", pf.getEyeColor());
        }
        if (pf.getHairColor() > 0) {
            profile.put("hair_color", pf.getHairColor());
        }
        if (pf.getEthnicity() > 0) {
            profile.put("ethnicity", pf.getEthnicity());
        }
        if (pf.getOccupation() > 0) {
            profile.put("occupation", pf.getOccupation());
        }
        if (pf.getEducation() > 0) {
            profile.put("education", pf.getEducation());
        }
        if (pf.getSmoking() > 0) {
            profile.put("smoking", pf.getSmoking());
        }
        if (pf.getDrinking() > 0) {
            profile.put("drinking", pf.getDrinking());
        }
        if (pf.getReligion() > 0) {
            profile.put("religion", pf.getReligion());
        }
        if (pf.getHobby() > 0) {
            profile.put("hobby", pf.getHobby());
        }
        if (!CommonLib.empty(pf.getAboutMe())) {
            profile.put("about_me", pf.getAboutMe());
        }
        if (!CommonLib.empty(pf.getAboutMyMatch())) {
            profile.put("about_my_match", pf.getAboutMyMatch());
        }
        // Photos are written as public_photo_0 to public_photo_(n-1), in list order, which is the
        // order initProfile(Map) reads them back.
        for (int i = 0; i < pf.getPublicPhotoList().size(); i++) {
            profile.put("public_photo_" + i, pf.getPublicPhotoList().get(i));
        }
        BBWooApp.getSharedPrefUtil().savePreference("profile", profile);
    }

    /**
     * A null list is ignored. An empty list still removes the old photo keys and then writes none.
     */
    public static void savePublicPhotos(List<String> photoList) {
        if (photoList == null) {
            return;
        }
        // Every key starting with public_photo_ is removed through the iterator's remove, so the
        // key set can be changed while it is being walked.
        Map<String, ?> dMap = BBWooApp.getSharedPrefUtil().getData("profile");
        Set<String> keys = dMap.keySet();
        for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
            String key = i.next();
            if (key.startsWith("public_photo_")) {
                i.remove();
            }
        }
        // Each photo is written one key at a time through updatePreference, from index 0, so the
        // stored order matches photoList.
        for (int i = 0; i < photoList.size(); i++) {
            BBWooApp.getSharedPrefUtil().updatePreference("profile", "public_photo_" + i, photoList.get(i));
        }
    }

    /**
     * Each text getter here passes the stored code straight to Dictionary.getItem with its own
     * string-array resource; how a code maps to an array item is decided there.
     */
    public static String getSexualityText(int val) {
        return Dictionary.getItem(R.array.gender_option, val);
    }

    public static String getSimpleGenderFlag(int val) {
        return Dictionary.getItem(R.array.gender_option_simple, val);
    }

    public static String getRelationshipText(int val) {
        return Dictionary.getItem(R.array.relationship_status, val);
    }

    public static String getChildrenText(int val) {
        return Dictionary.getItem(R.array.has_children, val);
    }

    public static String getEthnicityText(int val) {
        return Dictionary.getItem(R.array.ethnicity_list, val);
    }

    public static String getOccupationText(int val) {
        return Dictionary.getItem(R.array.occupation_list, val);
    }

    public static String getEducationText(int val) {
        return Dictionary.getItem(R.array.education_list, val);
    }

    public static String getSmokingText(int val) {
        return Dictionary.getItem(R.array.smoking_list, val);
    }

    public static String getDrinkingText(int val) {
        return Dictionary.getItem(R.array.drinking_list, val);
    }

    public static String getBodyTypeText(int val) {
        return Dictionary.getItem(R.array.body_type, val);
    }

    public static String getEyeColorText(int val) {
        return Dictionary.getItem(R.array.eye_color, val);
    }

    public static String getHairColorText(int val) {
        return Dictionary.getItem(R.array.hair_color, val);
    }

    public static String getReligionText(int val) {
        return Dictionary.getItem(R.array.religion_list, val);
    }

    /**
     * Decodes a bitmask: bit 0 becomes hobby 1 and bit k-1 becomes hobby k, for as many bits as
     * hobby_list has items. Higher bits are ignored. Example: val 5 (binary 101) with at least 3
     * items gives [1, 3].
     */
    public static List<Integer> getHobbyList(long val) {
        List<Integer> hobbyList = new ArrayList<>();
        int len = BBWooApp.getContext().getResources().getStringArray(R.array.hobby_list).length;
        for (short i = 1; i <= len; i++) {
            long bit = val & 0x01;
            if (bit == 1) {
                hobbyList.add((int) i);
            }
            val = val >> 1;
        }
        return hobbyList;
    }

    /**
     * Sets bit number hobby for each entry through Math.pow(2, hobby) cast to long. Duplicates set
     * the same bit again. Example: {1, 3} gives 2 | 8 = 10. An empty collection gives 0.
     */
    public static long getHobbyValue(Collection<Integer> hobbies) {
        long value = 0;
        for (int hobby : hobbies) {
            long singleHobby = (long) Math.pow(2, hobby);
            value |= singleHobby;
        }
        return value;
    }

    /**
     * Decodes the mask with getHobbyList, then passes the resulting numbers to
     * Dictionary.getMultiItems for hobby_list.
     */
    public static String[] getHobbyStringArray(long val) {
        return Dictionary.getMultiItems(R.array.hobby_list, getHobbyList(val));
    }

    /**
     * Same decoding as getHobbyStringArray, but returns a List through
     * Dictionary.getMultiItemList.
     */
    public static List<String> getHobbyStringList(long val) {
        return Dictionary.getMultiItemList(R.array.hobby_list, getHobbyList(val));
    }

    /**
     * Gender text always comes first. Relationship is added only when greater than 0, and location
     * only when non-empty; each is preceded by the divider string padded with spaces. Example:
     * gender, divider, location when the relationship is 0. User is passed to the Profile overload
     * of getLocationDescription.
     */
    public static String getShortDescription(User user) {
        StringBuffer sb = new StringBuffer();
        sb.append(getSexualityText(user.getGender()));
        if (user.getRelationship() > 0) {
            sb.append(" ").append(BBWooApp.getContext().getResources().getString(R.string.divider)).append(" ");
            sb.append(ProfileHelper.getRelationshipText(user.getRelationship()));
        }
        String loc = getLocationDescription(user);
        if (!CommonLib.empty(loc)) {
            if (sb.length() > 0) {
                sb.append(" ").append(BBWooApp.getContext().getResources().getString(R.string.divider)).append(" ");
            }
            sb.append(loc);
        }
        return sb.toString();
    }

    public static String getLocationDescription(Profile profile) {
        return getLocationDescription(profile.getCountry(), profile.getDistrict(), profile.getCity());
    }

    /**
     * Only city and country are used. With a city named C and a country with name N and iso I, the
     * result is "C,I"; without a city it is "N"; with neither it is "".
     */
    public static String getLocationDescription(LocNode country, LocNode district, LocNode city) {
        StringBuffer sb = new StringBuffer();
        if (city != null) {
            sb.append(city.name);
        }
        if (country != null) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // after a city only the country ISO code is shown
            sb.append(sb.length() > 0 ? country.iso : country.name);
        }
        return sb.toString();
    }

    /**
     * Get simple location description for profile
     */
    public static String getSimpleLocation(Profile profile) {
        StringBuffer sb = new StringBuffer();
        if (!CommonLib.empty(profile)) {
            if (!CommonLib.empty(profile.getCity())) {
                sb.append(profile.getCity().name);
            } else if (!CommonLib.empty(profile.getDistrict())) {
                sb.append(profile.getDistrict().name);
            } else if (!CommonLib.empty(profile.getCountry())) {
                sb.append(profile.getCountry().name);
            }
        }
        return sb.toString();
    }

    /**
     * Builds 36 entries for 4 to 6 feet and 0 to 11 inches; 0 inches omits the inch part. An
     * entry's index is (feet - 4) * 12 + inches, so index 15 is 5' 3". Each entry ends with the cm
     * value in parentheses.
     */
    public static List<String> getHeightList() {
        if (heightList == null) {
            heightList = new ArrayList<>();
            for (int i = 4; i < 7; i++) {
                for (int j = 0; j < 12; j++) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(i).append("' ");
                    if (j > 0) {
                        sb.append(j).append("\" ");
                    }
                    sb.append("(").append(CommonLib.footInch2cm(i, j)).append("cm)");
                    heightList.add(sb.toString());
                }
            }
        }
        return heightList;
    }

    /**
     * Reads the text between the parentheses, minus its last two characters. An out-of-range index
     * or a failed parse is swallowed and gives 0.
     */
    public static int getHeightFromIndex(int index) {
        try {
            String height = getHeightList().get(index);
            int start = height.indexOf("(");
            int end = height.indexOf(")");
            // strip the trailing "cm" inside the parentheses
            return Integer.parseInt(height.substring(start + 1, end - 2));
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * If cm2inch yields 12, it is carried into the feet so the text never shows 12 inches. With
     * isShowCM, the cm shown is recomputed from the carried feet and inches, not taken from the cm
     * argument.
     */
    public static String getHeightItem(int cm, boolean isShowCM) {
        int foot = CommonLib.cm2foot(cm);
        int inch = CommonLib.cm2inch(cm);
        if (inch == 12) {
            foot++;
            inch = 0;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(foot).append("' ");
        if (inch > 0) {
            sb.append(inch).append("\"");
        }
        if (isShowCM) {
            sb.append(" (").append(CommonLib.footInch2cm(foot, inch)).append("cm)");
        }
        return sb.toString();
    }

    /**
     * A value of 0 or less is left out; the divider appears only when both parts are present.
     * Example: height 0 and weight 150 gives "150lb".
     */
    public static String getHeightWeightString(int height, int weight) {
        StringBuffer sb = new StringBuffer();
        if (height > 0) {
            sb.append(getHeightItem(height, false));
        }
        if (weight > 0) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(weight).append("lb");
        }
        return sb.toString();
    }

    /**
     * 380 entries, from 60lb to 439lb inclusive.
     */
    public static List<String> getWeightList() {
        if (weightList == null) {
            weightList = new ArrayList<>();
            for (int i = 60; i < 440; i++) {
                weightList.add(i + "lb");
            }
        }
        return weightList;
    }

    /**
     * No bounds check: any index maps to 60 + index, so index 0 gives 60 and index 379 gives 439.
     */
    public static int getWeightFromIndex(int index) {
        return 60 + index;
    }

    /**
     * A "/" after the first character selects TimeUtil.sdf; otherwise TimeUtil.stdSdf is used. A
     * null or unparsable birthday throws inside the try and gives 0. The age is the difference in
     * years, minus one when this year's birthday has not yet come: birth month 5 day 20 against
     * today's month 5 day 10 subtracts one.
     */
    public static int getAge(String birthday) {
        int result = 0;
        try {
            Date birthdayDate;
            if (birthday.indexOf("/") > 0) {
                birthdayDate = TimeUtil.sdf.parse(birthday);
            } else {
                birthdayDate = TimeUtil.stdSdf.parse(birthday);
            }
            Calendar currentCal = Calendar.getInstance();
            if (currentCal.before(birthdayDate)) {
                return 0;
            }
            int yearNow = currentCal.get(Calendar.YEAR);
            int monthNow = currentCal.get(Calendar.MONTH);
            int dayOfMonthNow = currentCal.get(Calendar.DAY_OF_MONTH);
            currentCal.setTime(birthdayDate);

            int yearBirth = currentCal.get(Calendar.YEAR);
            int monthBirth = currentCal.get(Calendar.MONTH);
            int dayOfMonthBirth = currentCal.get(Calendar.DAY_OF_MONTH);

            int age = yearNow - yearBirth;

            if (monthNow <= monthBirth) {
                if (monthNow == monthBirth) {
                    if (dayOfMonthNow < dayOfMonthBirth) {
                        age--;
                    }
                } else {
                    age--;
                }
            }
            result = age;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * An empty user gives "". Otherwise the result is the nickname, plus ", age" only when the age
     * is positive. The stored age is used first, and getAge on the birthday only when the stored
     * age is 0.
     */
    public static String getNickAndName(User user) {
        String text = "";
        if (CommonLib.empty(user)) {
            return text;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(user.getNickname());
        int age = user.getAge();
        if (age == 0) {
            age = getAge(user.getBirthday());
        }
        if (age > 0) {
            sb.append(", ").append(age);
        }
        text = sb.toString();
        return text;
    }

    /**
     * Get the basic display info list of the user
     *
     * @param profile Profile
     * @return List
     */
    public static List<MetaData> getBasicInfoList(Context context, Profile profile) {
        // The gender row always comes first. Every other row is added only when its code is
        // greater than 0, in this fixed order. The "height" row appears when either height or
        // weight is set, and its value is the combined string from getHeightWeightString.
        List<MetaData> list = new ArrayList<>();
        list.add(new MetaData(context.getResources().getString(R.string.gender), ProfileHelper.getSexualityText(profile.getGender())));
        if (profile.getHeight() > 0 || profile.getWeight() > 0) {
            list.add(new MetaData(context.getResources().getString(R.string.height), ProfileHelper.getHeightWeightString(profile.getHeight(), profile.getWeight())));
        }
        if (profile.getBodyType() > 0) {
            list.add(new MetaData(context.getResources().getString(R.string.body_type), ProfileHelper.getBodyTypeText(profile.getBodyType())));
        }
        if (profile.getEyeColor() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.eye_color), ProfileHelper.getEyeColorText(profile.getEyeColor())));
        if (profile.getHairColor() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.hair_color), ProfileHelper.getHairColorText(profile.getHairColor())));
        if (profile.getOccupation() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.occupation), ProfileHelper.getOccupationText(profile.getOccupation())));
        if (profile.getEducation() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.education), ProfileHelper.getEducationText(profile.getEducation())));
        if (profile.getEthnicity() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.ethnicity), ProfileHelper.getEthnicityText(profile.getEthnicity())));
        if (profile.getRelationship() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.relation_status), ProfileHelper.getRelationshipText(profile.getRelationship())));
        if (profile.getSmoking() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.smoking), ProfileHelper.getSmokingText(profile.getSmoking())));
        if (profile.getDrinking() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.drinking), ProfileHelper.getDrinkingText(profile.getDrinking())));
        if (profile.getReligion() > 0)
            list.add(new MetaData(context.getResources().getString(R.string.religion), ProfileHelper.getReligionText(profile.getReligion())));

        return list;
    }

    /**
     * Asynchronous: sends the current profile's uid and returns at once, and the callbacks run
     * later. onFail and onCancel do nothing, so a failed refresh leaves the held profile and badge
     * unchanged.
     */
    public static void getOverview() {
        RequestParams params = new RequestParams();
        params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        NetClient.getInstance().submitRequest("base/refresh", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject userJsonObj = jsonObject.optJSONObject("user");
                // A response without a "user" object changes nothing.
                if (!CommonLib.empty(userJsonObj)) {
                    Profile profile = new Profile();
                    initProfile(profile, userJsonObj);
                    // The profile and badge are stored before the VPN check, so they are updated
                    // even when that check logs the user out.
                    UserInfoHolder.getInstance().saveProfile(profile);

                    UserInfoHolder.getInstance().getBadge().initData(userJsonObj.optJSONObject("badge"));

                    // With an active VPN and a non-empty session, a user who is not a tester is
                    // logged out. The return skips the purchase check, every event post and the
                    // settings update.
                    if (NetStatusManager.isVPNActive(BBWooApp.getContext()) && !CommonLib.empty(SessionManager.getSessionId()) && !profile.isTestUser()) {
                        BBWooApp.getAuthStatusManager().forceLogoutForVPN();
                        return;
                    }

                    // checkPurchaseStatus posts a VipStatusChangeEvent from its callback, and
                    // another is posted unconditionally below, so subscribers can receive more
                    // than one per refresh.
                    BBWooApp.getBillingHelper().checkPurchaseStatus(() -> {
                        EventBus.getDefault().post(new VipStatusChangeEvent());
                    });
                    EventBus.getDefault().post(new BadgeChangeEvent());

                    // Notification settings are updated after the badge event is posted but before
                    // the final VIP event.
                    UserInfoHolder.getInstance().getNotificationSettings().initData(userJsonObj.optJSONObject("setting"));

                    EventBus.getDefault().post(new VipStatusChangeEvent());
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
