/*
 * Holds the data shown for another user: the fields inherited from Profile plus age, distance,
 * album count and the follow and like flags, all read and written through plain accessors.
 * Equality and hashing depend only on the id, so two User objects with the same id count as one in
 * sets and as map keys, even when their other fields differ.
 */
package com.galdenix.bbwoo.data;

import com.galdenix.bbwoo.util.CommonLib;

public class User extends Profile{
    public static final String AGE = "age";

	private int age;
	private boolean isFollowMe;
	private double distance;
	private int albumCount = 0;
	private boolean isFollowed;
	private boolean isLiked;

	public User() {
	}

	/**
	 * The sexuality argument is passed to setGender; age, distance, the flags and the album count
	 * keep their defaults of 0, 0.0 and false.
	 */
	public User(String uid, String nickname, String headImage, int sexuality){
		setId(uid);
		setNickname(nickname);
		setHeadImage(headImage);
		setGender(sexuality);
	}
	public void setAge(int age) {
		this.age = age;
	}

	public int getAge() {
		return this.age;
	}

	public void setFollowMe(boolean isFollowMe) {
		this.isFollowMe = isFollowMe;
	}

	public boolean isFollowMe() {
		return isFollowMe;
	}

	public void setDistance(double d) {
		distance = d;
	}

	public double getDistance() {
		return distance;
	}

	public int getAlbumCount() {
		return albumCount;
	}

	public void setAlbumCount(int albumCount) {
		this.albumCount = albumCount;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	/**
	 * Only the ids are compared, through CommonLib.isObjectEquals; any object that is not a User,
	 * null included, is unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof User) {
			return CommonLib.isObjectEquals(this.getId(), ((User) o).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only the id counts, as in equals; a null id hashes to 0.
		if (this.getId() == null) {
			return 0;
		}
		return this.getId().hashCode();
	}
}
