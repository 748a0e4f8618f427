/*
 * Wraps a native particle emitter, reached through the handle in context, behind a Java API that
 * checks arguments before forwarding each call to a static native method. A producer is built
 * empty, or from a property-list configuration, cached by name, whose "settings" dictionary gives
 * keyframe lists for animatable float and color properties and a single first-frame value for the
 * fixed settings. Animatable properties are addressed by the public integer ids, which index the
 * parallel tables of types and value bounds. Once setSystem has stored a non-null system, the
 * particle type, blending mode and 2D/3D half of the animation style can no longer change.
 * Position reads and partial position writes go through one static scratch point shared by every
 * instance.
 */
package com.welronix.ui.particles;

import com.welronix.system.PropertyListFetcher;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.ui.interfaces.Movable;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ParticleProducer implements Movable {

    /**
     * Handle of the native emitter returned by createNativeObject; every accessor passes it as the
     * first native argument, and it is released only through the destroyer registered in the
     * no-argument constructor.
     */
    private long context;

    /**
     * Sprite dimensions taken from the texture setting, set to -1 when the texture info lacks "w"
     * or "h"; they stay at Java's default 0 when no texture setting is loaded.
     */
    private int spriteWidth;
    private int spriteHeight;

    public static final int BLENDING_MODE_COMPOSITE = 0;
    public static final int BLENDING_MODE_ADD = 1;

    public static final int SORT_ORDER_NONE = 0;
    public static final int SORT_ORDER_YOUNGEST_ON_TOP = 1;
    public static final int SORT_ORDER_OLDEST_ON_TOP = 2;
    public static final int SORT_ORDER_LEAST_Z_ON_TOP = 3;

    public static final int ANIMATION_STYLE_EXPLOSIVE_2D = 0;
    public static final int ANIMATION_STYLE_DIRECTIONAL_2D = 1;
    /**
     * The 3D styles carry the 0x8000 bit that is3D tests, and the low bit picks directional over
     * explosive in both halves: 0x8001 is directional 3D.
     */
    public static final int ANIMATION_STYLE_EXPLOSIVE_3D = 0x8000;
    public static final int ANIMATION_STYLE_DIRECTIONAL_3D = 0x8001;

    public static final int RANDOM_SEED_USE_SHARED_GENERATOR = 0;

    public static final int PARTICLE_TYPE_LINE = 0;
    public static final int PARTICLE_TYPE_SPRITE = 1;

    /**
     * Animatable property ids 0 to 25 are contiguous, so each doubles as an index into
     * PROPERTY_TYPES, MINIMUM_VALUES and MAXIMUM_VALUES, which must keep this order.
     */
    public static final int PROPERTY_PRODUCER_POSITION_X = 0;
    public static final int PROPERTY_PRODUCER_POSITION_Y = 1;
    public static final int PROPERTY_PRODUCER_POSITION_Z = 2;
    public static final int PROPERTY_PRODUCER_RADIUS_X = 3;
    public static final int PROPERTY_PRODUCER_RADIUS_Y = 4;
    public static final int PROPERTY_PRODUCER_RADIUS_Z = 5;
    public static final int PROPERTY_PRODUCER_ROTATION_THETA = 6;
    public static final int PROPERTY_PRODUCER_ROTATION_PHI = 7;
    public static final int PROPERTY_PRODUCER_SPREAD_ANGLE = 8;
    public static final int PROPERTY_PRODUCER_DIRECTION_THETA = 9;
    public static final int PROPERTY_PRODUCER_DIRECTION_PHI = 10;
    public static final int PROPERTY_PARTICLE_BIRTH_SIZE = 11;
    public static final int PROPERTY_PARTICLE_DEATH_SIZE = 12;
    public static final int PROPERTY_PARTICLE_SIZE_VARIATION = 13;
    public static final int PROPERTY_GRAVITY = 14;
    public static final int PROPERTY_RESISTANCE = 15;
    public static final int PROPERTY_PARTICLE_VELOCITY = 16;
    public static final int PROPERTY_PRODUCER_RATE = 17;
    public static final int PROPERTY_PARTICLE_LIFESPAN = 18;
    public static final int PROPERTY_PARTICLE_LIFESPAN_VARIATION = 19;
    public static final int PROPERTY_PARTICLE_BIRTH_COLOR = 20;
    public static final int PROPERTY_PARTICLE_DEATH_COLOR = 21;
    public static final int PROPERTY_PARTICLE_INITIAL_ROTATION = 22;
    public static final int PROPERTY_PARTICLE_ROTATION_SPEED = 23;
    public static final int PROPERTY_PARTICLE_FADE_IN_TIME = 24;
    public static final int PROPERTY_PARTICLE_FADE_OUT_TIME = 25;
    /**
     * Ids 26 to 32 name the fixed settings applied only from configuration; they lie at or above
     * NUMBER_OF_PROPERTIES, so validateProperty rejects them from every public keyframe method.
     */
    private static final int PROPERTY_PRODUCER_SEED = 26;
    private static final int PROPERTY_RANDOMIZE_VELOCITY = 27;
    private static final int PROPERTY_PARTICLE_TYPE = 28;
    private static final int PROPERTY_SORT_ORDER = 29;
    private static final int PROPERTY_BLENDING_MODE = 30;
    private static final int PROPERTY_TEXTURE = 31;
    private static final int PROPERTY_ROTATION_FOLLOWS_VELOCITY = 32;
    /**
     * Lower bound per float property, checked by validateValue during configuration loading; the
     * color entries are NaN and never read, because color frames skip validateValue.
     */
    private static final float[] MINIMUM_VALUES = new float[] {
        Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_X
        Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_Y
        Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_Z
        0, // PROPERTY_PRODUCER_RADIUS_X
        0, // PROPERTY_PRODUCER_RADIUS_Y
        0, // PROPERTY_PRODUCER_RADIUS_Z
        Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_ROTATION_THETA
        Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_ROTATION_PHI
        0, // PROPERTY_PRODUCER_SPREAD_ANGLE
        Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_DIRECTION_THETA
        Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_DIRECTION_PHI
        0, // PROPERTY_PARTICLE_BIRTH_SIZE
        0, // PROPERTY_PARTICLE_DEATH_SIZE
        0, // PROPERTY_PARTICLE_SIZE_VARIATION
        Float.NEGATIVE_INFINITY, // PROPERTY_GRAVITY
        0, // PROPERTY_RESISTANCE
        0, // PROPERTY_PARTICLE_VELOCITY
        0, // PROPERTY_PRODUCER_RATE
        0, // PROPERTY_PARTICLE_LIFESPAN
        0, // PROPERTY_PARTICLE_LIFESPAN_VARIATION
        Float.NaN, // PROPERTY_PARTICLE_BIRTH_COLOR
        Float.NaN, // PROPERTY_PARTICLE_DEATH_COLOR
        Float.NEGATIVE_INFINITY, // PROPERTY_PARTICLE_INITIAL_ROTATION
        Float.NEGATIVE_INFINITY, // PROPERTY_PARTICLE_ROTATION_SPEED
        0, // PROPERTY_PARTICLE_FADE_IN_TIME
        0, // PROPERTY_PARTICLE_FADE_OUT_TIME
    };
    /**
     * Upper bound per float property; spread is capped at pi, and size variation, lifespan
     * variation and the fade times at 1.
     */
    private static final float[] MAXIMUM_VALUES = new float[] {
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_X
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_Y
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_Z
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_RADIUS_X
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_RADIUS_Y
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_RADIUS_Z
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_ROTATION_THETA
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_ROTATION_PHI
        (float) Math.PI, // PROPERTY_PRODUCER_SPREAD_ANGLE
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_DIRECTION_THETA
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_DIRECTION_PHI
        Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_BIRTH_SIZE
        Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_DEATH_SIZE
        1, // PROPERTY_PARTICLE_SIZE_VARIATION
        Float.POSITIVE_INFINITY, // PROPERTY_GRAVITY
        Float.POSITIVE_INFINITY, // PROPERTY_RESISTANCE
        Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_VELOCITY
        Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_RATE
        Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_LIFESPAN
        1, // PROPERTY_PARTICLE_LIFESPAN_VARIATION
        Float.NaN, // PROPERTY_PARTICLE_BIRTH_COLOR
        Float.NaN, // PROPERTY_PARTICLE_DEATH_COLOR
        Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_INITIAL_ROTATION
        Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_ROTATION_SPEED
        1, // PROPERTY_PARTICLE_FADE_IN_TIME
        1, // PROPERTY_PARTICLE_FADE_OUT_TIME
    };


    /**
     * Type codes used in PROPERTY_TYPES and passed to the configure methods: float and color
     * select the native keyframe overload, int and image are read once as fixed settings.
     */
    private static final int CSParticleProducerPropertyTypeFloat = 0;
    private static final int CSParticleProducerPropertyTypeColor = 1;
    private static final int CSParticleProducerPropertyTypeInt = 2;
    private static final int CSParticleProducerPropertyTypeImage = 3;
    /**
     * Evaluates to 26, counting only the animatable properties, so any id from
     * PROPERTY_PRODUCER_SEED upward fails validation.
     */
    private static final int NUMBER_OF_PROPERTIES = PROPERTY_PARTICLE_FADE_OUT_TIME + 1;

    /**
     * Keys of the "settings" dictionary in a configuration file, each mapped to one property id by
     * the Hashtable constructor.
     */
    private static final String CSSettingNameProducerPositionX = "posx";
    private static final String CSSettingNameProducerPositionY = "posy";
    private static final String CSSettingNameProducerPositionZ = "posz";
    private static final String CSSettingNameProducerRadiusX = "radx";
    private static final String CSSettingNameProducerRadiusY = "rady";
    private static final String CSSettingNameProducerRadiusZ = "radz";
    private static final String CSSettingNameProducerRotationTheta = "rott";
    private static final String CSSettingNameProducerRotationPhi = "rotp";
    private static final String CSSettingNameProducerSpreadAngle = "spread";
    private static final String CSSettingNameProducerDirectionTheta = "dirt";
    private static final String CSSettingNameProducerDirectionPhi = "dirp";
    private static final String CSSettingNameBirthSize = "birthSize";
    private static final String CSSettingNameDeathSize = "deathSize";
    private static final String CSSettingNameSizeVariation = "sizeVariation";
    private static final String CSSettingNameGravity = "gravity";
    private static final String CSSettingNameResistance = "resistance";
    private static final String CSSettingNameVelocity = "velocity";
    private static final String CSSettingNameBirthrate = "birthrate";
    private static final String CSSettingNameLifespan = "lifespan";
    private static final String CSSettingNameLifespanVariation = "variation";
    private static final String CSSettingNameBirthColor = "birthColor";
    private static final String CSSettingNameDeathColor = "deathColor";
    private static final String CSSettingNameInitialRotation = "rotation";
    private static final String CSSettingNameRotationSpeed = "rotationSpeed";
    private static final String CSSettingNameFadeInTime = "fadeInTime";
    private static final String CSSettingNameFadeOutTime = "fadeOutTime";
    private static final String CSSettingNameSeed = "seed";
    private static final String CSSettingNameRandomizeVelocity = "randomizeVelocity";
    private static final String CSSettingNameParticleType = "particleType";
    private static final String CSSettingNameParticleSortOrder = "sorting";
    private static final String CSSettingNameBlendingMode = "blendingMode";
    private static final String CSSettingNameParticleTextureName = "textureName";
    private static final String CSSettingNameRotationFollowsVelocity = "rotationFollowsVelocity";

    /**
     * Set through setSystem; while non-null it blocks changes to particle type, blending mode and
     * the 2D/3D half of the animation style.
     */
    private ParticleSystem system;

    /**
     * Declared type of each animatable property, indexed by property id; validateProperty reads it
     * to match float and color methods to their properties.
     */
    private static final int[] PROPERTY_TYPES = new int[] {
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_POSITION_X
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_POSITION_Y
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_POSITION_Z
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_RADIUS_X
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_RADIUS_Y
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_RADIUS_Z
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_ROTATION_THETA
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_ROTATION_PHI
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_SPREAD_ANGLE
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_DIRECTION_THETA
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_DIRECTION_PHI
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_BIRTH_SIZE
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_DEATH_SIZE
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_SIZE_VARIATION
        CSParticleProducerPropertyTypeFloat, // PROPERTY_GRAVITY
        CSParticleProducerPropertyTypeFloat, // PROPERTY_RESISTANCE
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_VELOCITY
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_RATE
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_LIFESPAN
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_LIFESPAN_VARIATION
        CSParticleProducerPropertyTypeColor, // PROPERTY_PARTICLE_BIRTH_COLOR
        CSParticleProducerPropertyTypeColor, // PROPERTY_PARTICLE_DEATH_COLOR
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_INITIAL_ROTATION
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_ROTATION_SPEED
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_FADE_IN_TIME
        CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_FADE_OUT_TIME
    };

    /**
     * Scratch point shared by all instances: each position getter or partial setter first fills it
     * from the native object and then reads it, so its contents are only meaningful right after
     * such a fill.
     */
    private static final Point3D tempPoint = new Point3D();
    /**
     * Declared in a static context, so this anonymous destroyer holds no reference to any producer
     * and only receives the handle to free.
     */
    private static final NativeObjectDestroyer PARTICLE_PRODUCER_DESTROYER = new NativeObjectDestroyer() {
        @Override
        public void destroy(long context) {
            destroyNativeObject(context);
        }
    };

    public ParticleProducer() {
        super();
        // The native object must exist before anything else runs, since every later call,
        // including those made by the configuring constructor, passes context.
        context = createNativeObject();
        // The reference is built with this producer, its handle and the shared destroyer, which
        // calls destroyNativeObject with that handle.
        new NativeObjectDestructionReference(this, context, PARTICLE_PRODUCER_DESTROYER);
    }

    public ParticleProducer(String configFileName) throws java.io.IOException {
        // Loads or reuses the parsed configuration for this name, then delegates to the Hashtable
        // constructor; an IOException from loading propagates and no producer is built.
        this(fetchConfigDataFromCacheOrLoad(configFileName));
    }

    /**
     * Builds a producer from a parsed configuration root, which must contain a "settings"
     * dictionary, since config.get is called on it without a null check.
     */
    public ParticleProducer(Hashtable loadedConfig) {
        this();

        // Animation style and duration come from top-level keys and are applied before the
        // settings; an unlisted style makes setAnimationStyle throw and ends construction.
        setAnimationStyle(PropertyListFetcher.convertToInt(loadedConfig.get("animationStyle")));
        setSequenceLength(PropertyListFetcher.convertToFloat(loadedConfig.get("duration")));

        // Each configureSetting call below reads one named entry; entries missing from this
        // dictionary are skipped, leaving the native defaults.
        Hashtable config = (Hashtable) loadedConfig.get("settings");

        // A frame with a negative time or a float value outside its bounds throws
        // IllegalArgumentException partway through, leaving the native object with the keyframes
        // added so far.
        configureSetting(config, CSSettingNameProducerPositionX, PROPERTY_PRODUCER_POSITION_X, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameProducerPositionY, PROPERTY_PRODUCER_POSITION_Y, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameProducerPositionZ, PROPERTY_PRODUCER_POSITION_Z, CSParticleProducerPropertyTypeFloat);

        configureSetting(config, CSSettingNameProducerRadiusX, PROPERTY_PRODUCER_RADIUS_X, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameProducerRadiusY, PROPERTY_PRODUCER_RADIUS_Y, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameProducerRadiusZ, PROPERTY_PRODUCER_RADIUS_Z, CSParticleProducerPropertyTypeFloat);

        configureSetting(config, CSSettingNameProducerRotationTheta, PROPERTY_PRODUCER_ROTATION_THETA, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameProducerRotationPhi, PROPERTY_PRODUCER_ROTATION_PHI, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameProducerRadiusZ, PROPERTY_PRODUCER_RADIUS_Z, CSParticleProducerPropertyTypeFloat);

        configureSetting(config, CSSettingNameProducerSpreadAngle, PROPERTY_PRODUCER_SPREAD_ANGLE, CSParticleProducerPropertyTypeFloat);

        configureSetting(config, CSSettingNameProducerDirectionTheta, PROPERTY_PRODUCER_DIRECTION_THETA, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameProducerDirectionPhi, PROPERTY_PRODUCER_DIRECTION_PHI, CSParticleProducerPropertyTypeFloat);

        configureSetting(config, CSSettingNameBirthSize, PROPERTY_PARTICLE_BIRTH_SIZE, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameDeathSize, PROPERTY_PARTICLE_DEATH_SIZE, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameSizeVariation, PROPERTY_PARTICLE_SIZE_VARIATION, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameGravity, PROPERTY_GRAVITY, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameResistance, PROPERTY_RESISTANCE, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameVelocity, PROPERTY_PARTICLE_VELOCITY, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameBirthrate, PROPERTY_PRODUCER_RATE, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameLifespan, PROPERTY_PARTICLE_LIFESPAN, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameLifespanVariation, PROPERTY_PARTICLE_LIFESPAN_VARIATION, CSParticleProducerPropertyTypeFloat);

        configureSetting(config, CSSettingNameInitialRotation, PROPERTY_PARTICLE_INITIAL_ROTATION, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameRotationSpeed, PROPERTY_PARTICLE_ROTATION_SPEED, CSParticleProducerPropertyTypeFloat);

        // Colors use the color path of configureSetting, which premultiplies the components by
        // alpha before adding the keyframe.
        configureSetting(config, CSSettingNameBirthColor, PROPERTY_PARTICLE_BIRTH_COLOR, CSParticleProducerPropertyTypeColor);
        configureSetting(config, CSSettingNameDeathColor, PROPERTY_PARTICLE_DEATH_COLOR, CSParticleProducerPropertyTypeColor);

        configureSetting(config, CSSettingNameFadeInTime, PROPERTY_PARTICLE_FADE_IN_TIME, CSParticleProducerPropertyTypeFloat);
        configureSetting(config, CSSettingNameFadeOutTime, PROPERTY_PARTICLE_FADE_OUT_TIME, CSParticleProducerPropertyTypeFloat);

        // Fixed settings are applied after all keyframes; each goes through the matching public
        // setter, so its validation and system-state checks apply here too.
        configureNonAnimatibleSetting(config, CSSettingNameSeed, PROPERTY_PRODUCER_SEED, CSParticleProducerPropertyTypeInt);
        configureNonAnimatibleSetting(config, CSSettingNameRandomizeVelocity, PROPERTY_RANDOMIZE_VELOCITY, CSParticleProducerPropertyTypeInt);
        configureNonAnimatibleSetting(config, CSSettingNameParticleType, PROPERTY_PARTICLE_TYPE, CSParticleProducerPropertyTypeInt);
        configureNonAnimatibleSetting(config, CSSettingNameParticleSortOrder, PROPERTY_SORT_ORDER, CSParticleProducerPropertyTypeInt);
        configureNonAnimatibleSetting(config, CSSettingNameBlendingMode, PROPERTY_BLENDING_MODE, CSParticleProducerPropertyTypeInt);
        configureNonAnimatibleSetting(config, CSSettingNameParticleTextureName, PROPERTY_TEXTURE, CSParticleProducerPropertyTypeImage);
        configureNonAnimatibleSetting(config, CSSettingNameRotationFollowsVelocity, PROPERTY_ROTATION_FOLLOWS_VELOCITY, CSParticleProducerPropertyTypeInt);
    }

    /**
     * Applies one fixed setting by reading only the first element of its "frames" list and
     * dispatching on the property id; later frames and the frame time are ignored.
     */
    private void configureNonAnimatibleSetting(Hashtable config, String settingName, int property,
            int type) {
        Hashtable setting = (Hashtable) config.get(settingName);
        if (setting != null) {
            // An entry without usable frames leaves the setting at its native default, because the
            // empty-list case does nothing.
            Vector frames = PropertyListFetcher.convertToVector(setting.get("frames"));
            if (frames.size() >= 1) {
                Hashtable frame = (Hashtable) frames.elementAt(0);
                int value = 0;
                Hashtable textureInfo = null;
                // Image settings expect a dictionary value holding "image", "w" and "h"; any other
                // value leaves textureInfo null and the texture unchanged.
                if (type == CSParticleProducerPropertyTypeImage) {
                    Object imageObject = frame.get("value");
                    if (imageObject instanceof Hashtable) {
                        textureInfo = (Hashtable) imageObject;
                    }
                } else {
                    // Integer settings are read as int; for the two boolean settings any nonzero
                    // value means true.
                    value = PropertyListFetcher.convertToInt(frame.get("value"));
                }
                switch (property) {
                    case PROPERTY_PRODUCER_SEED:
                        setRandomSeed(value);
                        break;
                    case PROPERTY_RANDOMIZE_VELOCITY:
                        setRandomizesVelocity(value != 0);
                        break;
                    case PROPERTY_PARTICLE_TYPE:
                        setParticleType(value);
                        break;
                    case PROPERTY_SORT_ORDER:
                        setSortOrder(value);
                        break;
                    case PROPERTY_BLENDING_MODE:
                        setBlendingMode(value);
                        break;
                    case PROPERTY_TEXTURE:
                        if (textureInfo != null) {
                            String textureName = PropertyListFetcher.convertToString(textureInfo.get("image"));
                            // A missing width or height becomes -1, which makes getImageSize leave
                            // its argument untouched.
                            spriteWidth = PropertyListFetcher.convertToInt(textureInfo.get("w"), -1);
                            spriteHeight = PropertyListFetcher.convertToInt(textureInfo.get("h"), -1);
                            // The sprite size is stored before the name is passed to the native
                            // object, so both describe the same texture.
                            setTextureName(textureName);
                        }
                        break;
                    case PROPERTY_ROTATION_FOLLOWS_VELOCITY:
                        setRotationFollowsVelocity(value != 0);
                        break;
                }
            }
        }
    }

    /**
     * Adds every frame of one animatable setting as a native keyframe, in list order, validating
     * each frame's time and, for floats, its value range before it is added.
     */
    private void configureSetting(Hashtable config, String settingName, int property, int type) {
        Hashtable setting = (Hashtable) config.get(settingName);
        if (setting != null) {
            Vector frames = PropertyListFetcher.convertToVector(setting.get("frames"));
            if (frames.size() >= 1) {
                Enumeration frameEnumerator = frames.elements();
                while(frameEnumerator.hasMoreElements()) {
                    Hashtable frame = (Hashtable) frameEnumerator.nextElement();
                    float time = PropertyListFetcher.convertToFloat(frame.get("time"));
                    // Rejects a negative time before anything for this frame reaches the native
                    // object.
                    validateTime(time);
                    if (type == CSParticleProducerPropertyTypeFloat) {
                        float value = PropertyListFetcher.convertToFloat(frame.get("value"));
                        // Rejects a value outside the table bounds, including NaN, because the
                        // minimum check is written as a negated comparison that fails whenever the
                        // value is NaN.
                        validateValue(property, value);
                        addKeyFrame(context, property, time, value);
                    } else {
                        // color components are stored premultiplied by alpha
                        float alpha = PropertyListFetcher.convertToFloat(frame.get("alpha"));
                        // With red 1.0 and alpha 0.5 the product is 127.5, truncated to 127; a
                        // full 255.0 narrows through int to the byte -1, whose bit pattern is the
                        // unsigned 255.
                        byte red = (byte) (PropertyListFetcher.convertToFloat(frame.get("red")) * alpha * 255.0f);
                        byte green = (byte) (PropertyListFetcher.convertToFloat(frame.get("green")) * alpha * 255.0f);
                        byte blue = (byte) (PropertyListFetcher.convertToFloat(frame.get("blue")) * alpha * 255.0f);
                        addKeyFrame(context, property, time, red, green, blue, (byte) (alpha * 255.0f));
                    }
                }
            }
        }
    }

    /**
     * Both overloads add a keyframe at the given time; the color overload takes unsigned 0 to 255
     * components packed into signed bytes.
     */
    private static native void addKeyFrame(long nativeObject, int property, float time, float value);
    private static native void addKeyFrame(long nativeObject, int property, float time, byte red, byte green, byte blue, byte alpha);
    /**
     * Empties the shared configuration cache, so the next constructor call for any name loads and
     * parses its resource again; producers already built are unaffected.
     */
    public static void clearCache() {
        cache.clear();
    }
    private static native long createNativeObject();
    private static native void destroyNativeObject(long nativeObject);
    private static native int getAnimationStyle(long nativeObject);
    private static native int getBlendingMode(long nativeObject);
    private static native RGBAColor getColorProperty(long nativeObject, int property, float time);
    private static native float getCurrentTime(long nativeObject);
    private static native float getFloatProperty(long nativeObject, int property, float time);
    private static native boolean getLoops(long nativeObject);
    private static native float getNextKeyFrame(long nativeObject, int property, float time);
    private static native int getParticleType(long nativeObject);
    private static native void getPosition(long nativeObject, Point3D result);
    private static native int getRandomSeed(long nativeObject);
    private static native boolean getRandomizesVelocity(long nativeObject);
    private static native boolean getRotationFollowsVelocity(long nativeObject);
    private static native float getSequenceLength(long nativeObject);
    private static native int getSortOrder(long nativeObject);
    private static native String getTextureName(long nativeObject);
    private static native boolean removeKeyFrame(long nativeObject, int property, float time);
    private static native void setAnimationStyle(long nativeObject, int animationStyle);
    private static native void setBlendingMode(long nativeObject, int blendingMode);
    private static native void setCurrentTime(long nativeObject, float time);
    private static native void setLoops(long nativeObject, boolean loops);
    private static native void setParticleType(long nativeObject, int particleType);
    private static native void setPosition(long nativeObject, float x, float y, float z);
    private static native void setProperty(long nativeObject, int property, float time, byte red, byte green, byte blue, byte alpha);
    private static native void setProperty(long nativeObject, int property, float time, float value);
    private static native void setRandomSeed(long nativeObject, int seed);
    private static native void setRandomizesVelocity(long nativeObject, boolean randomizeVelocity);
    private static native void setRotationFollowsVelocity(long nativeObject, boolean rotationFollowsVelocity);
    private static native void setSequenceLength(long nativeObject, float sequenceLength);
    private static native void setSortOrder(long nativeObject, int sortOrder);
    private static native void setTextureName(long nativeObject, String name);

    /**
     * Accepts only animatable ids below NUMBER_OF_PROPERTIES, and optionally requires the
     * property's declared type to be float or color; passing false for both checks only the id
     * range.
     */
    private static void validateProperty(int property, boolean requireFloat, boolean requireColor) {
        if (property >= NUMBER_OF_PROPERTIES) {
            throw new IllegalArgumentException("Invalid property");
        }
        if (requireFloat && PROPERTY_TYPES[property] != CSParticleProducerPropertyTypeFloat) {
            throw new IllegalArgumentException("Invalid property; type of property must be float");
        }
        if (requireColor && PROPERTY_TYPES[property] != CSParticleProducerPropertyTypeColor) {
            throw new IllegalArgumentException("Invalid property; type of property must be color");
        }
    }

    /**
     * Shared by keyframe loading, setCurrentTime and setSequenceLength: zero is accepted, anything
     * below zero throws.
     */
    private static void validateTime(float time) {
        if (time < 0) {
            throw new IllegalArgumentException("time " + time + " is below minimum allowed time (0)");
        }
    }

    /**
     * Only configuration loading calls this, and only for float properties, so the NaN color
     * bounds are never consulted.
     */
    private void validateValue(int property, float value) {
        if (!(MINIMUM_VALUES[property] <= value)) {
            throw new IllegalArgumentException("Value must be at least " + MINIMUM_VALUES[property] + ", but it is " + value);
        }
        if (value > MAXIMUM_VALUES[property]) {
            throw new IllegalArgumentException("Value must be at most " + MAXIMUM_VALUES[property] + ", but it is " + value);
        }
    }

    /**
     * Checks that the id names a float property, then adds the keyframe; time and value are passed
     * without the range checks applied during configuration loading.
     */
    public void addKeyFrame(int property, float time, float value) {
        validateProperty(property, true, false);
        addKeyFrame(context, property, time, value);
    }

    public void addKeyFrame(int property, float time, RGBAColor value) {
        validateProperty(property, false, true);
        // Each component in 0 to 1 is scaled by 255 as given, without multiplying by alpha as
        // configuration loading does.
        addKeyFrame(context, property, time, (byte)(value.getRed() * 255), (byte)(value.getGreen() * 255), (byte)(value.getBlue() * 255), (byte)(value.getAlpha() * 255));
    }

    public final int getAnimationStyle() {
        return getAnimationStyle(context);
    }

    public int getBlendingMode() {
        return getBlendingMode(context);
    }

    /**
     * Returns the color of a color property at the given time as computed by the native object;
     * the id must name a color property.
     */
    public RGBAColor getColorProperty(int property, float time) {
        validateProperty(property, false, true);
        return getColorProperty(context, property, time);
    }

    /**
     * Package-level access to the native handle for other classes in this package.
     */
    long getContext() {
        return context;
    }

    public float getCurrentTime() {
        return getCurrentTime(context);
    }

    /**
     * The id must name a float property, so asking for a color property throws instead of
     * returning a number.
     */
    public float getFloatProperty(int property, float time) {
        validateProperty(property, true, false);
        return getFloatProperty(context, property, time);
    }

    /**
     * Copies the sprite dimensions into imageSize only when neither is -1, otherwise leaves it as
     * it was; the returned value is false in both cases.
     */
    boolean getImageSize(Size.Int imageSize) {
        if (spriteWidth != -1 && spriteHeight != -1) {
            imageSize.width = spriteWidth;
            imageSize.height = spriteHeight;
        }
        return false;
    }

    public boolean getLoops() {
        return getLoops(context);
    }

    /**
     * Only the id range is checked, so both float and color properties are accepted.
     */
    public float getNextKeyFrame(int property, float time) {
        validateProperty(property, false, false);
        return getNextKeyFrame(context, property, time);
    }

    public final int getParticleType() {
        return getParticleType(context);
    }

    @Override
    public Point getPosition() {
        // Fills the shared scratch point, then copies x and y into a new Point so the caller never
        // holds the scratch object.
        getPosition(context, tempPoint);
        return new Point.Float(tempPoint.x, tempPoint.y);
    }

    public Point3D getPosition3D() {
        getPosition(context, tempPoint);
        // Copies the scratch point into a new Point3D, so later position calls do not change the
        // returned value.
        return new Point3D(tempPoint);
    }

    public int getRandomSeed() {
        return getRandomSeed(context);
    }

    public boolean getRandomizesVelocity() {
        return getRandomizesVelocity(context);
    }

    public boolean getRotationFollowsVelocity() {
        return getRotationFollowsVelocity(context);
    }

    public float getSequenceLength() {
        return getSequenceLength(context);
    }

    public int getSortOrder() {
        return getSortOrder(context);
    }

    public String getTextureName() {
        return getTextureName(context);
    }

    @Override
    public int getX() {
        getPosition(context, tempPoint);
        // The cast truncates toward zero: 3.7 gives 3 and -3.7 gives -3.
        return (int) tempPoint.x;
    }

    public float getXf() {
        getPosition(context, tempPoint);
        return tempPoint.x;
    }

    @Override
    public int getY() {
        getPosition(context, tempPoint);
        return (int) tempPoint.y;
    }

    public float getYf() {
        getPosition(context, tempPoint);
        return tempPoint.y;
    }

    public float getZ() {
        getPosition(context, tempPoint);
        return tempPoint.z;
    }

    /**
     * Mask for the bit that both 3D animation styles carry and both 2D styles lack.
     */
    private static final int ANIMATION_STYLE_3D = 0x8000;
    public final boolean is3D() {
        // For example 0x8001 & 0x8000 is 0x8000, so directional 3D reports true, while 1 & 0x8000
        // is 0.
        return (getAnimationStyle(context) & ANIMATION_STYLE_3D) != 0;
    }

    public boolean removeKeyFrame(int property, float time) {
        validateProperty(property, false, false);
        return removeKeyFrame(context, property, time);
    }

    public void setAnimationStyle(int animationStyle) {
        // Only the four listed style codes are accepted; any other value throws before the native
        // object is touched.
        if ((animationStyle != ANIMATION_STYLE_EXPLOSIVE_2D) &&
                (animationStyle != ANIMATION_STYLE_DIRECTIONAL_2D) &&
                (animationStyle != ANIMATION_STYLE_EXPLOSIVE_3D) &&
                (animationStyle != ANIMATION_STYLE_DIRECTIONAL_3D)) {
            throw new IllegalArgumentException("Invalid animation style: " + animationStyle);
        }
        // Once in a system, switching between explosive and directional within the same dimension
        // is allowed, but any change of the 3D bit throws.
        if (system != null && ((animationStyle & ANIMATION_STYLE_3D) != (getAnimationStyle(context) & ANIMATION_STYLE_3D))) {
            throw new IllegalStateException("Cannot switch from 2D to 3D animation style once added to a system.");
        }
        setAnimationStyle(context, animationStyle);
    }

    public void setBlendingMode(int blendingMode) {
        if (blendingMode != BLENDING_MODE_ADD && blendingMode != BLENDING_MODE_COMPOSITE) {
            throw new IllegalArgumentException("Invalid blending mode: " + blendingMode);
        }
        // Setting the current mode again returns early, before the system check, so a repeated
        // value is accepted even after the producer joins a system.
        if (blendingMode == getBlendingMode(context)) {
            return;
        }
        if (system != null) {
            throw new IllegalStateException("Cannot change blending mode after adding producer to system.");
        }
        setBlendingMode(context, blendingMode);
    }

    /**
     * Negative times throw; the native object receives the time only after it passes validation.
     */
    public void setCurrentTime(float time) {
        validateTime(time);
        setCurrentTime(context, time);
    }

    public void setLoops(boolean loops) {
        setLoops(context, loops);
    }

    public void setParticleType(int particleType) {
        if (particleType != PARTICLE_TYPE_LINE && particleType != PARTICLE_TYPE_SPRITE) {
            throw new IllegalArgumentException("Invalid particle type: " + particleType);
        }
        // As with blending mode, an unchanged value returns before the system check, so only a
        // real change is refused once in a system.
        if (particleType == getParticleType(context)) {
            return;
        }
        if (system != null) {
            throw new IllegalStateException("Cannot change particle type after adding producer to a system.");
        }
        setParticleType(context, particleType);
    }

    /**
     * Reads the current position first so that z is kept while x and y are replaced.
     */
    public void setPosition(float x, float y) {
        getPosition(context, tempPoint);
        setPosition(context, x, y, tempPoint.z);
    }

    public void setPosition(float x, float y, float z) {
        setPosition(context, x, y, z);
    }

    @Override
    public void setPosition(int x, int y) {
        getPosition(context, tempPoint);
        setPosition(context, x, y, tempPoint.z);
    }

    /**
     * Replaces all three coordinates at once, without reading the current position first.
     */
    public void setPosition(Point3D position) {
        setPosition(context, position.x, position.y, position.z);
    }

    @Override
    public void setPosition(Point point) {
        getPosition(context, tempPoint);
        // Uses the point's float coordinates and keeps the current z from the scratch point.
        setPosition(context, point.getXf(), point.getYf(), tempPoint.z);
    }

    public void setProperty(int property, float time, float value) {
        validateProperty(property, true, false);
        setProperty(context, property, time, value);
    }

    public void setProperty(int property, float time, RGBAColor value) {
        validateProperty(property, false, true);
        // Like the color addKeyFrame, components are scaled by 255 without alpha premultiplication
        // and wrap into signed bytes.
        setProperty(context, property, time, (byte)(value.getRed() * 255), (byte)(value.getGreen() * 255), (byte)(value.getBlue() * 255), (byte)(value.getAlpha() * 255));
    }

    public void setRandomSeed(int seed) {
        setRandomSeed(context, seed);
    }

    public void setRandomizesVelocity(boolean randomize) {
        setRandomizesVelocity(context, randomize);
    }

    public void setRotationFollowsVelocity(boolean rotatesParticleToFollowVelocity) {
        setRotationFollowsVelocity(context, rotatesParticleToFollowVelocity);
    }

    public void setSequenceLength(float sequenceLength) {
        // The sequence length goes through the same non-negative check as keyframe times, so zero
        // is allowed.
        validateTime(sequenceLength);
        setSequenceLength(context, sequenceLength);
    }

    public void setSortOrder(int sortOrder) {
        // Accepts only the four sort-order constants; the configuration loader reaches this check
        // too, so an unknown value there throws.
        if (sortOrder != SORT_ORDER_NONE &&
            sortOrder != SORT_ORDER_YOUNGEST_ON_TOP &&
            sortOrder != SORT_ORDER_OLDEST_ON_TOP &&
            sortOrder != SORT_ORDER_LEAST_Z_ON_TOP) {
            throw new IllegalArgumentException("Invalid sort order");
        }
        setSortOrder(context, sortOrder);
    }

    /**
     * Package-level; a non-null system switches on the guards in setAnimationStyle,
     * setBlendingMode and setParticleType, and passing null clears them.
     */
    void setSystem(ParticleSystem system) {
        this.system = system;
    }

    public void setTextureName(String textureName) {
        setTextureName(context, textureName);
    }

    public void setX(float x) {
        // Each single-axis setter reads the full current position and rewrites it with one
        // coordinate replaced.
        getPosition(context, tempPoint);
        setPosition(context, x, tempPoint.y, tempPoint.z);
    }

    @Override
    public void setX(int x) {
        getPosition(context, tempPoint);
        setPosition(context, x, tempPoint.y, tempPoint.z);
    }

    public void setY(float y) {
        getPosition(context, tempPoint);
        setPosition(context, tempPoint.x, y, tempPoint.z);
    }

    @Override
    public void setY(int y) {
        getPosition(context, tempPoint);
        setPosition(context, tempPoint.x, y, tempPoint.z);
    }

    public void setZ(float z) {
        getPosition(context, tempPoint);
        setPosition(context, tempPoint.x, tempPoint.y, z);
    }

    /**
     * Maps the configuration name to a resource path through Layout's universal file map, loads
     * and parses it as a property list, and caches the root dictionary under the original name.
     */
    private static Hashtable fetchConfigDataFromCacheOrLoad(String configFileName) throws IOException {
        Hashtable result = cache.get(configFileName);
        // Only a miss loads anything; a hit returns the same Hashtable instance given to earlier
        // producers, which the constructor only reads.
        if (result == null) {
            result = (Hashtable) (new PropertyList(ResourceLoader.getInstance().loadResource((String)Layout.getUniversalFileMap().get(configFileName)))).getRootObject();
            cache.put(configFileName, result);
        }
        return result;
    }

    /**
     * Parsed configuration roots keyed by configuration name, shared by all producers and emptied
     * by clearCache.
     */
    static final Hashtable<String, Hashtable> cache = new Hashtable<String, Hashtable>();
}
