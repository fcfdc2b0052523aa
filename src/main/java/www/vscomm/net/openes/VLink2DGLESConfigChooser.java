/*
 * Chooses the EGL configuration for a GLSurfaceView by asking for one OpenGL ES 2.0 capable RGB
 * config with 8-bit colour channels, a 16-bit depth buffer and 4x multisampling, returning null
 * when the driver offers none.
 */
package www.vscomm.net.openes;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class VLink2DGLESConfigChooser implements GLSurfaceView.EGLConfigChooser { 
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Key/value pairs terminated by EGL_NONE; dropping the terminator would let
        // eglChooseConfig read past the list.
        int[] attributes = new int[] { 
        	EGL10.EGL_LEVEL,
            0, 
            EGL10.EGL_RENDERABLE_TYPE,
            EGL14.EGL_OPENGL_ES2_BIT,
            EGL10.EGL_COLOR_BUFFER_TYPE,
            EGL10.EGL_RGB_BUFFER,
            
            EGL10.EGL_RED_SIZE, 
            8, 
            EGL10.EGL_GREEN_SIZE, 
            8,
            EGL10.EGL_BLUE_SIZE, 
            8, 
            EGL10.EGL_DEPTH_SIZE, 
            16,
            EGL10.EGL_SAMPLE_BUFFERS, 
            1,
            EGL10.EGL_SAMPLES , 
            4,
            EGL10.EGL_NONE 
        };
        EGLConfig[] configs = new EGLConfig[1]; 
        int[] result = new int[1]; 
        // Only one slot is offered, so result[0] ends up 0 or 1, and 0 means no config matched
        // these attributes.
        egl.eglChooseConfig(display, attributes, configs, 1, result); 
        if (result[0] == 0) { 
            return null; 
        } else { 
            return configs[0]; 
        } 
    }

}
