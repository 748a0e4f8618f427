package com.welronix.ui;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * What the engine asks of the GL: the EGL config it chooses for the GL view, and the settings the
 * Director applies to textures, VBOs and models.
 */
class GLConfiguration implements GLView.EGLConfigChooser {
	boolean needDepthBuffer;
	int needStencilBits;
	/** 0 for renderers that gain nothing from dithering. */
	int rendererClass;
	int textureFilter = GL10.GL_LINEAR;
	boolean vbosEnabled;
	boolean useFloatVerticesAndByteNormals;

	private EGL10 egl;
	private EGLDisplay display;
	private EGLConfig config;

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] attributes = { EGL10.EGL_DEPTH_SIZE, needDepthBuffer ? 16 : 0, EGL10.EGL_STENCIL_SIZE, needStencilBits,
				EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] < 1)
			throw new IllegalStateException("No EGL config with depth " + attributes[1] + " and stencil " + needStencilBits);
		this.egl = egl;
		this.display = display;
		return config = configs[0];
	}

	/** Returns an attribute of the chosen config, such as EGL10.EGL_STENCIL_SIZE. */
	int getActualValue(int attribute) {
		int[] value = new int[1];
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}

	/**
	 * Lets textures take about twelve screens of RGBA pixels before unused ones are deleted, and
	 * sixteen before the garbage collector is called in as well.
	 */
	void setupTextureLimits(int screenWidth, int screenHeight) {
		int screenBytes = screenWidth * screenHeight * 4;
		Texture2D.setAutoDeleteUnusedTexturesByteLimit(12 * screenBytes);
		Texture2D.setAutoGCAndDeleteUnusedTexturesByteLimit(16 * screenBytes);
	}
}
