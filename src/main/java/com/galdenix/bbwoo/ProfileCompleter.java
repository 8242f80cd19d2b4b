/*
 * Builds a queue of profile questions for attributes the current profile leaves unset, where a
 * value of 0 counts as unset. init fills the queue once, in a fixed order from body type to
 * religion. Callers then peek with getNextIncompleteItem and drop answered entries with
 * removeCompletedItem until hasIncompleteItem returns false. Each item pairs a property name with
 * a question string and an options array resource.
 */
package com.galdenix.bbwoo;

import com.galdenix.bbwoo.data.Profile;

import java.util.LinkedList;

public class ProfileCompleter {

    /**
     * Static, so every ProfileCompleter instance shares this list, while isReady belongs to each
     * instance.
     */
    public static LinkedList<ProfileItem> incompleteItems = new LinkedList<>();
    /**
     * Once true, init returns at once and does not rebuild the queue, even if the profile later
     * changes; nothing here resets it.
     */
    private boolean isReady = false;

    public void init() {
        if (isReady) {
            return;
        }
        Profile profile = UserInfoHolder.getInstance().getProfile();
        // Cleared before refilling, so entries never double up; e.g. a profile with only eye color
        // and smoking at 0 yields [eye_color, smoking].
        incompleteItems.clear();
        if (profile.getBodyType() == 0) {
            incompleteItems.add(new ProfileItem("body_type", R.string.what_is_body_type, R.array.body_type));
        }
        if (profile.getEyeColor() == 0) {
            incompleteItems.add(new ProfileItem("eye_color", R.string.what_is_eye_color, R.array.eye_color));
        }
        if (profile.getHairColor() == 0) {
            incompleteItems.add(new ProfileItem("hair_color", R.string.what_is_hair_color, R.array.hair_color));
        }
        if (profile.getEducation() == 0) {
            incompleteItems.add(new ProfileItem("education", R.string.what_is_education, R.array.education_list));
        }
        if (profile.getEthnicity() == 0) {
            incompleteItems.add(new ProfileItem("ethnicity", R.string.what_is_ethnicity, R.array.ethnicity_list));
        }
        if (profile.getRelationship() == 0) {
            incompleteItems.add(new ProfileItem("relationship_status", R.string.what_relationship_looking_for, R.array.relationship_status));
        }
        if (profile.getSmoking() == 0) {
            incompleteItems.add(new ProfileItem("smoking", R.string.are_you_smoking, R.array.smoking_list));
        }
        if (profile.getDrinking() == 0) {
            incompleteItems.add(new ProfileItem("drinking", R.string.are_you_drinking, R.array.drinking_list));
        }
        if (profile.getReligion() == 0) {
            incompleteItems.add(new ProfileItem("religion", R.string.what_is_religion, R.array.religion_list));
        }
        isReady = true;
    }

    public boolean hasIncompleteItem() {
        return incompleteItems.size() > 0;
    }

    public ProfileItem getNextIncompleteItem() {
        if (incompleteItems.size() > 0) {
            // Peeks without removing, so the same item comes back until removeCompletedItem is
            // called with it; null on an empty queue.
            return incompleteItems.get(0);
        }
        return null;
    }

    public void removeCompletedItem(ProfileItem item) {
        // ProfileItem does not override equals, so removal matches by reference; the object must
        // be the one taken from this queue.
        incompleteItems.remove(item);
    }

    /**
     * Inner, non-static class, so each item keeps a reference to its enclosing completer.
     */
    public class ProfileItem {
        public String propName;
        public int itemNameRes;
        public int optionArrayResId;

        public ProfileItem(String propName, int itemNameRes, int optionArrayResId) {
            this.propName = propName;
            this.itemNameRes = itemNameRes;
            this.optionArrayResId = optionArrayResId;
        }
    }
}
