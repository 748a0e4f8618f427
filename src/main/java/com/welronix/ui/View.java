package com.welronix.ui;

import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.interfaces.Movable;
import com.welronix.ui.interfaces.Rotatable;
import com.welronix.ui.interfaces.Scalable;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view is a rectangle with a background color or texture. It can contain
 * other views.
 */
public class View extends AbstractRenderableNode implements Movable, Scalable, Rotatable {

    // The position of this view's anchor point in the coordinate system of its
    // superview. With a non-default anchor point this differs from the origin
    // passed to setRect().
    private float x, y;

    /**
     * Holds the shared TOP_LEFT_ANCHOR until the anchor is changed; that object must never be
     * modified in place.
     */
    private Point.Float anchorPoint = TOP_LEFT_ANCHOR;

    /**
     * Unscaled size; scale and rotation act only through the transform.
     */
    private float width, height;

    // The rotation and x and y scale of the view around its anchor point. They
    // are taken into account when drawing, hit-testing and converting
    // coordinates, but not in the rect returned by getRect().
    private float rotation;

    private float scaleX = 1, scaleY = 1;

    protected RGBAColor backgroundColor;

    public int tag;

    private float[] vertices;
    private FloatBuffer vertexBuffer;

    private static ShortBuffer UNIT_TEXTURE_COORDINATE_BUFFER;
    static {
        // Shared by every view and not written after this block: eight shorts of two bytes, in
        // native order, listing the unit texture corners in the same order as the vertices in
        // doRender.
        final ByteBuffer ub = ByteBuffer.allocateDirect(8 * 2);
        ub.order(ByteOrder.nativeOrder());
        UNIT_TEXTURE_COORDINATE_BUFFER = ub.asShortBuffer();
        UNIT_TEXTURE_COORDINATE_BUFFER.put(new short[] { 0, 0, 0, 1, 1, 0, 1, 1 });
        UNIT_TEXTURE_COORDINATE_BUFFER.rewind();
    }

    /**
     * Shared scratch objects used by conversions, hit testing and focus searches; since they are
     * static, these methods must not run on more than one thread at once.
     */
    private static Rect.Int tmpRect = new Rect.Int(0, 0, 0, 0);
    private static Point.Float tempPoint = new Point.Float();
    private static Size.Float tempSize = new Size.Float(0, 0);
    private boolean focusable;
    private boolean focused;
    /**
     * Null while this view has no state changes; render() then skips the state stack.
     */
    private OpenGLState stateChange;
    // Focus overrides, indexed down, up, left, right.
    private View[] overrideFocus = new View[4];
    /**
     * Selects the arithmetic in transform() and untransform(); set only by resetRotationAndScaling
     * together with t.
     */
    private int transformType;
    private static final int TRANSFORM_TYPE_TRANSLATION = 0;
    private static final int TRANSFORM_TYPE_NO_ROTATION = 1;
    private static final int TRANSFORM_TYPE_ROTATED = 2;
    /**
     * Per-view scratch point, separate from the static ones so it survives nested calls that reuse
     * them.
     */
    private Point myTempPoint;
    private boolean exclusiveTouch;
    private Insets.Int clickInsets;

    // The rectangle within the view that is clipped to. Only content inside
    // this rectangle is drawn.
    private Rect.Int clipRect;
    private boolean clippingEnabled;

    private static final Point.Float TOP_LEFT_ANCHOR = new Point.Float();

    public View() {
        this((Rect) null);
    }

    public View(Point origin) {
        this((Rect) null);
        setPosition(origin);
    }

    public View(Rect rect) {
        // Without a rect the view covers the whole screen size from Director.screenSize.
        if (rect == null) {
            setRect(0, 0, Director.screenSize.width, Director.screenSize.height);
        } else {
            setRect(rect);
        }
    }

    /**
     * Converts a point from the coordinate system of one View to the
     * coordinate system of another View.
     * 
     * @param sourceView the view whose coordinate system the point is in
     * @param destinationView the view to convert the coordinates to
     * @param pointInSourceView the point in the coordinate system of
     *        sourceView
     * @param pointInDestinationView receives the point converted to the
     *        coordinate system of destinationView
     * @return pointInDestinationView, or null if the point could not be converted
     */
    public static Point convertPoint(View sourceView, View destinationView, Point pointInSourceView, Point pointInDestinationView) {
        // The point is copied into the destination first so that a Point.Float destination is
        // converted in place; any other kind of Point is converted through the shared tempPoint
        // and written back at the end.
        pointInDestinationView.set(pointInSourceView);
        Point.Float p;
        if (pointInDestinationView instanceof Point.Float) {
            p = (Point.Float) pointInDestinationView;
        } else {
            p = tempPoint;
            tempPoint.set(pointInDestinationView);
        }
        if (internalConvertPoint(sourceView, destinationView, p) != null) {
            pointInDestinationView.set(p);
            return pointInDestinationView;
        }
        return null;
    }

    /**
     * Converts the origin as a point and the size through convertSize separately, so the result
     * does not bound a rotated rect. Returns ret, or null with ret untouched when the views share
     * no ancestor.
     */
    public static Rect convertRect(final View sourceView, final View destinationView, final Rect rect, final Rect ret) {
        tempPoint.set(rect.getXf(), rect.getYf());
        Point newPos = internalConvertPoint(sourceView, destinationView, tempPoint);
        if (newPos != null) {
            ret.setPosition(newPos);
            tempSize.set(rect.getWidthf(), rect.getHeightf());
            convertSize(sourceView, destinationView, tempSize);
            ret.setSize(tempSize);
            return ret;
        }
        return null;
    }

