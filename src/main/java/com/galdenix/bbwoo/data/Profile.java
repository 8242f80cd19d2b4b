/*
 * Holds a user's profile fields, account flags and public photo ids, with helpers to copy, reset
 * and compare them. Gender, verification state and most descriptive attributes are stored as
 * integer codes, while country, district and city are LocNode references. clone builds a separate
 * Profile through the setters. clear resets the descriptive attributes. isChanged compares this
 * profile with another field by field to tell whether their data differs.
 */
package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.util.CommonLib;

import java.io.Serializable;
import java.util.LinkedList;

public class Profile implements Serializable {
	/**
	 * Fixed serialization id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 223928227516L;
	/**
	 * setAboutMe and addPublicPhoto do not check MAX_ABOUT_CHAR_COUNT or MAX_PHOTO_NUM, so callers
	 * must apply these limits themselves.
	 */
	public static final int MAX_ABOUT_CHAR_COUNT = 200;

	public static final int GENDER_MAN = 1;
	public static final int GENDER_WOMAN = 2;

	/**
	 * Key names for profile fields; Moment reads VERIFY_STATUS and GENDER through these constants.
	 */
	public static final String ID = "uid";
	public static final String NICKNAME = "nickname";
	public static final String BIRTHDAY = "birthday";
	public static final String COUNTRY = "country";
	public static final String DISTRICT = "state";
	public static final String CITY = "city";
	public static final String GENDER = "gender";

	public static final String HEIGHT = "height";
	public static final String WEIGHT = "weight";
	public static final String ETHNICITY = "ethnicity";
	public static final String OCCUPATION = "occupation";
	public static final String EDUCATION = "education";
	public static final String HAIR_COLOR = "hair_color";
	public static final String EYE_COLOR = "eye_color";
	public static final String BODY_TYPE = "body_type";
	public static final String RELIGION = "religion";
	public static final String HOBBY = "hobby";
	public static final String RELATIONSHIP = "relationship_status";
	public static final String SMOKING = "smoking";
	public static final String DRINKING = "drinking";
	public static final String ABOUT_ME = "about_me";
	public static final String ABOUT_MY_MATCH = "about_my_match";
	public static final String AREA = "area_1";

	public static final String TEST_USER = "is_tester";
	public static final String VIP_STATUS = "vip_status";
	
	public static final String IMAGE_MAIN = "headimg";
	public static final String VERIFY_IMAGE = "verify_img";
	public static final String VERIFY_STATUS = "verify_status";

	/**
	 * Verification states: only VERIFY_SUCCESS makes isVerified true, and new profiles start at
	 * VERIFY_INIT.
	 */
	public final static int VERIFY_INIT = 1;
	public final static int VERIFY_PENDING = 2;
	public final static int VERIFY_FAILED = 3; // verification failed.
	public final static int VERIFY_SUCCESS = 4; // verification success.
	
	public static final int MAX_PHOTO_NUM = 6;
	public final static String PRIVATE_PHOTO_PREFIX = "private_photo_";
	public static final String PUBLIC_PHOTO_PREFIX = "public_photo_";

	/**
	 * id starts as the string 0 and nickname as empty. This lets isChanged call nickname.equals
	 * directly, as long as setNickname(null) has not been used.
	 */
	private String id = "0";
	private String nickname = "";
	private String birthday;
	private LocNode country;
	private LocNode district;
	private LocNode city;
	private int gender;

	private int height;
	private int weight;
	private int relationship;
	private int ethnicity;
	private int occupation;
	private int education;
	private int hairColor;
	private int eyeColor;
	private int bodyType;
	private int religion;
	/**
	 * hobby is held as a long, and isChanged compares it as one whole value.
	 */
	private long hobby;
	private int smoking;
	private int drinking;
	private String aboutMe = "";
	private String aboutMyMatch = "";

	private boolean isTestUser = false;
	private int vipStatus = 0;
	private int verifyStatus = VERIFY_INIT;

	/**
	 * headImage is public, so it can also be written directly without going through setHeadImage.
	 */
	public String headImage;
	private String verifyImage;

	/**
	 * Public photo ids in insertion order; addPublicPhoto keeps them free of duplicates.
	 */
	private LinkedList<String> publicPhotoList = new LinkedList<String>();
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public LocNode getCountry() {
		return country;
	}

