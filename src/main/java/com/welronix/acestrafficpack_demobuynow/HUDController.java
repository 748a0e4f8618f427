/*
 * Builds the in-game heads-up display from the "hud" layout and drives the level screen's buttons:
 * previous, next, undo, hint, reset, menu and the bank button. Button listeners registered in the
 * constructor route taps to the Board, which pauses, undoes, makes hint moves or loads puzzles,
 * and to Statistics, Analytics and the tutorial scenes. reloadInformation refreshes the level
 * label, best-move record, stars and difficulty needle from the Board's current pack and puzzle.
 * Tutorial code can lock the HUD down to one button with onlyEnableBankButton or
 * onlyEnableHintButton and undo that with reenableStandardButtons, which share the disabledButtons
 * list.
 */
package com.welronix.acestrafficpack_demobuynow;

import android.content.DialogInterface;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.acestrafficpack_demobuynow.tutorials.LevelOneTutorialScene;
import com.welronix.acestrafficpack_demobuynow.tutorials.LevelTwoTutorialScene;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.Sound;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.Vector;

public class HUDController extends LayoutView
{
    public static final float MIN_ANGLE = -85f;
    public static final float MAX_ANGLE = 85f;
    /**
     * Guarded by the synchronized enable/disable methods and checked again inside their
     * main-thread runnables, so only the most recent request takes effect.
     */
    private boolean hintsEnabled = true;
    private Board game;
    MoveCounter moveCounter;
    Label currentLevelLabel;
    Label bestMovesLabel;
    Button undoButton;
    Button hintButton;
    private View hintView;
    Button previousButton;
    Button nextButton;
    View difficultyNeedle;
    LevelStars recordStars;
    private Button bankButton;
    /**
     * Views that disableStandardButtons switched off; null whenever no such lock-down is active.
     */
    private ArrayList<View> disabledButtons;

    private Sprite hintButtonHighlight;
    /**
     * Every view the onlyEnable methods may lock; the hint entry is hintView, not hintButton.
     */
    private ArrayList<View> standardButtons;
    
    public HUDController(Board game)
    {
        super("hud");
        this.game = game;
        moveCounter =  (MoveCounter) getView("MoveCounter");
        currentLevelLabel = (Label) getView("level number");
        bestMovesLabel = (Label) getView("best number");
        undoButton = getButton("undo");

        hintButton = getButton("hint");
        // Wraps the hint button in a container of the same rect, with the button moved to the
        // container's origin. hintView can then be blocked for the cooldown or tutorials without
        // touching the button's own enabled state, which disableHints and enableHints control.
        hintView = new View(hintButton.getRect());
        hintButton.setPosition(0, 0);
        hintView.addChild(hintButton);
        addChild(hintView);

        previousButton = getButton("prev");
        nextButton = getButton("next");
        difficultyNeedle = getView("difficulty needle");
        MoneyDisplay moneyDisplay = (MoneyDisplay) getView("MoneyDisplay");
        bankButton = moneyDisplay.getButton("add coins");
        View recordStarsBackground = getView("record stars background");
        Insets recordInsets = getLayoutDictionary().getDictionary("record stars background", true).getInsets("contentInsets", 0, 0, 0, 0);
        recordStars = new LevelStars();
        // The rect is moved to the background's own origin so the stars are placed in its local
        // coordinates, then shrunk by the layout's contentInsets (zero when none are given).
        Rect starContentRect = recordStarsBackground.getRect();
        starContentRect.setPosition(0, 0);
        starContentRect.inset(recordInsets);
        // 34 is the anchor alignment used to place the stars inside the background's content area
        Point starOrigin = AnchorAlignment.align(recordStars.getSize(), starContentRect.getSize(), 34);
        starOrigin.offset(starContentRect.getPosition());
        recordStars.setPosition(starOrigin);
        recordStarsBackground.addChild(recordStars);
        
        addButtonListener("prev", new Button.Listener() {public void buttonClicked(Button which) {previousPuzzleButtonTapped();}}, 0);
        addButtonListener("next", new Button.Listener() {public void buttonClicked(Button which) {nextPuzzleButtonTapped();}}, 0);
        addButtonListener("hint", new Button.Listener() {public void buttonClicked(Button which) {hintButtonTapped();}}, 0);
        addButtonListener("undo", new Button.Listener() {public void buttonClicked(Button which) {undoButtonTapped();}}, 0);
        addButtonListener("reset", new Button.Listener() {public void buttonClicked(Button which) {resetButtonTapped();}}, 0);
        addButtonListener("menu", new Button.Listener() {public void buttonClicked(Button which) {menuButtonTapped();}}, 0);
        
        standardButtons = new ArrayList<View>();
        standardButtons.add(getButton("prev"));
        standardButtons.add(getButton("next"));
        standardButtons.add(getButton("undo"));
        standardButtons.add(getButton("reset"));
        standardButtons.add(getButton("menu"));
        standardButtons.add(bankButton);
        standardButtons.add(hintView);
        hintButton.setTitle(String.valueOf(TapjoyInterface.getTapjoyInterface().getHintCost()));
    }
    
