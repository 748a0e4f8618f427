/*
 * A labelled on/off switch: label, on image, switch sprite and off image sit in a row, and only
 * the switch sprite reacts to taps and horizontal drags. touchDown starts tracking and shows the
 * focus image. touchMove turns a drag across the sprite's centre into a value change, and touchUp
 * toggles the value only when no drag changed it. Every change goes through setValueSelected,
 * which writes the bound preference key, runs the listener and swaps the images.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Size;

public class Switch extends View {

	
	public static final Point NULL_POINT = Point.makePoint(-1, -1);
	Sprite onImage;
	Sprite offImage;
	Sprite switchImage;
	Label label;
	Runnable action = null;
	boolean valueSelected = false;
	Point startPosition = NULL_POINT;
	/**
	 * Set when a drag already changed the value in this touch, so touchUp does not toggle it a
	 * second time.
	 */
	boolean didSwitch = false;
	boolean isActive = false;
	String bindKey;
	
	public Switch(){
		super();
		label = new Label(" ","settings.Label");
		label.sizeToFit();
		this.addChild(label);
		onImage = new Sprite("on_image.png");
		this.addChild(onImage);
		offImage = new Sprite("off_glow.png");
		this.addChild(offImage);
		
		switchImage = new Sprite("switch_off.png");
		this.addChild(switchImage);
		
		sizeToFit();
		
	}
	
	public void refreshSwitchImage(){
		// For example, selected while touched gives switch_on_focus.png.
		String imageToPick = (valueSelected? "switch_on" : "switch_off")  + (isActive? "_focus" : "") + ".png";
		
		switchImage.setImageName(imageToPick);
	}
	
	@Override
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent touchEvent) {
		if(isWithinSwitchImage(touch.getLocationInViewCopy(switchImage))){
			isActive = true;
			refreshSwitchImage();
			didSwitch = false;
			startPosition = touch.getLocationInViewCopy(switchImage);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean touchMove(TouchEvent.Touch touch, TouchEvent touchEvent) {
		if(isWithinSwitchImage(touch.getLocationInViewCopy(switchImage))){
			if(!isActive){
				isActive = true;
				refreshSwitchImage();
			}
			checkForFlick(touch.getLocationInViewCopy(switchImage));
			
		}else if( isActive ){
			isActive = false;
			refreshSwitchImage();
		}
		return isWithinSwitchImage(touch.getLocationInViewCopy(switchImage));
	}
	
	@Override
	public boolean touchUp(TouchEvent.Touch touch, TouchEvent touchEvent) {
		boolean isWithin = isWithinSwitchImage(touch.getLocationInViewCopy(switchImage)) ;
		if( isWithin ){
			startPosition = NULL_POINT;
			if(!didSwitch){
				isActive = false;
				// isActive is cleared first so the refresh inside setValueSelected picks the
				// unfocused image; the swap always changes the value, so that refresh always runs.
				swapSelection();
			}else if (isActive){
				isActive = false;
				refreshSwitchImage();
			}
		}else if(isActive ){
			isActive = false;
			refreshSwitchImage();
		}
		startPosition = NULL_POINT;
		return isWithin;
	}
	
	@Override
	public boolean touchCancel(TouchEvent.Touch touch, TouchEvent touchEvent) {
		if(isActive){
			isActive = false;
			refreshSwitchImage();
			return true;
		}
		return false;
	}
	
	/**
	 * The point is in switchImage coordinates with 40 pixels of slop around it: a 100 by 50 image
	 * accepts x from -40 to 140 and y from -40 to 90.
	 */
	public boolean isWithinSwitchImage(Point point){
		
		Size mySize = switchImage.getSize();
		int slop = 40;
		
		if( point.getX() >= -slop  && point.getY() >= -slop && point.getX() <= mySize.getWidth() + slop && point.getY() <= mySize.getHeight() + slop ) {
			return true;
		}
		return false;
	}
	
	public void checkForFlick(Point location){
		if(!startPosition.equals(NULL_POINT)){
			// With a 100-wide image the centre is 50. A drag from x 70 to 30 selects, and because
			// startPosition then becomes 30, dragging back past 50 deselects again.
			int imageCenterPositionX = switchImage.getWidth()/2;
			if( ( startPosition.getX() > imageCenterPositionX) && ( location.getX() < imageCenterPositionX ) ){
				setValueSelected(true);
				didSwitch = true;
				startPosition = location;
				
			}else if( (startPosition.getX() < imageCenterPositionX) && (location.getX() > imageCenterPositionX  ) ){ 
				setValueSelected(false);
				didSwitch = true;
				startPosition = location;
			}
		}
	}
	
	public void configureLayout(){
		// verticalCenter holds the full height, and each child is centred vertically by
		// (verticalCenter - childHeight) / 2.
		int verticalCenter = getHeight();
		double horizontalDistanceBetweenTextAndNameTag = 20; // in terms of percent of the on image width
		int currentX = 0;
		int currentY =  (verticalCenter - label.getHeight())/2;
		label.setPosition(currentX, currentY);
		currentX+=label.getWidth();
		// The gap after the label is 20 percent of the on image's width, so a 60-wide image gives
		// 12 pixels.
		currentX+= (int) ( onImage.getWidth() * horizontalDistanceBetweenTextAndNameTag/ 100.0);
		currentY = (verticalCenter - onImage.getHeight())/2;
		onImage.setPosition(currentX,currentY);
		currentX += onImage.getWidth();

		currentY = ( verticalCenter - switchImage.getHeight())/2;
		switchImage.setPosition(currentX, currentY);
		currentX += switchImage.getWidth();
		currentY = ( verticalCenter - offImage.getHeight())/2;

		offImage.setPosition(currentX, currentY);

		sizeToFit();
	}
	
	public void selectOn(){
		setValueSelected(true);
	}

	public void selectOff(){
		setValueSelected(false);
	}

	public void swapSelection(){
		setValueSelected(!valueSelected);
	}
	
	public void setValueSelected(boolean selected){
		boolean prevValue = valueSelected;
		valueSelected = selected;

		// Preferences, the listener and the images change only when the value really changes.
		if(bindKey != null && selected != prevValue)
			Preferences.getSharedPreferences().set(bindKey, selected);
		
		if(prevValue != selected){
			if(action != null)
				action.run();
			
			onImage.setImageName(selected? "on_glow.png" : "on_image.png");
			offImage.setImageName(!selected? "off_glow.png" : "off_image.png");
			refreshSwitchImage();
		}
	}
	
	public boolean valueSelected(){	
		return valueSelected;
	}
	public void setText(String text){
		label.setText(text+": ");
		label.sizeToFit();
		configureLayout();
	}
	
	public String getText(){
		return label.getText();
	}
	
	public void setSwitchListener(Runnable r){
		action = r;
	}
	
	public void bindToUserDefaultKey(String key){
		// The stored value is applied before bindKey is set, so loading it does not write back to
		// the key, though the listener still runs if the value changes.
		boolean valueSelected = Preferences.getSharedPreferences().getBoolean(key);
		setValueSelected(valueSelected);
		if(bindKey != null)
			bindKey = null;
		bindKey = new String(key);
	}
}
