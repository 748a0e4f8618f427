/*
 * Builds a full-screen promotional scene with a background image, one continue-style button and,
 * only when the application has a buy-now URL, a buy-now button. The constructor flag sets the
 * role of the first button. When true, it reads Exit and pops the scene at once. When false, it
 * reads Continue and pops the scene after a short delay through play_clicked. The buy-now button
 * hands off to the application's gotoBuyNow.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Rect;

public class DemoScreen extends Scene {
	public DemoScreen(boolean atExitPause){
		Sprite bg = new Sprite("atp_buynow.png");
		// Crops a background wider than the screen so it stays centred horizontally. With a
		// 1024-wide image on an 800-wide screen, dif is 112, so the shown rect starts at x 112 and
		// spans 800 by the screen height.
		if(Director.screenSize.width < bg.getWidth()){
			int dif = ( bg.getWidth() - Director.screenSize.width) / 2;
			bg.setImageRect(new Rect.Int(dif, 0, Director.screenSize.width, Director.screenSize.height));
		}
		
		addChild(bg);
		if (atExitPause){
			Button playNow = new Button("", "buynow.Buttons.continue");;
			playNow.sizeToFit();
			playNow.setPosition(Layout.getDefaultProperties().getChildDictionary("buynow.Buttons.continue", true).getPoint("position"));
			playNow.setTitle(TrafficPackApplication.getTextString("Exit", "EXIT_STR"));
			playNow.addListener(new Button.Listener() {
				public void buttonClicked(Button button) {
					Director.popScene();
				}
			});
			addChild(playNow);
		}else{
			Button playNow = new Button("", "buynow.Buttons.continue");;
			playNow.sizeToFit();
			playNow.setPosition(Layout.getDefaultProperties().getChildDictionary("buynow.Buttons.continue", true).getPoint("position"));
			playNow.setTitle(TrafficPackApplication.getTextString("Continue", "CONTINUE_STR"));
			playNow.addListener(new Button.Listener() {
				public void buttonClicked(Button button) {
					play_clicked();
				}
			});
			addChild(playNow);
			
		}
		if (TrafficPackApplication.getTrafficPackApplication().buyNowURL != null){
			Button buyNow = new Button("", "buynow.Buttons.buynow");;
			buyNow.sizeToFit();
			buyNow.setPosition(Layout.getDefaultProperties().getChildDictionary("buynow.Buttons.buynow", true).getPoint("position"));
			buyNow.setTitle(TrafficPackApplication.getTextString("Buy Now", "BUYNOW_LIST_BUTTON_STR"));
			buyNow.addListener(new Button.Listener() {
				public void buttonClicked(Button button) {
					buynow_clicked();
				}
			});
			addChild(buyNow);
		}
	}
	
	public void play_clicked(){
		// Runs the pop as a 0.1 second wait followed by the callback, so the scene closes shortly
		// after the click instead of during it.
		addAction(new SequenceAction(new WaitAction(.1f), new CallFunctionAction(new Runnable() {
			public void run() {
				Director.popScene();
			}
		})));
		
	}
	
	public void buynow_clicked(){
		// The URL is checked again because this public method can be called without passing
		// through the constructor's guard.
		if (TrafficPackApplication.getTrafficPackApplication().buyNowURL != null){
			TrafficPackApplication.getTrafficPackApplication().gotoBuyNow();
		}
	}
	
	
	
	

}