    /**
     * Scales a size along the same ancestor search as internalConvertPoint, using only scaleX and
     * scaleY; rotation is not applied. The size is restored before the second attempt and on
     * failure. For example a 10x10 size in a child scaled by 2 becomes 20x20 in its superview.
     */
    private static Size.Float convertSize(final View sourceView, final View destinationView, final Size.Float size) {
        if (sourceView == null || destinationView == null) {
            return null;
        } else if (sourceView == destinationView) {
            return size;
        } else {
            float saveSizeW = size.width, saveSizeH = size.height;
            size.width *= sourceView.getScaleX();
            size.height *= sourceView.getScaleY();
            if (convertSize(sourceView.getSuperView(), destinationView, size) != null) {
                return size;
            }
            size.width = saveSizeW;
            size.height = saveSizeH;
            size.width /= destinationView.getScaleX();
            size.height /= destinationView.getScaleY();
            if (convertSize(sourceView, destinationView.getSuperView(), size) != null) {
                return size;
            }
            size.width = saveSizeW;
            size.height = saveSizeH;
            return null;
        }
    }

    /** Just looks in the requested direction for a suitable candidate. */
    private View getNextFocusOverrideInternal(TrackballEvent event, View currentFocus) {
        // The override is searched strictly in the direction first, then at any angle, and finally
        // by continuing the search from the override with this view blocked.
        View child = null;
        int dx = event.getDX();
        int dy = event.getDY();
        View nextFocusOverride = getNextFocusOverride(dx, dy);
        if (nextFocusOverride != null) {
            child = nextFocusOverride.findClosest(currentFocus, dx, dy, false);
            if (child == null) {
                child = nextFocusOverride.findClosest(currentFocus, dx, dy, true);
            }
            if (child == null) {
                child = nextFocusOverride.nextFocus(event, currentFocus, this);
            }
        }
        return child;
    }

    /**
     * Converts a point from the coordinate system of one View to the
     * coordinate system of another View.
     *
     * @param sourceView the view whose coordinate system the original point is in
     * @param destinationView the view to convert the coordinates to
     * @param pointInSourceView the point in the coordinate system of
     *        sourceView
     * @return the converted point, or null if there is no common ancestor of sourceView and destinationView
     */
    private static Point internalConvertPoint(View sourceView, View destinationView, Point.Float pointInSourceView) {
        // First walks the source up through its superviews, applying each transform in place; this
        // succeeds when the destination is an ancestor. Otherwise the point is restored and the
        // destination side is walked up instead, undoing its transforms on the way back down. Null
        // means no shared ancestor or a transform with no inverse, and the point is then left as
        // it was passed.
        if (sourceView == null || destinationView == null) {
            return null;
        } else if (sourceView == destinationView) {
            return pointInSourceView;
        } else {
            float saveX = pointInSourceView.x, saveY = pointInSourceView.y;

            sourceView.transform(pointInSourceView);
            if (internalConvertPoint(sourceView.getSuperView(), destinationView, pointInSourceView) != null) {
                return pointInSourceView;
            }
            pointInSourceView.x = saveX;
            pointInSourceView.y = saveY;

            if (internalConvertPoint(sourceView, destinationView.getSuperView(), pointInSourceView) != null) {
                if (destinationView.untransform(pointInSourceView)) {
                    return pointInSourceView;
                }
            }
            pointInSourceView.x = saveX;
            pointInSourceView.y = saveY;

            return null;
        }
    }

