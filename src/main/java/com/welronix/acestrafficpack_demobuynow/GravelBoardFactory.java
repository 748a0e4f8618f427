package com.welronix.acestrafficpack_demobuynow;

public class GravelBoardFactory extends GridNodeFactory {

	/*
	 * Gravel board doesn't have the exit stoplight
	 */
	@Override
	public boolean hasStoplight() {
		return false;
	}
	
	@Override
	public com.welronix.acestrafficpack_demobuynow.GridNodeFactory.Type getType() {
		return Type.GRAVEL;
	}

	@Override
	public String backgroundImageName() {
		// Use the ad variant only when ads are on and the device is not a large tablet, the same
		// rule as the base factory.
		if (TrafficPackApplication.getTrafficPackApplication().shouldShowAds() && !TrafficPackApplication.isLargeTablet())
			return "background_gravel_ad.ctx";
		return "background_gravel.ctx";
	}
	
	/**
	 * Only the exit and double-immovable images change; immovable stays null, so single-cell
	 * immovable nodes get no sprite.
	 */
	public GravelBoardFactory() {
		exitHorizontal = "exit_gravel_horiz.ctx";
		exitVertical = "exit_gravel_vert.ctx";
		doubleImmovable = "gravel_double_immovable.ctx";
	}
}
