/*
 * Holds the app's custom permission names as string constants in a nested permission class, so
 * code can refer to them without retyping the literals.
 */
package www.vscomm.net.NetCamera;

public final class Manifest {
    /**
     * Every value shares one package prefix, which differs from this class's own package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "www.vscomm.net.AudioCam.permission.C2D_MESSAGE";
        public static final String MESSAGE = "www.vscomm.net.AudioCam.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "www.vscomm.net.AudioCam.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "www.vscomm.net.AudioCam.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "www.vscomm.net.AudioCam.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "www.vscomm.net.AudioCam.permission.PUSH_WRITE_PROVIDER";
    }
}
