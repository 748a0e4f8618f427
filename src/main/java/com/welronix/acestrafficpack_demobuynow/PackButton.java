package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.ui.View;
import com.welronix.ui.node.Sprite;

/**
 * A Pack Button in the pack select screen
 */
class PackButton extends ScaleButton {
	private static final String LOCKED_LAYOUT_KEY = "pack select.locked";
	private static final String UNLOCKED_LAYOUT_KEY = "pack select.unlocked";

	private PuzzlePack pack;
	private Sprite packImage;

	public PackButton(PuzzlePack aPack) {
		// The background layout is fixed by lock state at construction. That is why refresh
		// replaces the whole button instead of restyling it.
		super(aPack.isUnlocked() ? UNLOCKED_LAYOUT_KEY : LOCKED_LAYOUT_KEY);

		this.pack = aPack;
		
		setAlterImageOnDisabled(false);
		configureState();
	}

	/**
	 * Gets the description for the star text in the pack
	 * 
	 * @return The description line for the pack
	 */
	private String getStarDescription() {
		if (isPackUnlocked()) {
			return "* "
					+ String.valueOf(pack.getStatistics().getStarCount())
					+ "/"
					+ String.valueOf(pack.getStatistics()
							.getMaximumStarCount());
		} else {
			return "* " + String.valueOf(pack.getRequiredStarCount());
		}

	}

	/**
	 * Determines if the pack this button represents is unlocked (ie you have
	 * enough stars to play it)
	 * 
	 * @return true if the pack is unlocked
	 */
	private boolean isPackUnlocked() {
		return this.pack.isUnlocked();
	}

	/**
	 * Sets up the button, showing the puzzlepack image (if unlocked) and
	 * setting the text on the button to the number of stars (total/max if
	 * unlocked, total required if locked)
	 */
	private void configureState() {
		if (isPackUnlocked()) {
			packImage = new Sprite(pack.getPackImageName());
			// The pack image is centred horizontally at the top of the button.
			packImage.setPosition((getWidth() - packImage.getWidth()) / 2, 0);
			addChild(packImage);

			setInteractionEnabled(true);
		} else {
			setInteractionEnabled(false);
		}
		setTitle(getStarDescription());
	}

	/**
	 * This method will refresh the pack select button - if its locked status
	 * changes we need to change its background image, so we swap this button
	 * with another which has the correct background image.
	 * 
	 * @param packScreen
	 *            The PackSelectScreen containing this PackButton
	 */
	protected void refresh(PackSelectScreen packScreen) {

		boolean needNewButton = false;

		// check if we need a new button
		if (isPackUnlocked() && packImage == null) {
			// The pack is unlocked, but we still have the locked image - make a
			// new one to get the proper background image
			needNewButton = true;
		} else if (!isPackUnlocked() && packImage != null) {
			// The pack is locked, but we still have an unlocked image - make a
			// new one to get the proper background image
			needNewButton = true;
		}

		if (needNewButton) {
			PackButton button = new PackButton(this.pack);
			// The tag is copied because the screen maps tag to pack index for clicks and for
			// setButton.
			button.tag = this.tag;

			button.addListener(packScreen);

			// Position / add the new button on the screen
			button.setAnchorPoint(0.5f, 0.5f);
			// This takes the old button's position so the swap is not visible.
			button.setPosition(this.getPosition());
			((View) this.getParentNode()).addChild(button);

			// get rid of the old button, and make the screen know about the new
			// button (in case we do this again before dismissing the packscreen)
			this.removeFromParent();
			// Keeps the screen's array pointing at the live button, so later refresh calls reach
			// it.
			packScreen.setButton(button, tag);

		} else {
			// We can use the existing button - just update the description
			// label with how many stars have been found for this pack thus far
			setTitle(getStarDescription());
		}
	}
}
