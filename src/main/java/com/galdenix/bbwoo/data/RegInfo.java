/*
 * Carries registration form values in public mutable fields; the strings start empty, while the
 * locations and the avatar file start null.
 */
package com.galdenix.bbwoo.data;

import java.io.File;

public class RegInfo {
	public String email = "";
	public String password = "";
	public String nickname = "";
	public String birthday = "";
	public LocNode country;
	public LocNode state;
	public LocNode city;
	public int gender;
	public int relationship;
	public File avatarFile;
}
