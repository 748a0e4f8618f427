/*
 * A layout-built popup that slides in from above the scene over a dimming view and slides back
 * out. showView adds a reusable dark view and then itself to the scene. It fades the dark view to
 * half-transparent black, drops the popup along an overshooting path and hides a GameScene's
 * banner ad. hideView reverses this; its completion clears focus, resets the hiding flag and shows
 * the banner again. The hiding flag makes repeated hides return early and makes isShowing false
 * during the exit animation.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.system.Sound;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.node.Label;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

public class PopupScreen extends LayoutView {
	private boolean hiding;
	private View darkView;
	
	public PopupScreen(String layout) {
		super(layout);
		
		setFocusable(true);
		
		addButtonListener("close", new Button.Listener() {
			@Override
			public void buttonClicked(Button button) {
				hideView(true);
				Sound.getSoundNamed("click.ogg").play();
			}
		}, 0);
		
		getView("close").setAnchorPoint(0.5f, 0.5f);
	}

	public void showView(Scene scene) {
		// Acts only when not attached, so calling it while already shown does nothing.
		if (getSuperView() == null) {
			// The dark view is created once, sized to the scene at the first show, and reused
			// afterwards.
			if (darkView == null) {
				darkView = new View();
				darkView.setSize(scene.getSize());
			}
			
			setInteractionEnabled(true);
			// Starts horizontally centred, one scene height above the origin, before the drop.
			setPosition((scene.getWidth() - getWidth()) / 2, -scene.getHeight());
			darkView.setBackgroundColor(RGBAColor.getClearColor());
			// Clears actions left from an earlier show or hide before new ones are queued.
			removeAllActions();
			darkView.removeAllActions();
			
			scene.addChild(darkView);
			scene.addChild(this);
			
			darkView.addAction(new BackgroundColorAction(0.25f, darkView, RGBAColor.getClearColor(), new RGBAColor(0, 0, 0, 0.5f)));
			
			float x = (scene.getWidth() - getWidth()) / 2;
			// getTopOffset is zero or negative, so subtracting it widens the centred height to
			// include children above the origin.
			float y = (scene.getHeightf() - getHeight() - getTopOffset()) / 2;
			float yUp = getHeight() * 0.75f;
			// Path: offscreen, then y + 0.75·height, then y - 0.375·height, then y; for a 200-high
			// popup that is y+150, y-75, y.
			float arr[][] = {
					{x, x, x, x},
					{-scene.getHeight(), y + yUp, y - yUp / 2, y}
			};
			
			// The move waits 0.2 s, overlapping the 0.25 s dark fade, then eases out over 0.3 s.
			addAction(new SequenceAction(new WaitAction(0.2f), DistortTimeAction.easeOut(new MoveAction(0.3f, this, arr, false, false))));
			
			scene.setFocusedView(this);
			if (scene instanceof GameScene) {
				GameScene gameScene = (GameScene) scene;
				if (gameScene.bannerAd != null) {
					gameScene.bannerAd.setViewOnScreen(false);
				}
			}
		}
	}
	
	/**
	 * Returns a negative number if any of the children of this view reside above this views 0,0 coordinate.
	 */
	protected int getTopOffset() {
		int count = getNumberOfChildren();
		Rect.Int rect = new Rect.Int();
		// Starting at 0 means the result is never positive; if every child is at or below the
		// origin it returns 0.
		int offset = 0;
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			view.getRect(rect);
			if(rect.y < offset) {
				offset = rect.y;
			}
		}
		return offset;
	}

	public boolean isShowing() {
		// Still attached during the hide animation, yet reported as not showing.
		return !hiding && getSuperView() != null;
	}
	
	public void hideView(boolean animate) {
		// Guards against a second hide during the animation and against hiding a popup that is not
		// on screen.
		if (hiding || getSuperView() == null) {
			return;
		}
		hiding = true;
		
		// Captured while still attached so the completion can reach the scene after removal.
		final Scene scene = getScene();
		Runnable completionFunction = new Runnable() {
			@Override
			public void run() {
				if (scene != null) {
					scene.setFocusedView(null);
				}
				hiding = false;
				if (scene instanceof GameScene) {
					GameScene gameScene = (GameScene) scene;
					if (gameScene.bannerAd != null) {
						gameScene.bannerAd.setViewOnScreen(true);
					}
				}
			}
		};
		if (animate) {
			// The popup moves to y = -1.25·height at its current x while the dark view fades. The
			// completion sits on the dark view's sequence, so it runs after the fade and that
			// view's removal.
			addAction(new SequenceAction(new MoveAction(0.25f, this, new Point.Int(getX(), (int) (-getHeight() * 1.25f))),
					new CommonAction.RemoveFromParentAction(this)));
			darkView.addAction(new SequenceAction(new BackgroundColorAction(0.25f, darkView, darkView.getBackgroundColor(), RGBAColor.getClearColor()),
					new CommonAction.RemoveFromParentAction(darkView), new CallFunctionAction(completionFunction)));
		} else {
			// Without animation both views leave at once and the completion runs synchronously.
			removeFromParent();
			darkView.removeFromParent();
			completionFunction.run();
		}
	}
	
	@Override
	public boolean escapePressed(KeyEvent key) {
		// Escape always closes with animation and is always reported as handled.
		hideView(true);
		return true;
	}
	
	protected static void positionLeaf(PopupScreen popup) {
		View leafView = popup.getView("leaf");
			
		Point p = leafView.getPosition();
		// Moves the "leaf" view by the layout's leafOffset point.
		Point leafOffset = popup.getLayoutDictionary().getPoint("leafOffset");
		p.offset(leafOffset);
			
		leafView.setPosition(p);
	}
	
	protected static void updateLeafTotal(PopupScreen popup) {
		Label achievementStars = (Label) popup.getView("star total");
		// Shows "* " followed by the overall star count, e.g. "* 42".
		achievementStars.setText("* " + String.valueOf(Statistics.getOverall().getStarCount()));
	}
}
