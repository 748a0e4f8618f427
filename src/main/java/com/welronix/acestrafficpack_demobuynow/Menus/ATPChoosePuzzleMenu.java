/*
 * Builds the grid of puzzle buttons for one pack and starts the puzzle the player picks. The
 * constructor walks the packs in order and adds up the puzzle counts of earlier packs, so each
 * button's tag is that puzzle's zero-based number across all packs. Only the chosen pack gets a
 * header icon and buttons. Each button's listener calls button_clicked, which subclasses override.
 * The default version sets the current puzzle from the tag, then pushes either the one-time
 * tutorial or the game scene.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.GameScene;
import com.welronix.acestrafficpack_demobuynow.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.Statistics;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.TutorialScene;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.Texture2D;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;

public class ATPChoosePuzzleMenu extends ATPMenuGrey {

	public ATPChoosePuzzleMenu(MenuView parent, final int whichPuzzlePack) {
		super(parent, TrafficPackApplication.getTextString("Choose Puzzle", "CHOOSE_PUZZLE_TITLE_STR")); //$NON-NLS-1$ //$NON-NLS-2$
		setExtraSpace(true);
        // Works on a copy of the margins with the right inset set to 32. The same copy is used
        // below to work out the width left for buttons.
        Insets m = Insets.clone(getMargins());
        m.setRight(32);
        setMargins(m);
            
		PuzzlePack pack = null;
		int puzzleNumber = 0;
		int x = 0;
		int y = 0;
        int availableWidth = parent.getWidth() - m.getRight() - m.getLeft();
        int buttonCount = 0;
		
		Texture2D texture = Texture2D.createTextureFromFile("red_bulb.png");
		
		// Row width is counted in widths of the red_bulb.png texture. The wrap test below uses
		// this count.
		int buttonsPerRow = availableWidth/texture.getWidth();
		
		for (int i = 0; i < PuzzlePack.numberOfPuzzlePacks(); i++) {
			pack = PuzzlePack.packAtIndex(i);
			if (i == whichPuzzlePack) {
				String iconName;
				// The icon follows the pack index: 0 is novice through 4 allstar, and any other
				// index gets ace.
				if (i == 0) {
					iconName = "novice_large.png";
				} else if (i == 1) {
					iconName = "amateur_large.png";
				} else if (i == 2) {
					iconName = "rookie_large.png";
				} else if (i == 3) {
					iconName = "pro_large.png";
				} else if (i == 4) {
					iconName = "allstar_large.png";
				} else {
					iconName = "ace_large.png";
				}
                Sprite sprite = new Sprite(iconName);
                
				// header item with name as title
				addMenuItem(sprite, getDefaultActionGenerator(), true, false, 0);
				// Buttons start just below the header sprite, lined up with its left edge.
				y = sprite.getY() + sprite.getHeight();
                x = sprite.getX();
				
				// puzzle items
				for (int j=0; j < pack.numberOfPuzzles(); j++) {
				   // In demo mode, a puzzle that can't be played gets no button but still advances
				   // puzzleNumber. This keeps later tags equal to full puzzle numbers.
				   if (TrafficPackApplication.getTrafficPackApplication().demoMode && !TrafficPackApplication.canPlayPuzzleInDemoMode(puzzleNumber))
                   {
                        puzzleNumber++;
                    }
                    else
                    {
                        Button newButton;
                        // Statistics use one-based numbers, and a puzzle counts as complete once a
                        // minimum move count above zero is recorded. Example: if packs 0 and 1
                        // hold 80 puzzles each, the first button of pack 2 has tag 160 and reads
                        // the statistics for puzzle 161.
                        Statistics stats = Statistics.statisticsForPuzzleNumber(puzzleNumber + 1);
                        if (stats.getMinimumMoves() > 0) {
                            newButton = new Button("puzzle.Complete", true);
                        } else {
                            newButton = new Button("puzzle.Incomplete", true);
                        }
                        newButton.setAlterImageOnDisabled(false);
                        newButton.sizeToFit();
                        // The tag carries the zero-based full puzzle number through to
                        // button_clicked.
                        newButton.tag = puzzleNumber;
                        newButton.setPosition(x, y);
                        newButton.addListener(new Button.Listener() {
                            @Override
                            public void buttonClicked(Button button) {
                                button_clicked(button);
                            }
                        });
                        String title =  "";
                        // In demo mode, labels number only the playable puzzles, through
                        // demoNumberForFullNumber. In full mode, labels give the position within
                        // the pack, starting at 1.
                        if (TrafficPackApplication.getTrafficPackApplication().demoMode)
                        {
                            title = "" + (TrafficPackApplication.demoNumberForFullNumber(puzzleNumber) + 1);
                        }
                        else
                        {
                            title = "" + (j + 1);
                        }
                        
                        newButton.setTitle(title);
                        puzzleNumber++;
                        
                        // Only buttons that were added are counted, so skipped demo puzzles leave
                        // no gaps in a row.
                        buttonCount++;
                        
                        addMenuItem(newButton, getDefaultActionGenerator(), false, false, 0);
                        
                        x += newButton.getWidth();
                        // Wraps after every buttonsPerRow buttons. With 9 per row, the 10th
                        // button starts the second row at the sprite's x.
                        if (buttonCount%buttonsPerRow == 0)
                        {
                            x = sprite.getX();
                            y += newButton.getHeight();
                        }
                    }
				}
				// Stops after the chosen pack. Earlier packs only added their puzzle counts in the
				// else branch.
				break;
			} else {
				puzzleNumber += pack.numberOfPuzzles();
			}
		}
	}
	
	public void button_clicked(Button button) {
		// The tag is the zero-based full puzzle number set when the grid was built.
		PuzzlePack.setCurrentPuzzle(button.tag);
		// show the tutorial the first time a puzzle is chosen
        
        TrafficPackApplication atp = TrafficPackApplication.getTrafficPackApplication();
		boolean didShowTutorial = Preferences.getSharedPreferences().getBoolean("didShowTutorial");
		// The flag is saved before the scene is pushed, so the tutorial appears only on the first
		// choice. That tutorial runs with the loaded game and with repeats turned off.
		if (!didShowTutorial) {
			Preferences.getSharedPreferences().set("didShowTutorial", true);
			TutorialScene ts = new TutorialScene(atp.loadedGame);
			ts.repeats = false;
			Director.pushScene(ts);
			ts.startAnimations();
			popToMainMenu();
		} else {
			// Both branches pop back to the main menu after pushing their scene.
			GameScene gs = atp.getGameScene();
			gs.prepareToShow(false, atp.loadedGame);
			Director.pushScene(gs);
			gs.game.resume();
			popToMainMenu();
		}
	}
}
