package com.welronix.ui.action;

import com.welronix.ui.interfaces.Movable;
import com.welronix.util.Point;

/**
 * Moves a node along a Bezier curve through the given points. Control points are given as
 * {xs, ys}. When the first point is not set, the curve starts where the node is when the action
 * starts; with isOffset, the points are relative to that start.
 */
public class MoveAction extends BezierAction {
	protected Movable node;

	/** The curve as given; the control points are rebuilt from it each time the action starts. */
	private final float[][] givenPoints;
	private final boolean isOffset, firstPointSet;

	/** Moves from the current position to point2. */
	public MoveAction(float duration, Movable m, Point point2) {
		this(duration, m, new float[][] { { 0, point2.getXf() }, { 0, point2.getYf() } }, false, false);
	}

	public MoveAction(float duration, Movable m, Point point1, Point point2) {
		this(duration, m, new float[][] { { point1.getXf(), point2.getXf() }, { point1.getYf(), point2.getYf() } },
				false, true);
	}

	public MoveAction(float duration, Movable m, Point point1, Point point2, Point point3) {
		this(duration, m, new float[][] { { point1.getXf(), point2.getXf(), point3.getXf() },
				{ point1.getYf(), point2.getYf(), point3.getYf() } }, false, true);
	}

	/** Moves from the current position through controlPoint2 to controlPoint3. */
	public MoveAction(float duration, Movable m, Point controlPoint2, Point controlPoint3, boolean isOffset) {
		this(duration, m, new float[][] { { 0, controlPoint2.getXf(), controlPoint3.getXf() },
				{ 0, controlPoint2.getYf(), controlPoint3.getYf() } }, isOffset, false);
	}

	/** Moves from the current position to controlPoint3, or by it with isOffset. */
	public MoveAction(float duration, Movable m, Point controlPoint3, boolean isOffset) {
		this(duration, m, new float[][] { { 0, controlPoint3.getXf() }, { 0, controlPoint3.getYf() } }, isOffset,
				false);
	}

	/**
	 * @param controlPoints {xs, ys}; without firstPointSet the first column is replaced by the
	 *            position the node has when the action starts
	 */
	public MoveAction(float duration, Movable m, float[][] controlPoints, boolean isOffset, boolean firstPointSet) {
		super(duration, new float[][] { controlPoints[0].clone(), controlPoints[1].clone() });
		node = m;
		givenPoints = controlPoints;
		this.isOffset = isOffset;
		this.firstPointSet = firstPointSet;
	}

	private MoveAction(MoveAction action) {
		super(action);
		node = action.node;
		givenPoints = action.givenPoints;
		isOffset = action.isOffset;
		firstPointSet = action.firstPointSet;
	}

	public Action deepCopy() {
		return new MoveAction(this);
	}

	protected void prepareForFirstUpdate() {
		Point start = node.getPosition();
		float[] from = { start.getXf(), start.getYf() };
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < givenPoints[i].length; j++) {
				controlPoints[i][j] = givenPoints[i][j] + (isOffset ? from[i] : 0);
			}
			if (!firstPointSet) {
				controlPoints[i][0] = from[i];
			}
		}
	}

	protected void update(float[] values) {
		node.setPosition(values[0], values[1]);
	}
}
