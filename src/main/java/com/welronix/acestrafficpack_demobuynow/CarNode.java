/*
 * A grid node whose type is set to CAR; with no arguments it passes a null board and image.
 */
package com.welronix.acestrafficpack_demobuynow;

public class CarNode extends GridNode {
	public CarNode() {
		this(null, null);
	}

	public CarNode(Board grid, String imageName) {
		super(grid, imageName);
		gridNodeType = CAR;
	}

}
