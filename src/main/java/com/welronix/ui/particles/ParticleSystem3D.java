/*
 * A non-interactive 3D object wrapping a native particle system held by the long handle in system,
 * with the same producer rules as the 2D view but accepting only 3D producers. Instead of changing
 * its own state, it keeps an optional OpenGLState carrying additive blending, which doRender
 * pushes onto the Director's state stack around the native draw. The producers list grows in
 * addProducer and shrinks in producerRemoved, and its size drives needsUpdates.
 */
package com.welronix.ui.particles;

import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem3D extends Object3D implements ParticleSystem
{

	/**
	 * Native handle created in the constructor and passed to every native call; it is never
	 * reassigned.
	 */
	private long system;
	private Vector<ParticleProducer> producers = new Vector<ParticleProducer>();
	private TextureAtlas atlas;
	private boolean textured;
	private int blendMode = 0;
	/**
	 * Holds the GL_ONE, GL_ONE blending change while the blend mode is BLENDING_MODE_ADD;
	 * otherwise null, and doRender then pushes no state.
	 */
	private OpenGLState myState;
	public ParticleSystem3D()
	{
		setInteractionEnabled(false);
		system = createNativeObject();
		// Ties the native handle to this instance through the static destroyer, which holds no
		// reference to the instance.
		new NativeObjectDestructionReference(this, system, PARTICLE_SYSTEM_DESTROYER);
	}

	private static final NativeObjectDestroyer PARTICLE_SYSTEM_DESTROYER = new NativeObjectDestroyer()
	{
		@Override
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
		// Captured before adding, since afterwards needsUpdates() is always true and updates would
		// never be switched on.
		boolean needsUpdates = needsUpdates();
		if (!producer.is3D())
		{
			throw new IllegalArgumentException("Attempting to add a 2D producer to a 3D system.");
		}
		else if (producers.size() == 0)
		{
			// particle type 1 is textured
			textured = producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE;
			int newBlendMode = producer.getBlendingMode();

			// Example: a first producer with BLENDING_MODE_ADD on a fresh system creates myState
			// and adds the blending changer; a first producer with any other differing mode
			// removes state change 4 and sets myState to null.
			if (newBlendMode != blendMode)
			{
				blendMode = newBlendMode;
				if(myState != null)
				{
					myState.removeStateChangeNamed(4);
				}
				// blend mode 1 is additive blending
				if(blendMode == ParticleProducer.BLENDING_MODE_ADD)
				{
					if(myState == null)
					{
						myState = new OpenGLState();
					}
					myState.addStateChange(new OpenGLState.BlendingModeChanger(GL10.GL_ONE, GL10.GL_ONE));
				}
				else 
				{
				    myState = null;
				    
				}

			}

		}
		else if (blendMode != producer.getBlendingMode())
		{
			// Later producers must match the first in blend mode and texturing; a mismatch throws
			// before any list or native change.
			throw new IllegalArgumentException(
					"blend mode of added producer does not match blend mode of system. (producer="
					+ producer.getBlendingMode() + ", system=" + blendMode + ")");

		}
		else if (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE != textured)
		{
			throw new IllegalArgumentException(
					"particle type of added producer does not match particle type of system. (producer="
					+ producer.getParticleType() + ", system=" + (textured ? 1 : 0) + ")");

		}

		// Order: Java list, back-link from producer to this system, then native registration with
		// the producer's context.
		producers.addElement(producer);
		producer.setSystem(this);
		addProducer(system, producer.getContext());
		if (!needsUpdates)
			setNeedsUpdates(true);

	}

	private static native void addProducer(long system, long producerContext);

	private native void removeProducer(long system, long producerContext);

	/**
	 * Steps nest: texture bind, state push, native render, state pop, texture unbind; a textured
	 * system needs its atlas set first.
	 */
	public void doRender(GL10 gl)
	{
	    // Read once into a local so the push and the pop test the same value.
	    OpenGLState state = myState;
	    if(textured)
        {
            atlas.getTexture().bind();
        }
	    if(state != null)
	    {
	        Director.getStateStack().push(gl, state);
	    }
		render(system);
		if(state != null)
		{
		    Director.getStateStack().popState(gl);
		}
		if(textured)
		{
		    atlas.getTexture().unbind();
		}
	}

	private native void render(long context);

	public TextureAtlas getAtlas()
	{
		return atlas;
	}

	/**
	 * Takes the size from the first producer using textureName that fills it successfully; if
	 * width stays -1, falls back to the atlas sprite size.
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
	 * Min/max to origin plus extent, e.g. texMinY 0.5 and texMaxY 1.0 give y 0.5 and height 0.5.
	 */
	protected Rect.Float getTextureRect(String textureName)
	{
		TextureAtlas.SubtextureInfo info = atlas.getInfoForSprite(textureName);
		return new Rect.Float(info.texMinX, info.texMinY, info.texMaxX - info.texMinX, info.texMaxY - info.texMinY);
	}

	@Override
	public boolean needsUpdates()
	{
		return producers.size() > 0 || super.needsUpdates();
	}

	/**
	 * Removes the first producer with a matching native context and turns updates off once none
	 * are needed; unknown contexts are ignored.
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
	 * Sends removal to the native side only; the Java list shrinks in producerRemoved. Null is
	 * ignored.
	 */
	public void removeProducer(ParticleProducer producer)
	{
		if (producer != null)
			removeProducer(system, producer.getContext());

	}

	/**
	 * Same atlas reference again does nothing; a new one clears the native atlas cache.
	 */
	public void setAtlas(TextureAtlas atlas)
	{
		if (this.atlas != atlas)
		{
			this.atlas = atlas;
			invalidateTextureAtlasCache(system);
		}
	}

	private static native void invalidateTextureAtlasCache(long context);

	private static native void destroyNativeObject(long instance);

	public void update(float dt)
	{
		update(system, dt);
	}

}
