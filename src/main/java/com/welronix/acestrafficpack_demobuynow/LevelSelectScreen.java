/*
 * Lays a puzzle pack's levels out as a paged grid of numbered buttons, each carrying a LevelStars
 * badge with its record stars. A static field tracks the screen currently shown, and constructing
 * a new one hides the previous one at once. showView slides this screen and the pack screen down
 * by one screen height together. hideView slides both back up and removes this screen. The
 * animating flags on both screens block clicks and escape during these slides. A level click goes
 * to the LevelSelectAction and then locks input for a second. In the first pack, tutorial progress
 * can leave only one level clickable.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.tutorials.LevelOneTutorialScene;
import com.welronix.acestrafficpack_demobuynow.tutorials.LevelTwoTutorialScene;
import com.welronix.system.Image;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Insets;
import com.welronix.util.Point;

public class LevelSelectScreen extends PopupScreen {

    /**
     * Grid of 5 × 3 = 15 buttons per page.
     */
    private static final byte ROWS_PER_PAGE = 3;
    private static final byte BUTTONS_PER_ROW = 5;
    /**
     * Last constructed screen; cleared by hideView.
     */
    private static LevelSelectScreen screen;
    public static boolean isLevelSelectScreenShowing() {
        return screen != null && screen.isShowing();
    }
    public static LevelSelectScreen getCurrentLevelSelectScreen() {
        return screen;
    }
    
    public interface LevelSelectAction {
        public void levelSelected(int level);
    }
    private LevelSelectAction runOnSelectedAction;

    public void setRunOnSelectedAction(LevelSelectAction runOnSelectedAction) {
        this.runOnSelectedAction = runOnSelectedAction;
    }

    private PuzzlePack puzzlePack;

    /**
     * True during slides and the post-click lock; clicks and escape are ignored while it is set.
     */
    private boolean animating;

    /**
     * Set by hideView and updateStarCounts; refreshButtons reloads stars and selection from the
     * pack only when it is set.
     */
    private boolean needToRefresh;

    /**
     * Indexed by level index and filled by createButton.
     */
    private Button[] buttons;

    public LevelSelectScreen(PackSelectScreen screen, PuzzlePack pack) {
        super("level select");
        // A previous screen still showing is hidden without animation before this one takes the
        // static slot.
        if (isLevelSelectScreenShowing()) {
            LevelSelectScreen.screen.hideView(false);
        }
        LevelSelectScreen.screen = this;
        this.packScreen = screen;
        puzzlePack = pack;
        ScrollView scrollView = (ScrollView) getView("content");
        // The scroll view is moved into a wrapper inside an outer view that takes its old rect and
        // child index; the outer view clips, and the wrapper is later widened by half a button
        // width.
        final View wrapper = new View();
        wrapper.setSize(scrollView.getWidth(), scrollView.getHeight());
        View outerWrapper = new View(scrollView.getRect());
        outerWrapper.addChild(wrapper);
        insertChild(outerWrapper, indexOfChild(scrollView));
        wrapper.addChild(scrollView);
        scrollView.setPosition(0, 0);
        int totalLevels = pack.getPuzzleCount();
        int totalWidth = scrollView.getWidth();
        int totalHeight = scrollView.getHeight();
        int buttonWidth = 0;
        int buttonHeight = 0;
        // Button size comes from the layout's normal-state background; without that image both
        // stay 0.
        Image img = getLayoutDictionary().getChildDictionary("button.states.normal", true).getImage("background");
        if (img != null) {
            buttonWidth = img.getWidth();
            buttonHeight = img.getHeight();
        }
        Insets contentInsets = getLayoutDictionary().getInsets("contentInsets");
        // Leftover width after five buttons and the insets is split into four gaps, e.g. (600 −
        // 5·80 − 20 − 20) / 4 = 40; vertical space is split into two gaps the same way.
        int horizontalPadding = (totalWidth - buttonWidth * BUTTONS_PER_ROW - contentInsets.getLeft() - contentInsets.getRight()) / (BUTTONS_PER_ROW - 1);
        int verticalPadding = (totalHeight - buttonHeight * ROWS_PER_PAGE - contentInsets.getTop() - contentInsets.getBottom()) / (ROWS_PER_PAGE - 1);
        int itemsPerPage = BUTTONS_PER_ROW * ROWS_PER_PAGE;
        // Rounds up: 16 levels give 2 pages and 0 levels give 0.
        int pageCount = (totalLevels + itemsPerPage - 1) / itemsPerPage;
        int x = 0;
        int y = 0;
        buttons = new Button[totalLevels];
        for (int i = 0; i < totalLevels; i ++) {
            // At each row start, x goes back to the page's left edge (page · totalWidth + left
            // inset); on a page's first row y resets to the top inset, otherwise it moves down one
            // row. E.g. i = 15 starts page 1 at x = totalWidth + left inset.
            if (i % BUTTONS_PER_ROW == 0) {
                x = (i / itemsPerPage) * totalWidth + contentInsets.getLeft();
                if (i % itemsPerPage == 0) {
                    y = contentInsets.getTop();
                } else {
                    y += buttonHeight + verticalPadding;
                }
            } else {
                x += buttonWidth + horizontalPadding;
            }
            ScaleButton b = createButton(i, pack.getStatisticsForLevelIndex(i).getRecordStars(), pack.isLevelPerfect(i));
            b.setPosition(x,  y);
            scrollView.addChild(b);
            b.setAnchorPoint(0.5f, 0.5f);
        }
        wrapper.setWidth(wrapper.getWidth() + buttonWidth / 2);
        outerWrapper.setClippingEnabled(true);
        // Content spans one page width per page, and the pager follows this scroll view.
        scrollView.setSize(totalWidth * pageCount, totalHeight);
        scrollView.setContentSize(scrollView.getSize());
        scrollView.setPageCountX(pageCount);
        scrollView.setPageWidth(totalWidth);
        scrollView.getScrollController().setTargetPageX(0, false);
        PageControl pageControl = (PageControl) getView("pager");
        pageControl.setAssociatedScrollView(scrollView);
        // Only the first pack gates levels by tutorial progress.
        if (pack.getPackIndex() == 0) {
            enableButtonsForTutorialsIfNecessary();
        }
        positionLeaf(this);
        updateLeafTotal(this);
    }
    private Button.Listener listener = new Button.Listener() {

        @Override
        public void buttonClicked(Button button) {
            // A click during a slide or the one-second lock is ignored; the lock is set even if no
            // action is registered.
            if (!animating) {
                if (runOnSelectedAction != null) {
                    runOnSelectedAction.levelSelected(button.tag);
                }
                // ignore further selections for a moment
                animating = true;
                addAction(new SequenceAction(new WaitAction(1.0f), new CallFunctionAction(new Runnable() {

                    @Override
                    public void run() {
                        animating = false;
                    }
                })));
            }
        }
    };
    private PackSelectScreen packScreen;

    /**
     * Stores the button at buttons[i], shows the 1-based level number, tags it with the 0-based
     * index that the listener passes on, and marks it selected once any star is earned.
     */
    private ScaleButton createButton(int i, byte starCount, boolean perfect) {
        ScaleButton b = new ScaleButton("level select.button");
        buttons[i] = b;
        b.setTitle(String.valueOf(i + 1));
        b.tag = i;
        b.setSelected(starCount > 0);
        b.addListener(listener);
        LevelStars stars = new LevelStars();
        stars.setEarnedStarCount(starCount, perfect);
        b.addChild(stars);
        // The badge must already be a child of the button, because starsPosition is scaled by the
        // parent's size.
        stars.setRelativePosition(getLayoutDictionary().getPoint("starsPosition"));
        return b;
    }
    @Override
    protected View createItem(String itemType, LayoutDictionary dictionary) {
        if (itemType.equals("pager")) {
            return new PageControl(dictionary);
        }
        return null;
    }
    /**
     * Refreshes immediately and also updates the leaf total.
     */
    public void updateStarCounts() {
        updateLeafTotal(this);
        needToRefresh = true;
        refreshButtons();
    }
    private void refreshButtons() {
        if (needToRefresh) {
            needToRefresh = false;
            if (puzzlePack.getPackIndex() == 0) {
                enableButtonsForTutorialsIfNecessary();
            }
            for (int i = 0; i < buttons.length; i ++) {
                Button b = buttons[i];
                byte starCount = puzzlePack.getStatisticsForLevelIndex(i).getRecordStars();
                boolean done = starCount > 0;
                boolean perfect = puzzlePack.isLevelPerfect(i);
                b.setSelected(done);
                // The star badge is found among the button's children instead of being kept in a
                // field.
                for (Object v : b.getChildrenNodes()) {
                    if (v instanceof LevelStars) {
                        LevelStars stars = (LevelStars) v;
                        stars.setEarnedStarCount(starCount, perfect);
                    }
                }
            }
        }
    }
    @Override
    public void showView(Scene scene) {
        if (needToRefresh) {
            refreshButtons();
        }
        if (packScreen != null) {
            // If we don't have a PackSelectScreen, animating shouldn't be enabled
            animating = true;
            // p centres the screen below the top offset; the screen starts one screen height above
            // it, and both it and the pack screen move down by that height, landing this screen on
            // p.
            Point p = new Point.Int((scene.getWidth() - getWidth()) / 2, (scene.getHeight() - getHeight() - getTopOffset()) / 2);
            Point offset = new Point.Int(0, Director.screenSize.height);
            Point pp = Point.clone(p);
            pp.offset(-offset.getX(), -offset.getY());
            this.setPosition(pp);
            scene.addChild(this);
            scene.setFocusedView(this);
            packScreen.addAction(new MoveAction(0.3f, packScreen, offset, true));
            packScreen.animating = true;
            addAction(new SequenceAction(new MoveAction(0.3f, this, offset, true), new CallFunctionAction(new Runnable() {

                @Override
                public void run() {
                    animating = false;
                    packScreen.animating = false;
                }
            })));
        }
    }
    @Override
    public boolean escapePressed(KeyEvent event) {
        // While sliding, escape is consumed without closing.
        return animating ? true : super.escapePressed(event);
    }
    @Override
    public void hideView(boolean animated) {
        // An animated hide during an animation is ignored; a non-animated hide always runs and
        // leaves animating false.
        if (!animating || !animated) {
            animating = animated;
            packScreen.animating = animated;
            if (getScene() != null) {
                getScene().setFocusedView(packScreen);
            }
            // Star data may change while hidden, so the next showView reloads it.
            needToRefresh = true;
            Analytics.logSelectLevel_Back();
            screen = null;
            if (packScreen != null) {
                Point offset = new Point.Int(0, -Director.screenSize.height);
                // With no animation the move takes zero duration, but removal still goes through
                // the action sequence.
                float duration = animated ? 0.3f : 0f;
                packScreen.addAction(new MoveAction(duration, packScreen, offset, true));
                addAction(new SequenceAction(new MoveAction(duration, this, offset, true), new CommonAction.RemoveFromParentAction(this), new CallFunctionAction(new Runnable() {

                    @Override
                    public void run() {
                        packScreen.animating = false;
                    }
                })));
            }
        }
    }
	/**
	 * Everything is enabled first; then only level 1 stays clickable until tutorial one is done,
	 * and then only level 2 until tutorial two is done.
	 */
	private void enableButtonsForTutorialsIfNecessary() {
		enableAllButtons();
		if (!LevelOneTutorialScene.didFinish()) {
			disableAllButtonsExceptForIndex(0);
		} else if (!LevelTwoTutorialScene.didFinish()) {
            disableAllButtonsExceptForIndex(1);
		}
	}
	private void disableAllButtonsExceptForIndex(int index) {
        for (int i = 0; i < buttons.length; i++) {
        	if (i != index) {
    			// Locked buttons show their disabled image.
    			buttons[i].setAlterImageOnDisabled(true);
	            buttons[i].setInteractionEnabled(false);
        	}
        }
	}
	private void enableAllButtons() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setInteractionEnabled(true);
        }
	}
}
