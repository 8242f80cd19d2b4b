package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Dictionary;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The search options data holder.
 */
public class FilterOptions implements Serializable {
	
	/**
	 * Changing this value makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 173624567673L;


	/**
	 * Search filter keys.
	 */
	public static final String MIN_AGE="min_age";
	public static final int MIN_AGE_VALUE=18;
	public static final String MAX_AGE="max_age";
	public static final int MAX_AGE_VALUE=99;
	public static final String LOCATION="location";
	public static final String DISTANCE = "distance";
	
	
	/**
	 * global search gender all.
	 */
	public static final int GENDER_ALL = 3;
	public static final int GENDER_MALE = 2;
	public static final int GENDER_FEMALE = 1;
	
	/**
	 * The default is GENDER_ALL.
	 */
	private int gender = GENDER_ALL;	/* 1=> Female, 2=> Male, 3=> All */
	private int minAge = MIN_AGE_VALUE;
	private int maxAge = MAX_AGE_VALUE;
	private int location=0;
	private int ethnicity=0;
	private int bodyType=0;
	private String country;
	private String area = "";
	private String city = "";
	private boolean isVerified = false;
	private int distance = 0;
	
	public FilterOptions() {}

	/**
	 * set the min age of the age range for the filter.
	 * 
	 * @param age
	 */
	public void setMinAge(int age) {
		minAge = age;
	}

	/**
	 * @return the minAge
	 */
	public int getMinAge() {
		return minAge;
	}

	/**
	 * set the max age of the age range for the filter.
	 * 
	 * @param age
	 */
	public void setMaxAge(int age) {
		maxAge = age;
	}

	/**
	 * @return the maxAge
	 */
	public int getMaxAge() {
		return maxAge;
	}

	/**
	 * Check if the age range is valid or not.
	 * 
	 * @return
	 */
	public boolean isAgeRangeValid(){
		// True only when the range is narrower than the full 18–99. For example, 18–99 gives false
		// and no age is sent, while 25–99 gives true.
		return minAge>MIN_AGE_VALUE || maxAge<MAX_AGE_VALUE;
	}

	/**
	 * @return age range string seperated by ','
	 */
	public String getAgeRange() {
		// For example, "25,40".
		return minAge + "," + maxAge;
	}

	public void setLocation(int location) {
		this.location=location;
	}

