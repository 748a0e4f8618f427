/*
 * Runs one 6 by 6 sliding-block puzzle on screen. It lays out the board area, builds grid nodes
 * through a factory, records which cells are occupied, limits dragged moves against that
 * occupancy, and detects when the player car reaches the exit. Listeners attached to each node
 * call back into the board when a drag starts and ends; those callbacks update statistics, the
 * undo stack, the HUD move counter and the win helper. After each load a Solver runs on a
 * background thread so hints can be offered, and hint moves go through the same undo and
 * statistics path as drags. The pack and index must be set through setPuzzle before
 * loadGridNodesForPuzzle or merge, because setupBoard reads them.
 */
package com.welronix.acestrafficpack_demobuynow;

import android.os.SystemClock;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.acestrafficpack_demobuynow.tutorials.CustomDialog;
import com.welronix.system.Image;
import com.welronix.system.Sound;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Vector;

public class Board extends View implements PLSavable {
    /**
     * Set by performNecessaryActions and merge; isDirty reports it only while the game is not
     * over.
     */
    private boolean dirty;
    /**
     * Starts true; only loadGridNodesForPuzzle and resume clear it.
     */
    private boolean paused;
    private boolean gameOver;

    /**
     * Cached result of boardArea; setupBoard clears the flag below so the layout is read again.
     */
    private Rect boardArea;
    private boolean boardAreaInitialized;
    /**
     * Cell edge and full six-cell span in pixels, computed lazily; -1 means not yet computed.
     */
    private int gridSize;
    private int totalGridSize;

    private View gridNodeView;

    /**
     * Occupancy of the 36 cells, indexed row * 6 + column. Exit nodes are never written here, so a
     * car can slide onto an exit's cells.
     */
    private boolean[] blockingGrid = new boolean[6 * 6];
    /**
     * Picks which of the two swoosh sounds plays next; it flips after each play.
     */
    private boolean alternateMoveSound;
    /**
     * Limits the move sound to once per drag or hint move; it is reset when a move starts.
     */
    private boolean playedThisMove;

    /**
     * Solver for the current layout; generateSolution replaces it on every load or merge.
     */
    private Solver solver;

    /**
     * Number of car nodes currently between their will-move and did-move callbacks.
     */
    private int isMovingRetainCount = 0;

    private Sprite background = new Sprite();

    private int currentPuzzleIndex;
    private PuzzlePack currentPack;

    /**
     * Exists only on screens at least 800 pixels wide.
     */
    private View rightObstacles;

    static final int GRID_SQUARES_PER_COLUMN = 6;
    static final int GRID_SQUARES_PER_ROW = 6;

    /**
     * May be swapped for another factory by setupBoard, depending on the puzzle.
     */
    GridNodeFactory nodeCreator;
    /**
     * Undo stack with the newest move last; merge, saveState and initWithStateLoader copy or
     * replace it.
     */
    Vector<GridMove> undoGridMoves;
    Vector<GridNode> allGridNodes;

    public static final String HINTS_TUTORIAL_KEY = "ShownHintsTutorial";

    /**
     * Adds children in draw order: the background, then the optional right strip, then the grid
     * container that covers boardArea, then the stoplight when the factory asks for one. The
     * background is sized from the factory's image through sizeToFit.
     */
    public Board() {
        addChild(background);
        // we will set this when we know the correct board area
        gridSize = -1;
        totalGridSize = -1;
        boardAreaInitialized = false;

        dirty = false;
        paused = true;
        gameOver = false;

        nodeCreator = new GridNodeFactory();

        undoGridMoves = new Vector<GridMove>();
        allGridNodes = new Vector<GridNode>();

        setImageName(nodeCreator.backgroundImageName());
        sizeToFit();

        // Example: on a 1280-wide screen the strip covers x 1180 to 1280 and has the board area's
        // top and height.
        if (Director.screenSize.width >= 800) {
            Rect rightObstaclesRect = new Rect.Int(Director.screenSize.width - 100, boardArea().getY(), 100, boardArea().getHeight());
            rightObstacles = new View(rightObstaclesRect);
            addChild(rightObstacles);

        }

        // Holds every grid node and cone, so node coordinates are relative to the board area's
        // origin.
        gridNodeView = new View() {
            @Override
            public boolean needsUpdates() {
                return true;
            }
        };
        gridNodeView.setRect(boardArea());
        addChild(gridNodeView);

        if (nodeCreator.hasStoplight()) {
            getStoplight().visible = true;
        }

    }

    /**
     * A finished game is never dirty, even if moves were made before it ended.
     */
    public boolean isDirty() {
        return dirty && !gameOver;
    }

    public boolean isOver() {
        return gameOver;
    }

    public View getGridNodeView() {
        return gridNodeView;
    }

    private Sprite exitSign;

    private Sprite stoplight;

    /**
     * Created lazily and anchored at its top-right corner. It is repositioned on every call to the
     * right edge of the board area, because setupBoard can change that area.
     */
    public Sprite getStoplight() {
        if (stoplight == null) {
            stoplight = new Sprite("stoplight.ctx");
            stoplight.setAnchorPoint(1, 0);
            addChild(stoplight);
        }
        stoplight.setPosition(boardArea().getX() + boardArea().getWidth(), 0);

        return stoplight;
    }

