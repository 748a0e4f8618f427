/*
 * Runs a UI of stacked scenes on an OpenGL ES view using two threads. The director thread runs
 * executeRunLoop, which handles scheduled runnables, queued input events, and updates to the
 * scene, transition, overlay and fade. A render thread in DirectorRenderer draws one frame each
 * time the director asks for one. The two threads hand frames back and forth through the
 * renderer's readyToDraw flag and monitor, so updating and drawing alternate instead of
 * overlapping. Pause flags on the shared instance's monitor block the loop until they clear.
 * initializeWithApplication must run before start(), since it creates the shared instance, view,
 * renderer, fade view and sizes the loop uses.
 */
package com.welronix.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.event.DirectorEventHandler;
import com.welronix.ui.event.Event;
import com.welronix.ui.event.NativeEventHandler;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.objects.Model;
import com.welronix.ui.scene.OverlayScene;
import com.welronix.ui.transition.Transition;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * All state is static. The private constructor only provides the one shared instance, which is the
 * monitor for the pause flags and event queues and the object that receives queueEvent calls.
 */
public class Director {

	private static final boolean doNotInitializeOpenGL = false;
	/**
	 * Seconds of counted frame time after which the frame rate is recomputed and the counters
	 * reset.
	 */
	private static final float FPS_CALCULATION_INTERVAL = 1.0f;
	/**
	 * Fraction of the spare display space placed before the layout area on each axis; 0.5 on both
	 * axes centres the layout, as resetOffsetSize applies it.
	 */
	private static final Point.Float anchorPoint = new Point.Float(0.5f, 0.5f);
	/**
	 * Subtracted from the vertical terms in convertRect.
	 */
	private static final Size.Int keyboardOffsetSize = new Size.Int(0, 0);
	private static Thread directorThread;
	private static Thread rendererThread;
	private static DirectorRenderer renderer;
	private static GL10 gl;
	/**
	 * Scenes below the current one, bottom first; the current scene itself is held in scene, not
	 * on this stack.
	 */
	private static Stack sceneStack = new Stack();
	private static Scene scene;
	private static OverlayScene overlayScene;
	/**
	 * Non-null while a transition runs; the transition is then updated and rendered in place of
	 * the scene, and it is cleared once isDone reports true.
	 */
	private static Transition currentTransition;
	private static boolean running;
	private static boolean showFPS;
	/**
	 * Unclamped seconds and frames since the last FPS reset; the frame limiter also sleeps against
	 * these.
	 */
	private static float timeSinceFrameCountStart, lastFPS;
	private static int frameCount;
	private static Label fpsLabel;
	/**
	 * Double buffer for runOnMainThread: callers append to scheduledRunnables, and
	 * runScheduledRunnables swaps the two, so runnables queued while a batch runs wait for the
	 * next frame.
	 */
	private static Vector scheduledRunnables = new Vector(), newScheduledRunnables = new Vector();
	private static Vector<Runnable> renderResumeListeners = new Vector<Runnable>();
	private static Vector<Runnable> renderPauseListeners = new Vector<Runnable>();
	private static long lastFrameStart = 0;
	/**
	 * Upper bound on the update step. After a long stall, animations advance by at most one
	 * fifteenth of a second.
	 */
	private static float targetFrameRate, maximumDT = 1.0f / 15.0f;
	/**
	 * The run loop pauses while these are set (inactivity only keeps an existing pause going, see
	 * isPaused); each is cleared under the shared instance's lock with notifyAll so the waiting
	 * loop wakes.
	 */
	private static boolean paused, pausedDueToNoSurface, pausedDueToInactivity, pausedDueToOSRequest;
	/**
	 * Set after a pause, a new GL object or a surface size change so the next render reapplies
	 * initializeGLDefaults.
	 */
	private static boolean reinitializeGLDefaults = false;
	/**
	 * Full-screen view drawn above everything else by render; fadeIn and fadeOut animate its
	 * opacity.
	 */
	private static View fadeView;
	private static boolean fadeInProgress;
	private static GLView glView;

	/**
	 * When set from outside, the next run loop pass clears it and fires the resume listeners even
	 * though the loop itself saw no pause.
	 */
	public static boolean isPausedButNotInRunLoop;

	public static final int ORIENTATION_LEFT = 0x00000008;

	public static final int NOT_ROTATED = 0;

	/**
	 * -1 means no request. setScreenOrientation stores a value here while the view does not exist
	 * yet, and initializeWithApplication applies it later.
	 */
	private static int requestedScreenOrientation = -1;

	/**
	 * Nesting depth of input handler loops. Each loop remembers the depth it started at and exits
	 * once the count no longer matches.
	 */
	private static int runInputHandlerThreadCount = 0;

	private static OpenGLStateStack openGLStateStack;
	/**
	 * Producers append to eventQueueSwap under the shared instance's lock; dispatchEvents swaps
	 * the two vectors and drains eventQueue.
	 */
	private static Vector eventQueue = new Vector(), eventQueueSwap = new Vector();
	/**
	 * Saved queues of outer loops while nested input handler loops run; null when nothing is
	 * nested.
	 */
	private static Stack tempEventQueues;

	/**
	 * Queues any pending trackball move first, then swaps the queues under the lock. Producers
	 * keep appending to the other vector while this thread dispatches the snapshot.
	 */
	private static void dispatchEvents() {
		sharedInstance.queueEvent(TrackballEvent.dispatchAppendedMove());
		int count;
		synchronized (sharedInstance) {
			Vector tmp = eventQueue;
			eventQueue = eventQueueSwap;
			eventQueueSwap = tmp;
		}
		count = eventQueue.size();
		for (int i = 0; i < count; i++) {
			Scene targetScene;
			// Each event goes to the overlay scene while one exists and overlay events are counted
			// above zero; otherwise it goes to the current scene.
			if (overlayScene != null && overEvents > 0)
				targetScene = overlayScene;
			else
				targetScene = scene;
			((Event) eventQueue.elementAt(i)).dispatch(targetScene);
		}
		// Emptied so the vector is clean when the next swap makes it the producer side again.
		eventQueue.removeAllElements();
	}

