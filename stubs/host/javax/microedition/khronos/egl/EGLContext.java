/*
 * Stand-in for javax.microedition.khronos.egl.EGLContext (the renderer's part of the host, see
 * EGL.java). Its EGL is the stand-in display, whose contexts draw with StandInGL.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new StandInEGL();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