    /**
     * Rebuilds this board from another board's state. Cached sizes and the factory are refreshed
     * first, then the logs and nodes are cleared, and only then are the undo moves and nodes
     * copied over.
     */
    public void merge(Board oldBoard) {
        setupBoard();

        resetMoveLogs();
        removeAllGridNodes();
        gameOver = false;
        dirty = true;
        paused = true;

        // The GridMove objects are shared with oldBoard. Nodes are recreated through this board's
        // factory from each old node's coverage and id, and a node of any type not listed below is
        // dropped.
        for (GridMove gm : oldBoard.undoGridMoves) {
            undoGridMoves.add(gm);
        }
        updateUndoEnabled();

        for (GridNode node : oldBoard.allGridNodes) {
            switch (node.gridNodeType) {
            case GridNode.PLAYER_CAR:
                addGridNode(nodeCreator.createPlayerCarNode(node.getCoverage(), node.gridNodeId, this));
                break;
            case GridNode.CAR:
                addGridNode(nodeCreator.createCarNode(node.getCoverage(), node.gridNodeId, this));
                break;
            case GridNode.EXIT:
                addGridNode(nodeCreator.createExitNode(node.getCoverage(), node.gridNodeId, this));
                break;
            case GridNode.IMMOVABLE:
                addGridNode(nodeCreator.createImmovableNode(node.getCoverage(), node.gridNodeId, this));
                break;
            default:
                break;
            }
        }

        // Brings the stoplight back above the newly added nodes.
        if (stoplight.visible) {
            bringChildToFront(stoplight);
        }

        // The exit sign needs the exit node to exist, and the solver needs every node in place, so
        // both run last.
        setupExitSign();
        generateSolution();

    }

    /**
     * Clears the cached sizes so boardArea and getGridSize are recomputed against the current ad
     * settings. It then asks the pack whether this puzzle uses a different factory; only a
     * different instance changes the background and the stoplight's visibility.
     */
    private void setupBoard() {
        gridSize = -1;
        totalGridSize = -1;
        boardAreaInitialized = false;
        gridNodeView.setRect(boardArea());

        GridNodeFactory newNodeCreator = currentPack.updateGridNodeFactory(nodeCreator, currentPuzzleIndex);
        if (newNodeCreator != nodeCreator) {
            nodeCreator = newNodeCreator;
            setImageName(nodeCreator.backgroundImageName());
            if (nodeCreator.hasStoplight()) {
                getStoplight().visible = true;
            } else if (stoplight != null) {
                stoplight.visible = false;
            }

        }

    }

    /**
     * Uses the ad-layout key while ads are shown on anything but a large tablet. If the layout
     * dictionary has no entry, the default rect covers the whole screen.
     */
    public Rect boardArea() {
        if (!boardAreaInitialized) {
            String key = "boardArea";
            if (TrafficPackApplication.getTrafficPackApplication().shouldShowAds()
                    && !TrafficPackApplication.isLargeTablet()) {
                // Show ads
                key = "adBoardArea";
            }

            boardArea = Layout.getDefaultProperties().getDictionary("gameScreen")
                    .getRect(key, 0, 0, Director.screenSize.width, Director.screenSize.height);

            boardAreaInitialized = true;
        }
        return boardArea;
    }

    public int getGridSize() {
        if (gridSize == -1) {
            // Square cells fit the shorter side. Example: a 480 by 600 area gives 480 / 6 = 80
            // pixels, and totalGridSize is then 480.
            gridSize = Math.min(boardArea().getWidth(), boardArea().getHeight()) / 6;
        }
        return gridSize;
    }

    public int totalGridSize() {
        if (totalGridSize == -1) {
            totalGridSize = getGridSize() * 6;
        }
        return totalGridSize;
    }

    /**
     * Starts a fresh attempt at the current puzzle. It logs analytics, rebuilds layout and
     * factory, loads the nodes, clears undo, resets the HUD counter to 0, starts statistics, adds
     * cones, and starts the solver.
     */
    public void loadGridNodesForPuzzle() {
        Analytics.setCurrentLevel(currentPack, currentPuzzleIndex);
        Analytics.logGameScreen_StartLevelX();
        setInteractionEnabled(true);

        setupBoard();

        // Runs after setupBoard so the factory and grid size passed in match this puzzle.
        currentPack.loadPuzzle(currentPuzzleIndex, this, nodeCreator);

        resetMoveLogs();
        paused = false;
        gameOver = false;

        GameScene scene = getGameScene();
        if (scene != null) {
            HUDController hud = scene.hud;
            hud.reloadInformation();
            hud.moveCounter.jumpTo(0);
        }

        // A new game record starts here; later moves, hints and puzzleFinished act on
        // Statistics.getCurrentGame().
        Statistics.startGame(currentPack, currentPuzzleIndex);

        if (stoplight != null && stoplight.visible) {
            bringChildToFront(stoplight);
        }
        // line the edges of the board with cones
        if ((TrafficPackApplication.getTrafficPackApplication().shouldShowAds() || Director.screenSize.width == 1280)
                && nodeCreator.getClass() == GridNodeFactory.class) {
            // Places a cone along cells 1 to 4 of each edge. This only happens with the base
            // factory class, because the getClass comparison excludes subclasses.
            for (int i = 1; i <= 4; i++) {
                // A top cone is skipped only where the exit sits in row 0 at column i.
                if (i != getExitNode().getCoverage().getX() || getExitNode().getCoverage().getY() != 0) {
                    Sprite topCone = new Sprite("cone.ctx");
                    topCone.setPosition(getGridSize() * i + (getGridSize() - topCone.getWidth()) / 2, -topCone
                            .getHeight());
                    gridNodeView.addChild(topCone);

                }
                // Left-edge cones are added only on screens at least 1024 pixels wide.
                if (Director.screenSize.width >= 1024) {
                    Sprite leftCone = new Sprite("cone.ctx");

                    leftCone.setPosition(-leftCone.getWidth(), getGridSize() * i
                            + (getGridSize() - leftCone.getHeight()) / 2);
                    gridNodeView.addChild(leftCone);
                }
                // skip the row holding the exit
                if (i != getExitNode().getCoverage().getY()) {
                    Sprite cone = new Sprite("cone.ctx");
                    // x = gridSize * 6 puts the cone just past the right edge. Example: with
                    // gridSize 80 and a 40-pixel cone at i = 2, it lands at (480, 160 + 20).
                    cone.setPosition(getGridSize() * 6, getGridSize() * i + (getGridSize() - cone.getHeight()) / 2);
                    gridNodeView.addChild(cone);
                }
            }
        }

        // Both calls need the nodes loaded above.
        generateSolution();
        setupExitSign();
    }

