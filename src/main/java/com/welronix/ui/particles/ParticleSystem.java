/*
 * Common contract for particle systems: producers are added, listed and removed, a texture atlas
 * is set and read back, and update advances time by dt.
 */
package com.welronix.ui.particles;

import com.welronix.ui.TextureAtlas;

import java.util.Vector;

public interface ParticleSystem
{
    void addProducer(ParticleProducer producer);

    void update(float dt);

    void setAtlas(TextureAtlas atlas);

    Vector<ParticleProducer> getProducers();

    void removeProducer(ParticleProducer particleProducer);

    TextureAtlas getAtlas();


}