	public void setCountry(LocNode country) {
		this.country = country;
	}

	public LocNode getDistrict() {
		return district;
	}

	public void setDistrict(LocNode district) {
		this.district = district;
	}

	public LocNode getCity() {
		return city;
	}

	public void setCity(LocNode city) {
		this.city = city;
	}

	public int getGender() {
		return this.gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}
	
	public boolean isFemale() {
		// True for GENDER_WOMAN and also for the code 4. Every other value gives false, including
		// 0 for an unset gender.
		return Profile.GENDER_WOMAN == this.gender || 
				4 == this.gender;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setRelationship(int relationship) {
		this.relationship = relationship;
	}

	public int getRelationship() {
		return relationship;
	}

	public int getEthnicity() {
		return ethnicity;
	}

	public void setEthnicity(int ethnicity) {
		this.ethnicity = ethnicity;
	}

	public int getOccupation() {
		return occupation;
	}

	public void setOccupation(int occupation) {
		this.occupation = occupation;
	}

	public int getEducation() {
		return education;
	}

	public void setEducation(int education) {
		this.education = education;
	}

	public int getSmoking() {
		return smoking;
	}

	public void setSmoking(int smoking) {
		this.smoking = smoking;
	}

	public int getDrinking() {
		return drinking;
	}

	public void setDrinking(int drinking) {
		this.drinking = drinking;
	}

	public int getBodyType() {
		return bodyType;
	}

	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}

	public int getEyeColor() {
		return eyeColor;
	}

	public void setEyeColor(int eyeColor) {
		this.eyeColor = eyeColor;
	}

	public int getHairColor() {
		return hairColor;
	}

	public void setHairColor(int hairColor) {
		this.hairColor = hairColor;
	}

	public int getReligion() {
		return religion;
	}

	public void setReligion(int religion) {
		this.religion = religion;
	}

	public long getHobby() {
		return hobby;
	}

