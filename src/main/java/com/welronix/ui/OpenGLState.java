package com.welronix.ui;

import com.welronix.util.Rect;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * A set of GL state changes, at most one per name, that OpenGLStateStack puts into effect and
 * takes back. The names are small integers fixed by the kind of change: 0 viewport, 1 projection,
 * 2 scissor, 3 blending, 4 blending mode, 5 face culling, 6 cull face mode, 7 lighting, 8 depth
 * mask, 9 depth test, 10 depth function.
 */
public class OpenGLState {
	static final int NAME_COUNT = 11;

	/** One GL state setting. */
	public static abstract class Changer {
		final int name;

		Changer(int name) {
			this.name = name;
		}

		/**
		 * Puts the setting into effect.
		 * 
		 * @param previous the setting of the same name in effect below this one, or null
		 */
		abstract void apply(GL10 gl, Changer previous);
	}

	/** Turns a GL capability on or off. */
	static abstract class CapabilityChanger extends Changer {
		private final int capability;
		private final boolean enabled;

		CapabilityChanger(int name, int capability, boolean enabled) {
			super(name);
			this.capability = capability;
			this.enabled = enabled;
		}

		void apply(GL10 gl, Changer previous) {
			if (enabled)
				gl.glEnable(capability);
			else
				gl.glDisable(capability);
		}
	}

	/** The viewport, in screen coordinates with the origin at the top left. */
	public static class ViewportChanger extends Changer {
		private final Rect.Int rect;

		public ViewportChanger(int x, int y, int width, int height) {
			super(0);
			rect = new Rect.Int(x, y, width, height);
		}

		void apply(GL10 gl, Changer previous) {
			Rect r = Director.convertRect(new Rect.Int(rect));
			gl.glViewport(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		}
	}

	/** Sets the projection matrix; setProjection runs with the projection matrix current. */
	public static abstract class ProjectionChanger extends Changer {
		public ProjectionChanger() {
			super(1);
		}

		public abstract void setProjection(GL10 gl);

		void apply(GL10 gl, Changer previous) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			setProjection(gl);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}

	/**
	 * Clips drawing to a rectangle in screen coordinates with the origin at the top left. The rect
	 * is copied.
	 */
	public static class ScissorChanger extends Changer {
		private final Rect.Int rect = new Rect.Int();
		private final boolean enabled, intersect;
		/** The rectangle clipped to when this changer was last applied. */
		private final Rect.Int appliedRect = new Rect.Int();

		/**
		 * @param intersect whether to clip to the part of rect inside the enclosing scissor rect
		 */
		public ScissorChanger(Rect rect, boolean enabled, boolean intersect) {
			super(2);
			this.enabled = enabled;
			this.intersect = intersect;
			if (rect != null)
				setRect(rect);
		}

		public void setRect(Rect rect) {
			this.rect.set(rect);
		}

		void apply(GL10 gl, Changer previous) {
			if (!enabled) {
				gl.glDisable(GL10.GL_SCISSOR_TEST);
				return;
			}
			appliedRect.set(rect);
			if (intersect && previous instanceof ScissorChanger && ((ScissorChanger) previous).enabled) {
				Rect.Int outer = ((ScissorChanger) previous).appliedRect;
				int left = Math.max(rect.x, outer.x), top = Math.max(rect.y, outer.y);
				int right = Math.min(rect.x + rect.w, outer.x + outer.w);
				int bottom = Math.min(rect.y + rect.h, outer.y + outer.h);
				appliedRect.set(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
			}
			Rect r = Director.convertRect(new Rect.Int(appliedRect));
			gl.glScissor(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			gl.glEnable(GL10.GL_SCISSOR_TEST);
		}
	}

	public static class BlendingChanger extends CapabilityChanger {
		public BlendingChanger(boolean enabled) {
			super(3, GL10.GL_BLEND, enabled);
		}
	}

	public static class BlendingModeChanger extends Changer {
		private final int source, destination;

		public BlendingModeChanger(int source, int destination) {
			super(4);
			this.source = source;
			this.destination = destination;
		}

		void apply(GL10 gl, Changer previous) {
			gl.glBlendFunc(source, destination);
		}
	}

	public static class CullFacesChanger extends CapabilityChanger {
		public CullFacesChanger(boolean enabled) {
			super(5, GL10.GL_CULL_FACE, enabled);
		}
	}

	public static class CullFaceModeChanger extends Changer {
		private final int mode;

		public CullFaceModeChanger(int mode) {
			super(6);
			this.mode = mode;
		}

		void apply(GL10 gl, Changer previous) {
			gl.glCullFace(mode);
		}
	}

	public static class LightingChanger extends CapabilityChanger {
		public LightingChanger(boolean enabled) {
			super(7, GL10.GL_LIGHTING, enabled);
		}
	}

	public static class DepthMaskChanger extends Changer {
		private final boolean enabled;

		public DepthMaskChanger(boolean enabled) {
			super(8);
			this.enabled = enabled;
		}

		void apply(GL10 gl, Changer previous) {
			gl.glDepthMask(enabled);
		}
	}

	public static class DepthTestChanger extends CapabilityChanger {
		public DepthTestChanger(boolean enabled) {
			super(9, GL10.GL_DEPTH_TEST, enabled);
		}
	}

	public static class DepthFuncChanger extends Changer {
		private final int function;

		public DepthFuncChanger(int function) {
			super(10);
			this.function = function;
		}

		void apply(GL10 gl, Changer previous) {
			gl.glDepthFunc(function);
		}
	}

	private final Vector<Changer> changes = new Vector<Changer>();

	public OpenGLState() {
	}

	public OpenGLState(Changer[] changes) {
		for (int i = 0; i < changes.length; i++)
			addStateChange(changes[i]);
	}

	/** Adds a change, replacing the one of the same name. */
	public void addStateChange(Changer change) {
		removeStateChangeNamed(change.name);
		changes.addElement(change);
	}

	public Changer getStateChangeForName(int name) {
		for (int i = 0; i < changes.size(); i++) {
			if (changes.elementAt(i).name == name)
				return changes.elementAt(i);
		}
		return null;
	}

	public void removeStateChangeNamed(int name) {
		Changer change = getStateChangeForName(name);
		if (change != null)
			changes.removeElement(change);
	}

	public int size() {
		return changes.size();
	}

	/** A copy of the changes, in the order they were added. */
	Changer[] getStateChanges() {
		Changer[] result = new Changer[changes.size()];
		changes.copyInto(result);
		return result;
	}
}
