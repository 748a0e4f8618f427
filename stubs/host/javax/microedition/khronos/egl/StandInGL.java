/*
 * Stand-in for the device's OpenGL ES 1 renderer (the renderer's part of the host, see EGL.java).
 * Its calls draw nothing: it hands out fresh non-zero texture and buffer names, says what it is
 * when asked for a string, and answers every other query with zero.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class StandInGL implements InvocationHandler {
	private final AtomicInteger lastName = new AtomicInteger();

	static GL create() {
		return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
				new StandInGL());
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
			int count = (Integer) args[0];
			for (int i = 0; i < count; i++) {
				if (args[1] instanceof IntBuffer) {
					IntBuffer names = (IntBuffer) args[1];
					names.put(names.position() + i, lastName.incrementAndGet());
				} else {
					((int[]) args[1])[(Integer) args[2] + i] = lastName.incrementAndGet();
				}
			}
			return null;
		}
		if (name.equals("glGetString")) {
			int which = (Integer) args[0];
			return which == GL10.GL_RENDERER ? "Stand-in renderer" : which == GL10.GL_VERSION ? "OpenGL ES-CM 1.1" : "";
		}
		if (name.equals("toString")) {
			return "StandInGL";
		}
		if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		if (name.equals("equals")) {
			return proxy == args[0];
		}
		Class<?> type = method.getReturnType();
		return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
	}
}
