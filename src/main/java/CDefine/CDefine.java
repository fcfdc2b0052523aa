package CDefine;

import www.vscomm.net.AudioCam.R;

/**
 * The app's build-time definitions: the push id and switch, and the icon and name that its
 * notifications show.
 */
public class CDefine {
	public static String push_uuid;
	public static boolean mobPushEnable = false;

	public static int getAppIconId() {
		return R.mipmap.appicon_audiocam;
	}

	public static int getAppNameId() {
		return R.string.app_name;
	}
}
