/*
 * Reads a binary model resource, checks its header, uploads the vertex and index data into two GPU
 * buffers, and draws them as indexed triangles. The constructor parses the stream in a fixed
 * order: magic bytes, version, vertex type, scale factors, counts, the vertex block, then the
 * index block. calculateExtents runs on the raw vertex block before it is byte-swapped or repacked
 * into float positions, which depends on the platform byte order and a static flag. getModelNamed
 * caches one loaded instance per file and hands out copies that share its buffers. scaleFactor is
 * folded into every scale, anchor and rotation passed to the base class, so callers work in world
 * units while the buffers stay in stored units.
 */
package com.welronix.ui.objects;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Object3D;
import com.welronix.ui.VertexBufferObject;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.WeakHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A 3D model loaded from a model resource file and rendered from vertex buffer objects.
 */
public class Model extends Object3D {
    /**
     * When true, models with normals are repacked on load to use float positions and byte normals.
     */
    public static boolean USE_FLOAT_VERTICES_AND_BYTE_NORMALS = false;

    /**
     * Bit flags for the attributes a vertex carries. The file's type field must equal one of the
     * four combinations below, and each combination fixes a stored stride: position takes 6 bytes,
     * normal 6 and texture 4.
     */
    public static final int VERTEX_TYPE_POSITION = 0x01;
    public static final int VERTEX_TYPE_NORMAL = 0x02;
    public static final int VERTEX_TYPE_TEXTURE = 0x04;
    public static final int VERTEX_TYPE_POSITION_NORMAL = VERTEX_TYPE_POSITION | VERTEX_TYPE_NORMAL;
    public static final int VERTEX_TYPE_POSITION_TEXTURE = VERTEX_TYPE_POSITION
            | VERTEX_TYPE_TEXTURE;
    public static final int VERTEX_TYPE_POSITION_NORMAL_TEXTURE = VERTEX_TYPE_POSITION
            | VERTEX_TYPE_NORMAL | VERTEX_TYPE_TEXTURE;

    /**
     * Optional lookup from requested names to resource names. getModelNamed checks it for null
     * and, when it is null, uses names unchanged.
     */
    private static LayoutDictionary nameMap = Layout.getDefaultResources().getChildDictionary(
            "models.filemap", false);
    /**
     * Maps resolved resource names to the first instance loaded from them. It is read and written
     * only inside getModelNamed's lock on Model.class.
     */
    private static WeakHashtable cache = new WeakHashtable();

    /**
     * type holds one of the VERTEX_TYPE_ combinations. indexCount is the number of indices passed
     * to glDrawElements.
     */
    private int type, indexCount;
    private VertexBufferObject vertexBuffer, indexBuffer;

    /**
     * Applied to texture coordinates through the texture matrix in doRender. Version 0 files get
     * 1/4096, so a stored coordinate of 4096 maps to 1.0.
     */
    private float textureScaleFactor;
    /**
     * World units per stored position unit. It is reset to 1 after repacking, because the floats
     * then already hold world units.
     */
    private float scaleFactor;
    /**
     * Either GL_UNSIGNED_BYTE or GL_UNSIGNED_SHORT, matching the index width chosen in the
     * constructor.
     */
    private int indexType;
    /**
     * Bounding box in world units, that is, stored units times the file's scale factor.
     */
    private float minX, maxX, minY, maxY, minZ, maxZ;
    /**
     * Set only by the copy constructor, to the instance the copy was made from.
     */
    private Model originalModel;
    private String name;

    private static final boolean IS_LITTLE_ENDIAN;

    static {
        // Detects native byte order by writing the bytes 0x00 and 0x01 and reading them back as
        // one native short. A big-endian platform reads 1 and a little-endian one reads 0x0100
        // (256), so any value other than 1 means little endian.
        ByteBuffer bb = ByteBuffer.allocateDirect(2);
        bb.order(ByteOrder.nativeOrder());
        bb.put((byte) 0x00);
        bb.put((byte) 0x01);
        bb.rewind();
        ShortBuffer sb = bb.asShortBuffer();
        int num = sb.get();
        IS_LITTLE_ENDIAN = (num != 0x01);
    }