    /**
     * Calls interrupt on any earlier solver, then solves the new layout on a separate thread.
     * Hints stay disabled in the HUD until the solve finishes with isComplete true.
     */
    private void generateSolution() {
        if (solver != null) {
            solver.interrupt();
        }
        solver = new Solver();

        Thread solverThread = new Thread() {
            @Override
            public void run() {
                // The scene is looked up on the solver thread, so HUD updates happen only if the
                // board is attached to a GameScene at that moment.
                Scene scene = getScene();
                GameScene gameScene = null;
                if (scene instanceof GameScene) {
                    gameScene = (GameScene)scene;
                }

                if (gameScene != null && gameScene.hud != null) {
                    gameScene.hud.disableHints();
                }

                long start = SystemClock.elapsedRealtime();
                solver.solve(Board.this);
                long end = SystemClock.elapsedRealtime();
                System.out.println("Solve time: " + (end - start) / 1000f + " seconds");

                if (gameScene != null && gameScene.hud != null && solver.isComplete())
                    gameScene.hud.enableHints();
            }
        };
        solverThread.start();
    }

    /**
     * Requires generateSolution to have run at least once, since solver is read without a null
     * check.
     */
    public boolean hasHint() {
        return solver.isComplete() && !gameOver;
    }

    public boolean makeHintMove() {
        return makeMoveForHint();
    }

    /**
     * Returns {GridNode, Point} giving the node to move and its target top-left cell, or null when
     * the solver is not complete, finds no move, or the move has zero distance. It calls solve
     * again on the current layout to get the next step.
     */
    public Object[] findNextBestMove() {
        Object[] result = null;
        if (solver.isComplete()) {
            Solver.MoveSequence bestMove = solver.solve(this);
            if (bestMove != null) {
                GridNode nodeToMove = solver.nodeForMove(bestMove);
                if (nodeToMove != null) {
                    int direction = solver.directionForMove(bestMove);
                    int distance = solver.distanceForMove(bestMove);

                    if (distance != 0) {
                        // Directions 2 and above count as moves toward lower coordinates. Example:
                        // direction 3 with distance 2 moves a horizontal car at column 3 to column
                        // 1.
                        if (direction >= 2) {
                            distance = -distance;
                        }
                        int newX, newY;

                        newX = nodeToMove.getCoverage().getX();
                        newY = nodeToMove.getCoverage().getY();

                        if (nodeToMove.isHorizontal()) {
                            newX += distance;
                        } else {
                            newY += distance;
                        }
                        Point end = new Point.Int(newX, newY);
                        result = new Object[] { nodeToMove, end };
                    }
                }
            }
        }
        return result;
    }

    /**
     * The undo entry is recorded from the node's current cell before animateMove changes its
     * target, then the hint is counted as both a move and a hint.
     */
    private boolean makeMoveForHint() {
        boolean moved = false;
        Object[] bestMove = findNextBestMove();
        if (bestMove != null) {
            GridNode nodeToMove = (GridNode)bestMove[0];
            Point end = (Point)bestMove[1];
            createUndoWithStart(nodeToMove.getCoverage().getPosition(), end, nodeToMove.gridNodeId);
            animateMove(end, nodeToMove);
            updateStatsForHint();
            performNecessaryActions();
            moved = true;
        }
        return moved;
    }

    /**
     * Every CarNode gets the shared moving and end-move listeners. Only the player car also gets
     * the level-finished listener.
     */
    public void addGridNode(GridNode node) {
        // setup the listeners
        if (node instanceof CarNode) {
            node.addListener(getMovingListener());
            node.addListener(getEndMoveListener());
        }

        if (node.isPlayerCar()) {
            node.addListener(getLevelFinishedListener());
        }

        allGridNodes.add(node);
        addToGridArray(node);
        gridNodeView.addChild(node);

        // Sent to the back so cars are drawn over the exit.
        if (node.isExit()) {
            gridNodeView.sendChildToBack(node);
        }
    }

    /**
     * Marks the node's cells as occupied; exits are skipped so they never block.
     */
    public void addToGridArray(GridNode node) {
        if (!node.isExit()) {
            Rect coverage = node.getCoverage();
            updateNodeCoverage(null, coverage);
        }
    }