    /**
     * Returns true if a View is in the direction mentioned from the testNode.
     * The direction is indicated by dx and dy; in other words, if dx is
     * non-zero, we're looking to the right or left. dx and dy should not both
     * be non-zero.
     * 
     * Views are considered to be in a direction from the view they are being
     * compared to if they overlap along the other axis, or if they don't
     * overlap along the direction's axis and their center is farther away
     * along that axis than along the other one.
     *  
     * @param candidate the node to check
     * @param testNode the node relative to which we're checking the direction
     * @param dx move in the direction of the x axis
     * @param dy move in the direction of the y axis
     * @return whether the candiate is in the direction from the test node.
     */
    protected static boolean isNodeInDirectionOfTestNode(final View candidate, final View testNode, final int dx, final int dy) {
        // Both rects are compared in testNode's superview coordinates, using integer centers. When
        // |dx| equals |dy|, including both zero, the vertical test is used. A candidate whose
        // center matches the test node's along the direction's axis never qualifies. For example
        // test rect (0,0,100,50), candidate (150,10,40,40) and dx = 1 give dCenX 120, dCenY 5 and
        // a vertical overlap of 40, so the candidate is to the right.
        boolean ret = false;
        convertRect(candidate.getSuperView(), testNode.getSuperView(), candidate.getRect(), tmpRect);
        Rect nRect = testNode.getRect();
        final int dCenX = ((tmpRect.getX() + tmpRect.getWidth() / 2) - (nRect.getX() + nRect.getWidth() / 2));
        final int dCenY = ((tmpRect.getY() + tmpRect.getHeight() / 2) - (nRect.getY() + nRect.getHeight() / 2));
        final boolean overlapHoriz = (Math.min(nRect.rightEdge(), tmpRect.rightEdge()) - Math.max(nRect
                .getX(), tmpRect.getX())) > 0;
        final boolean overlapVert = (Math.min(nRect.bottomEdge(), tmpRect.bottomEdge()) - Math.max(nRect
                .getY(), tmpRect.getY())) > 0;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dCenX != 0 && ((dCenX > 0) == (dx > 0))) {
                // Both axis tests use strict comparisons, so a non-overlapping candidate whose
                // center is equally far off on both axes matches neither direction.
                ret = overlapVert || (!overlapHoriz && Math.abs(dCenX) > Math.abs(dCenY));
            }
        } else {
            if (dCenY != 0 && ((dCenY > 0) == (dy > 0))) {
                ret = overlapHoriz || (!overlapVert && Math.abs(dCenX) < Math.abs(dCenY));
            }
        }
        return ret;
    }

    private void resetClipRect() {
        // The clip rect is taken from this view's coordinates into the scene's, then offset by the
        // scene's own position. Rotation is not applied. When the view is not under a Scene the
        // conversion gives null and the existing scissor is left unchanged.
        final Scene s = getScene();
        final Rect rect = View.convertRect(this, s, clipRect, tmpRect);
        if (rect != null) {
            tmpRect.x += s.getX();
            tmpRect.y += s.getY();
            if (stateChange == null) {
                stateChange = new OpenGLState();
            }
            // 2 names the scissor state change
            OpenGLState.ScissorChanger sc = (OpenGLState.ScissorChanger) stateChange
                    .getStateChangeForName(2);
            if (sc == null) {
                sc = new OpenGLState.ScissorChanger(rect, true, false);
                stateChange.addStateChange(sc);
            } else {
                sc.setRect(rect);
            }
        }
    }

    // Calculates what to set the variable 't' to, based on the position,
    // anchor point, rotation, and scaling of this View.
    private void resetRotationAndScaling() {
        // Fills only entries 0, 1, 4, 5 (the 2x2 scale and rotation part) and 12, 13 (translation)
        // of t, the ones transform() and untransform() read. transformType must change together
        // with them, since those methods pick their arithmetic from it. Rotation is in radians, as
        // Math.cos and Math.sin take it.
        if (rotation == 0) {
            t[0] = scaleX;
            t[1] = 0;
            t[4] = 0;
            t[5] = scaleY;

            // The translation puts the anchor at (x, y): the local anchor px maps to px*scaleX +
            // t[12] = x. For example width 100, anchor x 0.5, x 60 and scaleX 2 give t[12] = 60 -
            // 50*2 = -40.
            final float px = width * anchorPoint.x;
            final float py = height * anchorPoint.y;
            t[12] = x - px * scaleX;
            t[13] = y - py * scaleY;

            transformType = scaleX == 1 && scaleY == 1 ? TRANSFORM_TYPE_TRANSLATION : TRANSFORM_TYPE_NO_ROTATION;
        } else {
            final float c = (float) Math.cos(rotation);
            final float s = (float) Math.sin(rotation);
            final float px = width * anchorPoint.x;
            final float py = height * anchorPoint.y;
            t[0] = scaleX * c;
            t[1] = scaleX * s;
            t[4] = -scaleY * s;
            t[5] = scaleY * c;
            // Subtracting the rotated, scaled anchor offset from (x, y) keeps the anchor fixed
            // while the view rotates about it.
            t[12] = py * s * scaleY - px * c * scaleX + x;
            t[13] = y - px * s * scaleX - py * c * scaleY;

            transformType = TRANSFORM_TYPE_ROTATED;
        }
    }

    /** Converts a point in the local coordinate system of the View to its parent. */
    private void transform(final Point.Float p) {
        switch (transformType) {
        case TRANSFORM_TYPE_TRANSLATION:
            p.x += t[12];
            p.y += t[13];
            break;
        case TRANSFORM_TYPE_NO_ROTATION:
            p.x = p.x * t[0] + t[12];
            p.y = p.y * t[5] + t[13];
            break;
        case TRANSFORM_TYPE_ROTATED:
            float temp = p.x * t[0] + p.y * t[4] + t[12];
            p.y = p.x * t[1] + p.y * t[5] + t[13];
            p.x = temp;
            break;
        }
    }

    /**
     * Converts a point in the coordinate system of this View's parent to its local
     * coordinates.
     *
     * @param p the point to convert
     * @return true if the point could be converted; false otherwise.
     */
    private boolean untransform(final Point.Float p) {
        switch (transformType) {
        case TRANSFORM_TYPE_TRANSLATION:
            p.x -= t[12];
            p.y -= t[13];
            break;
        case TRANSFORM_TYPE_NO_ROTATION:
            // A zero scale or determinant has no inverse; the point is then left unchanged. A pure
            // translation always succeeds.
            if (t[0] == 0 || t[5] == 0) {
                return false;
            }
            p.x = (p.x - t[12]) / t[0];
            p.y = (p.y - t[13]) / t[5];
            break;
        case TRANSFORM_TYPE_ROTATED:
            final float det = t[0] * t[5] - t[4] * t[1];
            if (det == 0) {
                return false;
            }
            final float rdet = 1 / det;
            // invert the 2x2 matrix; the indices are transposed
            final float i00 = t[5] * rdet, i01 = -t[1] * rdet, i10 = -t[4] * rdet, i11 = t[0] * rdet;
            // The translation is run through the inverse too and subtracted: p' = inverse(p) -
            // inverse(t).
            final float x = t[12] * i00 + t[13] * i10;
            final float y = t[12] * i01 + t[13] * i11;
            final float nx = p.x * i00 + p.y * i10 - x;
            p.y = p.x * i01 + p.y * i11 - y;
            p.x = nx;
            break;
        }
        return true;
    }

    public void addChild(View child) {
        addChildNode(child);
    }

    public void addStateChange(final OpenGLState.Changer change) {
        if (stateChange == null) {
            stateChange = new OpenGLState();
        }
        stateChange.addStateChange(change);
    }

    /** Moves the given child view to be after every other child view in the parent view. */
    public boolean bringChildToFront(View child) {
        return super.bringChildToFront(child);
    }

    protected boolean canAcceptFocus() {
        return true;
    }

    protected boolean canResignFocus() {
        return true;
    }

    @Override
    protected void doRender(final GL10 gl) {
        // A view with neither a background color nor a texture draws nothing itself.
        if (backgroundColor == null && texture == null) {
            return;
        }

        // Texture coordinates are turned off for a plain color quad and turned back on at the end,
        // so surrounding drawing finds them enabled.
        if (texture == null) {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        } else {
            gl.glTexCoordPointer(2, GL10.GL_SHORT, 0, UNIT_TEXTURE_COORDINATE_BUFFER);
        }
        // Created once per view on first draw; GL needs a direct buffer in native byte order, here
        // 8 floats of 4 bytes each.
        if (vertices == null) {
            vertices = new float[8];
            final ByteBuffer vb = ByteBuffer.allocateDirect(8 * 4);
            vb.order(ByteOrder.nativeOrder());
            vertexBuffer = vb.asFloatBuffer();
        }

        // Only these entries change; the rest stay 0 from allocation, giving the corners (0,0),
        // (0,h), (w,0), (w,h) in strip order to match the unit texture coordinates.
        vertices[3] = height;
        vertices[4] = width;
        vertices[6] = width;
        vertices[7] = height;
        // The buffer is rewound after every write, so put always starts at the beginning and the
        // rewind readies it for glVertexPointer.
        vertexBuffer.put(vertices);
        vertexBuffer.rewind();
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

        if (backgroundColor != null) {
            // RGB is multiplied by alpha so the color is premultiplied, and each channel by its
            // premultiplied factor. For example red 1 with alpha 0.5 and all factors 1 gives (0.5,
            // 0, 0, 0.5).
            final float a = backgroundColor.getAlpha();
            gl.glColor4f(backgroundColor.getRed() * premultipliedR * a,
                         backgroundColor.getGreen() * premultipliedG * a,
                         backgroundColor.getBlue() * premultipliedB * a,
                         a * premultipliedA);
        }

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // The color is reset to opaque white unless colored is set.
        if (backgroundColor != null && !colored) {
            gl.glColor4f(1, 1, 1, 1);
        }

        // Put back the texture coordinate state we disabled
        if (texture == null) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
    }

    /**
     * Finds a view to display user interaction on as the user interacts with
     * this view.
     * 
     * @param touchX the x coordinate at which touch happened, in this view's
     *        coordinate system
     * @param touchY the y coordinate at which touch happened, in this view's
     *        coordinate system
     */
    public View getTouchDebugView(final float touchX, final float touchY) {
        return this;
    }

    /**
     * Recursively find the closest focusable View relative to a test View
     * within the direction given.
     * <p>
     * Returns this View if it is focusable; otherwise the closest focusable
     * View among its descendants is searched for.
     * 
     * @param testView the view to test against
     * @param dx the test direction (x deviation)
     * @param dy the test direction (y deviation)
     * @param anyAngle any angle is assumed [ignore dx,dy (should still be
     *        non-zero)]
     * @return the best possible match or null
     */
    public View findClosest(final View testView, final int dx, final int dy, final boolean anyAngle) {
        // A focusable view is returned at once without looking at its children, and a hidden or
        // non-interactive view hides its whole subtree. Only descendants are filtered by direction
        // here; whether this view itself lies in the direction is left to the caller.
        if (!isInteractionEnabled()) {
            return null;
        } else if (isFocusable()) {
            return this;
        }

        if (myTempPoint == null) {
            myTempPoint = new Point.Float();
        }
        // Center of testView in its own coordinates; distances below are measured from it between
        // centers.
        myTempPoint.set(testView.getWidth() / 2, testView.getHeight() / 2);

        View closest = null, v;
        float closestDistance = Float.MAX_VALUE, tempDistance;
        final int len = getChildrenNodes().size();
        for (int i = 0; i < len; ++i) {
            if (((v = ((View) children.elementAt(i)).findClosest(testView, dx, dy, anyAngle))) != null
                    && ((anyAngle || isNodeInDirectionOfTestNode(v, testView, dx, dy)))) {
                tempPoint.set(v.getWidth() / 2, v.getHeight() / 2);
                convertPoint(v, testView, tempPoint, tempPoint);
                if ((tempDistance = tempPoint.distance(myTempPoint)) < closestDistance) {
                    closest = v;
                    closestDistance = tempDistance;
                }
            }
        }

        return closest;
    }

    /**
     * Depth-first, and unlike findClosest it prefers the first focusable descendant over this view
     * itself. Returns null for a hidden or non-interactive subtree.
     */
    public View findFocusableChild() {
        if (!isInteractionEnabled()) {
            return null;
        }
        View v;
        final Vector children = getChildrenNodes();
        final int len = children.size();
        for (int i = 0; i < len; ++i) {
            if ((v = ((View) children.elementAt(i)).findFocusableChild()) != null) {
                return v;
            }
        }
        return focusable ? this : null;
    }

    protected void focusChanged(final boolean foc) {
        setFocusedNode(this, foc);
    }

    /**
     * The anchor point of the view specifies the position relative to the view
     * that it is anchored around for positioning. Where the View is when it
     * gets drawn is essentially its geometry.position minus its size multiplied
     * by its anchor point.
     * <p>
     * So if the anchor point is at (0,0), which is the default, the top-left
     * corner of the View will be at position.x and position.y. If the anchor
     * point is at (0.5, 0.5), the center of the View will be at position.x and
     * position.y. If the anchor point is at (1,1), the bottom-right corner of
     * the View will be at position.x and position.y.
     * <p>
     * Views have default anchor points of (0,0).
     * 
     * @return the anchor point
     */
    public Point.Float getAnchorPoint() {
        // The default anchor point is shared by every view, so a private copy replaces it before
        // it is handed out. Setting fields of the returned point does not recompute the position
        // or transform.
        if (anchorPoint == TOP_LEFT_ANCHOR) {
            anchorPoint = new Point.Float();
        }
        return anchorPoint;
    }

    public float getAnchorX() {
        return anchorPoint.x;
    }

    public float getAnchorY() {
        return anchorPoint.y;
    }

    /**
     * @return the backgroundColor
     */
    public RGBAColor getBackgroundColor() {
        return backgroundColor;
    }

    public View getChildAt(final int index) {
        return (View) getNodeAt(index);
    }

    public Insets.Int getClickAreaPadding() {
        return clickInsets;
    }

    public Rect getClipRect() {
        return clipRect;
    }

    public int getHeight() {
        return (int) height;
    }

    public float getHeightf() {
        return height;
    }

    /**
     * Returns the View set to receive focus when focus moves from this View in
     * the direction given by dx and dy, or null if there is none.
     */
    public View getNextFocusOverride(final int dx, final int dy) {
        // dy is checked before dx, so a diagonal move uses the vertical override; with both zero
        // there is none.
        return dy > 0 ? overrideFocus[0] : (dy < 0 ? overrideFocus[1] : (dx < 0 ? overrideFocus[2]
                : (dx > 0 ? overrideFocus[3] : null)));
    }

    /**
     * Returns the position of the view in the coordinate system of its superview.
     * 
     * This position takes the anchor point and transforms into account: if the
     * view has a non-zero rotation, scaling, or anchor point, the position of
     * the view may be different from the position at which it was laid out.
     */
    @Override
    public Point getPosition() {
        return new Point.Float(x, y);
    }

    /**
     * Returns a rectangle that indicates the size and position of the View
     * in the coordinate system of its superview. If the View has non-zero
     * scaling or rotation, the size of the rect returned is not indicative
     * of the size of the View as drawn.
     * 
     * The point at position is the same as would be returned by getPostiion, so
     * if a View has anchor point (0.5, 0.5), position.x, position.y will be in
     * the center of the View.
     * 
     * @return a rectangle indicating the size and position of the View
     * @see com.welronix.ui.View#getRect(Rect)
     */
    public Rect getRect() {
        return new Rect.Float(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * Gets the rectangle indicating the size and position of the view in the
     * coordinate system of its superview and reuses the rectangle passed in. If
     * the View has non-zero rotation or scaling, the size of the rect returned
     * is not indicative of the size of the View as drawn.
     * 
     * The point at position is the same as would be returned by getPostiion, so
     * if a View has anchor point (0.5, 0.5), position.x, position.y will be in
     * the center of the View.
     * 
     * @param ret the Rect to store the size and position of this View to
     * @see com.welronix.ui.View#getRect()
     */
    public void getRect(Rect ret) {
        ret.set(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    public int getRectX() {
        return (int) (x - anchorPoint.x * width);
    }

    public float getRectXf() {
        return x - anchorPoint.x * width;
    }

    public int getRectY() {
        return (int) (y - anchorPoint.y * height);
    }

    public float getRectYf() {
        return y - anchorPoint.y * height;
    }

    /**
     * @return the rotation
     */
    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public float getScaleX() {
        return scaleX;
    }

    @Override
    public float getScaleY() {
        return scaleY;
    }

    public Scene getScene() {
        // Walks parent nodes of any type, not only Views; null when no Scene is above.
        Node n = this;
        while (n != null && !(n instanceof Scene)) {
            n = n.getParentNode();
        }
        return (Scene) n;
    }

    public Size getSize() {
        return new Size.Float(width, height);
    }

    public OpenGLState.Changer getStateChangeForName(final int name) {
        return stateChange != null ? stateChange.getStateChangeForName(name) : null;
    }

    public View getSuperView() {
        // A parent that is not a View ends the superview chain, so coordinate conversion and focus
        // search stop there.
        Node p = getParentNode();
        if (p instanceof View) {
            return (View) p;
        }
        return null;
    }

    /**
     * Left and top padding move the origin, so they are added to the size as well as right and
     * bottom.
     */
    public void getTouchRect(Rect.Int ret) {
        getRect(ret);
        Insets.Int clickArea = getClickAreaPadding();
        if (clickArea != null) {
            ret.y -= clickArea.top;
            ret.h += clickArea.top + clickArea.bottom;
            ret.x -= clickArea.left;
            ret.w += clickArea.left + clickArea.right;
        }
    }

    public int getWidth() {
        return (int) width;
    }

    public float getWidthf() {
        return width;
    }

    /**
     * Returns the x coordinate of the position of the View in the coordinate
     * system of its superview. If this View has non-zero rotation, scaling, or
     * anchor point, the origin of the View may differ from this x coordinate.
     * 
     * @return the x coordinate of the View's position
     * @see com.welronix.ui.View#getPosition
     * @see com.welronix.ui.View#getRect
     */
    @Override
    public int getX() {
        return (int) x;
    }

    /**
     * Returns the x coordinate of the position of the View in the coordinate
     * system of its superview. If this View has non-zero rotation, scaling, or
     * anchor point, the origin of the View may differ from this x coordinate.
     * 
     * @return the x coordinate of the View's position
     * @see com.welronix.ui.View#getPosition
     * @see com.welronix.ui.View#getRect
     */
    public float getXf() {
        return x;
    }

    /**
     * Returns the y coordinate of the position of the View in the coordinate
     * system of its superview. If this View has non-zero rotation, scaling, or
     * anchor point, the origin of the View may differ from this y coordinate.
     * 
     * @return the y coordinate of the View's position
     * @see com.welronix.ui.View#getPosition
     * @see com.welronix.ui.View#getRect
     */
    @Override
    public int getY() {
        return (int) y;
    }

    /**
     * Returns the y coordinate of the position of the View in the coordinate
     * system of its superview. If this View has non-zero rotation, scaling, or
     * anchor point, the origin of the View may differ from this y coordinate.
     * 
     * @return the y coordinate of the View's position
     * @see com.welronix.ui.View#getPosition
     * @see com.welronix.ui.View#getRect
     */
    public float getYf() {
        return y;
    }

    /**
     * Tests a point in this View's coordinate system to see if it hits any View
     * in this view's hierarchy. If this View or any descendant of this View
     * contains the point provided, that View is returned.
     * 
     * @param x The x coordinate of the point to test in this View's coordinate
     *        system
     * @param y The y coordinate of the point to test in this View's coordinate
     *        system
     * @return The View that contains the point, or null if no View contains it
     */
    public View hitTest(float x, float y) {
        if (!isInteractionEnabled()) {
            return null;
        }

        // The point is first taken out of the superview's coordinates by untransform, so callers
        // pass it in the superview's system and children receive this view's local coordinates. It
        // is copied out of the shared tempPoint before the children are visited, because their
        // calls overwrite it.
        tempPoint.set(x, y);
        untransform(tempPoint);
        x = tempPoint.x;
        y = tempPoint.y;

        // Edges are inclusive, and padding from setClickAreaPadding widens the accepted area on
        // each side. A child lying outside this padded area can never be hit.
        float xEdge = 0, yEdge = 0, widthEdge = width, heightEdge = height;

        // See if a click area is set that increases the hit area beyond the bounds of the view.
        Insets.Int clickArea = getClickAreaPadding();
        if (clickArea != null) {
            xEdge -= (float) clickArea.left;
            yEdge -= (float) clickArea.top;
            widthEdge += (float) clickArea.right;
            heightEdge += (float) clickArea.bottom;
        }

        // If the point is not contained in this View, return null without
        // checking children.
        if (x < xEdge || y < yEdge || x > widthEdge || y > heightEdge) {
            return null;
        }

        // Do a depth-first search of children to see if any contain the point
        // being tested. The children are traversed in reverse order so that
        // we check the child on "top" first.
        for (int i = getChildrenNodes().size() - 1; i >= 0; i--) {
            View test = ((View) children.elementAt(i)).hitTest(x, y);
            if (test != null) {
                return test;
            }
        }

        return this;
    }

    public void insertChild(final View view, final int index) {
        insertChildNode(view, index);
    }

    public boolean insideParent() {
        final Rect bounds = getRect();
        // Compared in the superview's coordinates using the unscaled, unrotated rect; false
        // without a superview.
        if (bounds.bottomEdge() <= 0
                || bounds.rightEdge() <= 0) {
            return false;
        }

        final View p = getSuperView();
        if (p == null) {
            return false;
        }

        final Size s = p.getSize();
        if (bounds.getX() >= s.getWidth()
                || bounds.getY() >= s.getHeight()) {
            return false;
        }

        return true;
    }

    public boolean isClippingEnabled() {
        return clippingEnabled;
    }

    /**
     * @see com.welronix.ui.View#isExclusiveTouch()
     */
    public boolean isExclusiveForTouch(final TouchEvent.Touch touch) {
        // The touch is not consulted here.
        return isExclusiveTouch();
    }

    /**
     * Returns whether the View is marked for exclusive touch access.
     * <p>
     * By default, a View is not exclusive.
     * 
     * @return whether this View is exclusive
     */
    public boolean isExclusiveTouch() {
        return exclusiveTouch;
    }

    public boolean isFocusable() {
        return focusable && isInteractionEnabled();
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    public boolean isInteractionEnabled() {
        // A hidden view counts as non-interactive, so hit testing and focus skip it.
        return isVisible() && super.isInteractionEnabled();
    }

    /**
     * Tries to find a View to focus on in the direction of the trackball event.
     * <p>
     * First the override for that direction (determined by
     * getNextFocusOverride) is searched for the closest focusable View.
     * <p>
     * If no View is found that way, the search continues in the superview.
     *
     * @param event The trackball event that caused this method to be called.
     * @return The View to focus next, or null if there is none
     */
    public View nextFocus(TrackballEvent event) {
        if (parent == null) {
            return null;
        }

        final int dx = event.getDX();
        final int dy = event.getDY();
        View ret;

        // findClosest returns the override itself when it is focusable, else its nearest focusable
        // descendant in the direction.
        ret = getNextFocusOverride(dx, dy);
        if (ret != null) {
            ret = ret.findClosest(this, dx, dy, false);
            if (ret != null) {
                return ret;
            }
        }

        // Otherwise the superview searches its other children, with this view blocked.
        ret = getSuperView().nextFocus(event, this, this);

        return ret;
    }

    protected View nextFocus(TrackballEvent event, View fromView, Node blocked) {
        // Searches this view's children for the focusable view nearest fromView in the event's
        // direction, then climbs to the superview. blocked is the child the search came up from;
        // skipping it keeps the search out of the subtree already covered.
        View child = null;
        // When the search enters from outside this view, its focus override is tried before its
        // children; when it comes up from a descendant, the children go first and the override
        // only if none qualify.
        if (!fromView.isDescendentOf(this)) {
            child = getNextFocusOverrideInternal(event, fromView);
            if (child != null) {
                return child;
            }
        }

        int dx = event.getDX();
        int dy = event.getDY();

        float closestDistance = Float.MAX_VALUE;
        Vector nodes = getChildrenNodes();
        int nodeCount = nodes.size();
        View v, closestView = null;

        // The start point is the center of fromView, converted into this view's coordinates. It is
        // kept in myTempPoint because isNodeInDirectionOfTestNode and findClosest in the loop
        // overwrite the shared tempPoint.
        tempPoint.set(fromView.getWidth() / 2, fromView.getHeight() / 2);
        if (myTempPoint == null) {
            myTempPoint = new Point.Float();
        }
        convertPoint(fromView, this, tempPoint, myTempPoint);
        float curDist;
        for (int i = 0; i < nodeCount; ++i) {
            // Candidates are ranked by the distance between centers in this view's coordinates.
            v = (View) nodes.elementAt(i);
            // NB - any node found here has been checked against being blocked
            // or not.
            if (v.isInteractionEnabled() && v != blocked && isNodeInDirectionOfTestNode(v, fromView, dx, dy)
                    && ((child = v.findClosest(fromView, dx, dy, false)) != null)) {
                tempPoint.set(child.getWidth() / 2, child.getHeight() / 2);
                convertPoint(child, this, tempPoint, tempPoint);
                curDist = tempPoint.distance(myTempPoint);
                if (curDist < closestDistance) {
                    closestDistance = curDist;
                    closestView = child;
                }
            }
        }

        if (closestView == null) {
            // if we have no good matches so far, try this view's focus
            // override
            if (fromView.isDescendentOf(this)) {
                closestView = getNextFocusOverrideInternal(event, fromView);
            }
            // no overrides, so continue the search one level up
            if (closestView == null && getSuperView() != null) {
                closestView = getSuperView().nextFocus(event, fromView, this);
            }
        }

        return closestView;
    }

    /**
     * Remove a particular state change from this view.
     */
    public void removeStateChangeNamed(final int name) {
        if (stateChange != null) {
            stateChange.removeStateChangeNamed(name);
            // Dropping the empty holder lets render() skip the state stack.
            if (stateChange.size() == 0) {
                stateChange = null;
            }
        }
    }

    @Override
    public void render(final GL10 gl) {
        if (!visible) {
            return;
        }
        // The scissor rect is recomputed every frame because ancestors may have moved, and before
        // the push so the push applies the new rect.
        if (clippingEnabled) {
            resetClipRect();
        }
        OpenGLStateStack stateStack = null;
        // State changes are pushed around the whole subtree and popped after, so children inherit
        // them and later siblings do not.
        if (stateChange != null) {
            stateStack = Director.getStateStack();
            stateStack.push(gl, stateChange);
        }
        super.render(gl);
        if (stateStack != null) {
            stateStack.popState(gl);
        }
    }

    /** Moves the given child view to be before every other child view in the parent view. */
    public boolean sendChildToBack(View child) {
        return super.sendChildToBack(child);
    }

    /**
     * Sets the anchor point of the view specifies the position relative to the view
     * that it is anchored around for positioning. Where the View is when it
     * gets drawn is essentially its geometry.position minus its size multiplied
     * by its anchor point.
     * <p>
     * So if the anchor point is at (0,0), which is the default, the top-left
     * corner of the View will be at position.x and position.y. If the anchor
     * point is at (0.5, 0.5), the center of the View will be at position.x and
     * position.y. If the anchor point is at (1,1), the bottom-right corner of
     * the View will be at position.x and position.y.
     * <p>
     * Views have default anchor points of (0,0).
     */
    public void setAnchorPoint(final float x, final float y) {
        // The shared default is never changed; the first change gives this view its own point.
        if (anchorPoint == TOP_LEFT_ANCHOR) {
            anchorPoint = new Point.Float(x, y);
        } else {
            anchorPoint.set(x, y);
        }
        final float px = width * anchorPoint.x;
        final float py = height * anchorPoint.y;
        // Recomputes the position from the current transform so the view stays where it is drawn
        // and only its anchor moves; t is not changed. For example a 100x50 view at (10,20) with
        // no scale or rotation has position (60,45) after setAnchorPoint(0.5, 0.5).
        this.x = t[0] * px + t[4] * py + t[12];
        this.y = px * t[1] + py * t[5] + t[13];
    }

    /**
     * Sets the anchor point of the view specifies the position relative to the view
     * that it is anchored around for positioning. Where the View is when it
     * gets drawn is essentially its geometry.position minus its size multiplied
     * by its anchor point.
     * <p>
     * So if the anchor point is at (0,0), which is the default, the top-left
     * corner of the View will be at position.x and position.y. If the anchor
     * point is at (0.5, 0.5), the center of the View will be at position.x and
     * position.y. If the anchor point is at (1,1), the bottom-right corner of
     * the View will be at position.x and position.y.
     * <p>
     * Views have default anchor points of (0,0).
     */
    public void setAnchorPoint(final Point p) {
        setAnchorPoint(p.getXf(), p.getYf());
    }

    public void setBackgroundColor(final RGBAColor bkg) {
        backgroundColor = bkg;
    }

    public void setClickAreaPadding(final int top, final int bottom, final int left, final int right) {
        if (clickInsets == null) {
            // With no insets yet, all-zero padding allocates nothing, and hit testing and touch
            // rects then skip the padding.
            if (top == 0 && bottom == 0 && left == 0 && right == 0) {
                return;
            }
            clickInsets = new Insets.Int();
        }
        clickInsets.set(left, right, top, bottom);
    }

    public void setClipRect(final int x, final int y, final int width, final int height) {
        if (clipRect == null) {
            clipRect = new Rect.Int();
        }
        clipRect.set(x, y, width, height);
    }

    public void setClipRect(final Rect rect) {
        if (rect != null) {
            setClipRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        } else {
            // Clearing the rect also turns clipping off.
            clipRect = null;
            setClippingEnabled(false);
        }
    }

    public void setClipRectFillParent() {
        final View superview = getSuperView();
        // The clip rect is in this view's coordinates, so starting it at minus this view's
        // position lines it up with the superview's origin: a view at (30,40) gets (-30,-40) with
        // the superview's size. It lines up exactly only with anchor (0,0) and no scale or
        // rotation, and a superview is required.
        setClipRect(-(int) x, -(int) y, superview.getWidth(), superview.getHeight());
    }

    public void setClippingEnabled(final boolean enabled) {
        if (clippingEnabled != enabled) {
            clippingEnabled = enabled;
            // Disabling removes the scissor change; enabling without a rect clips to the view's
            // current bounds, truncated to whole numbers.
            if (!enabled) {
                // 2 names the scissor state change
                this.removeStateChangeNamed(2);
            } else if (clipRect == null) {
                clipRect = new Rect.Int(0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * @param exclusiveTouch the exclusiveTouch to set
     */
    public void setExclusiveTouch(final boolean exclusiveTouch) {
        this.exclusiveTouch = exclusiveTouch;
    }

    public void setFocusable(boolean b) {
        focusable = b;
    }

    void setFocusedInternal(boolean b) {
        focused = b;
        focusChanged(b);
    }

    /**
     * Size setters keep the anchor's position fixed and grow the view around it, as setRect adds
     * back anchor times the new size. For example anchor (0.5,0.5) at (60,45) resized to height 70
     * stays at (60,45) with origin y 10.
     */
    public void setHeight(float height) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    public void setHeight(int height) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * Sets the View to receive focus when focus moves from this View in the
     * given direction. Exactly one of dx and dy must be non-zero; only its
     * sign is used.
     */
    public void setNextFocusOverride(final int dx, final int dy, final View overrideView) {
        // A null overrideView clears that direction. Only the sign is used; dy > 0 is stored at
        // index 0.
        if (((dx != 0) && (dy != 0)) || ((dx == 0) && (dy == 0))) {
            throw new IllegalArgumentException("Exactly one of dx and dy must be non-zero");
        }

        if (dy > 0) {
            overrideFocus[0] = overrideView;
        } else {
            if (dy < 0) {
                overrideFocus[1] = overrideView;
            } else if (dx < 0) {
                overrideFocus[2] = overrideView;
            } else if (dx > 0) {
                overrideFocus[3] = overrideView;
            }
        }
    }

    /**
     * Sets the position of the view in the coordinate system of its superview.
     * 
     * If this view has a nonzero anchor point, the position will be the
     * location of the view's anchor point relative to the superview's
     * coordinate system.
     * 
     * @see com.welronix.ui.View#getAnchorPoint()
     * @see com.welronix.ui.View#getAnchorX()
     * @see com.welronix.ui.View#getAnchorY()
     */
    public void setPosition(final float x, final float y) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * Sets the position of the view in the coordinate system of its superview.
     * If this view has a nonzero anchor point, the position will be the
     * location of the view's anchor point relative to the superview's
     * coordinate system.
     *
     * {@link View#getAnchorPoint() }
     */
    @Override
    public void setPosition(final int x, final int y) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * Sets the position of the view in the coordinate system of its superview.
     * If this view has a nonzero anchor point, the position will be the
     * location of the view's anchor point relative to the superview's
     * coordinate system.
     *
     * {@link View#getAnchorPoint() }
     */
    @Override
    public void setPosition(final Point position) {
        setRect(position.getXf() - anchorPoint.x * width, position.getYf() - anchorPoint.y * height,
                width, height);
    }

    /**
     * Sets the size and position of the View. The position is that of the
     * origin in the coordinate system of this view's superview. If this view
     * has a nonzero anchor point, the position will be the location of the
     * view's anchor point relative to the superview's coordinate system.
     * 
     * @see com.welronix.ui.View#setPosition(float, float)
     * @see com.welronix.ui.View#getPosition()
     * @see com.welronix.ui.View#getAnchorPoint()
     * @see com.welronix.ui.View#getAnchorX()
     * @see com.welronix.ui.View#getAnchorY()
     */
    public void setRect(float x, float y, float width, float height) {
        // Stores the anchor's position, not the origin, and rebuilds the transform. With anchor
        // (0.5,0.5), setRect(10,20,100,50) stores (60,45).
        this.x = x + anchorPoint.x * width;
        this.y = y + anchorPoint.y * height;
        this.width = width;
        this.height = height;
        resetRotationAndScaling();
    }

    /**
     * Sets the size and position of the View. The position is that of the
     * origin in the coordinate system of this view's superview. If this view
     * has a nonzero anchor point, the position will be the location of the
     * view's anchor point relative to the superview's coordinate system.
     * 
     * @see com.welronix.ui.View#setPosition(float, float)
     * @see com.welronix.ui.View#getPosition()
     * @see com.welronix.ui.View#getAnchorPoint()
     * @see com.welronix.ui.View#getAnchorX()
     * @see com.welronix.ui.View#getAnchorY()
     */
    public void setRect(int x, int y, int width, int height) {
        this.x = x + anchorPoint.x * width;
        this.y = y + anchorPoint.y * height;
        this.width = width;
        this.height = height;
        resetRotationAndScaling();
    }

    /**
     * Sets the size and position of the View. The position is that of the
     * origin in the coordinate system of this view's superview. If this view
     * has a nonzero anchor point, the position will be the location of the
     * view's anchor point relative to the superview's coordinate system.
     * 
     * @see com.welronix.ui.View#setPosition(float, float)
     * @see com.welronix.ui.View#getPosition()
     * @see com.welronix.ui.View#getAnchorPoint()
     * @see com.welronix.ui.View#getAnchorX()
     * @see com.welronix.ui.View#getAnchorY()
     */
    public void setRect(Rect rect) {
        x = rect.getXf() + anchorPoint.x * rect.getWidth();
        y = rect.getYf() + anchorPoint.y * rect.getHeight();
        width = rect.getWidth();
        height = rect.getHeight();
        resetRotationAndScaling();
    }

    /**
     * @param rotation the rotation to set
     */
    @Override
    public void setRotation(final float rotation) {
        // Only a changed rotation rebuilds the transform.
        if (this.rotation != rotation) {
            this.rotation = rotation;
            resetRotationAndScaling();
        }
    }

    @Override
    public void setScale(final float s) {
        scaleX = scaleY = s;
        resetRotationAndScaling();
    }

    /**
     * @see com.welronix.ui.interfaces.Scalable#setScale(float,
     *      float)
     */
    @Override
    public void setScale(final float x, final float y) {
        scaleX = x;
        scaleY = y;
        resetRotationAndScaling();
    }

    public void setScaleX(final float scaleX) {
        this.scaleX = scaleX;
        resetRotationAndScaling();
    }

    public void setScaleY(final float scaleY) {
        this.scaleY = scaleY;
        resetRotationAndScaling();
    }

    public void setSize(final float width, final float height) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    public void setSize(final int width, final int height) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    public void setSize(final Size size) {
        setRect(x - anchorPoint.x * size.getWidthf(), y - anchorPoint.y * size.getHeightf(),
                size.getWidthf(), size.getHeightf());
    }

    public void setWidth(float width) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    public void setWidth(int width) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * @see com.welronix.ui.interfaces.Movable#setX(float)
     */
    @Override
    public void setX(float x) {
        // The origin is derived so that setRect puts the anchor exactly at x; y and the size are
        // kept.
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * @see com.welronix.ui.interfaces.Movable#setX(int)
     */
    @Override
    public void setX(int x) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * @see com.welronix.ui.interfaces.Movable#setY(float)
     */
    @Override
    public void setY(float y) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * @see com.welronix.ui.interfaces.Movable#setY(int)
     */
    @Override
    public void setY(int y) {
        setRect(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
    }

    /**
     * The union starts from an empty rect at (0,0). Space left of or above zero is taken off the
     * size: a union at x -20 with width 100 gives width 80. Only the size changes; the anchor
     * stays where it is.
     */
    public void sizeToFit() {
        int len = getChildrenNodes().size();

        Rect rect = new Rect.Int(0, 0, 0, 0);

        Vector children = getChildrenNodes();
        for (int i = 0; i < len; i++) {
            rect.union(((View) children.elementAt(i)).getRect());
        }

        if (rect.getX() < 0) {
            rect.setWidth(rect.getWidth() + rect.getX());
        }
        if (rect.getY() < 0) {
            rect.setHeight(rect.getHeight() + rect.getY());
        }

        setSize(rect.getWidth(), rect.getHeight());
    }
}
