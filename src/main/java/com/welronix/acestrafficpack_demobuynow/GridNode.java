/*
 * A board piece covering a rectangle of grid cells that the player can drag along one axis.
 * enableMovements attaches a ScrollController with six pages whose index runs opposite to the grid
 * coordinate (page = 5 − cell). The controller reports positions through setScrollLocation into
 * validateLocation. That method proposes a new cell coverage, asks the Board what is allowed, and
 * either snaps back or commits the change to the board and moves the node. A static field lets
 * only one node take touches at a time, and listeners hear when a drag starts and when it has
 * settled. Construct with a Board, then call configureFromRectangle, then enableMovements.
 */
package com.welronix.acestrafficpack_demobuynow;

import android.util.FloatMath;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.control.ScrollController;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.ArrayList;

public class GridNode extends View implements PLSavable, ScrollController.Scrollable {

	/**
	 * Type codes are written as "gridnodetype" and checked on load.
	 */
	protected static final int PLAYER_CAR = 1;
	protected static final int CAR = 2;
	protected static final int EXIT = 3;
	protected static final int IMMOVABLE = 4;

	public interface Listener {
		public void gridNodeWillMove(GridNode node);
		public void gridNodeDidMove(GridNode node);
	}

	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	/**
	 * Shared by all nodes. It is set when a drag starts and cleared when that node's drag settles;
	 * while another node holds it, this node ignores touches.
	 */
	static GridNode movingGridNode = null;

	protected Sprite imagePicture;
	private static final byte NONE = 0;
	private static final byte HORIZONTAL = 1;
	private static final byte VERTICAL = 2;
	/**
	 * Chosen by configureFromRectangle; NONE (a 1×1 rectangle) means enableMovements creates no
	 * controller.
	 */
	private byte direction;

	private Point start;
	protected int gridNodeType;
	protected int gridNodeId;
	private Board board;
	/**
	 * Cells this node occupies on the board. It is kept in step with the board through
	 * updateNodeCoverage before the field is replaced.
	 */
	private Rect coverage;
	/**
	 * Set when a touch ends. update fires the end listeners only once the controller has snapped
	 * to a page, so listeners see the settled position.
	 */
	private boolean didFinishTouch;
	Rect touchDownCoverage;

	private ScrollController controller;

	public boolean isPlayerCar() {
		return gridNodeType == PLAYER_CAR;
	}

	public boolean isExit() {
		return gridNodeType == EXIT;
	}

	public boolean isHorizontal() {
		return direction == HORIZONTAL;
	}

	public boolean isVertical() {
		return direction == VERTICAL;
	}

	public boolean canExistWithOthers() {
		return false;
	}

	public Rect getCoverage() {
		return coverage;
	}

	/**
	 * Converts the controller's target page back to a cell; target page 2 gives x = 3.
	 */
	public Rect getTargetCoverage() {
		Rect targetCoverage = new Rect.Int(coverage);
		if (isHorizontal())
			targetCoverage.setX(5 - controller.getTargetPageX());
		else
			targetCoverage.setY(5 - controller.getTargetPageY());
		return targetCoverage;
	}

	/**
	 * Inverse of getTargetCoverage. A node with direction NONE ignores the call.
	 */
	public void setTargetGridLocation(Point p, boolean animated) {
		if (isHorizontal())
			controller.setTargetPageX(5 - p.getX(), animated);
		else if (isVertical())
			controller.setTargetPageY(5 - p.getY(), animated);
	}

	public boolean needsUpdates() {
		return true;
	}

	public void update(float dt) {
		super.update(dt);
		if (controller != null) {
			controller.update(dt);

			if (didFinishTouch) {
				// Only the axis the node moves on is checked for snapping.
				if ((isHorizontal() && controller.getSnapToPageX()) || (isVertical() && controller.getSnapToPageY())) {
					didFinishTouch = false;
					runEndListeners();
				}
			}
		}
	}

	/**
	 * Starting any action detaches the scroll controller and turns interaction off, so an animated
	 * node can no longer be dragged.
	 */
	public void addAction(Action a) {
		super.addAction(a);

		if (controller != null) {
			controller.removeScrollable(this);
			controller = null;
		}
		setInteractionEnabled(false);
	}

