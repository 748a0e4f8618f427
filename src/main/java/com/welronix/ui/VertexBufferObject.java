package com.welronix.ui;

import com.welronix.util.IntVector;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Vertex or index data for drawing. With VBOs enabled (and a GL11) the data lives in a GL buffer,
 * uploaded on the render thread on first use; otherwise the pointer and draw calls hand GL the
 * data as a client array. Offsets are in bytes.
 */
public class VertexBufferObject {
	/** The data of a buffer. */
	public interface DataProvider {
		/** The data, from position 0. */
		public Buffer getBuffer();

		/** The size of the data in bytes. */
		public int getBufferSize();
	}

	/** Data from a byte array, for a GL usage such as GL11.GL_STATIC_DRAW. */
	public static class BufferDataProvider implements DataProvider {
		private final ByteBuffer buffer;
		final int usage;

		public BufferDataProvider(byte[] data, int usage) {
			buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
			buffer.put(data).rewind();
			this.usage = usage;
		}

		public Buffer getBuffer() {
			return buffer;
		}

		public int getBufferSize() {
			return buffer.capacity();
		}
	}

	private static GL10 gl;
	private static boolean vboEnabled;
	/** Every buffer made, weakly held, so that a new context or a flush can drop their GL names. */
	private static final Map<VertexBufferObject, Object> buffers = new WeakHashMap<VertexBufferObject, Object>();
	private static final IntVector buffersToBeDeleted = new IntVector();

	private final DataProvider provider;
	private final int target;
	private final String debugName;
	private int bufferID;
	/** The GL the buffer was made in; a buffer of an older context is gone with it. */
	private GL10 bufferGL;

	private VertexBufferObject(DataProvider provider, int target, String debugName) {
		this.provider = provider;
		this.target = target;
		this.debugName = debugName;
	}

	/** Queues the GL buffer of a collected buffer for deletion by realizeDeferredLoadVBOs. */
	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (buffers) {
				if (bufferID != 0 && bufferGL == gl)
					buffersToBeDeleted.addElement(bufferID);
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * @param target GL11.GL_ARRAY_BUFFER or GL11.GL_ELEMENT_ARRAY_BUFFER
	 */
	public static VertexBufferObject createBuffer(DataProvider provider, int target, String debugName) {
		VertexBufferObject vbo = new VertexBufferObject(provider, target, debugName);
		synchronized (buffers) {
			buffers.put(vbo, null);
		}
		return vbo;
	}

	/** Takes the GL of a new context: the buffers of the old one are gone with it. */
	public static void setGL(GL10 newGL) {
		gl = newGL;
		synchronized (buffers) {
			for (VertexBufferObject vbo : buffers.keySet())
				vbo.bufferID = 0;
			buffersToBeDeleted.removeAllElements();
		}
	}

	public static void setVBOEnabled(boolean enabled) {
		vboEnabled = enabled;
	}

	/**
	 * Gives up the GL buffers, to free their memory; each is uploaded again when next used. The
	 * names are deleted by realizeDeferredLoadVBOs.
	 */
	public static void flushCache() {
		synchronized (buffers) {
			for (VertexBufferObject vbo : buffers.keySet()) {
				if (vbo.bufferID != 0) {
					buffersToBeDeleted.addElement(vbo.bufferID);
					vbo.bufferID = 0;
				}
			}
		}
	}

	/** Deletes the GL buffers given up; on the render thread. */
	public static void realizeDeferredLoadVBOs() {
		synchronized (buffers) {
			int count = buffersToBeDeleted.size();
			if (count > 0 && gl instanceof GL11) {
				int[] names = new int[count];
				for (int i = 0; i < count; i++)
					names[i] = buffersToBeDeleted.elementAt(i);
				((GL11) gl).glDeleteBuffers(count, names, 0);
			}
			buffersToBeDeleted.removeAllElements();
		}
	}

	private static boolean usesBuffers() {
		return vboEnabled && gl instanceof GL11;
	}

	public DataProvider getDataProvider() {
		return provider;
	}

	/** Binds the GL buffer, uploading the data first if needed; does nothing without VBOs. */
	public void bind() {
		if (!usesBuffers())
			return;
		GL11 gl11 = (GL11) gl;
		if (bufferID == 0) {
			int[] names = new int[1];
			gl11.glGenBuffers(1, names, 0);
			bufferID = names[0];
			bufferGL = gl;
			if (bufferID == 0)
				throw new IllegalStateException("Could not create the GL buffer " + debugName);
			gl11.glBindBuffer(target, bufferID);
			int usage = provider instanceof BufferDataProvider ? ((BufferDataProvider) provider).usage : GL11.GL_STATIC_DRAW;
			gl11.glBufferData(target, provider.getBufferSize(), provider.getBuffer().rewind(), usage);
		} else {
			gl11.glBindBuffer(target, bufferID);
		}
	}

	public void unbind() {
		if (usesBuffers())
			((GL11) gl).glBindBuffer(target, 0);
	}

	/** The client data from the byte offset, for drawing without VBOs. */
	private Buffer dataAt(int offset) {
		return provider.getBuffer().position(offset);
	}

	public void glVertexPointer(int size, int type, int stride, int offset) {
		if (usesBuffers())
			((GL11) gl).glVertexPointer(size, type, stride, offset);
		else
			gl.glVertexPointer(size, type, stride, dataAt(offset));
	}

	public void glTexCoordPointer(int size, int type, int stride, int offset) {
		if (usesBuffers())
			((GL11) gl).glTexCoordPointer(size, type, stride, offset);
		else
			gl.glTexCoordPointer(size, type, stride, dataAt(offset));
	}

	public void glNormalPointer(int type, int stride, int offset) {
		if (usesBuffers())
			((GL11) gl).glNormalPointer(type, stride, offset);
		else
			gl.glNormalPointer(type, stride, dataAt(offset));
	}

	/** Draws with this buffer's indices, binding it for the call. */
	public void glDrawElements(int mode, int count, int type, int offset) {
		if (usesBuffers()) {
			bind();
			((GL11) gl).glDrawElements(mode, count, type, offset);
			unbind();
		} else {
			gl.glDrawElements(mode, count, type, dataAt(offset));
		}
	}
}