    /**
     * Layout hook that builds the MoveCounter from the current Statistics game's move count,
     * starting at 0 when no game is in progress; every other item type goes to the default
     * factory. The constructor's cast of getView("MoveCounter") relies on this.
     */
    @Override protected View createItem(String itemType, LayoutDictionary itemDictionary)
    {
        View result;
        if(itemType.equals("MoveCounter"))
        {
            Statistics.Game game = Statistics.getCurrentGame();
            short moves = (game == null ? 0 : game.getMoves()); 
            result = new MoveCounter(moves);
        } else
        {
            result = super.createItem(itemType, itemDictionary);
        }
        return result;
    }

    /**
     * Posted to the main thread so the board pauses, the tutorial hand is hidden and the
     * statistics game ends before the grid is reloaded for the same puzzle.
     */
    public void resetPuzzle()
    {
        Director.runOnMainThread(new Runnable() {
            public void run()
            {
                Analytics.logGameScreen_Reset();
                game.pause();
                ensureHandHidden();
                Statistics.endGame();
                game.loadGridNodesForPuzzle();
            }});
    }
    
    public void menuButtonTapped() 
    {
        game.pause();
        Sound.getSoundNamed("finish_drive_away.ogg").stop();
        Director.popScene();
        Sound.getSoundNamed("click.ogg").play();
    }
    
    private void resetButtonTapped()
    {
        Sound.getSoundNamed("click.ogg").play();
        String title = null;
        String message = "Are you sure you want to reset the puzzle?";
        String leftButton = "Yes";
        String rightButton = "No";
        // Passed as the dialog's first listener; the second listener is null.
        TrafficPackApplication.NativeDialogListener listener = new TrafficPackApplication.NativeDialogListener()
        {
            public void buttonClicked(DialogInterface dialog, int buttonIndex, String inputText)
            {
                resetPuzzle();
            }};
        TrafficPackApplication.showNativeDialogOnMainThread(title, message, leftButton, rightButton, listener, null);
    }

    private void undoButtonTapped()
    {
        game.finishAnimations();
        game.doUndo();
        Sound.getSoundNamed("click.ogg").play();
    }

    /**
     * Animations are finished first so the undo or hint acts on a settled board.
     */
    private void hintButtonTapped() 
    {
        game.finishAnimations();
        // When a hint can't be bought, the insufficient-funds dialog appears only if the HUD sits
        // directly in a GameScene, and hintView is blocked for one second so repeated taps don't
        // stack dialogs. Otherwise a hint is charged only if makeHintMove reports it was applied.
        // With no hint available, only the click plays.
        if (!TapjoyInterface.getTapjoyInterface().canPurchaseHint())
        {
            Node scene = getParentNode();
            if (scene instanceof GameScene)
                cantBuyHints((GameScene) scene);
            
            // Block the hint button for a second before allowing another hint
            hintView.setInteractionEnabled(false);
            addAction(new SequenceAction(new WaitAction(1f), new CommonAction.ChangeEnabledAction(hintView, true)));
        } else if (game.hasHint()) {
            Analytics.logGameScreen_UseHint();
            boolean appliedHint =game.makeHintMove();
            if (appliedHint)
                TapjoyInterface.getTapjoyInterface().purchaseHint();
        }
        Sound.getSoundNamed("click.ogg").play();
    }
    
