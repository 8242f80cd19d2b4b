package com.galdenix.bbwoo.presentation.image;

import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.util.CommonLib;

public class PhotoUtil {

	/**
	 * getImageUrl handles only AVATAR, IM, AUDIO and MOMENT. ALBUM and VERIFICATION produce an
	 * empty string.
	 */
	public static final int AVATAR = 1;
	public static final int ALBUM = 2;
	public static final int VERIFICATION = 3;
	public static final int IM = 4;
	public static final int AUDIO = 5;
	public static final int MOMENT = 6;

	public static final String JPG_SUFFIX = ".jpg";
	public static final String THUMB_SUFFIX = "_s.jpg";

    public static final String AUDIO_SUFFIX = ".amr";
	/**
	 * The base URL can be overridden with the bbwoo.media.url system property.
	 */
	public static final String IMAGE_SERVER_URL = System.getProperty("bbwoo.media.url", "https://cdn.example/User/");
	public static final String AVATAR_PREFIX = "/headimg/";
	public static final String IM_PREFIX = "/im/";
	public static final String MOMENT_PREFIX = "/moments/";

	public static String getImageUrl(String photoId, int type, String friendId) {
		return getImageUrl(photoId, type, friendId, false);
	}
	
	public static String getImageUrl(String photoId, int type, String friendId, boolean bIsThumb) {

		if (!CommonLib.empty(photoId) &&
			(photoId.startsWith("http://")||photoId.startsWith("file://"))) {
			return photoId;
		}

		String url = "";
		switch (type) {
		case AVATAR:
			// For example photoId "abc", friendId "42" with bIsThumb true gives IMAGE_SERVER_URL +
			// "42/headimg/abc_s.jpg".
			url = IMAGE_SERVER_URL + friendId + AVATAR_PREFIX + photoId + (bIsThumb ? THUMB_SUFFIX : JPG_SUFFIX);
			break;
		case IM:
			url = IMAGE_SERVER_URL + friendId + IM_PREFIX + photoId + (bIsThumb ? THUMB_SUFFIX : JPG_SUFFIX);
			break;
        case AUDIO:
            // Audio shares the IM folder and always uses .amr, whatever bIsThumb is.
            url = IMAGE_SERVER_URL + friendId + IM_PREFIX + photoId + AUDIO_SUFFIX;
            break;
		case MOMENT:
			url = IMAGE_SERVER_URL + friendId + MOMENT_PREFIX + photoId + (bIsThumb ? THUMB_SUFFIX : JPG_SUFFIX);
		}

		return url;
	}

	public static String getOwnAvatar(){
		return getImageUrl(UserInfoHolder.getInstance().getProfile().getHeadImage(),
				AVATAR, UserInfoHolder.getInstance().getProfile().getId());
	}

	public static String getPhotoIdFromURL(String url){
		// For example "a/b/abc.jpg" gives "abc", and a thumbnail "a/b/abc_s.jpg" gives "abc_s".
		// Other inputs are returned unchanged.
		if(url.lastIndexOf("/") > 0 && url.endsWith(JPG_SUFFIX)){
			return url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(JPG_SUFFIX));
		}
		return url;
	}

	public static boolean isLocal(String url){
		return !CommonLib.empty(url) && url.startsWith("file://");
	}
}