    /**
     * Clears every child of the grid container, including cones, and frees all 36 cells.
     */
    public void removeAllGridNodes() {
        gridNodeView.removeAllChildren();
        allGridNodes.removeAllElements();

        resetBlockingNodes();
    }

    public boolean isExitAnimating() {
        return exitAnimating;
    }

    private boolean exitAnimating;

    /**
     * Places an exit sign at the exit's outer edge, bounces it four times, fades it, and hides it.
     * Requires an exit node, because its coverage is read without a null check.
     */
    public void setupExitSign() {
        GridNode exitNode = getExitNode();
        if (this.exitSign == null) {
            this.exitSign = new Sprite("exit_sign.ctx");
            this.exitSign.setAnchorPoint(1, 0.5f);
            addChild(this.exitSign);
        }

        // Stops any earlier bounce and restores full opacity before the sign is placed again.
        this.exitSign.removeAllActions();
        removeExitSign();
        // determine the position of the sign based on the orientation of the exit
        boolean horiz;
        // An exit two cells wide is treated as horizontal; any other width gets the rotated,
        // vertical placement.
        if (exitNode.getCoverage().getWidth() == 2) {
            horiz = true;
        } else {
            horiz = false;
        }
        if (horiz) {
            this.exitSign.setAnchorPoint(1, 0.5f);
            this.exitSign.setPosition(gridNodeView.getX() + exitNode.getX() + exitNode.getWidth(),
                    gridNodeView.getY() + exitNode.getY() + exitNode.getHeight() / 2);
            this.exitSign.setRotation(0);
        } else {
            this.exitSign.setPosition(
                    // centered on the node
                    gridNodeView.getX() + exitNode.getX() + exitNode.getWidth() / 2,

                    // and at the node's top edge
                    gridNodeView.getY() + exitNode.getY()

            );
            // The vertical branch keeps the (1, 0.5) anchor set when the sign was created or last
            // laid out horizontally.
            this.exitSign.setRotation((float)-Math.PI / 2); // -90 degrees
        }

        // Timing: 4 bounces of 0.75 s last 3.0 s. The fade takes 1.125 s and starts after 1.875 s,
        // so it ends together with the last bounce.
        int bounceCount = 4;
        float bounceTime = 0.75f; // bounce in / out
        // The bounce distance is a quarter of the sign width; for example, a 120-pixel sign moves
        // 30 pixels.
        int totalMove = (int)(this.exitSign.getWidth() * .25f);
        float halfBounceTime = bounceTime / 2f;

        Sprite sprite = this.exitSign; 

        // + for right/bottom, - for up/left

        Action bounceOut = DistortTimeAction.easeOut(new MoveAction(halfBounceTime, sprite, new Point.Int(horiz ? -totalMove : 0,
                horiz ? 0 : totalMove), true));

        // Moves back to the position captured when this action is built, which is the resting spot
        // set above.
        Action bounceIn = DistortTimeAction.easeIn(new MoveAction(bounceTime / 2f, sprite,
                this.exitSign.getPosition()));

        Action bounceOnce = new SequenceAction(bounceOut, bounceIn);

        Action bounce = new RepeatAction(bounceOnce, bounceCount);

        float totalTime = bounceCount * bounceTime;
        float fadeTime = bounceTime * 1.5f;

        Action fadeAndRemove = new SequenceAction(new WaitAction(totalTime - fadeTime),
                new FadeToAction(fadeTime, sprite, 0), new CallFunctionAction(new Runnable() {

                    @Override
                    public void run() {
                        removeExitSign();
                    }

                }) );

        // Runs the bounce and the wait-fade-remove sequence together. When the sequence ends it
        // calls removeExitSign, which clears exitAnimating.
        Action bounceAndFade = new CompositeAction(bounce, fadeAndRemove);
        this.exitSign.addAction(bounceAndFade);
        bringChildToFront(this.exitSign);  // float over pieces
        this.exitSign.visible = true;
        exitAnimating = true;
    }

    /**
     * Requires setupExitSign to have created the sign. Resetting opacity here keeps an earlier
     * fade from leaving the next display transparent.
     */
    public void removeExitSign() {
        exitSign.visible = false;
        exitSign.setOpacity(1.0f);
        exitAnimating = false;
    }

    public Vector<GridNode> gridNodes() {
        return allGridNodes;
    }

