package com.welronix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.event.NativeEventHandler;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView that manages the EGL context and surface for a Renderer,
 * tearing them down and recreating them as the native surface, window focus
 * and screen orientation change. Key, touch and trackball events are
 * dispatched to the registered NativeEventHandlers.
 */
class GLView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * The renderer object is also the lock and condition monitor shared by rendering and the
	 * surface callbacks.
	 */
	public static interface Renderer
	{
		/**
		 * An EGL surface has been created and made current.
		 */
		void surfaceCreated(GLView view);

		/**
		 * The GL context has been destroyed.
		 */
		void contextLost(GLView view);

		/**
		 * The underlying native surface is about to be destroyed.
		 */
		void willLoseNativeSurface(GLView view);

		/**
		 * An underlying native surface is available.
		 */
		void gainedNativeSurface(GLView view);

		/**
		 * The native surface has changed size while in the proper orientation.
		 */
		void surfaceChanged(GLView view, int width, int height);

		/**
		 * Called from GLView.render(); getGL and swapBuffers may only be used
		 * from here.
		 */
		void render(GLView view);

		/**
		 * The window has gained or lost focus.
		 */
		void focusChanged(boolean hasFocus);
	}

	interface EGLConfigChooser
	{
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
	}

	private static final boolean THROTTLE_SURFACE_RECREATION = true;

	// Renderer and EGLConfigChooser should not be null.
	private EGLConfigChooser configChooser;

	private EGL10 egl;
	private EGLContext eglContext;
	private EGLDisplay eglDisplay;
	private EGLSurface eglSurface;
	private GL10 gl;
	boolean resetRecreateContextDelay;
	private long readyToRecreateContextTime;
	private Renderer renderer;
	private EGLConfig eglConfig;
	/**
	 * Stays -1 until a surface size in the proper orientation has been seen; getScreenSize falls
	 * back to the default display until then.
	 */
	private int lastWidth = -1;
	private int lastHeight;
	private String rendererName;

	private boolean rendering;
	private boolean isPixelFlinger;

	private boolean hasFocus;
	private boolean haveNativeSurface;
	private boolean hasProperOrientation;

	private List<NativeEventHandler> eventHandlers = new ArrayList<NativeEventHandler>();

	public GLView(Context context)
	{
		super(context);
		doInit();
	}

	public GLView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		doInit();
	}

	/**
	 * Creates and installs a GLView as the content view. Pass 0 for both
	 * parameters to create a new GLView in code; otherwise the layout is set
	 * as the content view and the GLView is looked up by id.
	 * 
	 * @param xmlLayoutId
	 *            is the id of the layout xml file
	 * @param glViewId
	 *            is the id of the GLView within that layout
	 * @return the installed GLView
	 */
	public static GLView createAndInstallView(int xmlLayoutId, int glViewId)
	{
		GLView glView;
		if ((xmlLayoutId == 0) && (glViewId == 0))
		{
			glView = new GLView(ConcreteApplication.getConcreteApplication().getApplicationContext());
			ConcreteApplication.getConcreteApplication().setContentView(glView);
		}
		else
		{
			ConcreteApplication.getConcreteApplication().setContentView(xmlLayoutId);
			glView = (GLView) ConcreteApplication.getConcreteApplication().findViewById(glViewId);
		}
		return glView;
	}

	private void doInit()
	{
		// Focus is needed for key events to reach onKeyDown and onKeyUp.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	/**
	 * Throttles recreation of a lost context or surface: after a loss, waits
	 * 5 seconds before allowing them to be recreated.
	 * 
	 * @return true if recreation must still wait
	 */
	private boolean waitToRestoreContext()
	{
		boolean result = false;
		// Throttling applies only while the context or the surface is missing. Once both exist
		// this always returns false.
		if ((eglContext == null) || (eglSurface == null))
		{
			// The deadline is armed once per loss, on the first check after terminate set the
			// flag. A loss detected at t = 10000 ms blocks recreation until t = 15000 ms.
			if (resetRecreateContextDelay)
			{
				readyToRecreateContextTime = System.currentTimeMillis() + 5000;
				resetRecreateContextDelay = false;
			}
			result = (System.currentTimeMillis() < readyToRecreateContextTime);
		}
		return result;
	}

	private boolean tryMakeCurrent()
	{
		boolean result = ((eglContext != null) && (eglSurface != null) && hasProperOrientation);
		if (result)
		{
			// PixelFlinger is treated as already current and eglMakeCurrent is skipped.
			result = (isPixelFlinger || egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext));

			if (!result)
			{
				int error = egl.eglGetError();
				// A lost context tears down both surface and context so validateContext rebuilds
				// them. Any other error is fatal.
				if (error == EGL11.EGL_CONTEXT_LOST)
				{
					System.err.println("Context lost");
					destroySurface();
					terminate();
				}
				else
				{
					throw new RuntimeException("Unexpected error in eglMakeCurrent: " + error);
				}
			}
		}

		return result;
	}

	private boolean waitForFocus()
	{
		boolean result = false;
		while (!hasFocus)
		{
			result = true;
			try
			{
				// Caller must hold the renderer's monitor, as validateContext does, or wait
				// throws.
				renderer.wait();
			}
			catch (InterruptedException e)
			{
				// Don't care, we'll just wait again maybe
			}
		}
		return result;
	}

	private boolean waitForNativeSurface()
	{
		boolean result = false;
		while (!haveNativeSurface)
		{
			result = true;
			try
			{
				renderer.wait();
			}
			catch (InterruptedException e)
			{
				// Don't care, we'll just wait again maybe
			}
		}
		return result;
	}

	private boolean waitForProperOrientation()
	{
		boolean result = false;
		while (!hasProperOrientation)
		{
			result = true;
			try
			{
				renderer.wait();
			}
			catch (InterruptedException e)
			{
				// Don't care, we'll just wait again maybe
			}
		}
		return result;
	}

	public void addEventHandler(NativeEventHandler nativeEventHandler)
	{
		nativeEventHandler.init(getContext());
		// Inserted at the front, so the most recently added handler sees events first.
		eventHandlers.add(0, nativeEventHandler);
	}

	public void cleanUpAfterLostContext()
	{
		System.out.println("cleaning up after lost context");
		destroySurface();
		terminate();
	}

	/**
	 * Creates an EGL window surface for the holder and makes it current,
	 * destroying any previous surface first.
	 */
	public void createSurface()
	{
		System.out.println("creating eglsurface");

		if ((eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE))
		{
			// The surface is unbound from the current context before it is destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}

		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
		if ((eglSurface == null) || (eglSurface == EGL10.EGL_NO_SURFACE))
		{
			System.err.println("eglCreateWindowSurface failed:" + egl.eglGetError());
			destroySurface();
		}
		else
		{
			// On failure the surface is torn down again, and on a lost context the context is too,
			// so the next validateContext retries.
			if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
			{
				int error = egl.eglGetError();
				if (error == EGL11.EGL_CONTEXT_LOST)
				{
					System.err.println("Context lost (in createSurface)");
					destroySurface();
					terminate();
				}
				else
				{
					System.err.println("eglMakeCurrent failed:" + error);
					destroySurface();
				}
			}
			else
			{
				gl = (GL10) eglContext.getGL();

				rendererName = gl.glGetString(GL10.GL_RENDERER);
				// Software rendering is detected from the renderer string's prefix; tryMakeCurrent
				// relies on this flag.
				isPixelFlinger = rendererName.startsWith("Android PixelFlinger");
				if (isPixelFlinger)
				{
					System.out.println("GL_VENDOR = " + gl.glGetString(GL10.GL_VENDOR) + "; GL_RENDERER = " + rendererName + "; GL_VERSION = "
							+ gl.glGetString(GL10.GL_VERSION));
					System.err
							.println("PixelFlinger software renderer detected. Either this is a simulator, your hardware manufacturer couldn't be bothered to put in support for hardware accelerated graphics, or config selection couldn't find a compatible fast config. Whatever the reason, this is going to be slow and glitchy...");
				}
				if (renderer != null)
				{
					renderer.surfaceCreated(this);
				}
			}
		}
	}

	public void destroySurface()
	{
		System.out.println("destroying eglsurface");
		if ((eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE))
		{
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			// Nulled so validateContext sees that a new surface is needed.
			eglSurface = null;
		}
	}

	public EGLConfigChooser getConfigChooser()
	{
		return configChooser;
	}

	/**
	 * Returns the GL object. May only be called inside render.
	 */
	public GL10 getGL()
	{
		if (!rendering)
			throw new IllegalStateException("Must only call getGL inside render");
		return gl;
	}

	public Renderer getRenderer()
	{
		return renderer;
	}

	public String getRendererName()
	{
		return rendererName;
	}

	Size.Int getScreenSize()
	{
		if (lastWidth == -1)
			return new Size.Int(ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getWidth(), ConcreteApplication
					.getConcreteApplication().getWindowManager().getDefaultDisplay().getHeight());
		else
			return new Size.Int(lastWidth, lastHeight);
	}

	public void initializeEGL()
	{
		System.out.println("creating eglcontext");
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL10.EGL_NO_DISPLAY)
		{
			throw new RuntimeException("eglGetDisplay failed: " + egl.eglGetError());
		}
		int[] version = new int[2];
		if (!egl.eglInitialize(eglDisplay, version))
		{
			throw new RuntimeException("Unbelievable! eglInitialize actually failed!");
		}
		if (configChooser == null)
		{
			throw new NullPointerException("You must call setConfigChooser before initializeEGL");
		}
		try
		{
			eglConfig = configChooser.chooseConfig(egl, eglDisplay);
		}
		catch (Exception e)
		{
			System.err.println("Caught exception while choosing context: " + e + ". Dumping but ignoring:");
			e.printStackTrace();
			terminate();
			return;
		}
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
		if ((eglContext == null) || (eglContext == EGL10.EGL_NO_CONTEXT))
		{
			System.err.println("Failed to create eglContext: " + egl.eglGetError());
			terminate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		for (NativeEventHandler handler : eventHandlers)
		{
			// Stops at the first handler that consumes the key. The key is reported as handled
			// only then.
			if (handler.onKeyDown(keyCode, event))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = false;
		for (NativeEventHandler handler : eventHandlers)
		{
			if (handler.onKeyUp(keyCode, event))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Handlers get the event in order until one consumes it; the event is
		// always reported as handled.
		for (NativeEventHandler handler : eventHandlers)
		{
			if (handler.onTouchEvent(event))
			{
				break;
			}
		}
		// Touch and trackball events are always reported as handled, even if no handler consumed
		// them.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev)
	{
		for (NativeEventHandler handler : eventHandlers)
		{
			if (handler.onTrackballEvent(ev))
			{
				break;
			}
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean newHasFocus)
	{
		System.out.println("has focus: " + newHasFocus);
		if (newHasFocus != hasFocus)
		{
			hasFocus = newHasFocus;
			// Losing focus clears a pending request to arm a new deadline; gaining focus leaves
			// the flag as it is.
			resetRecreateContextDelay = resetRecreateContextDelay && newHasFocus;

			if (renderer != null)
			{
				renderer.focusChanged(newHasFocus);
				synchronized (renderer)
				{
					renderer.notifyAll();
				}
			}
		}
	}

	public void removeEventHandler(NativeEventHandler nativeEventHandler)
	{
		eventHandlers.remove(nativeEventHandler);
	}

	/**
	 * Calls the renderer's render method while holding the renderer's lock.
	 */
	public void render()
	{
		synchronized (renderer)
		{
			// getGL and swapBuffers check this flag, which is set only for the duration of the
			// renderer's render call.
			rendering = true;
			renderer.render(this);
			rendering = false;
		}
	}

	public void restoreDisplay()
	{
		View contentView = getRootView();
		if (contentView != null)
		{
			ConcreteApplication.getConcreteApplication().setContentView(contentView);
		}
		else
		{
			ConcreteApplication.getConcreteApplication().setContentView(this);
		}
		requestFocus();
	}

	public void setConfigChooser(GLView.EGLConfigChooser configChooser)
	{
		this.configChooser = configChooser;
	}

	public void setRenderer(Renderer renderer)
	{
		this.renderer = renderer;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		System.out.println("native surface changed (" + width + ", " + height + ")");
		synchronized (renderer)
		{
			if (lastWidth == -1)
			{
				// The first size is accepted only if it matches the orientation Director asks for.
				// A square surface passes in either orientation.
				if ((Director.isLandscape() && (width >= height)) || ((!Director.isLandscape()) && (width <= height)))
				{
					lastWidth = width;
					lastHeight = height;
					hasProperOrientation = true;
				}
			}
			else
			{
				// Orientation is proper when the new size has the same aspect as the last accepted
				// one. After accepting 800x480, a 480x800 change sets this to false and the
				// renderer is not told.
				hasProperOrientation = ((lastWidth > lastHeight) == (width > height));
				// The renderer hears of size changes only while the orientation is proper; the
				// stored size is updated only then too.
				if (hasProperOrientation && (lastWidth == width) && (lastHeight == height))
				{
					renderer.surfaceChanged(this, width, height);
				}
				else if (hasProperOrientation)
				{
					renderer.surfaceChanged(this, width, height);
					lastWidth = width;
					lastHeight = height;
				}
			}

			renderer.notifyAll();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		System.out.println("native surface created");
		synchronized (renderer)
		{
			haveNativeSurface = true;
			if (renderer != null)
			{
				renderer.gainedNativeSurface(this);
			}

			// Wakes validateContext if it is waiting for a native surface.
			renderer.notifyAll();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		System.out.println("native surface destroyed");
		// The renderer is told before the lock is taken and before the EGL surface is destroyed.
		if (renderer != null)
			renderer.willLoseNativeSurface(this);

		synchronized (renderer)
		{
			haveNativeSurface = false;
			destroySurface();
		}
	}

	/**
	 * Swaps the buffers. May only be called inside render. Returns false if
	 * there is no EGL display or the context was lost while swapping.
	 */
	public boolean swapBuffers()
	{
		boolean result = true;
		if (!rendering)
			throw new IllegalStateException("Must only call swapBuffers inside render");
		if (eglDisplay == null)
		{
			result = false;
		}
		else if (eglSurface != null)
		{
			egl.eglSwapBuffers(eglDisplay, eglSurface);
			if (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST)
			{
				result = false;
			}
		}
		return result;
	}

	public void terminate()
	{
		System.out.println("destroying eglcontext");
		// Throttle the next recreation of the context.
		resetRecreateContextDelay = true;

		if (eglContext != null)
		{
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
			// contextLost is reported only if a context actually existed.
			if (renderer != null)
				renderer.contextLost(this);
		}

		if (eglDisplay != null)
		{
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}

	/**
	 * Loops until the context can be made current. Each missing piece is waited for under the
	 * renderer's lock, since wait releases it so that surface and focus callbacks can run. Returns
	 * false only while recreation after a loss is still throttled.
	 */
	public boolean validateContext()
	{
		synchronized (renderer)
		{
			while (!tryMakeCurrent())
			{
				// Wait for focus, a native surface and the proper orientation,
				// giving up while context recreation is still throttled.
				do
				{
					// Checked again after every wait, so a loss that happens while blocked still
					// respects the delay.
					if (waitToRestoreContext())
					{
						return false;
					}
				}
				while (waitForFocus() || waitForNativeSurface() || waitForProperOrientation());

				if (eglContext == null)
				{
					initializeEGL();
				}
				if (eglSurface == null)
				{
					createSurface();
				}
			}
			return true;
		}
	}

}