    /**
     * On any failure this prints a message and returns early, leaving indexBuffer null;
     * getModelNamed relies on that null to detect failure. A missing stream returns before the try
     * block, so the finally block only ever closes a stream that was opened.
     */
    private Model(String inName) {
        this.name = inName;
        InputStream is = ResourceLoader.getInstance().loadResource(inName);
        if (is == null) {
            System.out.println("couldn't find file " + inName);
            return;
        }
        LittleEndianDataInputStream dis = new LittleEndianDataInputStream(is);
        int vertexStride, vertexDataSize, indexSize, indexDataSize;
        byte[] buffer;
        try {
            // Reading stops at the first byte that differs from the six fixed magic bytes.
            if (dis.readByte() != 'C' || dis.readByte() != 'M' || dis.readByte() != 'd'
                    || dis.readByte() != 'l' || dis.readByte() != 'i' || dis.readByte() != 'P') {
                System.out.println(inName + " is not a model file.");
                return;
            }
            // Only versions 0 and 1 are accepted. Only version 1 stores a texture scale.
            int version = dis.readShort();
            if (version > 1) {
                System.out.println(inName + ": Unsupported model version " + version);
                return;
            }
            type = dis.readShort();
            scaleFactor = dis.readFloat();
            if (version > 0)
                textureScaleFactor = dis.readFloat();
            else
                textureScaleFactor = 1f / 4096f;
            int vertexCount = dis.readShort();
            indexCount = dis.readInt();
            // Stored stride per type: position is three shorts (6 bytes), normal three shorts (6)
            // and texture two shorts (4). For example, position+normal+texture is 6+6+4 = 16
            // bytes.
            switch (type) {
                case VERTEX_TYPE_POSITION:
                    vertexStride = 6;
                    break;
                case VERTEX_TYPE_POSITION_NORMAL:
                    vertexStride = 12;
                    break;
                case VERTEX_TYPE_POSITION_TEXTURE:
                    vertexStride = 10;
                    break;
                case VERTEX_TYPE_POSITION_NORMAL_TEXTURE:
                    vertexStride = 16;
                    break;
                default:
                    System.out.println(inName + ": Unsupported vertex format: " + type);
                    return;
            }
            vertexDataSize = vertexCount * vertexStride;
            // Indices are one byte when there are at most 256 vertices, since 0..255 fits an
            // unsigned byte, and two bytes otherwise. For example, 300 vertices and 900 indices
            // need 1800 bytes of index data.
            indexType = vertexCount > 256 ? GL10.GL_UNSIGNED_SHORT : GL10.GL_UNSIGNED_BYTE;
            indexSize = vertexCount > 256 ? 2 : 1;
            indexDataSize = indexCount * indexSize;
            buffer = new byte[vertexDataSize];
            // A vertex block shorter than expected aborts the load.
            int size = readFully(dis, buffer);
            if (size != vertexDataSize) {
                System.out.println(inName + ": Unable to read all vertices");
                return;
            }
            // This must run before repacking and before scaleFactor is reset to 1, because it
            // decodes shorts at the stored stride and multiplies them by the file's scale.
            calculateExtents(buffer);

            // Each 16-byte stored vertex becomes 20 bytes: float x, y and z at bytes 0..11, normal
            // bytes at 12..14, an unused byte at 15, and the two texture shorts at 16..19. This
            // matches the pointer layout in doRender.
            if (USE_FLOAT_VERTICES_AND_BYTE_NORMALS && type == VERTEX_TYPE_POSITION_NORMAL_TEXTURE) {
                // Repack to float positions, byte normals and short texture coordinates.
                final int NEW_VERTEX_STRIDE = 12 + 4 + 4; // vertex coords, normals, texture coords
                byte[] oldBuffer = buffer;
                buffer = new byte[vertexCount * NEW_VERTEX_STRIDE];

                // The float bytes below are written lowest byte first, which matches native order
                // only on little-endian platforms, so big-endian ones are refused.
                if (!IS_LITTLE_ENDIAN) {
                    throw new UnsupportedOperationException(
                            "Big endian not supported on old devices that force me to rescale vertices since all the current known ones are little endian!");

                }

                for (int i = 0; i < vertexCount; ++i) {

                    // 16 is this type's stored stride.
                    int vertIndex = i * 16;
                    int buffIndex = i * NEW_VERTEX_STRIDE;
                    int vertexShort, intBits;

                    // Texture coordinate
                    System.arraycopy(oldBuffer, vertIndex + 12, buffer, buffIndex + 16, 4);

                    // Normal (high byte of each short component)
                    buffer[buffIndex + 12] = oldBuffer[vertIndex + 7];
                    // Keeping only the high byte turns a normal short n into the signed byte n >>
                    // 8, with the same sign and direction. For example, 0x4000 becomes 0x40.
                    buffer[buffIndex + 13] = oldBuffer[vertIndex + 9];
                    buffer[buffIndex + 14] = oldBuffer[vertIndex + 11];

                    // Vertex X, Y, Z
                    vertexShort = (short) ((oldBuffer[vertIndex] & 0xFF) | (oldBuffer[vertIndex + 1] << 8));
                    // This decodes the little-endian signed short and stores it pre-scaled as a
                    // float. For example, bytes 0x10 and 0xFF give -240, which becomes -2.4f with
                    // a scale factor of 0.01.
                    intBits = Float.floatToIntBits(vertexShort * scaleFactor);
                    buffer[buffIndex] = (byte) intBits;
                    buffer[buffIndex + 1] = (byte) (intBits >>> 8);
                    buffer[buffIndex + 2] = (byte) (intBits >>> 16);
                    buffer[buffIndex + 3] = (byte) (intBits >>> 24);

                    vertexShort = (short) ((oldBuffer[vertIndex + 2] & 0xFF) | (oldBuffer[vertIndex + 3] << 8));
                    intBits = Float.floatToIntBits(vertexShort * scaleFactor);
                    buffer[buffIndex + 4] = (byte) intBits;
                    buffer[buffIndex + 4 + 1] = (byte) (intBits >>> 8);
                    buffer[buffIndex + 4 + 2] = (byte) (intBits >>> 16);
                    buffer[buffIndex + 4 + 3] = (byte) (intBits >>> 24);

                    vertexShort = (short) ((oldBuffer[vertIndex + 4] & 0xFF) | (oldBuffer[vertIndex + 5] << 8));
                    intBits = Float.floatToIntBits(vertexShort * scaleFactor);
                    buffer[buffIndex + 4 + 4] = (byte) intBits;
                    buffer[buffIndex + 4 + 4 + 1] = (byte) (intBits >>> 8);
                    buffer[buffIndex + 4 + 4 + 2] = (byte) (intBits >>> 16);
                    buffer[buffIndex + 4 + 4 + 3] = (byte) (intBits >>> 24);

                }

                // Positions now hold world units, so setScale, getScaleX and the others must stop
                // applying the file's factor. The extents were already computed with the original
                // factor.
                scaleFactor = 1.0f;

            } else if (USE_FLOAT_VERTICES_AND_BYTE_NORMALS
                    && type == VERTEX_TYPE_POSITION_NORMAL) {
                // Repack to float positions and byte normals.
                final int NEW_VERTEX_STRIDE = 12 + 4; // vertex coords and normals
                // This is the same repack without texture data: each 12-byte stored vertex becomes
                // 16 bytes, with byte 15 unused.
                byte[] oldBuffer = buffer;
                buffer = new byte[vertexCount * NEW_VERTEX_STRIDE];

                if (!IS_LITTLE_ENDIAN) {
                    throw new UnsupportedOperationException(
                            "Big endian not supported on old devices that force me to rescale vertices since all the current known ones are little endian!");

                }

                for (int i = 0; i < vertexCount; ++i) {

                    // Here vertexStride is 12.
                    int vertIndex = i * vertexStride;
                    int buffIndex = i * NEW_VERTEX_STRIDE;
                    int vertexShort, intBits;

                    // Normal (high byte of each short component)
                    buffer[buffIndex + 12] = oldBuffer[vertIndex + 7];
                    buffer[buffIndex + 13] = oldBuffer[vertIndex + 9];
                    buffer[buffIndex + 14] = oldBuffer[vertIndex + 11];

                    // Vertex X, Y, Z
                    vertexShort = (short) ((oldBuffer[vertIndex] & 0xFF) | (oldBuffer[vertIndex + 1] << 8));
                    intBits = Float.floatToIntBits(vertexShort * scaleFactor);
                    buffer[buffIndex] = (byte) intBits;
                    buffer[buffIndex + 1] = (byte) (intBits >>> 8);
                    buffer[buffIndex + 2] = (byte) (intBits >>> 16);
                    buffer[buffIndex + 3] = (byte) (intBits >>> 24);

                    vertexShort = (short) ((oldBuffer[vertIndex + 2] & 0xFF) | (oldBuffer[vertIndex + 3] << 8));
                    intBits = Float.floatToIntBits(vertexShort * scaleFactor);
                    buffer[buffIndex + 4] = (byte) intBits;
                    buffer[buffIndex + 4 + 1] = (byte) (intBits >>> 8);
                    buffer[buffIndex + 4 + 2] = (byte) (intBits >>> 16);
                    buffer[buffIndex + 4 + 3] = (byte) (intBits >>> 24);

                    vertexShort = (short) ((oldBuffer[vertIndex + 4] & 0xFF) | (oldBuffer[vertIndex + 5] << 8));
                    intBits = Float.floatToIntBits(vertexShort * scaleFactor);
                    buffer[buffIndex + 4 + 4] = (byte) intBits;
                    buffer[buffIndex + 4 + 4 + 1] = (byte) (intBits >>> 8);
                    buffer[buffIndex + 4 + 4 + 2] = (byte) (intBits >>> 16);
                    buffer[buffIndex + 4 + 4 + 3] = (byte) (intBits >>> 24);

                }

                scaleFactor = 1.0f;

            } else {
                // Unrepacked data stays as little-endian shorts from the file. Every field in
                // these layouts is a short, so swapping each byte pair gives GL native shorts on
                // big-endian platforms.
                if (!IS_LITTLE_ENDIAN) {
                    for (int ii = 0; ii < buffer.length; ii = ii + 2) {
                        byte tmp = buffer[ii];
                        buffer[ii] = buffer[ii + 1];
                        buffer[ii + 1] = tmp;
                    }
                }
            }

            VertexBufferObject.BufferDataProvider bdp = new VertexBufferObject.BufferDataProvider(buffer,
                    GL11.GL_STATIC_DRAW);
            // The vertex block is uploaded before the index block is read. A later failure
            // therefore still returns a Model with indexBuffer null.
            vertexBuffer = VertexBufferObject.createBuffer(bdp, GL11.GL_ARRAY_BUFFER,
                    "Model(" + this.name + "):v");
            // The index block follows the vertex block directly in the stream.
            buffer = new byte[indexDataSize];
            size = readFully(dis, buffer);
            if (size != indexDataSize) {
                System.out.println(inName + ": Unable to read all indices");
                return;
            }
            // One-byte indices need no swap; two-byte indices are swapped like the vertex shorts.
            if (!IS_LITTLE_ENDIAN && indexSize == 2) {
                for (int x = 0; x < buffer.length; x = x + 2) {
                    byte tmp = buffer[x];
                    buffer[x] = buffer[x + 1];
                    buffer[x + 1] = tmp;
                }
            }
            VertexBufferObject.BufferDataProvider bdp1 = new VertexBufferObject.BufferDataProvider(buffer,
                    GL11.GL_STATIC_DRAW);
            indexBuffer = VertexBufferObject.createBuffer(bdp1,
                    GL11.GL_ELEMENT_ARRAY_BUFFER, "Model(" + this.name + "):i");
            // This applies scaleFactor to the base scale, so the model draws at its world size
            // while reporting a scale of 1.
            setScale(1, 1, 1);

        } catch (IOException e) {
            // Every read happens before indexBuffer is assigned, so a read error leaves the model
            // marked as failed.
            System.err.println("Error reading file: " + e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads until the buffer is full or read returns 0 or -1, and returns the number of bytes
     * read. Callers compare that count with the buffer length to detect a truncated file; a
     * zero-length buffer returns 0 at once.
     */
    private static int readFully(LittleEndianDataInputStream dis, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = dis.read(buffer, total, buffer.length - total);
            if (n <= 0)
                break;
            total += n;
        }
        return total;
    }

    /**
     * Finds the smallest and largest stored x, y and z over all vertices, then converts them to
     * world units.
     */
    private void calculateExtents(byte buffer[]) {
        int stride;
        switch (type) {
            case VERTEX_TYPE_POSITION_NORMAL_TEXTURE:
                stride = 16;
                break;
            case VERTEX_TYPE_POSITION_NORMAL:
                stride = 12;
                break;
            case VERTEX_TYPE_POSITION_TEXTURE:
                stride = 10;
                break;
            case VERTEX_TYPE_POSITION:
                stride = 6;
                break;
            default:
                throw new IllegalArgumentException("Unsupported model format");
        }
        int x, y, z;
        int minX32, maxX32, minY32, maxY32, minZ32, maxZ32;
        // Bounds start inverted so the first vertex sets both min and max. With zero vertices they
        // stay inverted, at 32767 and -32768 times scaleFactor.
        maxX32 = maxY32 = maxZ32 = Short.MIN_VALUE;
        minX32 = minY32 = minZ32 = Short.MAX_VALUE;
        // The bound keeps each read inside a whole vertex. Only its first six bytes, x, y and z,
        // are read.
        for (int i = 0; i <= buffer.length - stride; i += stride) {
            // Little-endian signed short: the low byte is masked, and the high byte's sign carries
            // through the cast. For example, 0x10, 0xFF gives -240.
            x = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            y = (short) ((buffer[i + 2] & 0xff) | (buffer[i + 3] << 8));
            z = (short) ((buffer[i + 4] & 0xff) | (buffer[i + 5] << 8));
            if (x < minX32)
                minX32 = x;
            if (x > maxX32)
                maxX32 = x;
            if (y < minY32)
                minY32 = y;
            if (y > maxY32)
                maxY32 = y;
            if (z < minZ32)
                minZ32 = z;
            if (z > maxZ32)
                maxZ32 = z;
        }
        minX = minX32 * scaleFactor;
        maxX = maxX32 * scaleFactor;
        minY = minY32 * scaleFactor;
        maxY = maxY32 * scaleFactor;
        minZ = minZ32 * scaleFactor;
        maxZ = maxZ32 * scaleFactor;
    }

    /**
     * Maps the name through models.filemap if present, then loads once per file. The first caller
     * gets the cached instance; later callers get copies sharing its GPU buffers but with their
     * own transform. The cache is weak, so an unreferenced model may be loaded again. Returns null
     * if the model cannot be loaded.
     */
    public static Model getModelNamed(String inName) {
        // Lookup, load and insert happen under one lock, so two threads asking for the same
        // uncached name don't both load it.
        synchronized (Model.class) {
            String n = null;
            if (nameMap != null)
                n = nameMap.getString(inName);
            if (n != null) {
                inName = n;
            }
            // The key is the mapped name, so two names mapped to the same file share one entry.
            Model model = (Model) cache.get(inName);
            if (model == null) {
                model = new Model(inName);
                // A failed load is neither cached nor returned.
                if (model.indexBuffer == null)
                    return null;
                cache.put(inName, model);
            } else
                model = new Model(model);
            return model;
        }
    }

    /**
     * Shares both GPU buffers and copies every load-time value, including uid. Because doRender
     * skips setup when uid equals lastUID and teardown when uid equals nextUID, consecutive copies
     * of one model reuse the same bound buffer and pointers. The copy's transform starts over at
     * unit scale.
     */
    public Model(Model inModel) {
        type = inModel.type;
        vertexBuffer = inModel.vertexBuffer;
        indexBuffer = inModel.indexBuffer;
        indexCount = inModel.indexCount;
        scaleFactor = inModel.scaleFactor;
        textureScaleFactor = inModel.textureScaleFactor;
        indexType = inModel.indexType;
        minX = inModel.minX;
        maxX = inModel.maxX;
        minY = inModel.minY;
        maxY = inModel.maxY;
        minZ = inModel.minZ;
        maxZ = inModel.maxZ;
        originalModel = inModel;
        name = inModel.name;
        uid = inModel.uid;
        setScale(1, 1, 1);
    }

    protected void doRender(GL10 gl) {
        // Setup is skipped when uid equals lastUID, which keeps the buffer binding, pointers and
        // texture scale left by an earlier draw with that uid.
        if (uid != lastUID) {
            switch (type) {
                case VERTEX_TYPE_POSITION_NORMAL_TEXTURE: {
                    // Texture coordinates are stored as shorts, and scaling the texture matrix
                    // maps them into texture space, for example 2048 × 1/4096 = 0.5. The matrix
                    // mode stays GL_TEXTURE until the end of this method.
                    gl.glMatrixMode(GL10.GL_TEXTURE);
                    gl.glScalef(textureScaleFactor, textureScaleFactor, textureScaleFactor);
                    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                    vertexBuffer.bind();
                    // The flag is read at draw time, so it must keep the value it had when this
                    // buffer was loaded; otherwise these offsets would not match the stored
                    // layout.
                    if (USE_FLOAT_VERTICES_AND_BYTE_NORMALS) {
                        // 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19
                        // x x x x y y y y z z z z nx ny nz -- tx tx ty ty
                        vertexBuffer.glTexCoordPointer(2, GL10.GL_SHORT, 20, 16);
                        vertexBuffer.glNormalPointer(GL10.GL_BYTE, 20, 12);
                        vertexBuffer.glVertexPointer(3, GL10.GL_FLOAT, 20, 0);
                    } else {
                        // 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15
                        // x x y y z z nx nx ny ny nz nz tx tx ty ty
                        vertexBuffer.glTexCoordPointer(2, GL10.GL_SHORT, 16, 12);
                        vertexBuffer.glNormalPointer(GL10.GL_SHORT, 16, 6);
                        vertexBuffer.glVertexPointer(3, GL10.GL_SHORT, 16, 0);
                    }
                    break;
                }
                case VERTEX_TYPE_POSITION_TEXTURE: {
                    gl.glMatrixMode(GL10.GL_TEXTURE);
                    gl.glScalef(textureScaleFactor, textureScaleFactor, textureScaleFactor);
                    vertexBuffer.bind();
                    vertexBuffer.glTexCoordPointer(2, GL10.GL_SHORT, 10, 6);
                    vertexBuffer.glVertexPointer(3, GL10.GL_SHORT, 10, 0);
                    break;
                }
                case VERTEX_TYPE_POSITION_NORMAL: {
                    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    vertexBuffer.bind();
                    if (USE_FLOAT_VERTICES_AND_BYTE_NORMALS) {
                        // 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15
                        // x x x x y y y y z z z z nx ny nz --
                        vertexBuffer.glNormalPointer(GL10.GL_BYTE, 16, 12);
                        vertexBuffer.glVertexPointer(3, GL10.GL_FLOAT, 16, 0);
                    } else {
                        // 0 1 2 3 4 5 6 7 8 9 10 11
                        // x x y y z z nx nx ny ny nz nz
                        vertexBuffer.glNormalPointer(GL10.GL_SHORT, 12, 6);
                        vertexBuffer.glVertexPointer(3, GL10.GL_SHORT, 12, 0);
                    }
                    break;
                }
                case VERTEX_TYPE_POSITION: {
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    vertexBuffer.bind();
                    vertexBuffer.glVertexPointer(3, GL10.GL_SHORT, 6, 0);
                    break;
                }
                default: {
                    System.out.println("-[CSModel doRender]: Unsupported format");
                }
            }
        }
        // Draws indexCount indices starting at offset 0 of the index buffer, each one or two bytes
        // wide according to indexType.
        indexBuffer.glDrawElements(GL10.GL_TRIANGLES, indexCount, indexType, 0);
        // Teardown runs only when the next object has a different uid. It undoes the texture
        // scale, the normal array and the texture-array change made at setup.
        if (uid != nextUID) {
            switch (type) {
                case VERTEX_TYPE_POSITION_TEXTURE: {
                    // When setup was skipped, the previous draw's final branch left GL_MODELVIEW
                    // active, so GL_TEXTURE is selected again before the scale is undone.
                    if (uid == lastUID)
                        gl.glMatrixMode(GL10.GL_TEXTURE);
                    // Multiplying by the reciprocal undoes the setup scale, for example 4096 after
                    // 1/4096. This happens once per run of equal uids.
                    gl.glScalef(1 / textureScaleFactor, 1 / textureScaleFactor, 1 / textureScaleFactor);
                    gl.glMatrixMode(GL10.GL_MODELVIEW);
                    vertexBuffer.unbind();
                    break;
                }
                case VERTEX_TYPE_POSITION: {
                    // Re-enables the texture-coordinate array that setup disabled for this
                    // untextured type.
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    vertexBuffer.unbind();
                    break;
                }
                case VERTEX_TYPE_POSITION_NORMAL: {
                    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    vertexBuffer.unbind();
                    break;
                }
                case VERTEX_TYPE_POSITION_NORMAL_TEXTURE: {
                    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                    if (uid == lastUID)
                        gl.glMatrixMode(GL10.GL_TEXTURE);
                    gl.glScalef(1 / textureScaleFactor, 1 / textureScaleFactor, 1 / textureScaleFactor);
                    gl.glMatrixMode(GL10.GL_MODELVIEW);
                    vertexBuffer.unbind();
                    break;
                }
            }
        } else if ((type & VERTEX_TYPE_TEXTURE) != 0) {
            gl.glMatrixMode(GL10.GL_MODELVIEW);
        }
    }

    public VertexBufferObject getIndexBuffer() {
        return indexBuffer;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMaxY() {
        return maxY;
    }

    public float getMaxZ() {
        return maxZ;
    }

    public float getMinX() {
        return minX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMinZ() {
        return minZ;
    }

    /**
     * The base scale includes scaleFactor, so dividing returns the scale callers set. For example,
     * scale 2 with factor 0.01 is stored as 0.02 and reported as 2.
     */
    public float getScaleX() {
        return super.getScaleX() / scaleFactor;
    }

    public float getScaleY() {
        return super.getScaleY() / scaleFactor;
    }

    public float getScaleZ() {
        return super.getScaleZ() / scaleFactor;
    }

    public float getTextureScaleFactor() {
        return textureScaleFactor;
    }

    public int getType() {
        return type;
    }

    public VertexBufferObject getVertexBuffer() {
        return vertexBuffer;
    }
    public float getVertexScaleFactor() {
        return scaleFactor;
    }

    public void setAnchorPoint(float x, float y, float z) {
        // Anchor coordinates are given in world units and converted to stored units. With factor
        // 0.01, an anchor of 1.0 becomes 100.
        super.setAnchorPoint(x / scaleFactor, y / scaleFactor, z / scaleFactor);
    }

    public void setScale(float sx, float sy, float sz) {
        // Folds the stored-unit scale into the base scale. Every setScale call passes through
        // here, including the one at the end of each constructor.
        super.setScale(sx * scaleFactor, sy * scaleFactor, sz * scaleFactor);
    }

    public void setTransformArbitrarily(float m00, float m01, float m02, float m10, float m11,
            float m12, float m20, float m21, float m22) {
        // Stores the row-major 3x3 input into t column by column, with each entry multiplied by
        // scaleFactor. t[3], t[7], t[11] and the translation entries are left unchanged.
        t[0] = scaleFactor * m00;
        t[1] = scaleFactor * m10;
        t[2] = scaleFactor * m20;
        t[4] = scaleFactor * m01;
        t[5] = scaleFactor * m11;
        t[6] = scaleFactor * m21;
        t[8] = scaleFactor * m02;
        t[9] = scaleFactor * m12;
        t[10] = scaleFactor * m22;
    }

    /**
     * Moves the object along its own rotated and scaled axes rather than the world axes.
     */
    public void translateObject(float dx, float dy, float dz) {
        float oldX = getScaleX();
        float oldY = getScaleY();
        float oldZ = getScaleZ();
        // Temporarily sets the base scale without scaleFactor, so the columns of t read below
        // carry only the caller's scale. For example, with scale 2 and no rotation, dx = 1 moves x
        // by 2.
        super.setScale(oldX, oldY, oldZ);
        recomputeTransformation();
        // Adds dx, dy and dz times the first three columns of t. t is read only after
        // recomputeTransformation has run on the temporary scale.
        setPosition(getX() + t[0] * dx + t[4] * dy + t[8] * dz, getY() + t[1] * dx + t[5] * dy
                + t[9] * dz, getZ() + t[2] * dx + t[6] * dy + t[10] * dz);
        // Restores the scale through the overridden setScale, which reapplies scaleFactor.
        setScale(oldX, oldY, oldZ);
    }
}
