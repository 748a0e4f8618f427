/*
 * A non-interactive 2D view that wraps a native particle system addressed by the long handle in
 * system, and each public call forwards to a native method with that handle. Producers added here
 * must be 2D and must share the blend mode and the sprite-or-not type fixed by the first producer.
 * The producers list grows in addProducer and shrinks only in producerRemoved, and its size drives
 * needsUpdates. Rendering binds the atlas texture around the native draw for sprite systems, and
 * the texture helpers read sprite sizes and coordinates from the atlas.
 */
package com.welronix.ui.particles;

import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem2D extends View implements ParticleSystem
{

    /**
     * Handle of the native particle system, created once in the constructor, never reassigned, and
     * passed to every native call.
     */
    private long system;
    private Vector<ParticleProducer> producers = new Vector<ParticleProducer>();
    private TextureAtlas atlas;
    /**
     * Fixed by the first producer added: true when it is a sprite producer; every later producer
     * must agree.
     */
    private boolean textured;
    /**
     * Starts at 0, so a first producer whose blend mode is also 0 leaves the view's state changes
     * untouched.
     */
    private int blendMode = 0;
    public ParticleSystem2D()
    {
        setInteractionEnabled(false);
        system = createNativeObject();
        // Ties the native handle to this instance through PARTICLE_SYSTEM_DESTROYER; the reference
        // object is not stored in any field.
        new NativeObjectDestructionReference(this, system,
                PARTICLE_SYSTEM_DESTROYER);
    }

    /**
     * As an anonymous class in a static field it has no enclosing instance, so it holds no
     * reference to any ParticleSystem2D and works from the handle alone.
     */
    private static final NativeObjectDestroyer PARTICLE_SYSTEM_DESTROYER = new NativeObjectDestroyer()
    {
        public void destroy(long instance)
        {
            destroyNativeObject(instance);
        }
    };

    private static native long createNativeObject();

    private native void update(long context, float dt);

    @Override
    public void addProducer(ParticleProducer producer)
    {
        // Read before the producer is added, because once producers is non-empty needsUpdates()
        // always returns true and the check for switching updates on could never succeed.
        boolean needsUpdates = needsUpdates();
        if (producer.is3D())
        {
            throw new IllegalArgumentException("Attempting to add a 3D producer to a 2D system.");
        } else if (producers.size() == 0)
        {
            // particle type 1 is textured
            textured = producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE;
            int newBlendMode = producer.getBlendingMode();

            // Example: on an empty system with blendMode 0, a first producer using
            // BLENDING_MODE_ADD makes blendMode that mode, removes the state change named 4 and
            // adds a GL_ONE, GL_ONE blending changer; any other new mode only removes state change
            // 4.
            if (newBlendMode != blendMode)
            {
                blendMode = newBlendMode;
                removeStateChangeNamed(4);
                // blend mode 1 is additive blending
                if (blendMode == ParticleProducer.BLENDING_MODE_ADD)
                {
                    addStateChange(new OpenGLState.BlendingModeChanger(GL10.GL_ONE, GL10.GL_ONE));
                }

            }

        } else if (blendMode != producer.getBlendingMode())
        {
            // A mismatch throws before anything is appended, so the producers list, the producer
            // and the native system are left unchanged.
            throw new IllegalArgumentException(
                    "blend mode of added producer does not match blend mode of system. (producer="
                            + producer.getBlendingMode() + ", system=" + blendMode + ")");

        } else if (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE != textured)
        {
            throw new IllegalArgumentException(
                    "particle type of added producer does not match particle type of system. (producer="
                            + producer.getParticleType() + ", system=" + (textured ? 1 : 0) + ")");

        }

        // Order: the Java list, then the back-link from the producer to this system, then the
        // native system using the producer's native context.
        producers.addElement(producer);
        producer.setSystem(this);
        addProducer(system, producer.getContext());
        if (!needsUpdates)
            setNeedsUpdates(true);

    }

    private static native void addProducer(long system, long producerContext);

    private native void removeProducer(long system, long producerContext);

    /**
     * The atlas must be set before a sprite system renders, since its texture is bound before the
     * native draw and unbound after it.
     */
    public void doRender(GL10 gl)
    {
        if (textured)
            atlas.getTexture().bind();
        render(system);
        if (textured)
            atlas.getTexture().unbind();
    }

    private native void render(long context);

    public TextureAtlas getAtlas()
    {
        return atlas;
    }

    /**
     * Starts at (-1, -1) and lets each producer using textureName try to fill it, stopping at the
     * first that reports success; if width is still -1 afterwards, the sprite's size from the
     * atlas is used.
     */
    protected Size.Int getImageSize(String textureName)
    {
        Size.Int size = new Size.Int(-1, -1);
        for (ParticleProducer producer : producers)
        {
            if (textureName.equals(producer.getTextureName()))
            {
                if (producer.getImageSize(size))
                    break;

            }
        }

        if (size.width == -1)
        {
            TextureAtlas.SubtextureInfo info = atlas.getInfoForSprite(textureName);
            size.width = info.width;
            size.height = info.height;
        }

        return size;
    }

    public Vector<ParticleProducer> getProducers()
    {
        return producers;
    }

    /**
     * Turns the atlas min/max coordinates into origin plus extent; for example texMinX 0.25 and
     * texMaxX 0.75 give x 0.25 and width 0.5.
     */
    protected Rect.Float getTextureRect(String textureName)
    {
        TextureAtlas.SubtextureInfo info = atlas.getInfoForSprite(textureName);
        return new Rect.Float(info.texMinX, info.texMinY, info.texMaxX - info.texMinX,
                info.texMaxY - info.texMinY);
    }

    @Override
    public boolean needsUpdates()
    {
        // Any producer keeps updates on, whatever the superclass reports.
        return producers.size() > 0 || super.needsUpdates();
    }

    /**
     * Removes only the first producer whose native context matches, then turns updates off if
     * nothing else needs them; an unknown context changes nothing.
     */
    protected void producerRemoved(long producerContext)
    {
        int n = producers.size();
        for (int i = 0; i < n; i++)
        {
            ParticleProducer producer = producers.elementAt(i);
            if (producer.getContext() == producerContext)
            {
                producers.remove(i);

                if (!needsUpdates())
                    setNeedsUpdates(false);
                break;
            }
        }

    }

    /**
     * Only asks the native system to remove the producer; the producers list is not touched here
     * and shrinks only in producerRemoved. A null producer is ignored.
     */
    public void removeProducer(ParticleProducer producer)
    {
        if (producer != null)
            removeProducer(system, producer.getContext());

    }

    public void setAtlas(TextureAtlas atlas)
    {
        // Passing the current atlas again is a no-op; only a different reference clears the native
        // atlas cache.
        if (this.atlas != atlas)
        {
            this.atlas = atlas;
            invalidateTextureAtlasCache(system);
        }
    }

    private static native void invalidateTextureAtlasCache(long context);

    private static native void destroyNativeObject(long instance);

    /**
     * Advances the native simulation by dt; no Java-side field changes.
     */
    public void update(float dt)
    {
        update(system, dt);
    }



}
