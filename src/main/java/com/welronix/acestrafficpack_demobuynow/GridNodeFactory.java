/*
 * Builds the pieces of a board, picking sprite names by the shape of each grid rectangle from
 * protected name fields that subclasses reassign in their constructors. It also reports the
 * background image, which has an ad variant, whether the exit has a stoplight, and the board type.
 * Each create method sets the id and then calls configureFromRectangle. The car builders then call
 * enableMovements, which needs the start cell and direction that configure sets; exit and
 * immovable nodes get no controller and stay fixed.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.util.Rect;

public class GridNodeFactory {
	
	public static enum Type {
		GRID,
		GRAVEL,
		PARKING_LOT;
	}

	/**
	 * Allows for different background image names in the subclasses e.g. gravel background
	 * @return String image name for the background.
	 */
	public String backgroundImageName() {
		// The ad variant is used only when ads are shown and the device is not a large tablet.
		if (TrafficPackApplication.getTrafficPackApplication().shouldShowAds() && !TrafficPackApplication.isLargeTablet())
			return "background_intersection_ad.ctx";
		else
			return "background_intersection.ctx";
	}
	
	/**
	 * Does the board have an exit stoplight
	 * @return boolean true if board has an exit stoplight
	 */
	public boolean hasStoplight() {
		return true;
	}
	
	/**
	 * Returns the enum type of this board
	 */
	public Type getType() {
		return Type.GRID;
	}

	protected String playerCarHorizontal = "main_horiz.ctx";
	protected String playerCarVertical = "main_vert.ctx";
	protected String carHorizontal2 = "horiz_2_car.ctx";
	protected String carHorizontal3 = "horiz_3_car.ctx";
	protected String carVertical2 = "vert_2_car.ctx";
	protected String carVertical3 = "vert_3_car.ctx";
	protected String exitHorizontal = "exit_stoplight_horiz.ctx";
	protected String exitVertical = "exit_stoplight_vert.ctx";
	/**
	 * A null name means the node is built without a sprite.
	 */
	protected String immovable = null;
	protected String doubleImmovable = null;
	
	public GridNode createExitNode(Rect gridRect, int id, Board board) {
		String imageName;
		// A width of 2 means horizontal; any other width gives the vertical image.
		if (gridRect.getWidth() == 2)
			imageName = exitHorizontal;
		else
			imageName = exitVertical;
		GridNode exit = new ExitNode(board, imageName);
		exit.gridNodeId = id;
		exit.configureFromRectangle(gridRect);
		return exit;
	}
	
	public GridNode createPlayerCarNode(Rect gridRect, int id, Board board) {
		String imageName;
		if (gridRect.getWidth() == 2) 
			imageName = playerCarHorizontal;
		else
			imageName = playerCarVertical;
		CarNode car = new CarNode(board, imageName);
		car.gridNodeId = id;
		// Only the player car has its type set here; createCarNode leaves gridNodeType as the
		// CarNode sets it.
		car.gridNodeType = GridNode.PLAYER_CAR;
		car.configureFromRectangle(gridRect);
		car.enableMovements();
		return car;
	}
	
	public GridNode createCarNode(Rect gridRect, int id, Board board) {
		// Width is checked before height, so 3×1 gives the horizontal triple image. A shape
		// matching no branch, such as 1×1, leaves the name null.
		String imageName = null;
		if (gridRect.getWidth() == 3)
			imageName = carHorizontal3;
		else if (gridRect.getWidth() == 2)
			imageName = carHorizontal2;
		else if (gridRect.getHeight() == 3)
			imageName = carVertical3;
		else if (gridRect.getHeight() == 2)
			imageName = carVertical2;
		
		CarNode car = new CarNode(board, imageName);
		car.gridNodeId = id;
		car.configureFromRectangle(gridRect);
		car.enableMovements();
		return car;
	}
	
	public GridNode createImmovableNode(Rect gridRect, int id, Board board) {
		String imageName = immovable;
		// A two-cell immovable shows the double image where a subclass sets one.
		if (doubleImmovable != null && gridRect.getWidth() * gridRect.getHeight() == 2)
			imageName = doubleImmovable;
		ImmovableNode imm = new ImmovableNode(board, imageName);
		imm.gridNodeId = id;
		imm.configureFromRectangle(gridRect);
		return imm;
	}
}