    /**
     * Turns the hint button into a spinner: it clears the title, centres the last child graphic
     * and scales it to 75% of the button height. For example, a 60-high button with a 40-high
     * graphic gives a scale of 1.125. The rotation runs eight eighth-turn steps, each held 1/8 s,
     * forever.
     */
    public synchronized void disableHints()
    {
        if(hintsEnabled)
        {
            hintsEnabled = false;
            Director.runOnMainThread(new Runnable() {
                public void run()
                {
                    // Rechecked because enableHints may have run between posting and running this
                    // block.
                    if(!hintsEnabled)
                    {   
                        hintButton.setTitle("");
                        hintButton.setInteractionEnabled(false);
                        View hintGraphic = hintButton.getChildAt(hintButton.getNumberOfChildren()-1);
                        hintGraphic.setAnchorPoint(0.5f, 0.5f);
                        hintGraphic.setScale(hintButton.getHeightf()/hintGraphic.getHeightf()*0.75f);
                        hintGraphic.setPosition(hintButton.getWidth()/2, hintButton.getHeight()/2);
                        Vector<Action> list = new Vector<Action>();
                        for(int i=0; i<8; i++) {
                            float angle = 0.7853982f * i;
                            list.add(new RotationAction(hintGraphic, angle, 0));
                            list.add(new WaitAction(1.0f/8));
                        }
                        hintGraphic.addAction(new RepeatForeverAction(new SequenceAction(list)));
                    }
                }});
        }
    }
    /**
     * Undoes disableHints by resetting the spinner's rotation, scale, anchor and actions. It then
     * restores the cost title. Because of the container workaround, any one-second cooldown on
     * hintView survives.
     */
    public synchronized void enableHints()
    {
        if(!hintsEnabled)
        {
            hintsEnabled = true;
            Director.runOnMainThread(new Runnable() {
                public void run()
                {
                    if(hintsEnabled)
                    {
                        View hintGraphic = hintButton.getChildAt(hintButton.getNumberOfChildren()-1);
                        hintGraphic.setRotation(0);
                        hintGraphic.setScale(1);
                        hintGraphic.setAnchorPoint(0, 0);
                        hintGraphic.removeAllActions();
                        // enable the hint view while re-enabling the button, then restore its previous state
                        boolean enabled = hintView.isInteractionEnabled();
                        hintView.setInteractionEnabled(true);
                        hintButton.setInteractionEnabled(true);
                        hintView.setInteractionEnabled(enabled);
                        hintButton.setTitle(String.valueOf(TapjoyInterface.getTapjoyInterface().getHintCost()));
                    }
                }});
        }
    }
    