    /**
     * Linear search that returns the first node with this id, or null.
     */
    public GridNode gridNodeWithId(int gridNodeId) {
        GridNode result = null;
        for (GridNode node : allGridNodes) {
            if (node.gridNodeId == gridNodeId) {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first exit node found, or null when there is none.
     */
    public GridNode getExitNode() {
        GridNode result = null;
        for (GridNode node : allGridNodes) {
            if (node.isExit()) {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first player car found, or null when there is none.
     */
    public GridNode getMainCar() {
        GridNode result = null;
        for (GridNode node : allGridNodes) {
            if (node.isPlayerCar()) {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Frees all 36 cells; called when every node is removed.
     */
    private void resetBlockingNodes() {
        for (int i = 0, l = 6 * 6; i < l; i++) {
            blockingGrid[i] = false;
        }
    }

    /**
     * Writes value into each cell the node covers. A width above 1 is walked across a row with
     * step 1; anything else is walked down a column with step 6. Example: x 1, y 2, width 3 sets
     * indices 13, 14 and 15.
     */
    private void setCoverage(Rect coverage, boolean value) {
        int moveIncrement;
        int total;
        int g;

        if (coverage.getWidth() > 1) {
            moveIncrement = 1;
            total = coverage.getWidth();
            g = coverage.getY() * 6 + coverage.getX();
        } else {
            moveIncrement = 6;
            total = coverage.getHeight();
            g = coverage.getY() * 6 + coverage.getX();

        }

        for (int i = 0; i < total; i++) {
            blockingGrid[g] = value;
            g += moveIncrement;
        }
    }

    /**
     * Clears the old cells before marking the new ones, so a node's own previous cells never block
     * it. Either argument may be null.
     */
    public void updateNodeCoverage(Rect previousCoverage, Rect newCoverage) {
        if (previousCoverage != null) {
            setCoverage(previousCoverage, false);
        }

        if (newCoverage != null) {
            setCoverage(newCoverage, true);
        }
    }

    /**
     * Returns how far a node can actually get toward proposedNewCoverage. The proposal is first
     * clamped inside the 6 by 6 grid, then the cells just beyond the node are scanned one at a
     * time in the direction of travel, stopping at the first occupied cell.
     */
    public Rect getActualCoverageForProposedCoverage(Rect currentCoverage, Rect proposedNewCoverage, boolean horizontal) {
        int moveValue = 0;
        Rect copy = new Rect.Int(proposedNewCoverage);

        if (horizontal) {
            // Example: a width-2 horizontal proposal at x 5 has rightEdge 7, so it is pulled back
            // to x 4.
            if (copy.getX() < 0) {
                copy.setX(0);
            } else if (copy.rightEdge() > 6) {
                copy.setX(6 - copy.getWidth());
            }
            moveValue = copy.getX() - currentCoverage.getX();
        } else {
            if (copy.getY() < 0) {
                copy.setY(0);
            } else if (copy.bottomEdge() > 6) {
                copy.setY(6 - copy.getHeight());
            }
            moveValue = copy.getY() - currentCoverage.getY();
        }

        int whichGrid; // first cell beyond the node in the direction of travel
        int moveIncrement; // grid index step per cell
        int g;

        if (horizontal) {
            // move to the right: start past the right hand edge -> go right
            // move to the left: start before the left edge -> go left
            if (moveValue > 0) {
                // Scanning starts outside the node, so its own occupied cells are not treated as
                // obstacles.
                whichGrid = currentCoverage.getX() + currentCoverage.getWidth();
                moveIncrement = 1;
            } else {
                whichGrid = currentCoverage.getX() - 1;
                moveIncrement = -1;
            }
            g = whichGrid + currentCoverage.getY() * 6;
        } else {
            if (moveValue > 0) {
                whichGrid = currentCoverage.getY() + currentCoverage.getHeight();
                moveIncrement = 6;
            } else {
                whichGrid = currentCoverage.getY() - 1;
                moveIncrement = -6;
            }
            g = currentCoverage.getX() + whichGrid * 6;
        }

        // A moveValue of 0 skips the loop entirely. Because of the clamp above, the scan stays
        // inside the grid.
        int direction = moveValue >= 0 ? 1 : -1;
        int added = 0;
        while (added != moveValue) {
            if (blockingGrid[g]) {
                break; // we can't move past this node
            } else {
                g += moveIncrement;
                added += direction;
            }
        }

        Rect result = new Rect.Int(copy);

        // pull the proposed position back by the cells that were blocked
        if (horizontal) {
            // Example: a car at x 0 with width 2 in row 2 is proposed at x 3, so moveValue is 3.
            // Cell 14 is free and cell 15 is occupied, so added is 1 and the result is x 3 + (1 -
            // 3) = 1.
            result.setX(copy.getX() + (added - moveValue));
        } else {
            result.setY(copy.getY() + (added - moveValue));
        }

        return result;
    }

    /**
     * Converts a cell position to the top-left pixel of that cell inside the grid container.
     */
    public Point convertGridPointToCoordinates(Point gridPosition) {
        Point toReturn = new Point.Float();
        toReturn.setX(gridPosition.getXf() * getGridSize());
        toReturn.setY(gridPosition.getYf() * getGridSize());
        return toReturn;
    }

    /**
     * Integer division followed by clamping to 0 to 5. Example: with gridSize 80, (500, -10) gives
     * 500 / 80 = 6, clamped to 5, and -10 / 80 = 0.
     */
    public Point gridPointFromCoordinates(Point point) {
        int xVal = point.getX() / getGridSize();
        int yVal = point.getY() / getGridSize();

        if (xVal < 0) {
            xVal = 0;
        }

        if (yVal < 0) {
            yVal = 0;
        }

        if (xVal >= 6) {
            xVal = 6 - 1;
        }

        if (yVal >= 6) {
            yVal = 6 - 1;
        }

        return new Point.Int(xVal, yVal);
    }

    /**
     * Jumps all node and board actions to their end, hides an animating exit sign, and stops the
     * drive-away sound.
     */
    public void finishAnimations() {
        for (GridNode node : allGridNodes) {
            node.finishActions();
        }
        if (exitAnimating) {
            exitSign.removeAllActions();
            removeExitSign();
        }
        finishActions();
        Sound.getSoundNamed("finish_drive_away.ogg").stop();
    }

    @Override
    protected boolean needsUpdates() {
        return true;
    }

    /**
     * The playedThisMove guard means that many coverage changes during one drag produce a single
     * sound.
     */
    private void playMoveSound() {
        if (!playedThisMove) {
            playedThisMove = true;
            Sound moveSound = Sound.getSoundNamed(alternateMoveSound ? "ATP_swoosh2.ogg" : "ATP_swoosh1.ogg");
            moveSound.play();
            alternateMoveSound = !alternateMoveSound;
        }
    }

    public void nodeCoverageDidChange(GridNode node) {
        playMoveSound();
    }

    private GridNode.Listener finishMoveListener;

    /**
     * Lazily built and shared by all car nodes. The coverage at touch-down is saved so that a drag
     * ending back where it started adds no move, undo entry or HUD update.
     */
    private GridNode.Listener getEndMoveListener() {
        if (finishMoveListener == null) {
            finishMoveListener = new GridNode.Listener() {
                @Override
                public void gridNodeWillMove(GridNode node) {
                    node.touchDownCoverage = node.getCoverage();
                    playedThisMove = false;
                }

                @Override
                public void gridNodeDidMove(GridNode node) {
                    Rect newCoverage = node.getTargetCoverage();
                    // The change test uses the target coverage, but the undo end point is taken
                    // from the current coverage.
                    if (!node.touchDownCoverage.equals(newCoverage)) {
                        updateStatsForMove();
                        createUndoWithStart(node.touchDownCoverage.getPosition(), node.getCoverage().getPosition(),
                                node.gridNodeId);
                        performNecessaryActions();
                    }
                    node.touchDownCoverage = null;
                }
            };
        }
        return finishMoveListener;
    }

    /**
     * Brings the HUD move counter in line with the statistics, jumping when the count is 0 and
     * scrolling otherwise. It then marks the board dirty and shows the win hand only while the
     * player car has a clear path to the exit but is not on it yet.
     */
    public void performNecessaryActions() {
        int currentMoves = Statistics.getCurrentGame().getMoves();
        GameScene scene = getGameScene();
        if (scene != null) {
            HUDController hud = scene.hud;
            if (hud.moveCounter != null && hud.moveCounter.moves != currentMoves) {
                if (currentMoves == 0) {
                    hud.moveCounter.jumpTo(currentMoves);
                } else {
                    hud.moveCounter.scrollTo(currentMoves);
                }
            }
        }
        dirty = true;

        if (checkForWin()) {
            if (!getMainCar().getCoverage().equals(getExitNode().getCoverage())) {
                displayWinMoveHelperAfterDelay();
            }
        } else {
            cancelWinMoveHelper();
        }
    }

    private GridNode.Listener levelFinishedListener;

    /**
     * Lazily built and attached only to the player car. It hides the win hand when a drag starts
     * and checks for completion when a drag ends.
     */
    private GridNode.Listener getLevelFinishedListener() {
        if (levelFinishedListener == null) {
            levelFinishedListener = new GridNode.Listener() {
                @Override
                public void gridNodeWillMove(GridNode node) {
                    cancelWinMoveHelper();
                }

                @Override
                public void gridNodeDidMove(GridNode node) {
                    checkForLevelCompleted();
                }
            };
        }
        return levelFinishedListener;
    }

    /**
     * Does nothing unless the player car's coverage equals the exit's coverage. When it does, the
     * car drives off screen, the game is finished and saved, and a level-end dialog decides where
     * to go next.
     */
    private void checkForLevelCompleted() {
        GridNode mainCar = getMainCar();
        if (mainCar.getCoverage().equals(getExitNode().getCoverage())) {
            Analytics.logGameScreen_CompletedLevelX();
            cancelWinMoveHelper();

            Sound.getSoundNamed("finish_drive_away.ogg").play();

            // The horizontal target is the screen's right edge, converted from scene coordinates
            // into the car's parent and kept on the car's row. The vertical target is just above
            // the top edge, kept in the car's column.
            Point.Int destination;
            if (mainCar.isHorizontal()) {
                destination = new Point.Int(Director.screenSize.width, 0);
                View.convertPoint(mainCar.getScene(), (View)mainCar.getParentNode(), destination, destination);
                destination.setY(mainCar.getY());
            } else {
                destination = new Point.Int(0, -mainCar.getHeight());
                View.convertPoint(mainCar.getScene(), (View)mainCar.getParentNode(), destination, destination);
                destination.setX(mainCar.getX());
            }

            mainCar.addAction(DistortTimeAction.easeIn(new MoveAction(.7f, mainCar, destination)));

            LevelEndDialog myDialog = new LevelEndDialog();

            // Star count and perfect flag are read before puzzleFinished calls Statistics.endGame.
            myDialog.setStarCount(Statistics.getCurrentGame().getStarCount());
            myDialog.setPerfect(Statistics.getCurrentGame().isPerfect());

            // Finishing and saving happen before the dialog is shown, so completion is stored
            // whatever the player picks.
            puzzleFinished();
            TrafficPackApplication.getTrafficPackApplication().saveEverything();
            getGameScene().centerDialogInBoardSpace(myDialog);
            
            myDialog.beginAnimation();
            
            // The dialog is totally set up, display it as a modal view
            Button button = CustomDialog.show(myDialog);
            // Uses the returned button's tag, or 0 when no button is returned.
            int selected = 0;
            if(button != null) {
                selected = button.tag;
            }
            // Let the scene act on the selected button
            getGameScene().moveToNextPuzzle(selected);
        }
    }
    
    private void displayWinMoveHelperAfterDelay() {
        getGameScene().displayHandForWin();
    }

    private void cancelWinMoveHelper() {
        getGameScene().cancelHandForWin();
    }

    /**
     * Finds a GameScene only when it is the board's direct parent; otherwise returns null.
     */
    private GameScene getGameScene() {
        Node parentNode = getParentNode();
        GameScene scene = null;
        if (parentNode instanceof GameScene) {
            scene = (GameScene)parentNode;
        }
        return scene;
    }

    /**
     * Asks whether the player car could slide straight onto the exit's coverage with nothing in
     * the way. It is true both when the car is already there and when the path is clear.
     */
    public boolean checkForWin() {
        GridNode player = getMainCar();
        GridNode exit = getExitNode();
        Rect locationForWin = exit.getCoverage();
        Rect locationCanMove = getActualCoverageForProposedCoverage(player.getCoverage(), locationForWin, player
                .isHorizontal());
        return locationForWin.equals(locationCanMove);
    }

    /**
     * Sets gameOver, which also makes isDirty and hasHint false.
     */
    public void puzzleFinished() {
        gameOver = true;
        // We should ask the user to submit scores if they've solved a puzzle they haven't solved before, or if they
        // beat their minimum moves record for that puzzle.
        if (!currentPack.getStatisticsForLevelIndex(currentPuzzleIndex).hasBeenCompleted()) {
            // These checks read the level's stored statistics before markCompleted and endGame
            // update them. Example: with a record of 12 moves, finishing in 10 sets the flag.
            TrafficPackApplication.setUserSubmitFlag(true);
        } else if (Statistics.getCurrentGame().getMoves() < currentPack.getStatisticsForLevelIndex(currentPuzzleIndex).getRecordMoves()) {
            TrafficPackApplication.setUserSubmitFlag(true);
        }
        // If the player has completed the puzzle, then it's been solved.
        Statistics.getCurrentGame().markCompleted();
        Statistics.endGame();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The undo button is enabled only while the stack is not empty.
     */
    public void updateUndoEnabled() {
        GameScene gs = getGameScene();
        if(gs != null) {
            HUDController hud = gs.hud;
            hud.undoButton.setInteractionEnabled(undoGridMoves.size() != 0);
        }
    }

    /**
     * Clears the sound guard so a hint move always plays its sound.
     */
    public void animateMove(Point toPoint, GridNode node) {
        playedThisMove = false;
        playMoveSound();
        node.setTargetGridLocation(toPoint, true);
    }

    /**
     * Pushes a move and updates the undo button. The start and end points are node positions, and
     * the node is found again by id when undone.
     */
    public void createUndoWithStart(Point start, Point end, int nodeId) {
        GridMove gridMove = new GridMove();
        gridMove.start = start;
        gridMove.end = end;
        gridMove.gridId = nodeId;
        undoGridMoves.add(gridMove);
        updateUndoEnabled();
    }

    /**
     * Pops the newest move and sends that node back to its start, passing false where animateMove
     * passes true. Only the overall undo statistic changes; the current game's move count is left
     * as it is.
     */
    public void doUndo() {
        if (undoGridMoves.size() > 0) {
            
            GameScene scene = (GameScene)getScene();
            scene.cancelHandForWin();
            scene.hideHand();
            updateStatsForUndo();
            GridMove move = undoGridMoves.lastElement();
            undoGridMoves.removeElementAt(undoGridMoves.size() - 1);
            GridNode undoNode = gridNodeWithId(move.gridId);
            undoNode.setTargetGridLocation(move.start, false);
            updateUndoEnabled();
        }
    }

    /**
     * Empties the undo stack and disables the undo button.
     */
    public void resetMoveLogs() {
        this.undoGridMoves.removeAllElements();
        updateUndoEnabled();
    }

    public void updateStatsForMove() {
        Statistics.getCurrentGame().addMove();
        Analytics.logGameScreen_XthMove();
    }

    /**
     * A hint counts as a regular move as well as an overall hint.
     */
    public void updateStatsForHint() {
        updateStatsForMove();
        Statistics.getOverall().hint();
    }

    public void updateStatsForUndo() {
        Statistics.getOverall().undo();
    }

    private static final String GAMEOVER_KEY = "gameover";
    private static final String PAUSED_KEY = "paused";
    private static final String UNDOGRIDMOVES_KEY = "undogridmoves";
    private static final String ALLGRIDNODES_KEY = "allgridnodes";
    private static final String PACK_KEY = "pack";
    private static final String PUZZLE_KEY = "puzzle";

    /**
     * Stores the pack as its index and the puzzle as its index within that pack;
     * initWithStateLoader restores them through PuzzlePack.getPuzzlePackAtIndex.
     */
    @Override
    public void saveState(PLStateSaver stateSaver) {
        stateSaver.set(GAMEOVER_KEY, gameOver);
        stateSaver.set(PAUSED_KEY, paused);
        stateSaver.set(UNDOGRIDMOVES_KEY, undoGridMoves);
        stateSaver.set(ALLGRIDNODES_KEY, allGridNodes);
        stateSaver.set(PACK_KEY, currentPack.getPackIndex());
        stateSaver.set(PUZZLE_KEY, currentPuzzleIndex);
    }

    /**
     * Replaces the undo stack and node list with the loaded vectors, and sets pack and puzzle
     * without loading or laying out the puzzle.
     */
    @Override
    public void initWithStateLoader(PLStateLoader load) throws StateSaverException {
        gameOver = load.getBoolean(GAMEOVER_KEY);
        paused = load.getBoolean(PAUSED_KEY);
        undoGridMoves = load.getVector(UNDOGRIDMOVES_KEY);
        allGridNodes = load.getVector(ALLGRIDNODES_KEY);
        setPuzzle(PuzzlePack.getPuzzlePackAtIndex(load.getInt(PACK_KEY)), load.getInt(PUZZLE_KEY));
    }

    public void setImageName(String newName) {
        Image backgroundImage = Image.getImage(newName);
        background.setImage(backgroundImage);
    }

    /**
     * Only records the selection; loadGridNodesForPuzzle or merge acts on it.
     */
    public void setPuzzle(PuzzlePack pack, int puzzle) {
        currentPack = pack;
        currentPuzzleIndex = puzzle;
    }

    public PuzzlePack getCurrentPack() {
        return currentPack;
    }

    public int getCurrentPuzzleIndex() {
        return currentPuzzleIndex;
    }

    /**
     * Follows the same tests as gotoNextPuzzle without acting. Example: at index 19 of a 20-puzzle
     * pack, the answer depends on whether the next pack is unlocked.
     */
    public boolean canGotoNextPuzzle() {
        boolean canGo;
        if (currentPuzzleIndex + 1 < currentPack.getPuzzleCount()) {
            canGo = true;
        } else {
            int packToShow = currentPack.getPackIndex() + 1;
            if (packToShow < PuzzlePack.getPuzzlePackCount()) {
                PuzzlePack nextPack = PuzzlePack.getPuzzlePackAtIndex(packToShow);
                canGo = nextPack.isUnlocked();
            } else {
                canGo = false;
            }
        }
        return canGo;
    }

    /**
     * Returns true only when it stays inside the current pack. At a pack's last puzzle it hides
     * the level select screen if it is showing, schedules an animation to the next pack only if
     * that pack is unlocked, taps the menu button, and returns false.
     */
    public boolean gotoNextPuzzle() {
        boolean moved = false;

        // If this is not the last puzzle of this pack:
        if (currentPuzzleIndex + 1 < currentPack.getPuzzleCount()) {
            // Go to the next puzzle in this pack
            currentPuzzleIndex++;
            moved = true;
        } else {
            // It was the last puzzle of this pack,
            // go to the next puzzle pack if there is one
            int packToShow = currentPack.getPackIndex() + 1;

            if (packToShow < PuzzlePack.getPuzzlePackCount()) {
                PuzzlePack nextPack = PuzzlePack.getPuzzlePackAtIndex(packToShow);

                if (nextPack.isUnlocked()) {
                    // make sure to tell the level select screen to hide
                    if (LevelSelectScreen.isLevelSelectScreenShowing()) {
                        LevelSelectScreen.getCurrentLevelSelectScreen().hideView(false);
                    }

                    PackSelectScreen.getPackSelectScreen().scheduleAnimationToPack(nextPack);
                }
            } else {
                // it was the last puzzle, so just go to pack select if in level select now
                if (LevelSelectScreen.isLevelSelectScreenShowing())
                    LevelSelectScreen.getCurrentLevelSelectScreen().hideView(false);
            }

            // hide the puzzle and show the new pack and puzzle
            getGameScene().hud.menuButtonTapped();
        }

        return moved;
    }

    /**
     * True unless this is puzzle 0 of pack 0.
     */
    public boolean canGotoPreviousPuzzle() {
        return currentPack.getPackIndex() > 0 || currentPuzzleIndex > 0;
    }

    /**
     * Within a pack it steps the index back and returns true. At index 0 of a later pack it
     * animates to the previous pack, taps the menu button, and returns false.
     */
    public boolean gotoPreviousPuzzle() {
        boolean moved = false;

        if (canGotoPreviousPuzzle()) {
            if (currentPuzzleIndex > 0) {
                // Silently go to the previous puzzle of this pack
                currentPuzzleIndex--;
                moved = true;
            } else {
                if (LevelSelectScreen.isLevelSelectScreenShowing())
                    LevelSelectScreen.getCurrentLevelSelectScreen().hideView(false);

                PackSelectScreen.getPackSelectScreen().scheduleAnimationToPack(
                        PuzzlePack.getPuzzlePackAtIndex(currentPack.getPackIndex() - 1));

                // hide the puzzle and show the new pack and puzzle
                getGameScene().hud.menuButtonTapped();
            }
        }

        return moved;
    }

    private GridNode.Listener retainListener;

    /**
     * Lazily built and shared by all car nodes. Each will-move raises the moving count and each
     * did-move lowers it, so isMovingNode is true while any car is in motion.
     */
    private GridNode.Listener getMovingListener() {
        if (retainListener == null) {
            retainListener = new GridNode.Listener() {
                @Override
                public void gridNodeWillMove(GridNode node) {
                    retainIsMovingNode();
                }

                @Override
                public void gridNodeDidMove(GridNode node) {
                    releaseIsMovingNode();
                }
            };
        }
        return retainListener;
    }

    public boolean isMovingNode() {
        return isMovingRetainCount > 0;
    }

    public void retainIsMovingNode() {
        isMovingRetainCount++;
    }

    /**
     * Throws once the count drops below zero, which happens when there are more did-move callbacks
     * than will-move ones.
     */
    public void releaseIsMovingNode() {
        isMovingRetainCount--;

        if (isMovingRetainCount < 0)
            throw new RuntimeException("The moving counter was overreleased.  The code will stop behaving correctly.");
    }
}
