/*
 * Wraps a native sprite handle that is created in the constructor and freed through a
 * NativeObjectDestructionReference. Most getters and setters go straight to native code. Position
 * and size changes read the current native rect into a static scratch rect and write it back with
 * only the requested fields changed. The constructors that take an image name attach the sprite to
 * an AtlasSpriteGroup and then pick the image from that group's atlas. Image selection needs that
 * parent, because setSubtexture, setImage and setCharacter all cast getParentNode to
 * AtlasSpriteGroup.
 */
package com.welronix.ui.node;

import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.Node;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.ui.interfaces.Movable;
import com.welronix.ui.interfaces.Rotatable;
import com.welronix.ui.interfaces.Scalable;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

public class AtlasSprite extends Node implements Movable, Scalable, Fadable, Colorable, Rotatable {
	/**
	 * Scratch objects shared by every instance: getRect or getActualSize fills them, and the same
	 * method reads them back at once.
	 */
	private static final Rect.Float tempRect = new Rect.Float();
	private static final Size.Int tempSize = new Size.Int(0,0);
	/**
	 * Static destroyer handed to each NativeObjectDestructionReference, so freeing a handle needs
	 * only the handle value.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_SPRITES = new NativeObjectDestroyer() {
		@Override
		public void destroy(long nativeObject) {
			destroyNativeObject(nativeObject);
		}
	};
	/**
	 * Native sprite handle; the group passes it to its native add, remove and reorder calls.
	 */
	long sprite;
	
	public AtlasSprite() {
		sprite = createNativeObject();
		// Ties the handle's destruction to this Java object's lifetime.
		new NativeObjectDestructionReference(this, sprite, DESTROYER_OF_SPRITES);
	}
	
	public AtlasSprite(String imageName, AtlasSpriteGroup parent) {
		// The native object exists once this() returns, so addChild can pass its handle. The
		// sprite joins the group before setSubtexture so the padded path can reach the atlas
		// texture through getParentNode.
		this();
		parent.addChild(this);
		setSubtexture(parent.getAtlas().getInfoForSprite(imageName), 0);
	}
	
	/**
	 * padding is trimmed from every side of the atlas image; see setSubtexture.
	 */
	public AtlasSprite(String imageName, int padding, AtlasSpriteGroup parent) {
		this();
		parent.addChild(this);
		setSubtexture(parent.getAtlas().getInfoForSprite(imageName), padding);
	}
	
    private static native long createNativeObject();
    private static native void destroyNativeObject(long sprite);

    private native void setActualSize(float width, float height);
    private native void getActualSize(long sprite, Size.Int result);

    native void setTexture(float minS, float maxS, float minT, float maxT);

    public native void setRect(float x, float y, float width, float height);
    private native void getRect(long sprite, Rect.Float result);
    
	public native float getAnchorX();
	public native float getAnchorY();
	
    public native float getBlue();

    public RGBAColor getColor() {
    	return new RGBAColor(getRed(), getGreen(), getBlue(), getOpacity());
    }

    public native float getGreen();

    @Override
    public native float getOpacity();

    public Point getPosition() {
    	return new Point.Float(getXf(), getYf());
    }

    public native float getRed();

    @Override
    public native float getRotation();

    public native float getScaleX();
    public native float getScaleY();
    public native float getHeight();
    public native float getWidth();
    
    public Size.Float getSize() {
    	return new Size.Float(getWidth(), getHeight());
    }

    public native float getXf();
    
    public native int getX();
    public native float getYf();
    public native int getY();
    
    /**
     * A null info leaves the sprite unchanged. With padding, texture coordinates move inward by
     * padding divided by the texture size, and the actual size drops by twice the padding. For
     * example, padding 2 on a 512x256 texture insets S by 2/512 = 0.0039 and T by 2/256 = 0.0078,
     * and a 40x30 image becomes 36x26.
     */
    private void setSubtexture(TextureAtlas.SubtextureInfo info, int padding) {
    	if(info == null) return;
    	if(padding == 0) {
    		setActualSize(info.width, info.height);
    		setTexture(info.texMinX, info.texMaxX, info.texMinY, info.texMaxY);
    	} else {
    		Texture2D texture = ((AtlasSpriteGroup) getParentNode()).getAtlas().getTexture();
    		float textureSpacingX = (float) padding / texture.getWidth();
    		float textureSpacingY = (float) padding / texture.getHeight();
    		setActualSize(info.width - 2 * padding, info.height - 2 * padding);
    		setTexture(info.texMinX + textureSpacingX, info.texMaxX - textureSpacingX, 
    				   info.texMinY + textureSpacingY, info.texMaxY - textureSpacingY);
    	}
    }

