/*
 * Stores per-view key frame timelines for one named sequence of an animation and plays them back
 * onto views. Each animated view maps to an array of key frame sequences indexed by Property
 * ordinal, and each sequence keeps its frames sorted by time as addKeyFrame, setProperty and
 * removeKeyFrame edit them, posting a keyframes-changed notification that names the view. Playback
 * goes through AnimationViewContext: update advances time, moves each property's frame cursor,
 * blends float values through temporal maps and Bezier handles, and writes them through
 * per-property setters into cached fields that reach the View only when marked dirty. A context
 * listens for that notification and rewinds on its next update when its own view's frames changed.
 */
package com.welronix.ui.animation;

import com.welronix.system.Image;
import com.welronix.ui.View;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AnimationSequence {

    /**
     * Ordered list of the views; keyFrames holds the same views as keys, and every add, insert,
     * remove and replace updates both together.
     */
    private List<AnimatedView> views = new ArrayList<AnimatedView>();
    /**
     * Duration, width and height are only stored and returned here; playback in this class does
     * not read them.
     */
    private float duration;
    private float width;
    private float height;
    private Animation animation;
    private boolean loops;
    private boolean suppressNotifications;
    /**
     * Maps each view to an array with one slot per Property, indexed by ordinal; a slot stays null
     * until a key frame is first added for that property. Package-visible so contexts can read it.
     */
    HashMap<AnimatedView, KeyFrameSequence[]> keyFrames = new HashMap<AnimatedView, KeyFrameSequence[]>();
    private String name;

    /**
     * Per-view playback cursor: holds the current time, the frame index reached for each property,
     * and cached transform and color values whose dirty flags let update call the View only for
     * groups that changed.
     */
    static class AnimationViewContext {
        private KeyFrameSequence[] sequences;
        /**
         * Index of the key frame each property has reached, indexed by Property ordinal.
         */
        int[] currentFrames = new int[Property.values().length];
        /**
         * Compact list of property ordinals still animating; only the first animatingPropertyCount
         * entries are valid, and update drops a property once its last frame has passed.
         */
        int[] animatingProperties = new int[Property.values().length];
        public int animatingPropertyCount;
        public float time;
        public AnimatedView animatedView;
        public View csView;
        public AnimationSequence animationSequence;
        private boolean needReset;
        public float scaleY;
        public float scaleX;
        public float baseScaleY;
        public float baseScaleX;
        public float positionY;
        public float positionX;
        public float colorAlpha, colorBlue, colorGreen, colorRed;
        public float anchorY;
        public float anchorX;
        public boolean anchorUpdated;
        public boolean positionUpdated;
        public boolean colorUpdated;
        public boolean scaleUpdated;

        /*
         * This is used to make sure that fields in the View are only set when
         * they actually need to be.
         */
        public AnimationViewContext(AnimatedView animatedView, View csView, AnimationSequence animationSequence,
                boolean preserveTransform) {
            // The view must already have been added to the sequence, since sequences comes from
            // keyFrames and reset reads its length.
            this.animatedView = animatedView;
            this.csView = csView;
            this.animationSequence = animationSequence;
            sequences = animationSequence.keyFrames.get(animatedView);
            // Forces the first update to run reset, which applies every property's first key
            // frame.
            needReset = true;

            scaleY = 1f;
            scaleX = 1f;
            baseScaleY = 1f;
            baseScaleX = 1f;
            positionY = 0f;
            positionX = 0f;
            colorAlpha = 1f;
            colorBlue = 1f;
            colorGreen = 1f;
            colorRed = 1f;

            // The anchor defaults to the center and is always pushed on the first update, whether
            // or not the transform is preserved.
            anchorY = 0.5f;
            anchorX = 0.5f;
            anchorUpdated = true;

            // With preserveTransform the position, color and scale flags stay clear, so the view
            // keeps its current values until a key frame sets them.
            if (!preserveTransform) {
                positionUpdated = true;
                colorUpdated = true;
                scaleUpdated = true;
            }

            // Listens only for notifications posted by this sequence; the method name passed here
            // matches keyframesChanged below, so the two must stay in step.
            NotificationCenter.getDefaultCenter().addObserver(this, "keyframesChanged", KEYFRAMES_CHANGED_NOTIFICATION,
                    animationSequence);
        }

        private void keyframesChanged(Notification notification) {
            // Sticky OR: once set, the flag stays set until update consumes it, and only a change
            // naming this context's own view sets it.
            needReset = needReset || notification.getUserInfo().get(KEYFRAMES_CHANGED_VIEW_KEY) == animatedView;
        }

        /**
         * Rewinds to time zero, rebuilding the animating list and applying each property's first
         * value through its setter, which also marks the matching dirty flags. It does not push
         * anything to the View; the following update does.
         */
        public void reset() {
            animatingPropertyCount = 0;
            time = 0f;
            // Every sequence holding at least one frame is applied at its first key frame and
            // listed as animating. currentFrames is zeroed for every property, animated or not.
            for (int i = 0; i < sequences.length; i++) {
                if (sequences[i] != null && sequences[i].count > 0) {
                    animatingProperties[animatingPropertyCount] = i;
                    animatingPropertyCount++;
                    if (sequences[i].valueType == PropertyType.FLOAT) {
                        sequences[i].setter.setFloat(this, sequences[i].frames[0].floatFrame.value);
                    } else {
                        sequences[i].setter.setString(this, sequences[i].frames[0].stringFrame);
                    }
                }

                currentFrames[i] = 0;
            }
        }

        /**
         * Seeks to an absolute time by rewinding and then advancing by the whole time in one
         * update, so every property catches up to its frame at that time.
         */
        public void setTime(float time) {
            reset();
            update(time);

            // A nested animation view is given time measured from the start of the currently
            // reached SEQUENCE_NAME frame; for example frames at 0 and 2 with time 3.5 reach frame
            // 1, giving 1.5.
            if (animatedView.getType() == AnimatedView.Type.ANIMATION_VIEW) {
                KeyFrameSequence sequence = sequences[Property.SEQUENCE_NAME.ordinal()];
                final float sequenceTime;
                if (sequence == null || sequence.count <= 0) {
                    sequenceTime = time;
                } else {
                    sequenceTime = time - sequence.frames[currentFrames[Property.SEQUENCE_NAME.ordinal()]].time;
                }

                ((AnimationView) csView).setCurrentTime(sequenceTime);
            }
        }

        /**
         * Advances playback by timeDelta, recomputes every still-animating property, and then
         * pushes the dirty groups to the View.
         */
        public void update(float timeDelta) {
            // New time is taken before any reset, because reset zeroes time; this keeps the
            // playback position when frames change mid-play.
            float newTime = time + timeDelta;
            if (needReset) {
                reset();
                needReset = false;
            }
            time = newTime;
            int animatingIndex = 0;

            for (int i = 0; i < animatingPropertyCount; i++) {
                int property = animatingProperties[i];
                // Compacts the list in place: animatingIndex never exceeds i, so entries not yet
                // read are never overwritten, and properties that finish are left out.
                animatingProperties[animatingIndex] = property;

                // For each animating property...

                KeyFrameSequence frameSequence = sequences[property];
                int currentFrame = currentFrames[property];
                InternalKeyFrame[] frames = frameSequence.frames;

                // Until time passes the current frame nothing changes, since reset already applied
                // that frame's value; for example with a first frame at 1 and time 0.5 the
                // property is skipped.
                if (frames[currentFrame].time >= time) {
                    animatingIndex++;
                    continue;
                }

                int frameCount = frameSequence.count;

                // See which keyframe we are in now
                while (currentFrame + 1 < frameCount && frames[currentFrame + 1].time <= time) {
                    currentFrame++;
                }

                if (currentFrame + 1 < frameCount) {
                    // We are still animating this property, so compute its
                    // value
                    if (frameSequence.valueType == PropertyType.FLOAT) {
                        // An instantaneous interval keeps its value constant, so it is only
                        // rewritten when the cursor moved to a new frame.
                        if (frameSequence.frames[currentFrame].floatFrame.map != INSTANTANEOUS_MAP
                                || currentFrame != currentFrames[property]) {
                            float value = blendFloatFrames(frameSequence.frames[currentFrame],
                                    frameSequence.frames[currentFrame + 1], time);
                            frameSequence.setter.setFloat(this, value);
                        }
                    } else {
                        // String values only step, so the setter runs only on reaching a new
                        // frame.
                        if (currentFrame != currentFrames[property])
                            frameSequence.setter.setString(this, frameSequence.frames[currentFrame].stringFrame);
                    }
                    animatingIndex++;
                } else {
                    // We have gone past the end of this property's animation,
                    // so set the value to the last key frame's value
                    if (frameSequence.valueType == PropertyType.FLOAT) {
                        // Past the last frame the final value is applied once, and animatingIndex
                        // is not advanced, so this property leaves the animating list.
                        frameSequence.setter.setFloat(this, frameSequence.frames[currentFrame].floatFrame.value);
                    } else {
                        frameSequence.setter.setString(this, frameSequence.frames[currentFrame].stringFrame);
                    }
                }
                currentFrames[property] = currentFrame;
            }
            // Only properties with frames still ahead remain for the next update.
            animatingPropertyCount = animatingIndex;

            if (anchorUpdated) {
                csView.setAnchorPoint(anchorX, anchorY);
                anchorUpdated = false;
            }

            if (positionUpdated) {
                csView.setPosition(positionX, positionY);
                positionUpdated = false;
            }

            if (scaleUpdated) {
                // The key-framed scale is multiplied by the base scale set by the IMAGE_NAME
                // setter, so a sprite shows at its declared image size.
                csView.setScale(scaleX * baseScaleX, scaleY * baseScaleY);
                scaleUpdated = false;
            }

            if (colorUpdated) {
                csView.setColor(colorRed, colorGreen, colorBlue, colorAlpha);
                colorUpdated = false;
            }
        }
    }

    /**
     * Simple animation maps progress between key frames at the same rate.
     * That is, if a key frame contained a property with value 0.0, and the
     * next key frame contained the same property with value 1.0, with
     * simple animations the first key frame would have a value of 0.25 one
     * quarter the way through the interval, 0.75 three quarters of the way
     * through, and so on.
     */
    public static final TemporalMap LINEAR_MAP = new TemporalMap() {

        public float map(float time) {
            return time;
        }

    };

    /**
     * Property values for animations using an instantaneous map remain at
     * the key frame's value until the next one is reached, at which point
     * they are set to that value for an instant, then changed to the next
     * key frame's value.
     */
    public static final TemporalMap INSTANTANEOUS_MAP = new TemporalMap() {

        public float map(float time) {
            // Only progress at or beyond 1 maps to 1; any earlier progress stays at the current
            // frame.
            if (time >= 1f)
                return 1f;
            return 0f;
        }

    };

    /**
     * Bezier map
     */
    public static final TemporalMap EASE_IN = new BezierTemporalMap(0.1f, 0.15f);
    /**
     * Cubic curves with fixed control values; EASE_IN maps progress 0.5 to 0.21875 and
     * EASE_IN_EASE_OUT maps 0.5 to 0.5.
     */
    public static final TemporalMap EASE_OUT = new BezierTemporalMap(0.85f, 0.9f);
    public static final TemporalMap EASE_IN_EASE_OUT = new BezierTemporalMap(0.1f, 0.9f);

    /**
     * Interface that defines a non-linear interpolation curve. Implementations
     * are called with values representing percentage of progress through a key
     * frame interval. The implementation returns a percentage of progress
     * toward the next key frame.
     */
    public static interface TemporalMap {
        /**
         * Maps a value through the interpolation function. All parameters and
         * the return value must be between 0.0 and 1.0.
         *
         * @param progress The progress through the current interval. 0 means
         * current key frame, 1 means next key frame.
         * @return The percentage of progress between the two key frames that
         * will be used for interpolation. 0 means current key frame, 1 means next
         * key frame.
         */
        public float map(float progress);

    }

    /**
     * Temporal map following a one-dimensional cubic Bezier from 0 to 1 whose two inner control
     * values are startControl and endControl.
     */
    public static class BezierTemporalMap implements TemporalMap {
        private float startControl;
        private float endControl;

        public BezierTemporalMap(float startControl, float endControl) {
            this.startControl = startControl;
            this.endControl = endControl;
        }

        /**
         * Expands to t³ + 3(1−t)²t·startControl + 3(1−t)t²·endControl with t = progress; for
         * startControl 0.1 and endControl 0.9 at t 0.5 the sum is (0.25 + 1.5·0.5)·0.5 = 0.5.
         */
        public float map(float progress) {
            float it = 1f - progress;
            return ((progress * progress) + (3f * it * (startControl * it + endControl * progress))) * progress;
        }

    }

    /**
     * Float key frame value; a LINEAR frame uses only value, while a BEZIER frame also carries
     * handles that blendFloatFrames uses as curve control values. The map shapes progress over the
     * interval that starts at this frame.
     */
    public static class KeyFrame {
        public static enum Type {
            LINEAR, BEZIER
        }

        public Type type;
        public float value;
        public float preHandle;
        public float postHandle;
        public TemporalMap map;

        /**
         * Linear frame; the handles stay zero and are ignored because the type is LINEAR.
         */
        public KeyFrame(float linearValue) {
            map = LINEAR_MAP;
            value = linearValue;
            type = Type.LINEAR;
        }

        /**
         * Bezier frame; preHandle controls the curve coming into this frame and postHandle the
         * curve leaving it.
         */
        public KeyFrame(float inValue, float value, float outValue) {
            map = LINEAR_MAP;
            preHandle = inValue;
            this.value = value;
            postHandle = outValue;
            type = Type.BEZIER;
        }

        /**
         * Copies every field, with the map instance shared with the source.
         */
        public KeyFrame(KeyFrame copyFrame) {
            set(copyFrame);
        }

        public void set(KeyFrame source) {
            type = source.type;
            value = source.value;
            preHandle = source.preHandle;
            postHandle = source.postHandle;
            map = source.map;
        }

    }

    /**
     * Holds a property's frames sorted by ascending, distinct time in the first count slots of
     * frames; capacity starts at four and doubles when full.
     */
    private static class KeyFrameSequence {
        InternalKeyFrame[] frames;
        int count;
        PropertyType valueType;
        PropertySetter setter;

        public KeyFrameSequence() {
            frames = new InternalKeyFrame[4];
        }

    }

    /**
     * Exactly one of floatFrame and stringFrame is filled, chosen by the owning sequence's value
     * type.
     */
    private static class InternalKeyFrame {
        /** The time of the key frame */
        public float time;

        /** The value of the key frame */
        public KeyFrame floatFrame;

        /** The value of the key frame */
        public String stringFrame;

    }

    /**
     * Ordinals index PROPERTY_SETTERS, PROPERTY_TYPES and each view's sequence array, so all three
     * must keep this order and length of thirteen.
     */
    public static enum Property {
        POSITION_X, POSITION_Y, SCALE_X, SCALE_Y, ROTATION, COLOR_RED, COLOR_GREEN, COLOR_BLUE, COLOR_ALPHA, ANCHOR_X, ANCHOR_Y, IMAGE_NAME, SEQUENCE_NAME
    }

    private static enum PropertyType {
        FLOAT, STRING
    }

    /**
     * The views notification carries no user info; the keyframes notification carries the changed
     * view under KEYFRAMES_CHANGED_VIEW_KEY.
     */
    public static final String VIEWS_CHANGED_NOTIFICATION = "CSAnimationSequenceViewsChanged";
    public static final String KEYFRAMES_CHANGED_NOTIFICATION = "CSAnimationSequenceKeyframesChanged";
    public static final String KEYFRAMES_CHANGED_VIEW_KEY = "CSAnimationSequenceKeyframesChangedView";
    /**
     * One setter per Property in ordinal order; each writes into a context, and the method for the
     * property's other value type does nothing.
     */
    private static final PropertySetter[] PROPERTY_SETTERS = {
            // POSITION_X
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.positionX = value;
                    animationContext.positionUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }

            },

            // POSITION_Y
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.positionY = value;
                    animationContext.positionUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }

            },

            // SCALE_X
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.scaleX = value;
                    animationContext.scaleUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }

            },

            // SCALE_Y
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.scaleY = value;
                    animationContext.scaleUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }

            },

            // ROTATION
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    // Rotation goes straight to the View with its sign negated and has no dirty
                    // flag.
                    animationContext.csView.setRotation(-value);
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }

            },

            // COLOR_RED
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.colorRed = value;
                    animationContext.colorUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }

            },

            // COLOR_GREEN
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.colorGreen = value;
                    animationContext.colorUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }

            },

            // COLOR_BLUE
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.colorBlue = value;
                    animationContext.colorUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }

            },

            // COLOR_ALPHA
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.colorAlpha = value;
                    animationContext.colorUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }
            },

            // ANCHOR_X
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.anchorX = value;
                    animationContext.anchorUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }
            },

            // ANCHOR_Y
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {
                    animationContext.anchorY = value;
                    animationContext.anchorUpdated = true;
                }

                public void setString(AnimationViewContext animationContext, String value) {

                }
            },

            // IMAGE_NAME
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {

                }

                public void setString(AnimationViewContext animationContext, String value) {
                    // Only valid when the context's view is a Sprite; viewChangedType clears this
                    // property for animation views.
                    Sprite spriteNode = (Sprite) animationContext.csView;
                    spriteNode.setImageName(value);
                    Size.Int imageSize = animationContext.animatedView.getAnimation().getImageSize(value);
                    Image spriteImage = spriteNode.getImage();
                    if (spriteImage != null) {
                        // Base scale is declared image size over loaded image size; a declared
                        // width of 100 with a 50-wide image gives 2, and with scaleX 1.5 setScale
                        // receives 3.
                        animationContext.baseScaleX = (float) imageSize.width / spriteImage.getWidth();
                        animationContext.baseScaleY = (float) imageSize.height / spriteImage.getHeight();
                    } else {
                        animationContext.baseScaleX = animationContext.baseScaleY = 1f;
                    }
                    animationContext.scaleUpdated = true;
                }
            },

            // SEQUENCE_NAME
            new PropertySetter() {

                public void setFloat(AnimationViewContext animationContext, float value) {

                }

                public void setString(AnimationViewContext animationContext, String value) {
                    // Only valid when the context's view is an AnimationView; the named sequence
                    // is looked up in the animated view's own animation.
                    AnimationView animationView = (AnimationView) animationContext.csView;
                    animationView.setSequence(animationContext.animatedView.getAnimation().getSequence(value));
                }

            }

    };

    /**
     * Interpolates between two adjacent frames at the given time; frame times in a sequence are
     * distinct, so length is positive for neighbors.
     */
    private static float blendFloatFrames(InternalKeyFrame frame1, InternalKeyFrame frame2, float time) {
        float length = frame2.time - frame1.time;

        // Progress through the current interval, from 0-1
        float ratio = (time - frame1.time) / length;

        // The map from the earlier frame shapes progress; for example INSTANTANEOUS_MAP turns any
        // ratio below 1 into 0, so the earlier value holds.
        ratio = frame1.floatFrame.map.map(ratio);
        // If either end is Bezier, a cubic Bezier in value space is used, with a linear end using
        // its own value as its handle.
        if (frame1.floatFrame.type == KeyFrame.Type.BEZIER || frame2.floatFrame.type == KeyFrame.Type.BEZIER) {
            float value = frame1.floatFrame.value;
            float outValue = frame1.floatFrame.type == KeyFrame.Type.BEZIER ? frame1.floatFrame.postHandle : value;
            float lastValue = frame2.floatFrame.value;
            float inValue = frame2.floatFrame.type == KeyFrame.Type.BEZIER ? frame2.floatFrame.preHandle : lastValue;
            float rem = 1 - ratio;
            // For values 0 and 10 with handles 0 and 10 at ratio 0.5, the terms give 0 + 0 + 3.75
            // + 1.25 = 5.
            return value * rem * rem * rem + 3 * outValue * rem * rem * ratio + 3 * inValue * rem * ratio * ratio + lastValue
                    * ratio * ratio * ratio;
        } else {
            // Linear blend; values 2 and 6 at times 1 and 3 give 4 at time 2.
            return frame1.floatFrame.value * (1 - ratio) + frame2.floatFrame.value * ratio;
        }
    }

    /**
     * Inserts or replaces a frame, keeping the sequence sorted; views not added to this sequence
     * are ignored. A float value must be a KeyFrame and a string value a String, or the cast
     * fails.
     */
    private void doAddKeyFrame(AnimatedView view, Property property, float time, Object value) {
        KeyFrameSequence[] frameSequences = keyFrames.get(view);
        if (frameSequences == null)
            return;
        KeyFrameSequence currentSequence = frameSequences[property.ordinal()];
        // The sequence for a property is created lazily, with its setter and value type taken from
        // the tables by ordinal.
        if (currentSequence == null) {
            currentSequence = frameSequences[property.ordinal()] = new KeyFrameSequence();
            currentSequence.setter = PROPERTY_SETTERS[property.ordinal()];
            currentSequence.count = 0;
            currentSequence.valueType = PROPERTY_TYPES[property.ordinal()];
        }
        int index = currentSequence.count;
        boolean replace = false;

        // Finds the first frame at or after the time; an equal time replaces in place, so frames
        // at 0, 2 and 5 take a new time 3 at index 2 and time 2 replaces index 1.
        for (int i = 0; i < currentSequence.count; i++) {
            if (currentSequence.frames[i].time == time) {
                index = i;
                replace = true;
                break;
            } else if (currentSequence.frames[i].time > time) {
                index = i;
                break;
            }

        }

        // Growth happens only when a frame is inserted; a replacement never changes count.
        if (!replace && currentSequence.count >= currentSequence.frames.length) {
            InternalKeyFrame[] newFrames = new InternalKeyFrame[Math.max(currentSequence.frames.length * 2, 4)];
            System.arraycopy(currentSequence.frames, 0, newFrames, 0, currentSequence.frames.length);
            currentSequence.frames = newFrames;
        }
        if (!replace) {
            // Shifts the tail up one slot to open the insertion index.
            System.arraycopy(currentSequence.frames, index, currentSequence.frames, index + 1, currentSequence.count - index);
            currentSequence.count++;
        }
        currentSequence.frames[index] = new InternalKeyFrame();
        currentSequence.frames[index].time = time;

        if (currentSequence.valueType == PropertyType.FLOAT) {
            // The caller's KeyFrame is copied, so later changes to it do not alter the stored
            // frame.
            currentSequence.frames[index].floatFrame = new KeyFrame((KeyFrame) value);
        } else {
            currentSequence.frames[index].stringFrame = (String) value;
        }

        // Observing contexts for this view rewind on their next update unless notifications are
        // suppressed.
        if (!suppressNotifications) {
            HashMap<String, Object> userInfo = new HashMap<String, Object>();
            userInfo.put(KEYFRAMES_CHANGED_VIEW_KEY, view);
            NotificationCenter.getDefaultCenter().postNotification(KEYFRAMES_CHANGED_NOTIFICATION, this, userInfo);
        }

    }

    /**
     * The sequence registers itself with the animation; a name already used there makes
     * addSequence return false, raising the exception.
     */
    public AnimationSequence(String name, Animation animation) {
        this.name = name;
        this.animation = animation;
        if (!animation.addSequence(this))
            throw new IllegalArgumentException("Duplicate sequence name in animation");
    }

    /**
     * Overwrites the value of the frame nearest to the time without adding a frame; it does
     * nothing when the view or property has no frames.
     */
    private void doSetProperty(AnimatedView view, Property property, float time, Object value) {
        KeyFrameSequence[] keyFrameSequences = keyFrames.get(view);
        if (keyFrameSequences == null)
            return;
        KeyFrameSequence keyFrameSequence = keyFrameSequences[property.ordinal()];
        if (keyFrameSequence == null || keyFrameSequence.count == 0)
            return;
        int previousIndex = 0;
        int nextIndex = 0;
        for (; nextIndex < keyFrameSequence.count; nextIndex++) {
            if (keyFrameSequence.frames[nextIndex].time < time) {
                previousIndex = nextIndex;
            } else {
                break;
            }
        }
        // Past the last frame the next index wraps to 0, whose larger distance keeps the last
        // frame; frames at 0, 10 and 20 choose index 1 for time 14 and index 2 for time 15.
        if (nextIndex >= keyFrameSequence.count)
            nextIndex = 0;
        // Replace the nearest key frame, preferring the later one on a tie
        if (!(Math.abs(keyFrameSequence.frames[previousIndex].time - time) < Math
                .abs(keyFrameSequence.frames[nextIndex].time - time))) {
            previousIndex = nextIndex;
        }
        if (keyFrameSequence.valueType == PropertyType.FLOAT) {
            // Only the value changes; time, type, handles and map stay as they were.
            keyFrameSequence.frames[previousIndex].floatFrame.value = ((Float) value).floatValue();
        } else {
            keyFrameSequence.frames[previousIndex].stringFrame = (String) value;
        }

        if (!suppressNotifications) {
            HashMap<String, Object> userInfo = new HashMap<String, Object>();
            userInfo.put(KEYFRAMES_CHANGED_VIEW_KEY, view);
            NotificationCenter.getDefaultCenter().postNotification(KEYFRAMES_CHANGED_NOTIFICATION, this, userInfo);
        }
    }

    /**
     * Float properties take a KeyFrame; string properties use the overload below.
     */
    public void addKeyFrame(AnimatedView view, Property property, float time, KeyFrame value) {
        doAddKeyFrame(view, property, time, value);
    }

    public void addKeyFrame(AnimatedView view, Property property, float time, String value) {
        doAddKeyFrame(view, property, time, value);
    }

    /**
     * A view already present is ignored, so each view appears once in both views and keyFrames.
     */
    public void addView(AnimatedView view) {
        if (keyFrames.get(view) == null) {
            views.add(view);
            keyFrames.put(view, new KeyFrameSequence[Property.values().length]);

            if (!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this);
            }
        }
    }

    public Animation getAnimation() {
        return animation;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * Samples a float property at any time: before the first frame it returns the first value,
     * past the last the last value, and between frames a blend. Returns 0 for an unknown view or
     * empty property.
     */
    public float getFloatProperty(AnimatedView view, Property property, float time) {
        KeyFrameSequence[] frameSequences = keyFrames.get(view);
        if (frameSequences == null)
            return 0f;
        KeyFrameSequence keyFrameSequence = frameSequences[property.ordinal()];
        if (keyFrameSequence == null || keyFrameSequence.count == 0)
            return 0f;

        int previousIndex = 0;
        int nextIndex = 0;
        for (; nextIndex < keyFrameSequence.count; nextIndex++) {
            if (keyFrameSequence.frames[nextIndex].time < time) {
                previousIndex = nextIndex;
            } else {
                break;
            }

        }
        // Wrapping to 0 makes previousIndex at least nextIndex, which selects the held last value
        // below.
        if (nextIndex >= keyFrameSequence.count)
            nextIndex = 0;
        // Also covers time at or before the first frame, where both indexes are 0.
        if (previousIndex >= nextIndex)
            return keyFrameSequence.frames[previousIndex].floatFrame.value;
        return blendFloatFrames(keyFrameSequence.frames[previousIndex], keyFrameSequence.frames[nextIndex], time);

    }

    public float getHeight() {
        return height;
    }

    /**
     * Copies the frame at exactly this time into outFrame, which must be non-null when such a
     * frame exists; returns null when there is none.
     */
    public KeyFrame getKeyFrame(AnimatedView view, Property property, float time, KeyFrame outFrame) {
        if (PROPERTY_TYPES[property.ordinal()] != PropertyType.FLOAT)
            throw new IllegalArgumentException("Property \"" + property + "\" is not of type float");
        KeyFrameSequence[] frameSequences = keyFrames.get(view);
        if (frameSequences == null)
            return null;
        KeyFrameSequence keyFrameSequence = frameSequences[property.ordinal()];
        if (keyFrameSequence == null)
            return null;
        for (int i = 0; i < keyFrameSequence.count; i++) {
            if (keyFrameSequence.frames[i].time == time) {
                outFrame.set(keyFrameSequence.frames[i].floatFrame);
                return outFrame;
            }
        }
        return null;
    }

    public boolean getLoops() {
        return loops;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the time of the first frame strictly after the time, or positive infinity when there
     * is none.
     */
    public float getNextKeyFrame(AnimatedView view, Property property, float time) {
        KeyFrameSequence[] frameSequences = keyFrames.get(view);
        if (frameSequences == null)
            return Float.POSITIVE_INFINITY;
        KeyFrameSequence keyFrameSequence = frameSequences[property.ordinal()];
        if (keyFrameSequence == null)
            return Float.POSITIVE_INFINITY;
        for (int i = 0; i < keyFrameSequence.count; i++) {
            if (keyFrameSequence.frames[i].time > time) {
                return keyFrameSequence.frames[i].time;
            }
        }
        return Float.POSITIVE_INFINITY;
    }

    /**
     * Fills and returns outSize when given, otherwise allocates a new one.
     */
    public Size.Float getSize(Size.Float outSize) {
        if (outSize == null)
            outSize = new Size.Float(width, height);
        else {
            outSize.width = width;
            outSize.height = height;
        }
        return outSize;
    }

    /**
     * Strings step: the result is the value of the last frame at or before the time, or the first
     * frame's value before it starts.
     */
    public String getStringProperty(AnimatedView view, Property property, float time) {
        if (PROPERTY_TYPES[property.ordinal()] != PropertyType.STRING)
            throw new IllegalArgumentException("Property \"" + property + "\" is not of type String");
        KeyFrameSequence[] frameSequences = keyFrames.get(view);
        if (frameSequences == null)
            return null;
        KeyFrameSequence keyFrameSequence = frameSequences[property.ordinal()];
        if (keyFrameSequence == null || keyFrameSequence.count == 0)
            return null;

        int sequenceIndex = 0;
        for (int i = 0; i < keyFrameSequence.count; i++) {
            if (keyFrameSequence.frames[i].time <= time) {
                sequenceIndex = i;
            } else {
                break;
            }

        }
        return keyFrameSequence.frames[sequenceIndex].stringFrame;

    }

    /**
     * Linear search by identifier, returning the first match or null.
     */
    public AnimatedView getView(String identifier) {
        for (AnimatedView view : views)
            if (view.getIdentifier().equals(identifier))
                return view;
        return null;
    }

    /**
     * Returns the backing list itself, so changes made through it bypass keyFrames and
     * notifications.
     */
    public Collection<AnimatedView> getViews() {
        return views;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Same as addView but places the view at index in the ordered list.
     */
    public void insertView(AnimatedView view, int index) {
        if (keyFrames.get(view) == null) {
            views.add(index, view);
            keyFrames.put(view, new KeyFrameSequence[Property.values().length]);

            if (!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this);
            }
        }
    }

    /**
     * toIndex names the slot before removal; moving from 0 to 3 in A, B, C, D removes A, lowers
     * the target to 2, and yields B, C, A, D.
     */
    public void moveView(int fromIndex, int toIndex) {
        if (fromIndex != toIndex) {
            // Remove the view being moved
            AnimatedView view = views.get(fromIndex);
            views.remove(fromIndex);

            if (toIndex > fromIndex) {
                // Since we just deleted one view, we need to reduce the "toIndex" by one
                toIndex--;
            }

            // Re-add the same view at the new location
            views.add(toIndex, view);

            // Notify observers of the new view order
            if (!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this);
            }
        }
    }

    /**
     * Removes the frame at exactly this time and returns whether one was found; the sequence stays
     * even when emptied, and count-zero sequences are skipped in playback.
     */
    public boolean removeKeyFrame(AnimatedView view, Property property, float time) {
        KeyFrameSequence[] keyFrameSequences = keyFrames.get(view);
        if (keyFrameSequences == null)
            return false;
        KeyFrameSequence keyFrameSequence = keyFrameSequences[property.ordinal()];
        if (keyFrameSequence == null)
            return false;
        int index = 0;
        for (; index < keyFrameSequence.count; index++)
            if (keyFrameSequence.frames[index].time == time)
                break;
        if (index >= keyFrameSequence.count)
            return false;
        // Clears the removed frame's values before the tail shifts down over its slot.
        keyFrameSequence.frames[index].floatFrame = null;
        keyFrameSequence.frames[index].stringFrame = null;
        keyFrameSequence.count--;
        System.arraycopy(keyFrameSequence.frames, index + 1, keyFrameSequence.frames, index, keyFrameSequence.count - index);

        if (!suppressNotifications) {
            HashMap<String, Object> userInfo = new HashMap<String, Object>();
            userInfo.put(KEYFRAMES_CHANGED_VIEW_KEY, view);
            NotificationCenter.getDefaultCenter().postNotification(KEYFRAMES_CHANGED_NOTIFICATION, this, userInfo);
        }
        return true;
    }

    /**
     * Drops the view and all its key frames together.
     */
    public void removeView(AnimatedView view) {
        if (keyFrames.get(view) != null) {
            views.remove(view);
            keyFrames.remove(view);

            if (!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this);
            }
        }
    }

    /**
     * Moves the old view's key frames to the new view at the same list position; when the types
     * differ the property the new type cannot use is cleared.
     */
    public void replaceView(AnimatedView viewToReplace, AnimatedView newView) {
        int index = views.indexOf(viewToReplace);
        if (index != -1) {
            views.set(index, newView);

            KeyFrameSequence[] keyFrameSequences = keyFrames.get(viewToReplace);
            keyFrames.remove(viewToReplace);
            keyFrames.put(newView, keyFrameSequences);

            if (viewToReplace.getType() != newView.getType()) {
                viewChangedType(newView);
            }

            if (!suppressNotifications) {
                NotificationCenter.getDefaultCenter().postNotification(VIEWS_CHANGED_NOTIFICATION, this);
            }
        }
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setLoops(boolean loops) {
        this.loops = loops;
    }

    /**
     * Renaming goes through the animation; name itself is assigned by setPrimitiveName.
     */
    public void setName(String name) {
        animation.renameSequence(this, name);
    }

    void setPrimitiveName(String name) {
        this.name = name;
    }

    public void setProperty(AnimatedView view, Property property, float time, float value) {
        doSetProperty(view, property, time, value);
    }

    public void setProperty(AnimatedView view, Property property, float time, String value) {
        doSetProperty(view, property, time, value);
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(Size size) {
        width = size.getWidthf();
        height = size.getHeightf();
    }

    /* package */void setSuppressNotifications(boolean setting) {
        // While set, view and key frame edits post no notifications, so running contexts do not
        // rewind for them.
        suppressNotifications = setting;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Clears IMAGE_NAME for animation views and SEQUENCE_NAME for any other type, matching which
     * setter casts to Sprite and which to AnimationView.
     */
    public void viewChangedType(AnimatedView view) {
        Property invalidProperty = view.getType() == AnimatedView.Type.ANIMATION_VIEW ? Property.IMAGE_NAME : Property.SEQUENCE_NAME;

        KeyFrameSequence[] keyFrameSequences = keyFrames.get(view);
        if (keyFrameSequences != null) {
            keyFrameSequences[invalidProperty.ordinal()] = null;
        }

    }

    /**
     * Value type for each Property, in ordinal order: eleven floats followed by the two names as
     * strings.
     */
    static PropertyType[] PROPERTY_TYPES = { PropertyType.FLOAT
    // POSITION_X
            , PropertyType.FLOAT
            // POSITION_Y
            , PropertyType.FLOAT
            // SCALE_X
            , PropertyType.FLOAT
            // SCALE_Y
            , PropertyType.FLOAT
            // ROTATION
            , PropertyType.FLOAT
            // COLOR_RED
            , PropertyType.FLOAT
            // COLOR_GREEN
            , PropertyType.FLOAT
            // COLOR_BLUE
            , PropertyType.FLOAT
            // COLOR_ALPHA
            , PropertyType.FLOAT
            // ANCHOR_X
            , PropertyType.FLOAT
            // ANCHOR_Y
            , PropertyType.STRING
            // IMAGE_NAME
            , PropertyType.STRING
            // SEQUENCE_NAME
    };

    /**
     * Writes one property's value into a context, setting the dirty flag of its group where one
     * exists.
     */
    private static interface PropertySetter {
        public void setFloat(AnimationViewContext animationContext, float value);

        public void setString(AnimationViewContext animationContext, String value);
    }

}