	public int getLocation() {
		return location;
	}
	

	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}

	public int getBodyType() {
		return bodyType;
	}
	
	public String getBodyTypeText(){
		
		return Dictionary.getPreferenceItem(R.array.body_type_with_no_preference, bodyType);
	}

	public void setEthnicity(int ethnicity) {
		this.ethnicity = ethnicity;
	}

	public int getEthnicity() {
		return ethnicity;
	}
	
	public String getEthnicityText(){
		return Dictionary.getPreferenceItem(R.array.ethnicity_with_no_preference, ethnicity);
	}
	
	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * @param area the area to set
	 */
	public void setArea(String area) {
		this.area = area;
	}

	/**
	 * @return the area
	 */
	public String getArea() {
		return area;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @return the gender
	 */
	public int getGender() {
		return gender;
	}

	/**
	 * @param gender the gender to set
	 */
	public void setGender(int gender) {
		this.gender = gender;
	}
	
	public boolean isVerified(){
		return isVerified;
	}
	
	public void setVerified(boolean isVerified){
		this.isVerified = isVerified;
	}

	/**
	 * @param distance the distance to set
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**
	 * @return the distance
	 */
	public int getDistance() {
		return distance;
	}

	/**
	 * Initialize the filter options.
	 * 
	 * @param options
	 */
	public void initData(Map<String, ?> options){
		if(null!=options && options.size()>0){
			// Missing keys become 0, not the defaults, so ages and gender can end up 0. Present
			// values must be an Integer, Boolean or String as cast, or a ClassCastException is
			// thrown. A null or empty map changes nothing.
			minAge = options.get(MIN_AGE)==null?0:(Integer)options.get(MIN_AGE);
			maxAge = options.get(MAX_AGE)==null?0:(Integer)options.get(MAX_AGE);
			location = options.get(LOCATION)==null?0:(Integer)options.get(LOCATION);
			ethnicity =  options.get("ethnicity")==null?0:(Integer)options.get("ethnicity");
			bodyType = options.get("body_type")==null?0:(Integer)options.get("body_type");
			country = (String) options.get("country");
			// The "state" key fills the area field.
			area = (String) options.get("state");
			city = (String) options.get("city");
			gender = options.get("gender")==null?0:(Integer) options.get("gender");
			isVerified = options.get("verify_status") == null ? false : (Boolean) options.get("verify_status");
			distance = options.get("distance")!=null ? (Integer)options.get("distance"):0;
		}
	}
	
	
	/**
	 * Convert the filter options to a map
	 * 
	 * @return
	 */
	public Map<String, ?> toMap() {
		// Uses the same keys as initData, so the map can be read back in. Country may be stored as
		// null.
		Map<String, Object> options = new HashMap<String, Object>();
		options.put(MIN_AGE,minAge);
		options.put(MAX_AGE,maxAge);
		options.put(LOCATION,location);
		options.put("ethnicity", ethnicity);
		options.put("body_type", bodyType);
		options.put("country", country);
		options.put("state", area);
		options.put("city", city);
		options.put("gender", gender);
		options.put("verify_status", isVerified);
		options.put("distance", distance);
		return options;
	}

	/**
	 * Copies field by field without super.clone. A new field must also be added here, in toMap,
	 * initData and clear.
	 */
	@Override
	public FilterOptions clone(){
		FilterOptions options=new FilterOptions();
		options.setMinAge(minAge);
		options.setMaxAge(maxAge);
		options.setEthnicity(ethnicity);
		options.setBodyType(bodyType);
		options.setLocation(location);
		options.setCountry(country);
		options.setArea(area);
		options.setCity(city);
		options.setGender(gender);
		options.setVerified(isVerified);
		options.setDistance(distance);
		return options;
	}
	
	/**
	 * fill the filter options with request params.
	 * 
	 * @param params
	 */
	public void fillRequestParams(RequestParams params){
		// The location option is never sent from here, nor gender when it is all.
		if(gender==GENDER_FEMALE || gender==GENDER_MALE){
			params.put("gender",gender);
		}
			if(isAgeRangeValid()){
			params.put("age",getAgeRange());
		}
		
		if(!CommonLib.empty(country)){
			params.put("country",country);
		}
		
		// The area is sent under "area_1", not "state".
		if(!CommonLib.empty(area)){
			params.put("area_1",area);
		}
		
		if(!CommonLib.empty(city)){
			params.put("city",city);
		}
		
		// A value of 0 means unset for body type, ethnicity and distance, so nothing is sent for
		// it.
		if(bodyType>0){
			params.put("body_type",bodyType);
		}
		
		if(ethnicity>0){
			params.put("ethnicity",ethnicity);
		}
		
		if(isVerified){
			// The flag is sent as the fixed value 4, not as a boolean.
			params.put("verify_status",Profile.VERIFY_SUCCESS);
		}
		
		if(distance > 0){
			params.put("distance",distance);
		}
	}
	
	/**
	 * Restores the constructor defaults, except that country becomes "" instead of null.
	 */
	public void clear() {
		gender = GENDER_ALL;
		minAge = MIN_AGE_VALUE;
		maxAge = MAX_AGE_VALUE;
		clearForNoVip();
	}
	
	/**
	 * Keeps gender and the age range, and resets every other filter.
	 */
	public void clearForNoVip(){
		isVerified = false;
		distance = 0;
		location = 0;
		ethnicity = 0;
		bodyType = 0;
		
		country = "";
		area = "";
		city = "";
	}
}