    /**
     * Selects which of the four dialog texts is shown next and advances on each call.
     */
    int cantBuyShownCount;
    private void cantBuyHints(final GameScene gameScene)
    {
        Analytics.logGameScreen_TryUseHintInsufficentFunds();
        String title;
        String message;
        String leftButton;
        String rightButton;
        // Counts 0, 4, 8 and so on fall to the default text, and 1 to 3 pick the others. A
        // negative count after int overflow also lands on default.
        switch (cantBuyShownCount%4)
        {
            default:
                title = "You can't afford it!";
                message = "Sorry, but you don't have enough Concrete Coins.  Feel free to get more at the bank!";
                leftButton = "Go the the Bank";
                rightButton = "Oh, drat.  I'll do it myself then.";
                break;
            case 1:
                title = "You're broke!";
                message = "Your pocketbook is empty.  Would you like to make a withdrawal?";
                leftButton = "Yeah!";
                rightButton = "No, I can do this on my own!";
                break;
            case 2:
                title = "There's nothing left!";
                message = "The Concrete Coins, they've all been spent.  What would you like to do about it?";
                leftButton = "Show me the money... place... where I can get more coins.";
                rightButton = "Take me back to the game";
                break;
            case 3:
                title = "Hints are just too expensive!";
                message = "Hints cost this many Concrete Coins.  You have this many.  Now, imagine I'm holding out two hands, one above the other.";
                leftButton = "I'll just have to raise up your other hand.";
                rightButton = "No need to rub it in.";
                break;
        }
        cantBuyShownCount++;
        // Used as the dialog's first listener: it logs the choice and opens the bank screen over
        // the given game scene on the main thread.
        TrafficPackApplication.NativeDialogListener listener = new TrafficPackApplication.NativeDialogListener() {
            public void buttonClicked(DialogInterface dialog, int buttonIndex, String inputText)
            {
                Director.runOnMainThread(new Runnable() {
                    public void run()
                    {
                        Analytics.logGameScreen_InsufficientFunds_Bank();
                        BankScreen bankScreen = BankScreen.getBankScreen();
                        bankScreen.showView(gameScene);
                    }});
            }
            
        };
        TrafficPackApplication.NativeDialogListener listener2 = null;
        TrafficPackApplication.showNativeDialogOnMainThread(title, message, leftButton, rightButton, listener, listener2);
    }
    /**
     * Pack 0 handles its first two puzzles through the tutorial scenes instead of loading the
     * grid. Puzzle 0 always does, and puzzle 1 only while the LevelTwoTutorialScene is showing.
     * Any other case advances the board and reloads the grid only if gotoNextPuzzle succeeded.
     */
    private void nextPuzzleButtonTapped()
    {
        Analytics.logGameScreen_NextLevel();
        Statistics.endGame();
        boolean immediate = false;
        if (game.getCurrentPack().getPackIndex() == 0)
        {
            ensureHandHidden();
            if (game.getCurrentPuzzleIndex() == 0)
            {
                LevelOneTutorialScene.gotoNextLevel();
                immediate = true;
            }
            else if (game.getCurrentPuzzleIndex() == 1 && getScene() instanceof LevelTwoTutorialScene)
            {
                LevelTwoTutorialScene.gotoNextLevel();
                immediate = true;
            }
        }
        if (!immediate && game.gotoNextPuzzle())
            game.loadGridNodesForPuzzle();

        Sound.getSoundNamed("click.ogg").play();
    }

    /**
     * Assumes the HUD lives in a GameScene; the cast fails otherwise.
     */
    private void ensureHandHidden()
    {
        GameScene gameScene = (GameScene)getScene();
        gameScene.cancelHandForWin();
        gameScene.hideHand();
    }

    /**
     * The statistics game ends even when there is no previous puzzle. Stepping back onto pack 0,
     * puzzle 0 replaces the whole scene with the first tutorial instead of reloading the grid.
     */
    private void previousPuzzleButtonTapped()
    {
        Analytics.logGameScreen_PreviousLevel();
        Statistics.endGame();
        if (game.gotoPreviousPuzzle())
        {
            ensureHandHidden();
            if (game.getCurrentPack().getPackIndex() == 0 && game.getCurrentPuzzleIndex() == 0)
                Director.replaceScene(new LevelOneTutorialScene());
            else
                game.loadGridNodesForPuzzle();
        }
        Sound.getSoundNamed("click.ogg").play();
    }

    /**
     * Refreshes the HUD from the board's current pack and puzzle index. Both are zero-based, so
     * pack index 0, puzzle 2 shows as "1-3". Arrow buttons follow the board's can-go checks.
     */
    public void reloadInformation()
    {
        //Update level counts
        int level = this.game.getCurrentPuzzleIndex();
        PuzzlePack pack = this.game.getCurrentPack();
        currentLevelLabel.setText(String.valueOf(pack.getPackIndex() + 1)+"-"+String.valueOf(level + 1));
        previousButton.setInteractionEnabled(game.canGotoPreviousPuzzle());
        nextButton.setInteractionEnabled(game.canGotoNextPuzzle());
        
        // update records
        Statistics.Level levelStats = pack.getStatisticsForLevelIndex(level);
        int moves = levelStats.getRecordMoves();
        String formatString = Strings.getString("BEST");
        // Records above 999 display as 999, and -1, meaning no record, displays as "--". The
        // result is passed to the "BEST" format string.
        if(moves > 999)
            moves = 999;
        String movesString = moves==-1 ? "--" : String.valueOf(moves);
        bestMovesLabel.setText(String.format(formatString, movesString));
        recordStars.setEarnedStarCount(levelStats.getRecordStars(), pack.isLevelPerfect(level));
        setDifficulty();
    }

