package com.welronix.ui;

import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.util.RGBAColor;

import javax.microedition.khronos.opengles.GL10;

/**
 * A node that draws itself: it carries a local transform, a texture, visibility, a colour and an
 * opacity, and renders its children inside its own transform. Opacity multiplies down the tree, so
 * a view at 0.5 inside a parent at 0.5 is drawn at 0.25.
 */
public abstract class AbstractRenderableNode extends Node implements Fadable, Colorable {
	/**
	 * The local transform as a column-major 4x4 matrix, multiplied onto the model-view matrix
	 * while this node and its children are drawn. Subclasses fill it; it starts as the identity.
	 */
	protected float[] t = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	/** A node that is not visible draws neither itself nor its children. */
	public boolean visible = true;

	/** Bound (and GL_TEXTURE_2D enabled) around doRender when set. */
	public Texture2D texture;

	/**
	 * True while the premultiplied colour is not opaque white. render() then sets the GL colour
	 * before doRender and resets it to white after, so doRender need not.
	 */
	protected boolean colored;

	/**
	 * This node's colour times its effective opacity (its own times its ancestors'), alpha
	 * premultiplied; valid during render.
	 */
	protected float premultipliedR = 1, premultipliedG = 1, premultipliedB = 1, premultipliedA = 1;

	private static int uidCount;

	/**
	 * Identifies the geometry a node draws. Objects sharing geometry share a uid (Model copies
	 * it), so that consecutive draws can keep the GL pointers: lastUID is the uid drawn last and
	 * nextUID the one drawn next, -1 when unknown.
	 */
	protected int uid = ++uidCount;
	protected static int lastUID, nextUID = -1;

	/** The effective opacity of the node being rendered; 1 outside rendering. */
	private static float renderOpacity = 1;

	private float red = 1, green = 1, blue = 1, opacity = 1;
	private float lastOpacity = 1;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	/** Returns a new colour whose alpha is the opacity. */
	public RGBAColor getColor() {
		return new RGBAColor(red, green, blue, opacity);
	}

	public void setColor(RGBAColor color) {
		setColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}

	/** Sets the tint; alpha becomes the opacity. */
	public void setColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		setOpacity(alpha);
	}

	public void setRed(float red) {
		this.red = red;
	}

	public void setGreen(float green) {
		this.green = green;
	}

	public void setBlue(float blue) {
		this.blue = blue;
	}

	/**
	 * Draws this node and then its children, inside this node's transform. Only runs on the render
	 * thread.
	 */
	public void render(GL10 gl) {
		if (!visible) {
			return;
		}
		final float ancestorOpacity = renderOpacity;
		// The field, not getOpacity(): Control reports the requested opacity but shows another.
		final float effectiveOpacity = ancestorOpacity * opacity;
		if (effectiveOpacity != lastOpacity) {
			lastOpacity = effectiveOpacity;
			propagateAncestorOpacity(effectiveOpacity);
		}
		premultipliedA = effectiveOpacity;
		premultipliedR = red * effectiveOpacity;
		premultipliedG = green * effectiveOpacity;
		premultipliedB = blue * effectiveOpacity;
		colored = premultipliedR != 1 || premultipliedG != 1 || premultipliedB != 1 || premultipliedA != 1;

		gl.glPushMatrix();
		gl.glMultMatrixf(t, 0);
		if (texture != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			texture.bind();
		}
		if (colored) {
			gl.glColor4f(premultipliedR, premultipliedG, premultipliedB, premultipliedA);
		}

		// While this node draws, the next draw is its first child's, or else what follows it.
		final int followingUID = nextUID;
		nextUID = uidOf(getNodeAt(0), followingUID);
		doRender(gl);
		lastUID = uid;
		nextUID = followingUID;

		if (colored) {
			gl.glColor4f(1, 1, 1, 1);
		}
		if (texture != null) {
			texture.unbind();
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}

		renderOpacity = effectiveOpacity;
		renderChildren(gl);
		renderOpacity = ancestorOpacity;
		gl.glPopMatrix();
	}

	private static int uidOf(Node node, int otherwise) {
		if (node instanceof AbstractRenderableNode && ((AbstractRenderableNode) node).visible) {
			return ((AbstractRenderableNode) node).uid;
		}
		return otherwise;
	}

	/** Draws this node alone, in its own coordinates, with its texture bound. */
	protected abstract void doRender(GL10 gl);

	/** Renders the renderable children in order, the last one on top. */
	protected void renderChildren(GL10 gl) {
		final int followingUID = nextUID;
		for (int i = 0, count = getNumberOfChildren(); i < count; i++) {
			Node child = getNodeAt(i);
			if (child instanceof AbstractRenderableNode) {
				nextUID = uidOf(getNodeAt(i + 1), followingUID);
				((AbstractRenderableNode) child).render(gl);
			}
		}
		nextUID = followingUID;
	}

	/**
	 * Called during render, before doRender, when this node's effective opacity (its own times
	 * its ancestors') differs from the last one rendered. Nodes whose children are drawn by
	 * themselves rather than by render() pass it on to them.
	 */
	protected void propagateAncestorOpacity(float opacity) {
	}
}