	public void setHobby(long hobby) {
		this.hobby = hobby;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public void setAboutMyMatch(String aboutMyMatch) {
		this.aboutMyMatch = aboutMyMatch;
	}

	public String getAboutMyMatch() {
		return aboutMyMatch;
	}

	public boolean isTestUser() {
		return this.isTestUser;
	}

	public void setTestUser(boolean isTestUser) {
		this.isTestUser = isTestUser;
	}

	public int getVipStatus() {
		return this.vipStatus;
	}
	
	public boolean isVip(){
		// Any positive vipStatus counts as VIP; 0 and negative values do not.
		return this.vipStatus > 0;
	}

	public void setVipStatus(int vipStatus) {
		this.vipStatus = vipStatus;
	}

	public int getVerifyStatus() {
		return this.verifyStatus;
	}

	/**
	 * Accepts any int. Values other than the VERIFY_ constants are stored as given and make
	 * isVerified false.
	 */
	public void setVerifyStatus(int status) {
		this.verifyStatus = status;
	}
	
	public boolean isVerified() {
		return this.verifyStatus == Profile.VERIFY_SUCCESS;
	}
	
	public void setVerifyImage(String photoId) {
		this.verifyImage = photoId;
	}

	public String getVerifyImage() {
		return this.verifyImage;
	}

	public String getHeadImage() {
		return this.headImage;
	}

	public void setHeadImage(String image) {
		this.headImage = image;
	}

	public LinkedList<String> getPublicPhotoList() {
		// Recreates the list when the field is null, so callers never get null. getPublicPhoto and
		// addPublicPhoto read the field directly and rely on it being non-null.
		if (this.publicPhotoList == null) {
			this.publicPhotoList = new LinkedList<String>();
		}
		
		return this.publicPhotoList;
	}
	
	public void setPublicPhotoList(LinkedList<String> publicPhoto) {
		this.publicPhotoList = publicPhoto;
	}
	
	public String getPublicPhoto(int index){
		// Out-of-range indexes return null instead of throwing; with three photos, index 3 or -1
		// gives null.
		if(index < 0 || index >= this.publicPhotoList.size()){
			return null;
		}
		
		return this.publicPhotoList.get(index);
	}
	
	public void addPublicPhoto(String photoId){
		// contains compares by equals, so adding an id that is already present leaves the list
		// unchanged.
		if(!this.publicPhotoList.contains(photoId)){
			this.publicPhotoList.add(photoId);
		}
	}

	@Override
	public Profile clone() {
		Profile profile = new Profile();
		profile.setHeadImage(this.headImage);
		profile.setBodyType(this.bodyType);
		profile.setEyeColor(this.eyeColor);
		profile.setHairColor(this.hairColor);
		profile.setEthnicity(this.ethnicity);
		profile.setOccupation(this.occupation);
		profile.setEducation(this.education);

		profile.setSmoking(this.smoking);
		profile.setDrinking(this.drinking);
		profile.setRelationship(this.relationship);

		profile.setGender(this.gender);
		profile.setAboutMe(this.aboutMe);
		profile.setAboutMyMatch(this.aboutMyMatch);
		profile.setBirthday(this.birthday);
		profile.setHeight(this.height);
		profile.setWeight(this.weight);
		profile.setHobby(this.hobby);
		profile.setReligion(this.religion);

		profile.setId(this.id);
		profile.setNickname(this.nickname);
		// LinkedList.clone makes a shallow copy: a new list that holds the same id strings.
		profile.setPublicPhotoList((LinkedList<String>)this.publicPhotoList.clone());
		
		profile.setVipStatus(this.vipStatus);
		
		profile.setCountry(this.country);
		profile.setDistrict(this.district);
		profile.setCity(this.city);
		
		profile.setVerifyStatus(this.verifyStatus);
		profile.setVerifyImage(this.verifyImage);
		profile.setTestUser(this.isTestUser);

		return profile;
	}

	/**
	 * Resets the descriptive attributes to 0, the two texts to empty and the locations to null. It
	 * keeps id, nickname, birthday, gender, photos, head image and the VIP, verification and
	 * tester data.
	 */
	public void clear() {
		this.setHeight(0);
		this.setWeight(0);
		this.setEthnicity(0);
		this.setHobby(0);
		this.setBodyType(0);
		this.setEyeColor(0);
		this.setHairColor(0);
		this.setOccupation(0);
		this.setEducation(0);
		this.setSmoking(0);
		this.setDrinking(0);
		this.setRelationship(0);
		this.setReligion(0);
		this.setAboutMe("");
		this.setAboutMyMatch("");
		this.setCountry(null);
		this.setDistrict(null);
		this.setCity(null);
	}

	/**
	 * Returns true when any compared field differs, and false for a null argument. It does not
	 * compare head image, photos, VIP, verification or the tester flag.
	 */
	public boolean isChanged(Profile profile) {

		if (null == profile) {
			return false;
		}

		// Each step short-circuits, so once one difference is found the later comparisons are
		// skipped. Object fields go through CommonLib.isObjectEquals and primitive fields through
		// !=.
		boolean isChanged = !this.nickname.equals(profile.getNickname());
		isChanged = isChanged
				|| !CommonLib.isObjectEquals(this.birthday, profile.getBirthday());
		isChanged = isChanged || this.gender != profile.getGender();
		isChanged = isChanged
				|| !CommonLib.isObjectEquals(this.country, profile.getCountry());
		isChanged = isChanged
				|| !CommonLib.isObjectEquals(this.district, profile.getDistrict());
		isChanged = isChanged
				|| !CommonLib.isObjectEquals(this.city, profile.getCity());
		isChanged = isChanged
				|| !CommonLib.isObjectEquals(this.aboutMe, profile.getAboutMe());
		isChanged = isChanged
				|| !CommonLib.isObjectEquals(this.aboutMyMatch, profile.getAboutMyMatch());
		isChanged = isChanged || this.height != profile.getHeight();
		isChanged = isChanged || this.weight != profile.getWeight();
		isChanged = isChanged || this.bodyType != profile.getBodyType();
		isChanged = isChanged || this.eyeColor != profile.getEyeColor();
		isChanged = isChanged || this.hairColor != profile.getHairColor();
		isChanged = isChanged || this.occupation != profile.getOccupation();
		isChanged = isChanged || this.education != profile.getEducation();

		isChanged = isChanged || this.ethnicity != profile.getEthnicity();
		isChanged = isChanged || this.relationship != profile.getRelationship();

		isChanged = isChanged || this.religion != profile.getReligion();

		isChanged = isChanged || this.smoking != profile.getSmoking();
		isChanged = isChanged || this.drinking != profile.getDrinking();

		isChanged = isChanged || this.hobby != profile.getHobby();

		return isChanged;
	}
}
