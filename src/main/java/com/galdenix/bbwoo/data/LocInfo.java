/*
 * Groups the country, state and city nodes of one location; each is set on its own and may stay
 * null.
 */
package com.galdenix.bbwoo.data;

public class LocInfo {
	private LocNode country;
	private LocNode state;
	private LocNode city;
	public LocNode getCountry() {
		return country;
	}
	public void setCountry(LocNode country) {
		this.country = country;
	}
	public LocNode getState() {
		return state;
	}
	public void setState(LocNode state) {
		this.state = state;
	}
	public LocNode getCity() {
		return city;
	}
	public void setCity(LocNode city) {
		this.city = city;
	}
	
}
