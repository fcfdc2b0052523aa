/*
 * Holds a shared message code used for video picture messages.
 */
package www.glinkwin.com.glink.common;

public class MsgCode {
    final public static int VIDEO_PICTURE = 10;
}