    private void setDifficulty()
    {
        // Map the difficulty [0, 1] to a needle angle between -85 and 85 degrees, centered at 0.5
        float difficultyPercent = this.game.getCurrentPack().getPuzzle(this.game.getCurrentPuzzleIndex()).getDifficultyPercentage();
        // Worked values: 1.0 gives 2π·0.5·0.4722 ≈ 1.4835 rad, 0 gives ≈ -1.4835 rad, and 0.5
        // gives 0.
        float angle = (float)(2 * Math.PI * (float)(difficultyPercent-0.5) * 0.4722222222222222);
        // Clearing first stops a sweep still running from an earlier reload. The needle swings
        // back to the start angle in 0.25 s, then eases out to the target in another 0.25 s.
        difficultyNeedle.removeAllActions();
        Action action;
        
        // -85 degrees in radians
        float startAngle = -1.4835298f;
        action = new RotationAction(difficultyNeedle, new float[][]{{difficultyNeedle.getRotation(), startAngle}}, 0.25f);
        
        RotationAction action2 = new RotationAction(difficultyNeedle, new float[][]{{startAngle, angle}}, 0.25f);
        action = new SequenceAction(action, DistortTimeAction.easeOut(action2));
        difficultyNeedle.addAction(action);
    }

    public void onlyEnableBankButton()
    {
        onlyEnableView(bankButton);
    }

    public void onlyEnableHintButton()
    {
        onlyEnableView(hintView);
    }

    /**
     * Used by the first tutorial. The next button keeps its normal image while disabled so it
     * doesn't look greyed out.
     */
    public void disableButtonsForFirstTutorial()
    {
        hintView.setInteractionEnabled(false);
        nextButton.setAlterImageOnDisabled(false);
        nextButton.setInteractionEnabled(false);
    }

    /**
     * Re-enables only the views that disableStandardButtons switched off, then clears the list so
     * a second call does nothing.
     */
    public void reenableStandardButtons()
    {
        if (disabledButtons != null)
        {
            for (View view: disabledButtons)
                enableView(view);
            disabledButtons = null;
        }
    }
    
    private void onlyEnableView(View view)
    {
        reenableStandardButtons();

        // Possible to add views more than once, which would cause us to disable the same button more than once
        // So explicitly disable these
        disableStandardButtons();
        enableView(view);
    }

    /**
     * Records only views that are currently enabled, so a later re-enable leaves buttons that were
     * already off, such as an unavailable arrow, still off. Buttons keep their normal image while
     * locked.
     */
    private void disableStandardButtons()
    {
        disabledButtons = new ArrayList<View>();
        for (View view: standardButtons)
        {
            if (view.isInteractionEnabled())
            {
                disabledButtons.add(view);
                if (view instanceof Button)
                    ((Button)view).setAlterImageOnDisabled(false);
                view.setInteractionEnabled(false);
            }
        }
    }

    /**
     * Restores the disabled-image behaviour that disableStandardButtons turned off.
     */
    private void enableView(View view)
    {
        view.setInteractionEnabled(true);
        if (view instanceof Button)
            ((Button)view).setAlterImageOnDisabled(true);
    }

    /**
     * Adds a fading arrow to the scene once, until removeHintButtonHighlight clears it. It is
     * anchored at its right-middle, a tenth of the button width left of hintView and vertically
     * centred. The point is converted from hintView's coordinates into the scene's.
     */
    public void highlightHintButton()
    {
        if (hintButtonHighlight == null)
        {
            hintButtonHighlight = new Sprite("arrow_greenborder.ctx");
            hintButtonHighlight.setAnchorPoint(1, 0.5f);
            Scene scene = hintView.getScene();
            Point pos = View.convertPoint(hintView, scene, new Point.Float(-hintButton.getWidth()/10, hintButton.getHeight()/2), new Point.Float());
            hintButtonHighlight.setPosition(pos);
            scene.addChild(hintButtonHighlight);
            AnimationHelper.fade(hintButtonHighlight);
        }
    }
    
    public void removeHintButtonHighlight()
    {
        if (hintButtonHighlight != null)
        {
            hintButtonHighlight.removeFromParent();
            hintButtonHighlight = null;
        }
    }
}
