/*
 * Owns a native sprite group that draws every child AtlasSprite in its native doRender, so
 * renderChildren is left empty. Each add, remove and reorder is applied to both the native group
 * and the Java child list, which keeps their order in step. For hit testing and focus, the group
 * acts as one unit: it returns itself or null and never looks into its sprites. The vertex format
 * is a native bit field, and the helpers here set or clear only its color bits.
 */
package com.welronix.ui.node;

import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import javax.microedition.khronos.opengles.GL10;

public class AtlasSpriteGroup extends View {
	/**
	 * Bit fields: position in bits 0 to 3, color in bits 8 to 11, texture in bits 12 to 15.
	 */
	public static final int VERTEX_FORMAT_POSITION_MASK = 0x00f;
	public static final int VERTEX_FORMAT_POSITION_FLOAT = 0x001;
	public static final int VERTEX_FORMAT_POSITION_SHORT = 0x002;
	
	public static final int VERTEX_FORMAT_COLOR_MASK = 0xf00;
	public static final int VERTEX_FORMAT_COLOR_NONE = 0x000;
	public static final int VERTEX_FORMAT_COLOR_BYTE = 0x300;
	
	public static final int VERTEX_FORMAT_TEXTURE_MASK = 0xf000;
	public static final int VERTEX_FORMAT_TEXTURE_FLOAT = 0x1000;
	public static final int VERTEX_FORMAT_TEXTURE_SHORT = 0x2000;
	
	private static final NativeObjectDestroyer DESTROYER_OF_SPRITE_GROUPS = new NativeObjectDestroyer() {
		@Override
		public void destroy(long nativeObject) {
			destroyNativeObject(nativeObject);
		}
	};
	long group;
	
	private TextureAtlas atlas;
	
	public AtlasSpriteGroup(TextureAtlas theAtlas) {
    	group = createNativeObject();
    	new NativeObjectDestructionReference(this, group, DESTROYER_OF_SPRITE_GROUPS);

    	atlas = theAtlas;
    	// With a null atlas the inherited texture stays unset.
    	if(atlas != null) texture = atlas.getTexture();
	}
	
	public AtlasSpriteGroup(String atlasName) {
		this(TextureAtlas.getAtlasNamed(atlasName));
	}
	
    private static native long createNativeObject();
    private static native void destroyNativeObject(long group);

    private native void addNativeSprite(long group, long sprite);
    private native void bringNativeChildToFront(long group, long sprite);
    private native void removeNativeSprite(long group, long sprite, int index);
    private native void sendNativeChildToBack(long group, long sprite);
    public native void removeAllNativeChildren(long group);
    
	protected native void propagateAncestorOpacity(float lastOpacity);
    
    /**
     * The native group receives the handle before the Java list gets the node, so both lists gain
     * the sprite at the same end.
     */
    public void addChild(AtlasSprite sprite) {
    	addNativeSprite(group, sprite.sprite);
    	addChildNode(sprite);
    }
    
    public void bringChildToFront(AtlasSprite child) {
    	bringNativeChildToFront(group, child.sprite);
    	super.bringChildToFront(child);
    }
    
    public native void doRender(GL10 gl);
    
    @Override
    protected void renderChildren(GL10 gl) {
    	// The sprites are drawn by the native code in doRender(), so no children are rendered here.
    	// Subclasses may override this to do additional rendering.
    }

    public View findClosest(View currentView, int x, int y, boolean chooseFurthest) { return null; }

	public View findFocusableChild() {
		return !isFocusable() || !isInteractionEnabled() ? null : this;
	}

	public TextureAtlas getAtlas() { return atlas; }

	/**
	 * True if any color bit is set, not only the BYTE value.
	 */
	public boolean getIndividuallyColored() {
		return (getVertexFormat() & VERTEX_FORMAT_COLOR_MASK) != 0;
	}

	public native int getVertexFormat();
    
	public View hitTest(float x, float y) {
		return isFocusable() && isInteractionEnabled() ? this : null;
	}
	
	protected View nextFocus(TrackballEvent event, View direction, Node parent) {
		return null;
	}
	
    @Override
    public void removeAllChildren() {
	    	removeAllNativeChildren(group);
	    	super.removeAllChildren();
	    }
    
    /**
     * The cast is needed because the static type Node would otherwise pick this same overload
     * again instead of the AtlasSprite one.
     */
    @Override
    public boolean removeChild(Node child) {
        if (child instanceof AtlasSprite)
            return removeChild((AtlasSprite)child);
        return super.removeChild(child);
    }
    
    /**
     * The index is read before removal and passed to the native side, so both lists drop the same
     * slot. A sprite that is not a child returns false and changes nothing.
     */
    public boolean removeChild(AtlasSprite sprite) {
    	boolean removed = false;
    	int removeIndex = indexOfChild(sprite);
    	
    	if(removeIndex >= 0) {
	    	removeChildAt(removeIndex);
	    	removeNativeSprite(group, sprite.sprite, removeIndex);
	    	removed = true;
    	}
    	
    	return removed;
    }

    /**
     * Make the indicated sprite move to the back of all the ones in this node's list.
     */
    public void sendChildToBack(AtlasSprite child) {
    	sendNativeChildToBack(group, child.sprite);
    	super.sendChildToBack(child);
    }

    /**
     * Passing the atlas already in use does nothing, and a new atlas replaces the texture.
     */
    public void setAtlas(TextureAtlas newAtlas) {
    	if(atlas != newAtlas) {
	    	atlas = newAtlas;
	    	texture = atlas.getTexture();
    	}
    }

    /**
     * Example: format 0x1001 with val true becomes 0x1301, and with val false it returns to
     * 0x1001, while the position and texture bits are kept.
     */
    public void setIndividuallyColored(boolean val) {
    	if(val)
    		setVertexFormat(getVertexFormat() | VERTEX_FORMAT_COLOR_BYTE);
    	else
    		setVertexFormat(getVertexFormat() & ~VERTEX_FORMAT_COLOR_MASK);
    }
    
    public native void setVertexFormat(int vertexFormat);
    
}