	public void setScrollLocation(float pageX, float pageY) {
		// The controller's pages run opposite to the grid coordinates,
		// so we have to flip the coordinates.
		validateLocation(5 - pageX, 5 - pageY);
	}

	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		if (movingGridNode == null || movingGridNode == this) {
			if (controller != null) {
				controller.touchEvent(touches, event);

				// A type-0 event starts a drag. If the previous release never reached a snap, its
				// end listeners fire first, so every will-move is matched by a did-move.
				if (event.getType() == 0) {
					if (didFinishTouch)
						runEndListeners();
					didFinishTouch = false;
					runStartListeners();
				}
				else if (event.getType() == 1 || event.getType() == 3) {
					didFinishTouch = true;
				}
			}
		}

		// Always returns false.
		return false;
	}

	/**
	 * Width is tested first, so any rectangle wider than one cell is horizontal. The pixel size is
	 * cells times the grid size; a 2×1 piece on an 80-pixel grid is 160×80. The board must already
	 * be set.
	 */
	public void configureFromRectangle(Rect grid) {
		// If the width and height are both one, the node has no direction to move in
		if (grid.getWidth() != 1)
			direction = HORIZONTAL;
		else if (grid.getHeight() != 1)
			direction = VERTICAL;
		else
			direction = NONE;

		start = grid.getPosition();

		int gridSize = board.getGridSize();
		setSize(grid.getWidth() * gridSize, grid.getHeight() * gridSize);
		calculateOffset(grid.getSize());
		coverage = new Rect.Int(grid);
		// Places the node at its start cell. The proposed coverage equals the current one here, so
		// the board is not consulted.
		validateLocation(start.getXf(), start.getYf());
	}

	public void enableMovements() {
		if (controller == null && direction != NONE) {
			controller = new ScrollController();
			controller.addScrollable(this);
			if (direction == HORIZONTAL) {
				controller.setAllowsHorizontalScrolling(true);
				controller.setPageCountX(6);
				controller.setPageWidth(board.getGridSize());
				// Six pages cover cells 0 to 5; a car starting at x = 1 is put on page 4 without
				// animation.
				controller.setTargetPageX(5 - start.getX(), false);
			}
			else {
				controller.setAllowsVerticalScrolling(true);
				controller.setPageCountY(6);
				controller.setPageHeight(board.getGridSize());
				controller.setTargetPageY(5 - start.getY(), false);
			}
		}
	}

	/**
	 * Centres the picture using its scaled size: a 160-wide node with a 100-wide picture at scale
	 * 1.2 gets x = 20.
	 */
	protected void calculateOffset(Size size) {
		if (imagePicture != null) {
			float availableWidth = getWidthf();
			float availableHeight = getHeightf();
			availableWidth -= imagePicture.getWidthf() * imagePicture.getScaleX();
			availableHeight -= imagePicture.getHeightf() * imagePicture.getScaleY();
			imagePicture.setPosition(Math.round(availableWidth * 0.5f), Math.round(availableHeight * 0.5f));
		}
	}

	/**
	 * pageX and pageY are already in grid units. Only the coordinate on the node's axis is used;
	 * the other stays at the start cell.
	 */
	protected void validateLocation(float pageX, float pageY) {
		float x, y;
		if (direction == HORIZONTAL) {
			x = pageX;
			y = start.getYf();
		}
		else if (direction == VERTICAL) {
			x = start.getXf();
			y = pageY;
		}
		else {
			x = start.getXf();
			y = start.getYf();
		}
		Point proposedNewPosition = new Point.Float(x * board.getGridSize(), y * board.getGridSize());

		Rect proposedCoverage = new Rect.Int(coverage);
		if (direction == HORIZONTAL) {
			// Values within 0.01 of a whole cell snap to it. Otherwise the cell is chosen by drag
			// direction: at 3.49 moving right it takes ceil 4, and moving left it takes floor 3.
			// This lets the node claim a cell as soon as it enters it.
			int roundedValue = (int)(pageX + 0.5f);
			if (Math.abs(pageX - roundedValue) < 0.01f) {
				proposedCoverage.setX(roundedValue);
			}
			// we can't just round the page X because the car might be at
			// 3.49 but if the new position is to the right of where it
			// previously was (meaning it's attempting to cover 4
			// spots) we want to "snap" it to that instead of leaving it at 3
			else if (proposedNewPosition.getXf() > getXf()) {
				proposedCoverage.setX((int)FloatMath.ceil(pageX));
			}
			else {
				proposedCoverage.setX((int)FloatMath.floor(pageX));
			}
		}
		else if (direction == VERTICAL) {
			int roundedValue = (int)(pageY + 0.5f);
			if (Math.abs(pageY - roundedValue) < 0.01f) {
				proposedCoverage.setY(roundedValue);
			}
			// see note above
			else if (proposedNewPosition.getYf() > getYf()) {
				proposedCoverage.setY((int)FloatMath.ceil(pageY));
			}
			else {
				proposedCoverage.setY((int)FloatMath.floor(pageY));
			}
		}

		if (!coverage.equals(proposedCoverage)) {
			Rect newCoverage = board.getActualCoverageForProposedCoverage(coverage, proposedCoverage, isHorizontal());
			// The board allowed less than was asked, for example because another piece blocks the
			// way. The controller is pushed back to the allowed page and the node is not moved
			// this time.
			if (!newCoverage.equals(proposedCoverage)) {
				if (isHorizontal())
					controller.setTargetPageX(5 - newCoverage.getX(), false);
				else
					controller.setTargetPageY(5 - newCoverage.getY(), false);
				return;
			}

			if (!coverage.equals(newCoverage)) {
				// Update coverage
				board.updateNodeCoverage(coverage, newCoverage);
				board.nodeCoverageDidChange(this);
				coverage = newCoverage;
			}

		}

		// The pixel position follows the finger even when the coverage stays within the same
		// cells.
		setPosition(proposedNewPosition);
	}

	public GridNode() {
	}

	/**
	 * A null name leaves the node without a sprite. The id stays −1 until the factory assigns one.
	 */
	public GridNode(Board parent, String name) {
		this.board = parent;
		if (name != null) {
			imagePicture = new Sprite(name);
			addChild(imagePicture);
		}
		if (imagePicture != null)
			imagePicture.setScale(TrafficPackApplication.getAdScale(2));

		gridNodeId = -1;
	}
	
	//PLSaver methods
	public void saveState(PLStateSaver saver) {
		saver.set("gridx", coverage.getX());
		saver.set("gridy", coverage.getY());
		saver.set("gridwidth", coverage.getWidth());
		saver.set("gridheight", coverage.getHeight());
		saver.set("gridnodeid", gridNodeId);
		saver.set("gridnodetype", gridNodeType);
	}


	/**
	 * Restores only type, coverage and id. An unknown type prints an error and is still kept as
	 * loaded.
	 */
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		int loadedType = loader.getInt("gridnodetype");
		switch (loadedType) {
		case PLAYER_CAR:
			gridNodeType = PLAYER_CAR;
			break;
		case CAR:
		case EXIT:
		case IMMOVABLE:
			gridNodeType = loadedType;
			break;
		default:
			System.err.println("ERROR: Should not have reached this point");
			gridNodeType = loadedType;
			break;
		}
		coverage = new Rect.Int(loader.getInt("gridx"), loader.getInt("gridy"), loader.getInt("gridwidth"), loader.getInt("gridheight"));
		gridNodeId = loader.getInt("gridnodeid");
	}
	
	public void addListener(Listener l) {
		listeners.add(l);
	}

	/**
	 * Claims the shared moving slot before notifying, so other nodes stop taking touches for the
	 * whole drag.
	 */
	private void runStartListeners() {
		movingGridNode = this;
		for (Listener l: listeners)
			l.gridNodeWillMove(this);
	}

	/**
	 * Only the node that holds the slot releases it and notifies, so a stray end from another node
	 * does nothing.
	 */
	private void runEndListeners() {
		if (movingGridNode == this) {
			movingGridNode = null;
			for (Listener l: listeners)
				l.gridNodeDidMove(this);
		}
	}
}
