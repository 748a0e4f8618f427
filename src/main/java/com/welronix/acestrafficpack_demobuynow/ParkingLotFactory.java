/*
 * Supplies the grid node factory with parking-lot resources for exits and immovable pieces,
 * reports no stoplight and the PARKING_LOT type, and picks a background by ad state.
 */
package com.welronix.acestrafficpack_demobuynow;

/**
 * A GridNodeFactory which returns Nodes associated with parking lot
 * levels.
 */
public class ParkingLotFactory extends GridNodeFactory{
	
	public ParkingLotFactory(){
		exitHorizontal = "exit_parking_horiz.ctx";
		exitVertical = "exit_parking_vert.ctx";
		immovable = "parking_single_immovable.ctx";
	}
	
	@Override
	public boolean hasStoplight(){
		return false;
	}
	
	@Override
	public Type getType() {
		return Type.PARKING_LOT;
	}
	
	@Override
	public String backgroundImageName(){
		// The ad background is used only when ads are shown and the device is not a large tablet.
		return TrafficPackApplication.getTrafficPackApplication().shouldShowAds() && !TrafficPackApplication.isLargeTablet() ?
			"background_parkinglot_ad.ctx" : "background_parkinglot.ctx";
	}
}
