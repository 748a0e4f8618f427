package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Insets;
import com.welronix.util.Rect;

/**
 * The Screen responsible for pack selection. Uses unlocking logic
 */
public class PackSelectScreen extends PopupScreen implements Button.Listener {
	// static access
	private static PackSelectScreen screen;

	/**
	 * Field initializers run after super("pack select"), so the "content" view from that layout
	 * exists here.
	 */
	private ScrollView scrollView = (ScrollView) getView("content");
	private PackButton buttons[];
	private Listener runOnPackSelectedAction;
	boolean animating;

	/**
	 * Sets a listener to be notified for when a puzzle pack is selected
	 * 
	 * @param packListener
	 *            The listener to be notified
	 */
	public void setRunOnPackSelectedListener(Listener packListener) {
		this.runOnPackSelectedAction = packListener;
	}

	/**
	 * Static accessor to get the pack select screen
	 * 
	 * @return the existing (or created) pack select screen
	 */
	public static PackSelectScreen getPackSelectScreen() {
		// Created lazily on first request and reused afterwards.
		if (screen == null) {
			screen = new PackSelectScreen();
		}

		return screen;
	}

	/**
	 * Is the pack select screen showing
	 * 
	 * @return true if it is on screen, false otherwise
	 */
	public static boolean isPackSelectScreenVisible() {
		// This never creates the screen, so it is false before first use.
		return screen != null && screen.isShowing();
	}

	private PackSelectScreen() {
		super("pack select");

		// The clipping view will ensure we don't have to worry about contents
		// moving where they are not allowed.
		View clippingView = new View();
		// The outer clip view takes the scroll view's layout rect. The scroll view is then placed
		// at 0,0 inside the nested views.
		clippingView.setRect(scrollView.getRect());
		clippingView.setClippingEnabled(true);

		// Scroll view always starts at upper left corner
		scrollView.setPosition(0, 0);

		// Bounds defined by the layout for scroll content
		Rect scrollBounds = scrollView.getRect();
		// Missing insets default to zero on every side.
		Insets scrollInset = getLayoutDictionary().getInsets("contentInsets", 0, 0, 0, 0);
		scrollBounds.inset(scrollInset);

		// Clipping view bounds defined by layout for scroll content
		View mainClippingView = new View(scrollBounds);

		// assemble the views
		insertChild(clippingView, indexOfChild(scrollView));
		mainClippingView.addChild(scrollView);
		clippingView.addChild(mainClippingView);
		
		scrollView.setClickAreaPadding(0, 0, Director.screenSize.width, Director.screenSize.width);
		mainClippingView.setClickAreaPadding(0, 0, Director.screenSize.width, Director.screenSize.width);

		// One button and one scroll page per pack.
		buttons = new PackButton[PuzzlePack.getPuzzlePackCount()];
		int pageWidth = mainClippingView.getWidth();

		float totalWidth = 0;
		int totalHeight = 0;

		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new PackButton(PuzzlePack.getPuzzlePackAtIndex(i));
			buttons[i].tag = i;
			buttons[i].addListener(this);

			if (i == 0) {
				// Only the first button is offset, to centre it in its page. For example, with a
				// 400 page and a 200 button, the x values are 100, 500, 900, and totalWidth ends
				// at 1300 for three packs.
				totalWidth += (pageWidth - buttons[i].getWidth()) / 2;
				// The content height comes from the first button alone.
				totalHeight = buttons[i].getHeight();
			}

			buttons[i].setX(totalWidth);
			buttons[i].setAnchorPoint(.5f, .5f);
			scrollView.addChild(buttons[i]);

			totalWidth += pageWidth;
		}

		// we added buttons[0].getWidth() / 2 so that the right edge of the
		// right button wasn't at the right edge of the content right
		// it's height won't need to change though
		if (buttons.length > 0) {
			// Skipped when there are no packs, since buttons[0] would not exist.
			mainClippingView.setWidth(mainClippingView.getWidth() + buttons[0].getWidth() / 2 + scrollInset.getRight());
		}
		scrollView.setSize(totalWidth, totalHeight);
		scrollView.setPageCountX(buttons.length);
		scrollView.setPageWidth(pageWidth);
		scrollView.getScrollController().setTargetPageX(0, false);
		
		positionLeaf(this);
	}

	/**
	 * Update the number of stars in each button
	 */
	public void updateStarCounts() {
		updatePackButtons();
		updateStarTotal();
	}

	@Override
	public boolean escapePressed(KeyEvent e) {
		// Escape is swallowed while an animated hide is running.
		if (animating) {
			return true;
		} else {
			return super.escapePressed(e);
		}
	}

	/**
	 * Updates the star counts in the pack buttons This must be called if you
	 * know the star counts could have changed when this becomes active again
	 */
	private void updatePackButtons() {
		for (int i = 0; i < buttons.length; i++) {
			// refresh may replace buttons[i] through setButton. The index stays the same, so the
			// loop still covers every pack.
			buttons[i].refresh(this);
		}
	}

	/**
	 * Set a button at a given index. Should be used to set updated pack buttons
	 * 
	 * @param button
	 *            The button to set
	 * @param index
	 *            the index to set it at
	 */
	protected void setButton(PackButton button, int index) {
		buttons[index] = button;
	}

	/**
	 * Updates the star total in the background to the correct star amount for
	 * total stars gotten
	 */
	private void updateStarTotal() {
		updateLeafTotal(this);
	}

	/**
	 * method used to report a button being clicked
	 * 
	 * @param button
	 *            The button clicked
	 */
	@Override
	public void buttonClicked(Button button) {
		// Clicks are ignored during an animated hide. A listener must be set before any click
		// arrives.
		if (!animating)
			runOnPackSelectedAction.packSelected(PuzzlePack.getPuzzlePackAtIndex(button.tag));
	}

	@Override
	public void showView(Scene scene) {
		// Showing clears any animating state left from a previous animated hide.
		animating = false;
		updatePackButtons();
		updateStarTotal();
		super.showView(scene);
	}

	@Override
	public void hideView(boolean animated) {
		if (!animating) {
			// Only animated hides block clicks and escape. Only showView clears the flag again.
			animating = animated;
			Scene scene = getScene();
			Analytics.logSelectPack_Back();
			super.hideView(animated);

			// After leaving, the main scene gets its chance to offer the leaderboard prompt.
			if (scene != null && scene instanceof NewMainScene) {
				NewMainScene mainScene = (NewMainScene) scene;
				mainScene.showSubmitHighScoreMessage();
			}
		}
	}

	/**
	 * Method to do a delayed animation to the given pack
	 */
	public void scheduleAnimationToPack(PuzzlePack pack) {
		final int packIndex = pack.getPackIndex();

		// disable the scroll view until it is finished, then after a wait
		// scroll to the pack's page
		addAction(new SequenceAction(
			new CommonAction.ChangeEnabledAction(scrollView, false),
			new WaitAction(0.25f),
			new CallFunctionAction(new Runnable() {
				@Override
				public void run() {
					scrollView.getScrollController().setTargetPageX(packIndex, true);
				}
			}), new WaitAction(0.5f), new CommonAction.ChangeEnabledAction(scrollView, true))
		);
	}

	public interface Listener {
		/**
		 * invoked when a pack is selected
		 * 
		 * @param pack
		 *            The selected puzzle pack
		 */
		public void packSelected(PuzzlePack pack);
	}
}