	/**
	 * One director frame: handle pausing, run scheduled work and events, advance scenes by the
	 * clamped time step, hand the frame to the render thread and wait for it, then apply the frame
	 * limiter and FPS count. The director thread's loop calls it, and so do nested input handler
	 * loops.
	 */
	private static void executeRunLoop() {
		try {
			// Only the manual, surface and OS flags start a pause; once paused, the wait below
			// also holds while the app lacks focus.
			if (isPaused(false)) {

				System.out.println("paused!");
				onRenderPause();

				if (scene != null)
					scene.pause();

				synchronized (sharedInstance) {
					// A loop rather than a single wait, because notifyAll is sent on any flag
					// change and wakeups can be spurious.
					while (isPaused(true)) {
						try {
							sharedInstance.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				// Zeroing the frame start gives the first frame after resuming a dt of 0 instead
				// of the whole paused time.
				lastFrameStart = 0;
				// GL state may not survive a pause, so the next render reapplies the defaults.
				reinitializeGLDefaults = true;
				onRenderResume();

				if (scene != null)
					scene.resume();

				System.out.println("resuming...");
				isPausedButNotInRunLoop = false;
			} else if (isPausedButNotInRunLoop) {
				isPausedButNotInRunLoop = false;
				onRenderResume();
			}

			float dt = 0.0f;
			// If the renderer could not validate its context on the last attempt, this frame skips
			// all updates and only asks for another draw; dt stays 0.
			if (!renderer.failedToDraw) {
				runScheduledRunnables();

				dispatchEvents();

				long currentFrameStart = System.currentTimeMillis();
				// The unclamped time feeds the frame rate counter, the clamped time drives the updates.
				float clampedDT = 0.0f;
				// Example: frames 100 ms apart with maximumDT 1/15 give dt 0.1 for the counter but
				// clampedDT of about 0.0667 for updates. On the first frame lastFrameStart is 0,
				// so both stay 0.
				if (lastFrameStart > 0) {
					dt = (currentFrameStart - lastFrameStart) / 1000.0f;
					if (dt > maximumDT)
						clampedDT = maximumDT;
					else
						clampedDT = dt;
				}
				lastFrameStart = currentFrameStart;

				if (scene != null) {
					// During a transition the transition decides which of its two scenes update,
					// and the regular scene.update branch is skipped.
					if (currentTransition != null) {
						currentTransition.update(clampedDT);
						if (currentTransition.shouldUpdateInScene()) {
							currentTransition.getInScene().update(clampedDT);
						}
						if (currentTransition.shouldUpdateOutScene()) {
							currentTransition.getOutScene().update(clampedDT);
						}
						// On completion the outgoing scene gets sceneDidDisappear and the new
						// scene gets sceneDidAppear. replaceScene deferred these calls for
						// animated changes.
						if (currentTransition.isDone()) {
							Scene outScene = currentTransition.getOutScene();
							if (outScene != null)
								outScene.sceneDidDisappear(true);
							scene.sceneDidAppear(true);
							currentTransition = null;
						}
					} else if (overlayScene == null || mainUpdates > 0) {
						scene.update(clampedDT);
					}

					if (overlayScene != null && overUpdates > 0)
						overlayScene.update(clampedDT);

					if (fadeInProgress) {
						fadeView.update(clampedDT);
					}
				}
			}

			// The director's side of the handshake: set readyToDraw, then wait until the render
			// thread clears it after drawing or until a pause begins.
			synchronized (renderer) {
				renderer.setReadyToDraw(true);
				while (renderer.readyToDraw && !isPaused(false)) {
					try {
						renderer.wait();
					} catch (InterruptedException e) {
					}
				}

				// Returning here skips the frame accounting; the next call takes the pause branch.
				if (isPaused(false)) {
					return;
				}
			}

			frameCount += 1;
			timeSinceFrameCountStart += dt;

			// Frame limiter: frameCount frames at targetFrameRate should take
			// frameCount/targetFrameRate seconds, and the thread sleeps off any shortfall.
			// Example: at 30 fps, 3 frames in 0.08 s gives 0.1 - 0.08, a 20 ms sleep. A rate of 0
			// or less disables it.
			if (targetFrameRate > 0) {
				float lastFrameTimeFromStart = (float) frameCount / targetFrameRate;
				if (timeSinceFrameCountStart < lastFrameTimeFromStart - 0.001) {
					try {
						int sleepTime = (int) (1000 * (lastFrameTimeFromStart - timeSinceFrameCountStart));
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						// Not a problem here
					}
				}
			}

			// After more than a second has been counted, the average rate becomes lastFPS.
			// Example: 58 frames over 1.004 s is about 57.77, and 10 * 57.77 + 0.5 truncates to
			// 578, shown as 57.8 fps.
			if (timeSinceFrameCountStart > FPS_CALCULATION_INTERVAL) {
				lastFPS = (float) frameCount / timeSinceFrameCountStart;
				frameCount = 0;
				timeSinceFrameCountStart = 0;

				if (showFPS && fpsLabel != null) {
					int roundedFPS10 = (int) (10 * lastFPS + 0.5f);
					fpsLabel.setText((roundedFPS10 / 10.0f) + " fps");
				}
			}
		} catch (Throwable e) {
			// While an input handler loop is running, let the exception propagate to it.
			if (runInputHandlerThreadCount != 0)
				rethrow(e);

			if (e instanceof OutOfMemoryError) {
				// Dump the texture cache to help diagnose running out of memory.
				System.err.println("Application out of memory. Dumping texture cache.");
				Texture2D.dumpCacheContents();
			}
			// The application decides whether an uncaught error is fatal. If it is not, the
			// director thread's loop simply carries on with the next frame; otherwise the renderer
			// ends the app.
			if (!ConcreteApplication.getConcreteApplication().shouldContinueAfterUnhandledException(e))
				renderer.exitOnError();

		}
	}

	/**
	 * Created lazily by whichever setter or initializer runs first, so depth and stencil needs can
	 * be recorded before the view is configured.
	 */
	private static GLConfiguration chooser;

	/**
	 * Layout size that scenes, the viewport and the orthographic projection use; it can differ
	 * from displaySize, the size of the real surface.
	 */
	public static Size.Int screenSize;

	/**
	 * Display size minus layout size, scaled by anchorPoint; null when the two sizes match.
	 * getOffsetX and getOffsetY return its negation.
	 */
	static Size.Int offsetSize;

	private static Size.Int displaySize;

	static {
		// The native libraries load on first use of the class, before any GL state is created.
		System.loadLibrary("csutil");
		System.loadLibrary("csui");
		openGLStateStack = new OpenGLStateStack();
	}

	/**
	 * Fades the fade view from opaque to clear over time seconds, then hides it and re-enables
	 * interaction on the current scene. With zero or negative time, all of that happens at once.
	 */
	public static void fadeIn(float time) {
		fadeView.finishAllActions();

		if (time > 0) {
			fadeInProgress = true;
			fadeView.visible = true;
			fadeView.setOpacity(1.0f);

			fadeView.addAction(new SequenceAction(new FadeToAction(time, fadeView, 0.0f),
					new CallFunctionAction(new Runnable() {
						public void run() {
							fadeInProgress = false;
							fadeView.visible = false;
							scene.setInteractionEnabled(true);
						}
					})));
		} else {
			fadeView.removeAllActions();
			fadeView.visible = false;
			fadeInProgress = false;
			scene.setInteractionEnabled(true);
		}

	}

	/**
	 * Covers the screen with color, fading opacity from 0 to 1 over time seconds, then runs
	 * runWhenDone. With zero or negative time the view turns opaque at once and runWhenDone runs
	 * immediately on the calling thread.
	 */
	public static void fadeOut(float time, final RGBAColor color, final Runnable runWhenDone) {
		fadeView.finishAllActions();
		fadeView.visible = true;
		fadeView.setBackgroundColor(color);

		if (time > 0) {

			fadeInProgress = true;
			fadeView.setOpacity(0.0f);

			FadeToAction fade = new FadeToAction(time, fadeView, 1.0f);

			// The earlier state is captured so it can be restored on the scene before runWhenDone
			// runs.
			final boolean interactionWasEnabled = scene.isInteractionEnabled();
			scene.setInteractionEnabled(false);

			CallFunctionAction call = new CallFunctionAction(new Runnable() {
				public void run() {
					scene.setInteractionEnabled(interactionWasEnabled);
					fadeInProgress = false;
					if (runWhenDone != null) {
						runWhenDone.run();
					}
					// Runs after runWhenDone, so it disables whatever scene is current by then; a
					// scene switched in by the callback starts non-interactive until fadeIn
					// enables it.
					scene.setInteractionEnabled(false);
				}
			});

			fadeView.addAction(new SequenceAction(fade, call));

		} else {

			fadeView.removeAllActions();
			fadeView.setOpacity(1.0f);

			if (runWhenDone != null)
				runWhenDone.run();

		}

	}

	public static boolean hasPhysicalKeyboard() {
		Configuration config = ConcreteApplication.getConcreteApplication().getResources().getConfiguration();
		return config.keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	/**
	 * Orientation bit flags: one direction bit may be combined with the landscape or portrait bit,
	 * as setScreenOrientation decodes them.
	 */
	public final static int ORIENTATION_RIGHT = 0x00000002;
	public final static int ORIENTATION_UP = 0x00000001;
	public final static int ORIENTATION_LANDSCAPE = 0x00000010;
	public final static int ORIENTATION_PORTRAIT = 0x00000020;

	private static int rotatedValue = NOT_ROTATED;

	/**
	 * Rotation codes that convertRect switches on, alongside NOT_ROTATED.
	 */
	public static final int ROTATED_UPSIDE_DOWN = 3;
	public static final int ROTATED_COUNTER_CLOCKWISE = 2;
	public static final int ROTATED_CLOCKWISE = 1;

	public static int getRadiansAsOrientation() {
		return rotatedValue;
	}

	/**
	 * Creates the chooser on first use so this setting can be recorded before the view exists.
	 */
	public static void setNeeds3D(boolean need3D) {
		if (chooser == null) {
			chooser = ConfigChooser.create();
		}
		chooser.needDepthBuffer = need3D;
	}

	public static int getRendererClass() {

		if (chooser == null) {
			chooser = ConfigChooser.create();
		}
		return chooser.rendererClass;
	}

	public static void setRequiredStencilBits(int requiredStencilBits) {
		if (chooser == null) {
			chooser = ConfigChooser.create();
		}
		chooser.needStencilBits = requiredStencilBits;
	}

	/**
	 * Reads the stencil size of the chosen EGL configuration; the chooser must already exist.
	 */
	public static int getActualStencilBits() {
		return chooser.getActualValue(EGL10.EGL_STENCIL_SIZE);
	}

	public static String getRendererName() {
		return glView.getRendererName();
	}

	/**
	 * Moves the layout area within a larger display and recomputes the offset at once. Example:
	 * anchor (0, 1) with a 1280x800 display and a 1024x768 layout gives offset (0, 32). Needs both
	 * sizes set, so call it after initializeWithApplication.
	 */
	public static void setAnchorPoint(float anchorX, float anchorY) {
		anchorPoint.set(anchorX, anchorY);
		resetOffsetSize();
	}

	public static android.view.View getView() {
		return glView;
	}

	/**
	 * Runs as the render thread, and its monitor carries the handshake. readyToDraw means a frame
	 * is wanted, and waiting means the thread is idle between frames. killContext and killSurface
	 * ask it to tear down GL resources while idle.
	 */
	private static class DirectorRenderer implements Runnable, GLView.Renderer {

		/**
		 * A Runnable to be run instead of swapping buffers after the next render
		 */
		private Runnable postRenderRunnable;
		/**
		 * Requests set by the OS pause hook and handled inside waitUntilReadyToDraw; when both are
		 * set, killContext wins.
		 */
		protected boolean killContext, killSurface;

		/**
		 * Draw order sets the layering: transition or scene first, then the overlay, then the fade
		 * view, then the FPS label on top.
		 */
		private void render(GL10 gl) {
			if (currentTransition != null) {
				currentTransition.render(gl);
			} else {
				scene.render(gl);
			}

			if (overlayScene != null)
				overlayScene.render(gl);

			fadeView.render(gl);

			if (showFPS) {
				if (fpsLabel == null)
					fpsLabel = new Label("--.- fps");
				fpsLabel.render(gl);
			}
		}

		/**
		 * Sets waiting and notifies, so a thread blocked in waitUntilWaiting is released while the
		 * app exits.
		 */
		private void exitOnError() {
			ConcreteApplication.getConcreteApplication().exitNoCleanup();
			synchronized (this) {
				waiting = true;
				notifyAll();
			}

		}

		/**
		 * Reached through glView.render from run. A different GL object than last time means a new
		 * context, so the texture and buffer helpers are rebound and the defaults reapplied before
		 * deferred textures and buffers are uploaded and the frame is drawn.
		 */
		public void render(GLView view) {
			GL10 gl = view.getGL();
			if (Director.gl != gl) {
				Director.gl = gl;
				Texture2D.initializeWithGL(gl);
				VertexBufferObject.setGL(gl);
				reinitializeGLDefaults = true;
			}

			if (reinitializeGLDefaults) {
				initializeGLDefaults();
			}

			Texture2D.realizeDeferredLoadTextures();
			VertexBufferObject.realizeDeferredLoadVBOs();

			render(view.getGL());

			// A screenshot or profiling hook replaces the buffer swap for one frame, so it reads
			// the rendered frame before any swap; that frame is not swapped.
			if (postRenderRunnable != null) {
				postRenderRunnable.run();
				postRenderRunnable = null;
			} else if (!view.swapBuffers()) {
				System.out.println("detected context loss when swapping buffers");
				view.cleanUpAfterLostContext();
			}
		}

		private boolean needsReloadResources;

		public void contextLost(GLView view) {
			// This call will tell us later to reload our textures.
			needsReloadResources = true;
		}

		/**
		 * Writes and notifies only when the flag actually changes: pausedDueToInactivity equals
		 * hasFocus exactly when the two disagree.
		 */
		public void focusChanged(boolean hasFocus) {
			synchronized (sharedInstance) {
				if (pausedDueToInactivity == hasFocus) {
					pausedDueToInactivity = !hasFocus;
					sharedInstance.notifyAll();
				}
			}
		}

		public void gainedNativeSurface(GLView view) {
			synchronized (sharedInstance) {
				if (pausedDueToNoSurface) {
					pausedDueToNoSurface = false;
					sharedInstance.notifyAll();
				}
			}
		}

		/**
		 * Flags the surface as gone, then blocks the caller until the render thread is idle, so it
		 * is not mid-frame when the surface goes away.
		 */
		public void willLoseNativeSurface(GLView view) {
			synchronized (sharedInstance) {
				pausedDueToNoSurface = true;
			}
			waitUntilWaiting();
		}

		/**
		 * Marks the renderer initialized and wakes the director thread waiting in start. If a
		 * context loss was reported earlier, it switches later pauses to destroying the whole
		 * context and tells Texture2D the context was lost.
		 */
		public void surfaceCreated(GLView view) {
			synchronized (this) {
				initialized = true;
				notifyAll();
			}
			if (needsReloadResources) {
				setPreventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive(true);
				Texture2D.contextLost();
				needsReloadResources = false;
			}
		}

		/**
		 * Takes the new surface size as the display size, swaps it to fit the requested
		 * orientation and recomputes the layout offset.
		 */
		public void surfaceChanged(GLView view, int width, int height) {
			reinitializeGLDefaults = true;

			displaySize.set(width, height);
			validateScreenSize(ConcreteApplication.getConcreteApplication(), displaySize);
			resetOffsetSize();

		}

		private boolean initialized;
		private boolean readyToDraw;
		/**
		 * Starts true so a pause hook that arrives before the first frame does not block.
		 */
		private boolean waiting = true;
		/**
		 * Set when the context failed validation. The director then skips updates, and the
		 * screenshot and profile loops ask for another frame.
		 */
		private boolean failedToDraw;

		/**
		 * Called from run while holding this monitor. It announces the idle state and sleeps until
		 * a frame is requested, handling kill requests each time it wakes. It validates the
		 * context and clears waiting before returning, so pause hooks know drawing is about to
		 * start.
		 */
		private boolean waitUntilReadyToDraw() {

			boolean needToWait = !readyToDraw;

			synchronized (this) {
				waiting = true;
				notifyAll();

				while (needToWait) {
					try {
						wait();
					} catch (InterruptedException e) {
					}

					needToWait = !readyToDraw;
					// Full teardown: the surface is destroyed and the view terminated.
					if (killContext) {
						glView.destroySurface();
						glView.terminate();
						killContext = false;
					} else if (killSurface) {
						Texture2D.deleteUnusedTextures();
						VertexBufferObject.flushCache();
						VertexBufferObject.realizeDeferredLoadVBOs();
						glView.destroySurface();
						killSurface = false;
					}
				}
				// The result tells run whether the frame can be drawn.
				boolean valid = glView.validateContext();
				waiting = false;
				notifyAll();
				return valid;
			}
		}

		/**
		 * Blocks until the render thread is idle in waitUntilReadyToDraw, or exiting.
		 */
		private synchronized void waitUntilWaiting() {
			while (!waiting) {
				try {
					wait();
				} catch (InterruptedException e) {

				}
			}
		}

		/**
		 * Render thread body. It loops forever, drawing one frame per request and then clearing
		 * readyToDraw, which releases whoever is waiting on this monitor. Errors go to the
		 * application, which decides whether rendering continues.
		 */
		public void run() {
			glView.validateContext();
			while (true) {
				try {
					synchronized (this) {
						if (waitUntilReadyToDraw()) {
							failedToDraw = false;
							glView.render();
						} else {
							failedToDraw = true;
						}
						// Cleared even when drawing failed, so waiters wake and can see
						// failedToDraw and ask again.
						setReadyToDraw(false);
					}
				} catch (Throwable t) {
					if (t instanceof OutOfMemoryError) {
						// Dump the texture cache to help diagnose running out of memory.
						System.err.println("Application out of memory. Dumping texture cache.");
						Texture2D.dumpCacheContents();
					}
					if (!ConcreteApplication.getConcreteApplication().shouldContinueAfterUnhandledException(t)) {
						exitOnError();
						return;
					}
				}

			}

		}

		/**
		 * Notifies only on an actual change, which is what both sides of the handshake wait for.
		 */
		public void setReadyToDraw(boolean ready) {
			synchronized (this) {
				if (readyToDraw != ready) {
					readyToDraw = ready;
					notifyAll();
				}
			}
		}

		public void setRunPostRender(Runnable readFrameBuffer) {
			this.postRenderRunnable = readFrameBuffer;
		}
	}

	/**
	 * Installed as the Image factory so images are backed by textures: bitmaps become throwaway
	 * textures, textures are wrapped directly, and anything else is rejected.
	 */
	private static class TextureImageFactory implements Image.ImageFactory {
		public Image createImage(Object nativeImage) {
			if (nativeImage instanceof Bitmap)
				return new TextureImage(Texture2D.createThrowawayTextureFromBitmap((Bitmap) nativeImage));
			else if (nativeImage instanceof Texture2D)
				return new TextureImage((Texture2D) nativeImage);
			throw new IllegalArgumentException("Unknown/unsupported native object for createImage: " + nativeImage);
		}

		public Image createImage(String filename, LayoutDictionary layoutDict) {
			return new TextureImage(Texture2D.createTextureFromFile(filename, layoutDict));
		}
	}

	/**
	 * Starts the director thread only once. That thread starts the render thread, waits for the
	 * first surface, then runs frames until shutdown clears running. initializeWithApplication
	 * must have run first.
	 */
	public static void start() {
		if (!running) {
			running = true;

			directorThread = new Thread("Director Thread") {
				public void run() {
					runRenderThread();
					// surfaceCreated sets initialized and notifies on the renderer, which ends
					// this wait.
					synchronized (renderer) {
						while (!renderer.initialized) {
							try {
								renderer.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					while (running) {
						executeRunLoop();
					}
				}
			};

			directorThread.start();
		}
	}

	/**
	 * Instead of running the main loop, we run an input handler loop here. This method only returns when
	 * stopRunningInputHandlerThread is called or an exception is thrown. It must be called from the director thread.
	 * 
	 * The input handler loop receives and processes input from the user, and runs the scheduled runnables (see
	 * runOnMainThread).
	 */
	public static void startRunningInputHandlerThread() {
		if (Thread.currentThread() != directorThread)
			throw new IllegalStateException(
					"Cannot start running the input handler thread from anywhere but the input handler thread");

		// We save our event queue because we need to switch it out for the one
		// the input handler thread uses.
		if (tempEventQueues == null)
			tempEventQueues = new Stack();

		// Pushed in this order and popped in reverse in the finally block, so each nesting level
		// gets its own queues back. If this is entered from a scheduled runnable, the outer
		// runScheduledRunnables and dispatchEvents read these vectors through the fields, so fresh
		// vectors keep the nested loop's swaps from disturbing the outer batch.
		tempEventQueues.push(eventQueue);
		tempEventQueues.push(eventQueueSwap);
		tempEventQueues.push(newScheduledRunnables);
		eventQueue = new Vector();
		eventQueueSwap = new Vector();
		newScheduledRunnables = new Vector();

		// This sets off a chain of events that lead to this method returning if
		// we are ever to wake up. Specifically, when stopRunningInputHandlerThread
		// is called, we change the runInputHandlerThreadCount so that it does not
		// equal threadID. When we notice this, we return.
		final int threadID = ++runInputHandlerThreadCount;

		try {
			while (threadID == runInputHandlerThreadCount)
				executeRunLoop();
		} catch (Throwable e) {
			// We want this method to return if there's an exception, so if we're not already
			// on our way out, we need to start the process that will cause us to exit. Once we
			// begin exiting, we always continue to exit.
			if (runInputHandlerThreadCount == threadID)
				runInputHandlerThreadCount--;
			rethrow(e);
		} finally {
			// Restores the queues on every exit, including exceptions, and drops the saved stack
			// once no loop is nested.
			newScheduledRunnables = (Vector) tempEventQueues.pop();
			eventQueueSwap = (Vector) tempEventQueues.pop();
			eventQueue = (Vector) tempEventQueues.pop();
			if (tempEventQueues.size() == 0)
				tempEventQueues = null;
		}
	}

	/**
	 * When startRunningInputHandlerThread is called, the thread that called it will return once this decrements
	 * runInputHandlerThreadCount. Note that the exit will not happen until executeRunLoop finishes, so exit is not
	 * necessarily immediate.
	 */
	public static void stopRunningInputHandlerThread() {
		// Only changes the count; the matching loop notices after its current executeRunLoop pass.
		runInputHandlerThreadCount--;
	}

	public static boolean usingClicks() {
		return false;
	}

	public static boolean isQwerty() {
		return true;
	}

	public static boolean isTouchScreen() {
		return true;
	}

	public static boolean isTrackpad() {
		return false;
	}

	/**
	 * Compares the layout size, so a square layout is neither landscape nor portrait.
	 */
	public static boolean isLandscape() {
		return screenSize.width > screenSize.height;
	}

	public static boolean isPortrait() {
		return screenSize.height > screenSize.width;
	}

	public static boolean isClickScreen() {
		return false;
	}

	public static boolean isOpenGLVersion() {
		return true;
	}

	public static boolean isOpenVGVersion() {
		return false;
	}

	/**
	 * Follows isTouchScreen, which returns true here, so setScreenOrientation treats UP as a
	 * portrait direction.
	 */
	public static boolean isOrientationUpPortrait() {
		return isTouchScreen();
	}

	public static boolean isFadeInProgress() {
		return fadeInProgress;
	}

	public static int touchOffsetX() {
		return getOffsetX();
	}

	/**
	 * The negated stored offset; 0 when display and layout sizes match.
	 */
	public static int getOffsetY() {
		return offsetSize == null ? 0 : -offsetSize.height;
	}

	public static int getOffsetX() {
		return offsetSize == null ? 0 : -offsetSize.width;
	}

	/**
	 * Vertical shift for mapping layout y into the display. Example: layout height 768, display
	 * 800 and a centred offset of 16 give 768 + 16 - 800 = -16.
	 */
	public static int touchOffsetY() {
		return screenSize.height + (offsetSize == null ? 0 : offsetSize.height) - displaySize.height;
	}

	private static Director sharedInstance;
	private static boolean preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive;

	/**
	 * Reads the persisted flag that makes pauses destroy the whole context rather than only the
	 * surface.
	 */
	private static void initStatics() {
		sharedInstance = new Director();
		preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive = Preferences
				.getSharedPreferences().getBoolean("destroyContextOnDeactivate");
	}

	private Director() {
	}

	/**
	 * Appends to the producer-side queue under the shared lock. Null events are dropped, so
	 * callers can pass optional results straight in.
	 */
	public void queueEvent(Event event) {
		if (event != null) {
			synchronized (sharedInstance) {
				eventQueueSwap.addElement(event);
			}
		}
	}

	public static Director getDirector() {
		return sharedInstance;
	}

	public static void initializeWithApplication(ConcreteApplication _app) {

		initializeWithApplication(_app, 0, 0);
	}

	/**
	 * Sets up everything the run loop and renderer need and must come before start(): shared
	 * instance, image factory, view and renderer, sizes, GL configuration and lifecycle hooks. The
	 * one-argument form passes 0, 0 for the view size.
	 */
	public static void initializeWithApplication(ConcreteApplication _app, int glViewWidth, int glViewHeight) {

		initStatics();

		Image.setImageFactory(new TextureImageFactory());

		glView = GLView.createAndInstallView(glViewWidth, glViewHeight);
		// Made here: the view's surface callbacks and the pause hook lock on it before start().
		if (renderer == null)
			renderer = new DirectorRenderer();
		glView.setRenderer(renderer);
		addNativeEventHandler(new DirectorEventHandler(sharedInstance));
		hideKeyboard();

		// validateScreenSize swaps the view's size in place to suit the requested orientation.
		displaySize = validateScreenSize(_app, glView.getScreenSize());

		// On API 11/12, 1280x800 displays get 48 pixels less height.
		if (Build.VERSION.SDK.equals("11") || Build.VERSION.SDK.equals("12")) {
			if (displaySize.width == 1280 && displaySize.height == 800) {
				displaySize.height = 752;
			} else if (displaySize.height == 1280 && displaySize.width == 800) {
				displaySize.height = 1232;
			}
		}

		// The application maps the physical display size to the layout size that scenes are built
		// for; null means no layout fits.
		Size.Int layoutSize = ConcreteApplication.getConcreteApplication().getLayoutSize(displaySize);

		if (layoutSize == null)
			throw new RuntimeException("Unsupported screen size");

		if (layoutSize instanceof Size.Int)
			screenSize = layoutSize;
		else
			screenSize = new Size.Int(layoutSize);

		if (!displaySize.equals(screenSize)) {
			resetOffsetSize();
		}

		if (chooser == null) {
			chooser = ConfigChooser.create();
		}

		// Texture limits depend on the layout size, so they are set after screenSize is known and
		// before the chooser goes to the view.
		chooser.setupTextureLimits(screenSize.width, screenSize.height);
		glView.setConfigChooser(chooser);

		Texture2D.setFilter(chooser.textureFilter);
		VertexBufferObject.setVBOEnabled(chooser.vbosEnabled);

		fadeView = new View();

		Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS = chooser.useFloatVerticesAndByteNormals;

		// Before the OS pauses the activity, this flags the pause and waits for the render thread
		// to go idle if it has started. It then asks that thread to destroy either the context or
		// just the surface, and cancels touches so none stay active across the pause.
		_app.runBeforePause(new Runnable() {
			public void run() {
				pausedDueToOSRequest = true;

				// Wait until the renderer thread is idle, then have it destroy the context or the surface.
				synchronized (renderer) {
					if (renderer.initialized)
						renderer.waitUntilWaiting();
					if (preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive)
						renderer.killContext = true;
					else
						renderer.killSurface = true;

					renderer.notifyAll();
				}

				sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
			}
		});

		_app.runBeforeResume(new Runnable() {
			public void run() {
				synchronized (sharedInstance) {
					pausedDueToOSRequest = false;
					sharedInstance.notifyAll();
				}
			}
		});

		// Clearing running ends the director thread's loop after its current frame.
		_app.runBeforeShutdown(new Runnable() {
			public void run() {
				running = false;
			}
		}, true);

		// Applies an orientation requested before the view existed.
		if (requestedScreenOrientation != -1) {
			Director.setScreenOrientation(requestedScreenOrientation);
		}
	}

	/**
	 * Example: display 1280x800, layout 1024x768 and anchor 0.5 give offset (128, 16), so
	 * getOffsetX and getOffsetY return -128 and -16. The int fields are truncated after scaling,
	 * so a 33-pixel gap at 0.5 gives 16.
	 */
	private static void resetOffsetSize() {
		if (!screenSize.equals(displaySize)) {
			if (offsetSize == null)
				offsetSize = new Size.Int(displaySize);
			else
				offsetSize.set(displaySize);

			offsetSize.width -= screenSize.width;
			offsetSize.height -= screenSize.height;
			offsetSize.width *= anchorPoint.x;
			offsetSize.height *= anchorPoint.y;
		} else {
			offsetSize = null;
		}
	}

	/**
	 * Changes the given size in place and returns it; orientations other than landscape and
	 * portrait leave it unchanged.
	 */
	private static Size.Int validateScreenSize(ConcreteApplication _app, Size.Int sizeToModify) {

		switch (_app.getRequestedOrientation()) { // swap the size in place to match the requested orientation
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			if (sizeToModify.width < sizeToModify.height) {
				int width = sizeToModify.width;
				sizeToModify.width = sizeToModify.height;
				sizeToModify.height = width;
			}
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			if (sizeToModify.width > sizeToModify.height) {
				int width = sizeToModify.width;
				sizeToModify.width = sizeToModify.height;
				sizeToModify.height = width;
			}
			break;
		}

		return sizeToModify;
	}

	/**
	 * Only adjusts screenSize: width and height are swapped to fit the requested orientation, and
	 * the fade view is resized to match. A request made before the view exists is also stored for
	 * initializeWithApplication.
	 */
	public static void setScreenOrientation(int orientation) {
		if (orientation == 0x00000000)
			throw new IllegalArgumentException("Invalid orientation specified.");

		if (glView == null) {
			requestedScreenOrientation = orientation;
		}

		// Because they are combinable constants we can only assume
		// that we are explicitly setting the orientation UP, DOWN,LEFT or RIGHT
		// if they are single values (i.e. not combined).
		int direction = orientation & ~0x00000030;

		// Landscape case: no portrait bit, and the direction is not portrait-up. Example:
		// ORIENTATION_RIGHT (0x2) has its UP bit clear while UP means portrait, so it lands here
		// and the layout is made wider than tall; ORIENTATION_LANDSCAPE alone has direction 0 and
		// also lands here.
		if ((orientation & ORIENTATION_PORTRAIT) != ORIENTATION_PORTRAIT
				&& ((direction == ORIENTATION_UP && !isOrientationUpPortrait()) || ((direction & 0x00000001) == 0 && isOrientationUpPortrait()))) {
			if (screenSize != null && screenSize.width < screenSize.height) {
				int width = screenSize.width;
				screenSize.width = screenSize.height;
				screenSize.height = width;
				fadeView.setSize(screenSize.width, screenSize.height);
			}
		} else if ((orientation & ORIENTATION_LANDSCAPE) != ORIENTATION_LANDSCAPE
				&& ((direction == ORIENTATION_UP && isOrientationUpPortrait()) || ((direction & 0x00000001) == 0 && !isOrientationUpPortrait()))) {
			if (screenSize != null && screenSize.height < screenSize.width) {
				int width = screenSize.width;
				screenSize.width = screenSize.height;
				screenSize.height = width;
				fadeView.setSize(screenSize.width, screenSize.height);
			}
		}
	}

	/**
	 * Does nothing before the view exists, because it needs the view's window token.
	 */
	public static void hideKeyboard() {
		if (glView != null) {
			InputMethodManager imm = (InputMethodManager) ConcreteApplication.getConcreteApplication().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(glView.getWindowToken(), 0);
		}
	}

	public static void showKeyboard() {
		if (glView != null) {
			InputMethodManager imm = (InputMethodManager) ConcreteApplication.getConcreteApplication().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(glView, InputMethodManager.SHOW_FORCED);
		}
	}

	public static void setShowFPS(boolean show) {
		showFPS = show;
	}

	/**
	 * Writes only x and y of result, shifted by the touch offsets; width and height are left
	 * untouched.
	 */
	public static Rect.Int convertRectToAndroidUI(Rect rect, Rect.Int result) {
		if (result == null)
			result = new Rect.Int();

		result.x = rect.getX() - touchOffsetX();
		result.y = rect.getY() - touchOffsetY();
		return result;
	}

	/**
	 * Converts the rect in place for the stored rotation and shifts it by the layout offset.
	 * Unrotated, y is flipped vertically: a layout height of 768 with rect y 100 and height 50
	 * gives y 768 - 100 - 50 = 618, before the offset is added.
	 */
	public static Rect convertRect(Rect rect) {
		int x = rect.getX();
		int y = rect.getY();
		int width = rect.getWidth();
		int height = rect.getHeight();

		int newX = 0;
		int newY = 0;
		int newWidth = 0;
		int newHeight = 0;

		switch (getRadiansAsOrientation()) {
		case ROTATED_CLOCKWISE:

			newX = y - keyboardOffsetSize.height;
			newY = x;
			newWidth = height;
			newHeight = width;

			break;
		case ROTATED_COUNTER_CLOCKWISE:

			newX = screenSize.height - keyboardOffsetSize.height - y - height;
			newY = screenSize.width - x - width;
			newWidth = height;
			newHeight = width;
			break;
		case ROTATED_UPSIDE_DOWN:

			newX = screenSize.width - x - width;
			newY = y - keyboardOffsetSize.height;
			newWidth = width;
			newHeight = height;

			break;
		case NOT_ROTATED:
		default:

			newX = x;
			newY = screenSize.height - keyboardOffsetSize.height - y - height;
			newWidth = width;
			newHeight = height;

			break;
		}

		if (offsetSize != null) {
			newX += offsetSize.width;
			newY += offsetSize.height;
		}

		rect.set(newX, newY, newWidth, newHeight);

		return rect;
	}

	/**
	 * Both the director thread and the render thread count as main here.
	 */
	public static boolean isMainThread() {
		Thread current = Thread.currentThread();
		return current == directorThread || current == rendererThread;
	}

	public static boolean isRendererThread() {
		return Thread.currentThread() == rendererThread;
	}

	/**
	 * Under the shared lock, this creates the renderer only if initialization has not, and starts
	 * the render thread once.
	 */
	private static void runRenderThread() {
		synchronized (sharedInstance) {
			if (renderer == null) {
				renderer = new DirectorRenderer();
				glView.setRenderer(renderer);
			}
			if (rendererThread == null) {
				rendererThread = new Thread(renderer, "Render Thread");
				rendererThread.start();
			}
		}
	}

	/**
	 * Runs on the render thread with the current GL. The flag is cleared first, so a failure
	 * partway through is not retried on every frame.
	 */
	private static void initializeGLDefaults() {

		reinitializeGLDefaults = false;

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		openGLStateStack.removeAllStates();
		// The state stack is emptied and given one base state: full-layout viewport, layout
		// projection, no scissor, blending with ONE and ONE_MINUS_SRC_ALPHA, no culling, lighting
		// off, depth writes on and depth test off.
		openGLStateStack.push(gl, new OpenGLState(new OpenGLState.Changer[] { getViewPortChanger(),
				getProjectionChanger(), new OpenGLState.ScissorChanger(null, false, false),
				new OpenGLState.BlendingChanger(true), new OpenGLState.BlendingModeChanger(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA),
				new OpenGLState.CullFacesChanger(false), new OpenGLState.CullFaceModeChanger(GL10.GL_BACK),
				new OpenGLState.LightingChanger(false), new OpenGLState.DepthMaskChanger(true),
				new OpenGLState.DepthTestChanger(false), new OpenGLState.DepthFuncChanger(GL10.GL_LESS) }));

		if (getRendererClass() == 0 || !chooser.needDepthBuffer)
			gl.glDisable(GL10.GL_DITHER);

		gl.glEnable(GL10.GL_LIGHT0);
		// Light 0 gets half-intensity grey ambient and diffuse light, used whenever a state turns
		// lighting on.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, new float[] { 0.5f, 0.5f, 0.5f, 1.0f }, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, new float[] { 0.5f, 0.5f, 0.5f, 1.0f }, 0);

		gl.glEnable(GL10.GL_RESCALE_NORMAL);
		gl.glDisable(GL10.GL_NORMALIZE);

		gl.glEnable(GL10.GL_COLOR_MATERIAL); // for models

		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

	}

	private static OpenGLState.ViewportChanger getViewPortChanger() {
		return new OpenGLState.ViewportChanger(0, 0, screenSize.width, screenSize.height);
	}

	private static OpenGLState.ProjectionChanger getProjectionChanger() {
		return new OpenGLState.ProjectionChanger() {
			public void setProjection(GL10 gl) {
				gl.glLoadIdentity();
				// Top is 0 and bottom is screenSize.height, so y grows downward in layout units.
				gl.glOrthof(0, screenSize.width, screenSize.height, 0, -1, 1);

			}
		};
	}

	public static Scene getCurrentScene() {
		return scene;
	}

	public static void addNativeEventHandler(NativeEventHandler h) {
		glView.addEventHandler(h);
	}

	public static void removeNativeEventHandler(NativeEventHandler h) {
		glView.removeEventHandler(h);
	}

	/**
	 * Checks only the stacked scenes; the current scene is not on the stack.
	 */
	public static boolean containsScene(Scene scene) {
		return sceneStack.search(scene) != -1;
	}

	/**
	 * Returns a new stack of the stacked scenes with the current scene on top, the shape
	 * setSceneStack takes.
	 */
	public static Stack getSceneStack() {
		Stack stackCopy = new Stack();
		int size = sceneStack.size();
		for (int x = 0; x < size; x++) {
			stackCopy.addElement(sceneStack.elementAt(x));
		}
		stackCopy.push(scene);
		return stackCopy;
	}

	/**
	 * Creates the overlay scene along with its first view. If the main scene does not receive
	 * events but the overlay does, key status moves to the overlay and touches are cancelled so
	 * none stay attached to the main scene.
	 */
	public static void addOverlayView(View view) {
		if (overlayScene == null) {
			overlayScene = new OverlayScene(mainEvents > 0);
			if (mainEvents <= 0 && overEvents > 0) {
				sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
				scene.resignKey();
				overlayScene.becomeKey();
			}
		}
		overlayScene.addChild(view);
	}

	/**
	 * Mirrors addOverlayView: once the last view is removed, key status goes back to the main
	 * scene where needed and the overlay scene is discarded.
	 */
	public static void removeOverlayView(View view) {
		if (overlayScene != null) {
			overlayScene.removeChild(view);
			if (overlayScene.getNumberOfChildren() == 0) {
				if (mainEvents <= 0 && overEvents > 0) {
					overlayScene.resignKey();
					sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
					scene.becomeKey();
				}
				overlayScene = null;
			}
		}
	}

	public static void cancelAllTouches() {
		sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
	}

	public static Texture2D createTextureFromScreenshot() {
		return createTextureFromScreenshot(0, 0, screenSize.width, screenSize.height);
	}

	/**
	 * Must run on a thread other than the render thread, because it waits on the renderer monitor
	 * for that thread to draw a frame. It sizes a buffer for the implementation's preferred read
	 * format and type and has the render thread read the rect right after the next frame instead
	 * of swapping. The rows are then flipped and padded to power-of-two dimensions for the
	 * texture.
	 */
	public static Texture2D createTextureFromScreenshot(final int x, final int y, final int width, final int height) {
		synchronized (renderer) {
			int format, type;
			final int bytesPerPixel;

			int[] buffer = new int[1];
			gl.glGetIntegerv(GL10.GL_IMPLEMENTATION_COLOR_READ_FORMAT_OES, buffer, 0);
			format = buffer[0];
			gl.glGetIntegerv(GL10.GL_IMPLEMENTATION_COLOR_READ_TYPE_OES, buffer, 0);
			type = buffer[0];
			// Example: RGB with unsigned bytes gives 3 bytes per pixel, the packed 16-bit types
			// give 2, and an unrecognised type falls back to RGBA bytes.
			switch (type) {
			case GL10.GL_UNSIGNED_BYTE:
				switch (format) {
				case GL10.GL_RGB:
					bytesPerPixel = 3;
					break;
				case GL10.GL_RGBA:
					bytesPerPixel = 4;
					break;
				default:
					System.err.println("Unexpected format for GL_UNSIGNED_BYTE: " + format);
					format = GL10.GL_RGBA;
					bytesPerPixel = 4;
					break;
				}
				break;
			case GL10.GL_UNSIGNED_SHORT_4_4_4_4:
			case GL10.GL_UNSIGNED_SHORT_5_5_5_1:
			case GL10.GL_UNSIGNED_SHORT_5_6_5:
				bytesPerPixel = 2;
				break;
			default:
				type = GL10.GL_UNSIGNED_BYTE;
				format = GL10.GL_RGBA;
				bytesPerPixel = 4;
				break;
			}

			// Alignment 1 keeps rows tightly packed, so an odd-width 3-byte row is exactly width *
			// bytesPerPixel long.
			gl.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 1);

			final byte[] pixels = new byte[width * height * bytesPerPixel];

			final ByteBuffer buf = ByteBuffer.wrap(pixels);

			final int formatToUse = format;
			final int typeToUse = type;

			// Read the pixels on the renderer thread after the next frame is drawn.
			renderer.setRunPostRender(new Runnable() {
				public void run() {
					// Maps layout coordinates to the framebuffer: subtracting the negated offsets
					// adds the layout offset, and y is measured from the bottom.
					gl.glReadPixels(x - Director.getOffsetX(), screenSize.height - height - y - Director.getOffsetY(),
							width, height, formatToUse, typeToUse, buf);
				}
			});

			// Asks until a frame has actually been drawn; wait releases the renderer lock so the
			// render thread can run. The post-render runnable stays set through failed attempts,
			// so the read happens on the first frame that succeeds.
			do {
				renderer.setReadyToDraw(true);
				try {
					renderer.wait();
				} catch (InterruptedException e) {
				}

			} while (renderer.readyToDraw || renderer.failedToDraw);

			// Example: a 480x320 capture goes into a 512x512 buffer, with the image in its first
			// 320 rows, top row first.
			int desiredWidth = MathUtilities.nextPowerOfTwo(width);
			int desiredHeight = MathUtilities.nextPowerOfTwo(height);

			int srcRowBytes = width * bytesPerPixel;
			int dstRowBytes = desiredWidth * bytesPerPixel;

			byte[] paddedBytes = new byte[desiredHeight * dstRowBytes];

			for (int i = 0; i < height; i++) {
				System.arraycopy(pixels, i * srcRowBytes, paddedBytes, (height - i - 1) * dstRowBytes, srcRowBytes);
			}

			// Revert to traditional non-one alignment
			gl.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 4);

			return Texture2D.createThrowawayTextureFromData(paddedBytes, width, height, desiredWidth, desiredHeight,
					format, type);
		}
	}

	/**
	 * Goes through the installed image factory, which wraps the Texture2D directly.
	 */
	public static Image createScreenshot() {
		return Image.createImage(createTextureFromScreenshot());
	}

	public static Image createScreenshot(int x, int y, int width, int height) {
		return Image.createImage(createTextureFromScreenshot(x, y, width, height));
	}

	public static Bitmap createScreenshotBitmap() {
		return createScreenshotBitmap(0, 0, screenSize.width, screenSize.height);
	}

	/**
	 * Uses the same handshake as createTextureFromScreenshot but always reads RGBA bytes. Each
	 * pixel is repacked into an ARGB int and the rows are flipped so the bitmap's top row is the
	 * screen's top.
	 */
	public static Bitmap createScreenshotBitmap(final int x, final int y, final int width, final int height) {
		synchronized (renderer) {

			final byte[] pixels = new byte[width * height * 4];
			final ByteBuffer buf = ByteBuffer.wrap(pixels);

			renderer.setRunPostRender(new Runnable() {
				public void run() {
					gl.glReadPixels(x, screenSize.height - height - y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
				}
			});

			do {
				renderer.setReadyToDraw(true);
				try {
					renderer.wait();
				} catch (InterruptedException e) {
				}
			} while (renderer.readyToDraw || renderer.failedToDraw);
			int[] pixelsAsInts = new int[width * height];

			for (int i = 0; i < height; i++) {
				int dstRow = (height - i - 1) * width;
				int srcRow = i * 4 * width;
				for (int j = 0; j < width; j++) {
					// Buffer bytes are R, G, B, A; alpha moves to bits 24-31, red to 16-23, green
					// to 8-15 and blue to 0-7, the int layout ARGB_8888 takes.
					pixelsAsInts[dstRow + j] = (pixels[j * 4 + srcRow + 3] & 0xff) << 24
							| (pixels[j * 4 + srcRow] & 0xff) << 16 | (pixels[j * 4 + srcRow + 1] & 0xff) << 8
							| pixels[j * 4 + srcRow + 2] & 0xff;
				}
			}

			return Bitmap.createBitmap(pixelsAsInts, width, height, Bitmap.Config.ARGB_8888);
		}
	}

	public static Scene popScene() {
		return popScene(null);
	}

	/**
	 * Returns the scene that was current, not the one revealed. With an empty stack the
	 * application is terminated and null returned.
	 */
	public static Scene popScene(Transition transition) {
		if (sceneStack.size() == 0) {
			// When no scenes remain after a popScene, we terminate the app.
			ConcreteApplication.getConcreteApplication().terminate();

			return null;
		} else {
			Scene scene = (Scene) sceneStack.pop();
			Scene result = Director.scene;
			replaceScene(scene, transition);
			return result;
		}

	}

	public static Scene popScenes(int count) {
		return popScenes(count, null);
	}

	/**
	 * Discards count - 1 stacked scenes without callbacks and pops the last through popScene, so
	 * only the revealed scene gets appear callbacks. Example: stack [A, B, C] with D current and
	 * count 2 discards C and shows B. With fewer than count stacked scenes the app terminates;
	 * count 0 changes nothing.
	 */
	public static Scene popScenes(int count, Transition transition) {

		if (count == 0) {
			return scene;
		} else if (sceneStack.size() <= count - 1) {

			// When no scenes remain after a popScenes, we terminate the app.
			ConcreteApplication.getConcreteApplication().terminate();
			return null;
		} else {

			for (int i = 0; i < count - 1; i++) {
				sceneStack.pop();
			}

			return popScene(transition);
		}

	}

	public static Scene popToRootScene() {
		return popToRootScene(null);
	}

	/**
	 * With an empty stack this returns null and changes nothing, unlike popScene, which
	 * terminates.
	 */
	public static Scene popToRootScene(Transition transition) {
		if (sceneStack.empty()) {
			return null;
		} else {
			Scene rootScene = (Scene) sceneStack.elementAt(0);
			sceneStack.removeAllElements();
			Scene result = Director.scene;
			replaceScene(rootScene, transition);
			return result;
		}
	}

	public static Scene popToScene(Scene scene) {
		return popToScene(scene, null);
	}

	/**
	 * Example: stack [A, B, C] with target B at index 1 pops 3 - 1 = 2 scenes, so B becomes
	 * current. A scene not on the stack leaves everything unchanged and returns the current scene.
	 */
	public static Scene popToScene(Scene scene, Transition transition) {
		int index = sceneStack.indexOf(scene);
		if (index < 0)
			return Director.scene;
		else {
			int count = sceneStack.size();
			return popScenes(count - index, transition);
		}
	}

	/**
	 * Measures drawing throughput in frames per second from a non-render thread. Two warm-up
	 * frames end with glFinish; then frames are timed from start to the glFinish after the last
	 * one. None of these frames is swapped, since the flusher takes the swap's place. Example: 60
	 * frames finishing 1500 ms after start give 40 fps.
	 */
	public static float profile(int frames) {
		synchronized (renderer) {
			final boolean finish[] = new boolean[1];
			final long finishTime[] = new long[1];

			Runnable flusher = new Runnable() {
				public void run() {
					if (finish[0]) {
						gl.glFinish();
						finishTime[0] = System.currentTimeMillis();
					}
				}
			};

			for (int x = 0; x < 2; x++) {
				finish[0] = true;
				do {
					renderer.setRunPostRender(flusher);

					renderer.setReadyToDraw(true);
					try {
						renderer.wait();
					} catch (InterruptedException e) {
					}

				} while (renderer.readyToDraw || renderer.failedToDraw);
			}

			finish[0] = false;

			long start = System.currentTimeMillis();

			for (int x = 0; x < frames; x++) {
				finish[0] = x == frames - 1;
				do {
					renderer.setRunPostRender(flusher);

					renderer.setReadyToDraw(true);
					try {
						renderer.wait();
					} catch (InterruptedException e) {
					}

				} while (renderer.readyToDraw || renderer.failedToDraw);
			}

			long time = finishTime[0] - start;

			return (time > 0) ? 1000f * frames / time : 1000f;
		}
	}

	public static OpenGLStateStack getStateStack() {
		return openGLStateStack;
	}

	/**
	 * Takes effect at the next run loop pass; no notify is needed, since the loop only waits once
	 * it sees a flag.
	 */
	public static void pause() {
		synchronized (sharedInstance) {
			paused = true;
		}
	}

	public static void resume() {
		synchronized (sharedInstance) {
			if (paused) {
				paused = false;
				sharedInstance.notifyAll();
			}
		}
	}

	public static void pushScene(Scene scene) {
		pushScene(scene, null);
	}

	/**
	 * Keeps the current scene on the stack so popScene can return to it.
	 */
	public static void pushScene(Scene scene, Transition transition) {
		if (Director.scene != null)
			sceneStack.push(Director.scene);
		replaceScene(scene, transition);
	}

	public static void replaceScene(Scene scene) {
		replaceScene(scene, null);
	}

	/**
	 * Does nothing if the scene is already current. Otherwise it cancels touches, calls
	 * sceneWillDisappear and resignKey on the old scene and sceneWillAppear and becomeKey on the
	 * new one. Without a transition the did- callbacks follow at once; with one they wait until
	 * the run loop sees it finish.
	 */
	public static void replaceScene(Scene scene, Transition transition) {
		if (scene != Director.scene) {
			sharedInstance.queueEvent(TouchEvent.cancelAllTouches());

			boolean animated = transition != null;
			currentTransition = transition;
			if (Director.scene != null) {
				Director.scene.sceneWillDisappear(animated);
				Director.scene.resignKey();
				if (!animated) {
					Director.scene.sceneDidDisappear(false);
				} else {
					transition.setOutScene(Director.scene);
				}
			}
			Director.scene = scene;
			if (Director.scene != null) {
				Director.scene.sceneWillAppear(animated);
				Director.scene.becomeKey();
				if (!animated) {
					Director.scene.sceneDidAppear(false);
				} else {
					transition.setInScene(Director.scene);
				}
			}
		}

	}

	public static void setSceneStack(Stack stack) {
		setSceneStack(stack, null);
	}

	/**
	 * Installs all but the top element as the stack and makes the top element current, the reverse
	 * of getSceneStack; an empty stack makes lastElement throw.
	 */
	public static void setSceneStack(Stack stack, Transition transition) {
		sceneStack.removeAllElements();
		int length = stack.size() - 1;
		for (int x = 0; x < length; x++) {
			sceneStack.addElement(stack.elementAt(x));
		}
		Scene scene = (Scene) stack.lastElement();
		if (scene != Director.scene) {
			replaceScene(scene, transition);
		}
	}

	/**
	 * Listeners added here are run when the run loop pauses, before it waits to be resumed.
	 */
	public static void runBeforeRenderPause(Runnable listener) {
		renderPauseListeners.addElement(listener);
	}

	/**
	 * Listeners added here are run when the run loop resumes after a pause.
	 */
	public static void runBeforeRenderResume(Runnable listener) {
		renderResumeListeners.addElement(listener);
	}

	private static void onRenderPause() {
		for (Runnable listener : renderPauseListeners) {
			listener.run();
		}
	}

	private static void onRenderResume() {
		for (Runnable listener : renderResumeListeners) {
			listener.run();
		}
	}

	/**
	 * Runnables run in order on the director thread at the start of its next frame.
	 */
	public static void runOnMainThread(Runnable runnable) {
		synchronized (scheduledRunnables) {
			scheduledRunnables.addElement(runnable);
		}
	}

	/**
	 * The count is read once after the swap. New runOnMainThread calls made by these runnables go
	 * to the other vector and run on the next frame.
	 */
	private static void runScheduledRunnables() {
		synchronized (scheduledRunnables) {
			Vector tmp = scheduledRunnables;
			scheduledRunnables = newScheduledRunnables;
			newScheduledRunnables = tmp;

			int runnableCount = newScheduledRunnables.size();
			for (int x = 0; x < runnableCount; x++) {
				((Runnable) newScheduledRunnables.elementAt(x)).run();
			}
			newScheduledRunnables.removeAllElements();
		}
	}

	/**
	 * Resets the counters so the limiter does not try to catch up on time counted at the old rate;
	 * 0 turns limiting off.
	 */
	public static void setMaxFrameRate(float frameRate) {
		targetFrameRate = frameRate;
		timeSinceFrameCountStart = 0;
		frameCount = 0;
	}

	public static void setMaximumDT(float dt) {
		maximumDT = dt;
	}

	public static float getActualFramerate() {
		return lastFPS;
	}

	public static float getMaxFrameRate() {
		return targetFrameRate;
	}

	public static void setInitialScreenImage(Object nativeImage) {
	}

	/**
	 * With countLostFocus false, lost focus does not count as paused.
	 */
	private static boolean isPaused(boolean countLostFocus) {
		// The reason text is printed whenever a counted flag is set, so every poll during a pause
		// logs a line.
		String ps = "pausing because: ";
		if (paused)
			ps += "manually paused, ";
		if (pausedDueToNoSurface)
			ps += "no surface, ";
		if (countLostFocus && pausedDueToInactivity)
			ps += "app not in foreground, ";
		if (pausedDueToOSRequest)
			ps += "OS requested activity pause";
		if (ps.length() > "pausing because: ".length())
			System.out.println(ps);
		// Example: with only pausedDueToInactivity set, isPaused(false) is false but
		// isPaused(true) is true, so losing focus alone never starts a pause but does keep one
		// going.
		return paused || pausedDueToNoSurface || (countLostFocus && pausedDueToInactivity) || pausedDueToOSRequest;
	}

	public static void restoreDisplay() {
		glView.restoreDisplay();
	}

	/**
	 * Reference counts starting at 1: each feature is on while its count is above zero, so one
	 * false call turns it off and a matching true call turns it back on.
	 */
	private static int mainEvents = 1;
	private static int mainUpdates = 1;
	private static int overEvents = 1;
	private static int overUpdates = 1;

	/**
	 * Set whether or not the main and overlay scenes should receive updates and events. When there are overlaying
	 * items on the screen, it can be useful to temporarily disable certain aspects of the scene, for example, if an
	 * alert box is displayed, the main scene can be told not to update or receive events. These calls are reference
	 * counted, so a call passing false must be balanced by a call passing true.
	 */
	public static void setMainAndOverlaySceneStatus(boolean mainReceivesEvents, boolean mainReceivesUpdates,
			boolean overlayReceivesEvents, boolean overlayReceivesUpdates) {
		setMainSceneReceivesEvents(mainReceivesEvents);
		setMainSceneReceivesUpdates(mainReceivesUpdates);
		setOverlaySceneReceivesEvents(overlayReceivesEvents);
		setOverlaySceneReceivesUpdates(overlayReceivesUpdates);
	}

	/**
	 * Set whether or not the main scene should receive events. These calls are reference counted.
	 * 
	 * @param receivesEvents
	 *            When set to true, the main scene will receive events, unless calls with false as the argument have
	 *            been made more times than calls with true as the argument.
	 */
	public static void setMainSceneReceivesEvents(boolean receivesEvents) {
		// Only the crossings between 0 and 1 reach the overlay scene, so nested calls do not keep
		// toggling it.
		if (receivesEvents) {
			mainEvents++;
			if (overlayScene != null && mainEvents == 1)
				overlayScene.setSendEventsToMainScene(true);
		} else {
			mainEvents--;
			if (overlayScene != null && mainEvents == 0)
				overlayScene.setSendEventsToMainScene(false);
		}
	}

	/**
	 * Set whether or not the main scene should receive updates. These calls are reference counted.
	 * 
	 * @param receivesUpdates
	 *            When set to true, the main scene will do updates, unless calls with false as the argument have been
	 *            made more times than calls with true as the argument.
	 */
	public static void setMainSceneReceivesUpdates(boolean receivesUpdates) {
		if (receivesUpdates)
			mainUpdates++;
		else
			mainUpdates--;
	}

	/**
	 * Set whether or not the overlay scene should receive events. These calls are reference counted.
	 * 
	 * @param receivesEvents
	 *            When set to true, the overlay scene will receive events. The overlay scene only exists while overlay
	 *            views have been added.
	 */
	public static void setOverlaySceneReceivesEvents(boolean receivesEvents) {
		if (receivesEvents)
			overEvents++;
		else
			overEvents--;
	}

	/**
	 * Set whether or not the overlay scene should receive updates. These calls are reference counted.
	 * 
	 * @param receivesUpdates
	 *            When set to true, the overlay scene will do updates. The overlay scene only exists while overlay
	 *            views have been added.
	 */
	public static void setOverlaySceneReceivesUpdates(boolean receivesUpdates) {
		if (receivesUpdates)
			overUpdates++;
		else
			overUpdates--;
	}

	/**
	 * Writes only on change, and persists the flag so initStatics reads it on later launches.
	 */
	private static void setPreventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive(
			boolean active) {
		if (active != preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
			if (active)
				System.out
						.println("Activating hack to always destroy context on pausing to prevent lost contexts from leaking.");
			preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive = active;
			Preferences prefs = Preferences.getSharedPreferences();
			prefs.set("destroyContextOnDeactivate", active);
			prefs.savePreferences();
		}
	}

	/**
	 * Stores the negation, so getOffsetX returns x; offsetSize becomes null once both components
	 * are zero. Example: setOffsetX(10) on a null offset stores width -10, and getOffsetX then
	 * returns 10.
	 */
	public static void setOffsetX(int x) {
		if (x == 0 && (offsetSize == null || offsetSize.height == 0)) {
			offsetSize = null;
		} else {
			if (offsetSize == null)
				offsetSize = new Size.Int(-x, 0);
			else
				offsetSize.width = -x;
		}
	}

	/**
	 * Same as setOffsetX, for the vertical component.
	 */
	public static void setOffsetY(int y) {
		if (y == 0 && (offsetSize == null || offsetSize.width == 0)) {
			offsetSize = null;
		} else {
			if (offsetSize == null)
				offsetSize = new Size.Int(0, -y);
			else
				offsetSize.height = -y;
		}
	}

	/**
	 * Errors and unchecked exceptions are rethrown unchanged and checked ones are wrapped in
	 * RuntimeException, so any Throwable can leave methods that declare no exceptions.
	 */
	private static void rethrow(Throwable e) {
		if (e instanceof Error)
			throw (Error) e;
		else if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		else
			throw new RuntimeException(e);
	}
}
