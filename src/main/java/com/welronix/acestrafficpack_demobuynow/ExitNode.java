/*
 * A grid node of type EXIT whose picture is shifted by layout offsets before each location check.
 * The offsets depend on the exit's orientation and on whether ads are showing. It also reports
 * that it can share space with other nodes.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;

public class ExitNode extends GridNode {

	@Override
	protected void validateLocation(float previousX, float previousY) {
		// A coverage two cells wide is treated as the horizontal exit, which is shifted along x;
		// any other width is shifted along y.
		boolean landscape = getCoverage().getWidth() == 2;
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("gameScreen", true);
		if (landscape) {
			if (TrafficPackApplication.getTrafficPackApplication().shouldShowAds()) {
				imagePicture.setX(dict.getInt("exitHorizontalAdOffset"));				
			} else {
				imagePicture.setX(dict.getInt("exitHorizontalOffset"));				
			}
		} else {
			if (TrafficPackApplication.getTrafficPackApplication().shouldShowAds()) {
				// Aligns the picture's bottom with the node's bottom, then adds the layout offset.
				imagePicture.setY((getHeight() - imagePicture.getHeight()) + dict.getInt("exitVerticalAdOffset"));
			} else {
				imagePicture.setY((getHeight() - imagePicture.getHeight()) + dict.getInt("exitVerticalOffset"));
			}
		}
		super.validateLocation(previousX, previousY);
	}

	public ExitNode() {
		this(null, null);
	}

	public ExitNode(Board grid, String imageName) {
		super(grid, imageName);
		gridNodeType = EXIT;
	}

	@Override
	public boolean canExistWithOthers() {
		return true;
	}
}
