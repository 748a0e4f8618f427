/*
 * Packs the geometry of its AtlasObject children into one interleaved vertex buffer and one short
 * index buffer, then draws them all with a single glDrawElements call. computeVertexSize turns the
 * vertex format bit mask into a record size, byte offsets and GL types. A change to the child
 * list, the child order or a child's size sets forceUpdateAll. The next doRender then reassigns
 * every child's start offsets and has each child rewrite itself through update(this). Otherwise it
 * rewrites only the children queued by markDirty.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * This Object3D allows its child Object3Ds to pack their geometry into a common buffer,
 * so that the system can render them with a single triangle draw call.
 * This is used to render geometry that uses a TextureAtlas.
 **/

public class AtlasObjectGroup extends Object3D {

	// Identifies the format of the data in the vertex buffer.
	public static final int VERTEX_FORMAT_POSITION_MASK = 0xf;
	/**
	 * Each group takes one hex digit of the format, and one value from each group is combined;
	 * e.g. POSITION_FLOAT | NORMAL_BYTE | TEXTURE_SHORT is 0x2031.
	 */
	public static final int VERTEX_FORMAT_POSITION_FLOAT = 1;
	public static final int VERTEX_FORMAT_POSITION_SHORT = 2;
	public static final int VERTEX_FORMAT_POSITION_BYTE = 3;
	
	public static final int VERTEX_FORMAT_NORMAL_MASK = 0xf0;
	public static final int VERTEX_FORMAT_NORMAL_NONE = 0x0;
	public static final int VERTEX_FORMAT_NORMAL_FLOAT = 0x10;
	public static final int VERTEX_FORMAT_NORMAL_SHORT = 0x20;
	public static final int VERTEX_FORMAT_NORMAL_BYTE = 0x30;

	public static final int VERTEX_FORMAT_COLOR_MASK = 0xf00;
	public static final int VERTEX_FORMAT_COLOR_NONE = 0x0;
	public static final int VERTEX_FORMAT_COLOR_FLOAT = 0x100;
	public static final int VERTEX_FORMAT_COLOR_BYTE = 0x300;
			
	public static final int VERTEX_FORMAT_TEXTURE_MASK = 0xf000;
	public static final int VERTEX_FORMAT_TEXTURE_NONE = 0x0;
	public static final int VERTEX_FORMAT_TEXTURE_FLOAT = 0x1000;
	public static final int VERTEX_FORMAT_TEXTURE_SHORT = 0x2000;
	public static final int VERTEX_FORMAT_TEXTURE_BYTE = 0x3000;


	int vertexFormat;
	int vertexSize;  // Number of bytes for each vertex
	
	/**
	 * These are byte offsets within a vertex record, set by computeVertexSize; position is always
	 * at 0.
	 */
	int colorOffset;
	int normalOffset;
	int textureOffset;

	private TextureAtlas atlas;
	
	
	
	/**
	 * The record size in 4-byte ints, used to place a child's writes in intBuffer.
	 */
	int vertexIntSize;
	
	/**
	 * GL type constants for the pointer calls; 0 marks a component absent from the format.
	 */
	private int glPositionType;
	private int glNormalType;
	private int glColorType;
	private int glTextureType;
	
	private int indexCount; 
	
	IntBuffer intBuffer;
	ByteBuffer buffer;
	ShortBuffer indexBuffer;
	
	float textureScaleFactor;
	
	/**
	 * Stays true until the next full rebuild in doRender, and while it is set markDirty queues
	 * nothing.
	 */
	private boolean forceUpdateAll;
	
	private Vector dirtyObjects = new Vector();
	
	public AtlasObjectGroup(String textureAtlasName, int vertexFormat) {
		this(TextureAtlas.getAtlasNamed(textureAtlasName), vertexFormat);
	}
	
