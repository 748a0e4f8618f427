/*
 * Stand-in for javax.microedition.khronos.egl.EGLDisplay (the renderer's part of the host, see EGL.java).
 */
package javax.microedition.khronos.egl;

public abstract class EGLDisplay {
}
