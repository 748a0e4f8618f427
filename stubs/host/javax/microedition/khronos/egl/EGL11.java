/*
 * Stand-in for javax.microedition.khronos.egl.EGL11 (the renderer's part of the host, see EGL.java).
 */
package javax.microedition.khronos.egl;

public interface EGL11 extends EGL10 {
	int EGL_CONTEXT_LOST = 0x300E;
}
