/*
 * Stand-in for the device's EGL implementation (the renderer's part of the host, see EGL.java):
 * every call succeeds. Swapping buffers waits for the next 60 Hz frame, as a display does.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Chosen configs keep just the requested attributes, so eglGetConfigAttrib echoes them and gives 0
 * for others, unlike a device, which reports the config's real values.
 */
class StandInEGL implements EGL11 {
	private static final long FRAME_NANOS = 1000000000L / 60;

	/** A config remembers the attributes it was chosen with, and has them. */
	private static class Config extends EGLConfig {
		final int[] attributes;

		Config(int[] attributes) {
			this.attributes = attributes;
		}
	}

	private static class Context extends EGLContext {
		private final GL gl = StandInGL.create();

		public GL getGL() {
			return gl;
		}
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
			int[] numConfig) {
		if (configs != null && configSize > 0) {
			configs[0] = new Config(attribList != null ? attribList.clone() : new int[] { EGL_NONE });
		}
		numConfig[0] = 1;
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		return new Context();
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
			int[] attribList) {
		return new EGLSurface() {
		};
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		int[] attributes = ((Config) config).attributes;
		value[0] = 0;
		for (int i = 0; i + 1 < attributes.length && attributes[i] != EGL_NONE; i += 2) {
			if (attributes[i] == attribute) {
				value[0] = attributes[i + 1];
			}
		}
		return true;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return new EGLDisplay() {
		};
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null) {
			majorMinor[0] = 1;
			majorMinor[1] = 0;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		long now = System.nanoTime();
		// Aligns to multiples of FRAME_NANOS (16666666 ns) on System.nanoTime, not to the
		// display's vsync.
		long wait = FRAME_NANOS - now % FRAME_NANOS;
		try {
			Thread.sleep(wait / 1000000, (int) (wait % 1000000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}
}
