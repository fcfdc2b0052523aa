/*
 * Keeps process-wide static flags that screens share for logout and camera-list restart, plus
 * constants for logout reasons and push-message results.
 */
package www.glinkwin.com.glink.common;

import android.app.Activity;

public class ActivityResultCode {

    public static int logout = 0;

    public final static int LOGOUT_NORMAL = 1;
    public final static int LOGOUT_RESET_PWD = 88;
    public final static int PUSH_MSG_RESULT = 0x8000;

    public static int restart_camera_list = 0;

    public static void setRestartMainList( int restart ) {
        restart_camera_list = 1;
    }

    public static void setLogout( int logout ) { ActivityResultCode.logout = logout; }
    /**
     * Finishes the given activity whenever any positive logout value has been set.
     */
    public static void isLogout( Activity activity ) {
        if ( logout > 0 ) {
            activity.finish();
        }
    }
}