	public AtlasObjectGroup(TextureAtlas atlas, int vertexFormat) {
		super();
		forceUpdateAll = true;
		this.atlas = atlas;
		this.vertexFormat = vertexFormat;
		computeVertexSize();
		
		if (atlas != null) {
			texture = atlas.getTexture();
			
			// doRender divides non-float texture coordinates by this factor through the texture
			// matrix; e.g. a 256x512 texture gives 1024.
			if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) != VERTEX_FORMAT_TEXTURE_FLOAT) {
				textureScaleFactor = 2*Math.max(texture.getWidth(), texture.getHeight());
			} else
				textureScaleFactor = 1f;
		}
	}	
	
	/**
	 * Adds each component's size in format order and records the running total as the next
	 * component's offset. For 0x2031, float positions take 12 bytes, normals sit at 12 and take 4,
	 * color and texture both start at 16, and texture adds 4 more. That gives a vertexSize of 20
	 * and a vertexIntSize of 5. Three-component byte and short data is padded, so every record is
	 * a whole number of ints.
	 */
	private void computeVertexSize() {
		vertexSize = 0;
		
		switch (vertexFormat & VERTEX_FORMAT_POSITION_MASK) {
		case VERTEX_FORMAT_POSITION_BYTE:
			vertexSize += 4;
			glPositionType = GL10.GL_BYTE;
			break;
		case VERTEX_FORMAT_POSITION_SHORT:
			vertexSize += 8;
			glPositionType = GL10.GL_SHORT;
			break;
		case VERTEX_FORMAT_POSITION_FLOAT:
			vertexSize += 12;
			glPositionType = GL10.GL_FLOAT;
			break;
			default:
				throw new IllegalArgumentException("Invalid vertex format: no or invalid position type specified.");
		}
		
		normalOffset = vertexSize;
		
		switch (vertexFormat & VERTEX_FORMAT_NORMAL_MASK) {
		case VERTEX_FORMAT_NORMAL_NONE:
			glNormalType = 0;
			break;
		case VERTEX_FORMAT_NORMAL_BYTE:
			vertexSize += 4;
			glNormalType = GL10.GL_BYTE;
			break;
		case VERTEX_FORMAT_NORMAL_SHORT:
			vertexSize += 8;
			glNormalType = GL10.GL_SHORT;
			break;
		case VERTEX_FORMAT_NORMAL_FLOAT:
			vertexSize += 12;
			glNormalType = GL10.GL_FLOAT;
			break;
			default:
				throw new IllegalArgumentException("Invalid vertex format: invalid normal type specified.");
		}
		
		colorOffset = vertexSize;
		
		switch (vertexFormat & VERTEX_FORMAT_COLOR_MASK) {
		case VERTEX_FORMAT_COLOR_NONE:
			glColorType = 0;
			break;
		case VERTEX_FORMAT_COLOR_BYTE:
			vertexSize += 4;
			glColorType = GL10.GL_UNSIGNED_BYTE;
			break;
		case VERTEX_FORMAT_COLOR_FLOAT:
			vertexSize += 16;
			glColorType = GL10.GL_FLOAT;
			break;
			default:
				throw new IllegalArgumentException("Invalid vertex format: invalid color type specified.");
		}

		textureOffset = vertexSize;
		
		switch (vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) {
		case VERTEX_FORMAT_TEXTURE_NONE:
			glTextureType = 0;
			break;
		case VERTEX_FORMAT_TEXTURE_BYTE:
			vertexSize += 4;
			glTextureType = GL10.GL_BYTE;
			break;
		case VERTEX_FORMAT_TEXTURE_SHORT:
			vertexSize += 4;
			glTextureType = GL10.GL_SHORT;
			break;
		case VERTEX_FORMAT_TEXTURE_FLOAT:
			vertexSize += 8;
			glTextureType = GL10.GL_FLOAT;
			break;
			default:
				throw new IllegalArgumentException("Invalid vertex format: invalid color type specified.");
		}
		
		vertexIntSize = vertexSize/4;		
	}
		
	public void addChild(AtlasObject child) {
		super.addChildNode(child);
		child.group = this;
		forceUpdateAll = true;
	}
	
	public boolean bringChildToFront(Object child) {
		boolean didIt = super.bringChildToFront(child);
		if (didIt)
			forceUpdateAll = true;
		return didIt;
	}

	public void doRender(GL10 gl) {
		Vector children;
		
		if (forceUpdateAll) {
			indexCount = 0;
			
			children = getChildrenNodes();
			int childCount = children.size();
			
			// With no children nothing is drawn, and forceUpdateAll stays set.
			if (childCount == 0) // nothing to render.
				return;
			
			
			int vertexCount=0;
						
			// Offsets accumulate in child order. E.g. children of 4 and 6 vertices with 6 and 12
			// indices start at vertex 0 and 4 and at index 0 and 6, for 18 indices in all.
			for (int i = 0; i < childCount; ++i) {
				AtlasObject child = (AtlasObject)children.elementAt(i);
				child.indexStart = indexCount;
				child.vertexStart = vertexCount;
				child.markIndicesDirty();
				int count = child.getIndexCount();
				indexCount += count;
				vertexCount += child.getVertexCount();
			}			
			
			// Buffers are reused while they are big enough and reallocated only to grow; this
			// capacity counts shorts, the one below counts bytes.
			if (indexBuffer == null || indexBuffer.capacity() < indexCount)
				indexBuffer = ByteBuffer.allocateDirect(indexCount*2).order(ByteOrder.nativeOrder()).asShortBuffer();
			else
				indexBuffer.rewind();

			int nBytes = vertexSize*vertexCount;
			
			if (buffer == null || buffer.capacity() < nBytes) {
				buffer = ByteBuffer.allocateDirect(nBytes).order(ByteOrder.nativeOrder());
				intBuffer = buffer.asIntBuffer();
			} else {
				intBuffer.rewind();
			}
						
			for (int i = 0; i < childCount; ++i) {
				AtlasObject child = (AtlasObject)children.elementAt(i);
				child.update(this);
			}
			
			// The children's writes leave the index position at the end, and glDrawElements reads
			// from the current position.
			indexBuffer.rewind();
			
			forceUpdateAll = false;
			
		} else { 

			for (int i = 0, limit = dirtyObjects.size(); i < limit; ++i) {
				AtlasObject dirtyChild = (AtlasObject)dirtyObjects.elementAt(i);
				
				
				// Moves the int view to this child's first record so that it rewrites only its own
				// range; e.g. vertexStart 4 with 5-int records starts at int 20. A child queued
				// twice is rewritten twice at the same place.
				intBuffer.position(dirtyChild.vertexStart * vertexIntSize); 
				
				dirtyChild.update(this);
			}			
			indexBuffer.rewind();
		}
		
		dirtyObjects.removeAllElements();
		
				
		
		if (glNormalType != 0) {			
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			// Each pointer call takes the buffer at its current position, so the position is set
			// to the component's byte offset just before it. The stride is the full record.
			gl.glNormalPointer(glNormalType, vertexSize, buffer.position(normalOffset));
		}		
		if (glColorType != 0) {			
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, glColorType, vertexSize, buffer.position(colorOffset));
		}		
				
		if (glTextureType != 0) {
			gl.glTexCoordPointer(2, glTextureType, vertexSize, buffer.position(textureOffset));
			// Scales the texture matrix by 1/textureScaleFactor for this draw, so the stored
			// coordinates become fractions of the texture.
			if (textureScaleFactor != 1f) {
				gl.glMatrixMode(GL10.GL_TEXTURE);
				float t = 1f/textureScaleFactor;
				gl.glScalef(t, t, t);
			}
		} else
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);			
			
		gl.glVertexPointer(3, glPositionType, vertexSize, buffer.rewind());			
		
		gl.glDrawElements(GL10.GL_TRIANGLES,indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);	
			

		// Restores the state changed above: either the texture coordinate array is enabled again,
		// or the texture matrix is scaled back and MODELVIEW is made current again.
		if (glTextureType == 0)
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		else if (textureScaleFactor != 1f) {
			gl.glScalef(textureScaleFactor, textureScaleFactor, textureScaleFactor);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}									
			
		if (glColorType != 0) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			// After a draw with a color array the current color is undefined, so it is reset to
			// opaque white unless colored is set.
			if (!colored)
				gl.glColor4f(1f,1f,1f,1f);
		}		
			
		if (glNormalType != 0)
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
	}

	/**
	 * Left empty because the children are drawn as part of this group's buffer in doRender, not
	 * one by one.
	 */
	protected void renderChildren(GL10 gl) {
	}

	public void insertChild(AtlasObject atlasObject, int zOrder) {
		super.insertChildNode(atlasObject, zOrder);
		atlasObject.group = this;
		forceUpdateAll = true;		
	}

	
	/**
	 * Queued only when no full rebuild is pending, since that rebuild rewrites every child anyway.
	 */
	void markDirty(AtlasObject atlasObject) {
		if (!forceUpdateAll)
			dirtyObjects.addElement(atlasObject);	
	}

	/**
	 * A size change shifts the start offsets of later children, so everything is rebuilt.
	 */
	void markSizeChanged(AtlasObject atlasObject) {
		forceUpdateAll = true;	
	}

	public boolean removeChild(Node child) {
		boolean didIt = super.removeChild(child);
		if (didIt)
			forceUpdateAll = true;
		return didIt;
	}

	public void removeAllChildren() {
		forceUpdateAll = true;
		super.removeAllChildren();
	}

	public void removeChildAt(int index) {
		forceUpdateAll = true;
		super.removeChildAt(index);
	}

	public boolean sendChildToBack(Object child) {
		boolean didIt = super.sendChildToBack(child);
		if (didIt)
			forceUpdateAll = true;
		return didIt;
	}
	
	public TextureAtlas getAtlas() {
		return atlas;
	}
	
	public void setAtlas(TextureAtlas atlas) {
		if (this.atlas != atlas) {
			this.atlas = atlas;
			this.texture = this.atlas.getTexture();
			if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) != VERTEX_FORMAT_TEXTURE_FLOAT) {
				textureScaleFactor = 2*Math.max(texture.getWidth(), texture.getHeight());
			} else
				textureScaleFactor = 1f;	
		}		
	}

	public float getTextureScaleFactor() {return textureScaleFactor;}
	
	/**
	 * Forwards the opacity to each child only when the format has a color component; otherwise it
	 * does nothing.
	 */
	protected void propagateAncestorOpacity(float newOpacity) {
		if (glColorType != 0) {
			Vector children = getChildrenNodes();
			AtlasObject object;
			for (int i = 0, limit = children.size(); i < limit; ++i) {
				object = (AtlasObject)children.elementAt(i);
				object.setAncestorOpacity(newOpacity);
			}
		}
	}
}
