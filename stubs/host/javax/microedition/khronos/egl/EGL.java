/*
 * Stand-in for the EGL interfaces of javax.microedition.khronos (the renderer's part of the host,
 * see README "Stand-ins"). android-all's classes reach native code when they are initialised, and
 * they are loaded outside Robolectric's sandbox, so these plain classes come first on the test and
 * launcher class path.
 */
package javax.microedition.khronos.egl;

public interface EGL {
}