    public native void setAnchorPoint(float anchorX, float anchorY);
    
    public native void setBlue(float newBlue);
    
    /**
     * The parent's atlas must be a FontTextureAtlas, or the cast throws ClassCastException. An
     * unknown character gives null info, so the image does not change.
     */
    public void setCharacter(char character) {
    	setSubtexture(((FontTextureAtlas)((AtlasSpriteGroup) getParentNode()).getAtlas()).getInfoForCharacter(character), 0);
    }

    public native void setColor(float newRed, float newGreen, float newBlue, float newAlpha);

    public void setColor(RGBAColor color) {
    	setColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    public native void setGreen(float newGreen);

    /**
     * Each single-field setter below follows the same pattern: read the native rect, then write it
     * back with one field replaced.
     */
    public void setHeight(float height) {
		getRect(sprite, tempRect);
		setRect(tempRect.x, tempRect.y, tempRect.w, height);
    }

    /**
     * Changes the graphic used for this AtlasSprite to one from the same atlas as its parent AtlasSpriteGroup
     */
    public void setImage(String imageName) {
    	TextureAtlas atlas = ((AtlasSpriteGroup) getParentNode()).getAtlas();
    	setSubtexture(atlas.getInfoForSprite(imageName), 0);
    }

    @Override
    public native void setOpacity(float newOpacity);

    public void setPosition(float x, float y) {
		getRect(sprite, tempRect);
		setRect(x, y, tempRect.w, tempRect.h);
    }

    public void setPosition(int x, int y) {
		getRect(sprite, tempRect);
		setRect(x, y, tempRect.w, tempRect.h);
    }
    
    public void setPosition(Point position) {
    	setPosition(position.getXf(), position.getYf());
    }
    
    public native void setPositionScalingAndRotation(float newX, float newY, float scaleX, float scaleY, float rotation);
    
    public void setRect(Rect rect) {
    	setRect(rect.getXf(), rect.getYf(), rect.getWidthf(), rect.getHeightf());
    }
    
    public native void setRed(float newRed);
    
    public native void setRotation(float degrees);
    @Override
    public void setScale(float scale) {
    	setScale(scale, scale);
    }
    /**
     * Scales from the actual size that setSubtexture set, not from the current rect. A 30x20 image
     * at setScale(2, 3) becomes 60x60 even after an earlier setSize, and the position is kept.
     */
    @Override
    public void setScale(float x, float y) {
    	getRect(sprite, tempRect);
    	getActualSize(sprite, tempSize);
    	setRect(tempRect.x, tempRect.y, tempSize.width * x, tempSize.height * y);
    }

    public void setSize(float width, float height) {
		getRect(sprite, tempRect);
		setRect(tempRect.x, tempRect.y, width, height);
    }
    public void setSize(Size size) {
    	setSize(size.getWidthf(), size.getHeightf());
    }
    
    public void setWidth(float width) {
		getRect(sprite, tempRect);
		setRect(tempRect.x, tempRect.y, width, tempRect.h);
    }
    
    public void setX(float x) {
		getRect(sprite, tempRect);
		setRect(x, tempRect.y, tempRect.w, tempRect.h);
    }

    public void setX(int x) {
		getRect(sprite, tempRect);
		setRect(x, tempRect.y, tempRect.w, tempRect.h);
    }

    public void setY(int y) {
		getRect(sprite, tempRect);
		setRect(tempRect.x, y, tempRect.w, tempRect.h);
    }
    
    public void setY(float y) {
		getRect(sprite, tempRect);
		setRect(tempRect.x, y, tempRect.w, tempRect.h);
    }
}
