/*
 * Checks rendering by recording the GL calls views and the state stack make, through a proxy GL10.
 * One test shows how opacity combines down the view tree and that hidden views draw nothing; the
 * other shows that popping a clip restores the scissor state beneath it, with y flipped into GL's
 * coordinates.
 */
package com.welronix.ui;

import static org.junit.Assert.assertEquals;

import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	/** The GL calls made, as "name arguments", for the calls named. */
	private static GL10 recordingGL(final List<String> calls, final String... names) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (Arrays.asList(names).contains(method.getName()))
							calls.add(method.getName() + " " + Arrays.toString(args));
						return null;
					}
				});
	}

	@Test
	public void opacityMultipliesDownTheTreeAndHiddenViewsDrawNothing() {
		View parent = new View(new Rect.Int(0, 0, 100, 100));
		parent.setOpacity(0.5f);
		View child = new View(new Rect.Int(0, 0, 10, 10));
		child.setBackgroundColor(new RGBAColor(1, 0, 0, 1));
		child.setOpacity(0.5f);
		View hidden = new View(new Rect.Int(0, 0, 10, 10));
		hidden.setBackgroundColor(new RGBAColor(0, 0, 1, 1));
		hidden.setVisible(false);
		parent.addChild(child);
		parent.addChild(hidden);

		List<String> calls = new ArrayList<String>();
		// Only colour changes and draws are recorded.
		parent.render(recordingGL(calls, "glColor4f", "glDrawArrays"));

		// Each colour is scaled by the accumulated opacity: the parent's 0.5 gives 0.5 in every
		// channel, and red (1, 0, 0, 1) at 0.5 × 0.5 gives (0.25, 0, 0, 0.25); one draw of four
		// vertices follows, white is set back afterwards, and the hidden view adds nothing.
		assertEquals(Arrays.asList("glColor4f [0.5, 0.5, 0.5, 0.5]", "glColor4f [1.0, 1.0, 1.0, 1.0]",
				"glColor4f [0.25, 0.25, 0.25, 0.25]", "glColor4f [0.25, 0.0, 0.0, 0.25]", "glDrawArrays [5, 0, 4]",
				"glColor4f [1.0, 1.0, 1.0, 1.0]"), calls);
	}

	@Test
	public void poppingAClipPutsBackTheScissorBelowIt() {
		// The scissor y below is computed from this screen height.
		Director.screenSize = new Size.Int(800, 480);
		OpenGLStateStack stack = new OpenGLStateStack();
		List<String> calls = new ArrayList<String>();
		GL10 gl = recordingGL(calls, "glScissor", "glEnable", "glDisable");

		// The base state has the scissor switched off; pushing it records the first glDisable.
		stack.push(gl, new OpenGLState(new OpenGLState.Changer[] { new OpenGLState.ScissorChanger(null, false, false) }));
		OpenGLState clip = new OpenGLState();
		// Clip at x 10, y 20, size 30 × 40, enabled.
		clip.addStateChange(new OpenGLState.ScissorChanger(new Rect.Int(10, 20, 30, 40), true, false));
		stack.push(gl, clip);
		stack.popState(gl);

		// GL's scissor box counts y from the bottom of the 480-pixel screen.
		assertEquals(Arrays.asList("glDisable [" + GL10.GL_SCISSOR_TEST + "]", "glScissor [10, 420, 30, 40]",
				"glEnable [" + GL10.GL_SCISSOR_TEST + "]", "glDisable [" + GL10.GL_SCISSOR_TEST + "]"), calls);
	}
}
