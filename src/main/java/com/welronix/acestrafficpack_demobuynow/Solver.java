package com.welronix.acestrafficpack_demobuynow;

import com.welronix.util.Rect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class Solver
{

//-------------------------------------------------------------------------------------------
//All of these are only statically accessed
  private static final int BOARD_SIZE = 6;
  /**
   * Every board is a 6x6 grid stored row-major, so cell (x, y) is at y * 6 + x.
   */
  private static final int GRID_CELLS = BOARD_SIZE * BOARD_SIZE;

  private static final int EXIT_RIGHT = 0;
  private static final int EXIT_BOTTOM = 1;
  private static final int EXIT_LEFT = 2;
  private static final int EXIT_TOP = 3;
  
  /**
   * Marks a board whose distance to a solved board is not yet known. Boards from which no solved
   * board can be reached keep this value.
   */
  private static final int MAX_MOVES = 100000000;


  /**
   * A board's tag is a base-3 number with one digit per cell. The largest tag, 2 * (3^0 + ... +
   * 3^35) = 3^36 - 1, is about 1.5e17 and fits in a long.
   */
  private static final long[] pow3;
  
  static {
    long v = 1;
    pow3 = new long[GRID_CELLS];
    for (int x = 0; x < GRID_CELLS; x++, v *= 3)
      pow3[x] = v;
  }

//-------------------------------------------------------------------------------------------
//Tools
  private interface ScanSubboardHandler
  {
    /**
     * The board passed in is in its moved state and is changed again after the call returns, so a
     * handler that keeps it must copy it. The MoveInfo is also reused between calls.
     */
    void handleSubboard(BoardStruct b, SolutionTableEntry from, MoveInfo moved);
  }

  private static class SolutionTableEntry
  {
    BoardStruct board;
    MoveSequence moves;
  }

//The moves class is the main information and event object that the solver produces
//Each Solver has a chain of moves in the form of a MoveSequence object, which is a basic linked list
//The structure also contains the move count
  public static class MoveSequence
  {

    public MoveInfo moveInfo()
    {
      return move;
    }

    public MoveSequence nextMove()
    {
      return next;
    }

    /**
     * Walks the chain until it reaches an entry with no move, which is the entry of a solved
     * board.
     */
    void print(int rot)
    {
      if (move != null) {
        int distance = move.distanceAndDirection & MoveInfo.DISTANCE_MASK;
        int direction = move.distanceAndDirection & MoveInfo.DIRECTION_MASK;
        String dirString;
        switch (MoveInfo.rotatedDirection(direction, rot)) {
          case MoveInfo.MOVE_UP:
            dirString = "up";
            break;
          case MoveInfo.MOVE_DOWN:
            dirString = "down";
            break;
          case MoveInfo.MOVE_LEFT:
            dirString = "left";
            break;
          case MoveInfo.MOVE_RIGHT:
            dirString = "right";
            break;
          default:
            dirString = "{something went wrong}";
        }
        System.out.println("Move car " + move.object + " " + distance + " spaces " + dirString);

        if (next != null)
          next.print(rot);
      }
    }

    private MoveInfo move;
    private MoveSequence next;
    private int numberOfMoves = MAX_MOVES;
  }
  
//A MoveInfo object stores information about a single move.  
//The distanceAndDirection field packs bitfields into a byte.
  public static class MoveInfo
  {
    /**
     * The low six bits hold the distance (0..63) and the top two bits hold the direction. Each
     * quarter turn adds 0x40: DOWN 0x00, RIGHT 0x40, UP 0x80, LEFT 0xC0.
     */
    static final int DISTANCE_MASK = 0x3F; 
    static final int DIRECTION_MASK = 0xC0;
    public static final int MOVE_UP = 0x80;
    public static final int MOVE_RIGHT = 0x40;
    public static final int MOVE_DOWN = 0x00;
    public static final int MOVE_LEFT = 0xC0;

    private MoveInfo()
    {

    }

    private MoveInfo(MoveInfo old)
    {
      if (old != null) {
        object = old.object;
        distanceAndDirection = old.distanceAndDirection;
      }
    }

    private static int rotatedDirection(int direction, int rot)
    {
      // Undoes a rotation of rot quarter turns by adding (4 - rot) quarter turns. For example,
      // with rot 1, MOVE_RIGHT gives 0x40 + 0xC0 = 0x100, and masking leaves 0x00, which is DOWN.
      int otherrot = 4 - Math.abs(rot % 4);
      return (DIRECTION_MASK & (direction + (otherrot * 64)));
    }

    private byte object;
    private byte distanceAndDirection;
  }

//The board structure stores the board state and a unique hash tag of its state
//The tag is calculated from the state, and is needed for table lookups
  private static class BoardStruct
  {
    /**
     * One buffer shared by all boards. It only holds data during rotateBoard.
     */
    private static byte[] scratchState = new byte[GRID_CELLS];

    public BoardStruct()
    {
    }

    public BoardStruct(BoardStruct old)
    {
      if (old != null) {
        tagCalculated = old.tagCalculated;
        tag = old.tag;
        System.arraycopy(old.state, 0, state, 0, GRID_CELLS);
      }
    }

    public long tag()
    {
      if (!tagCalculated)
        computeTag();
      return tag;
    }

    public int hashCode()
    {
      if (!tagCalculated)
        computeTag();
      return (int)(tag ^ (tag >>> 32));
    }

    public boolean equals(Object o)
    {
      // Only the tag fields are compared, and neither tag is computed here.
      return (o instanceof BoardStruct && tag == ((BoardStruct)o).tag);
    }

    //slow tag calculation function, only should be called once per state
    private void computeTag()
    {
      // Each cell gives 0 when empty, 1 when its id has the high bit set (vertical cars with ids
      // 128+ and barriers with 0xFF), and 2 otherwise (horizontal cars and the red car). Car ids
      // do not affect the tag.
      tagCalculated = true;
      tag = 0;
      for (int y = 0; y < GRID_CELLS; y++) {
        byte s = state[y];
        if (s != 0) {
          if ((s & 0x80) != 0)
            tag += pow3[y];
          else
            tag += pow3[y] << 1;
        }
      }
    }

    /**
     * Solved means every cell to the right of the red car in its row is empty. The board has been
     * rotated so the exit is on the right.
     */
    public boolean isSolved(int row)
    {
      boolean solved = true;

      int y = row * BOARD_SIZE;
      final int end = y + BOARD_SIZE;

      for (; y < end; y++)
        if (state[y] == 1) {
          // Steps over the red car's two cells. For example, with the red car in columns 1 and 2,
          // only columns 3 to 5 are checked.
          y += 2;
          break;
        }

      for (; y < end; y++)
        if (state[y] != 0) {
          solved = false;
          break;
        }

      return solved;
    }

    /**
     * rot is the number of the exit side. Each case moves that side to the right edge. For
     * example, with rot 1 the bottom row becomes column 5.
     */
    void rotateBoard(int rot) //apply rotation to a base 
    {
      if (rot == 1) {
        for (int x = 0; x < BOARD_SIZE; x++)
          for (int y = 0; y < BOARD_SIZE; y++)
            scratchState[(BOARD_SIZE - x - 1) * BOARD_SIZE + y] = state[y * BOARD_SIZE + x];
      } else if (rot == 2) {
        for (int x = 0; x < BOARD_SIZE; x++)
          for (int y = 0; y < BOARD_SIZE; y++)
            scratchState[(BOARD_SIZE - y - 1) * BOARD_SIZE + BOARD_SIZE - x - 1] = state[y * BOARD_SIZE + x];

      } else if (rot == 3) {
        for (int x = 0; x < BOARD_SIZE; x++)
          for (int y = 0; y < BOARD_SIZE; y++)
            scratchState[x * BOARD_SIZE + BOARD_SIZE - y - 1] = state[y * BOARD_SIZE + x];

      }
      if (rot != 0)
        System.arraycopy(scratchState, 0, state, 0, GRID_CELLS);
    }

    //because the engine is not represented as objects and ids, we need to deal with the fact that object ids might conflict
    //in each state visualized on the way towards solving the puzzle.  renumberBoard function always renumbers cars in such a way
    //that horizontal cars always have ids 2+, vertical cars always have ids 128+, and the red car always has id 1.  
    Map<Byte, Byte> renumberBoard()
    {
      Map<Byte, Byte> mapBack = new HashMap<Byte, Byte>();
      byte[] table = new byte[256];
      byte horizontalObjectsFound = 2; //start not at 1, this is reserved for the red car, which is always number 1
      // This is the byte -128, which reads as 128 unsigned. Vertical ids therefore have the high
      // bit set, which computeTag relies on.
      byte verticalObjectsFound = 0xFFFFFF80;
      //this function finds object ids and gives them fixed numbers as they are found scanning from the upper left to the lower right (in scanline order)
      for (int x = 0; x < GRID_CELLS; x++) {
        int s = state[x] & 0xFF; //translate from byte to unsigned int
        if (s > 1 && s < 255) { //0 is empty squares, 1 is red car, 255 is a barrier
          if (table[s] == 0)
          //if this is the first encountering of this object in the scan, renumber it, map back to the original value, 
          //and assign it to the appropriate cell of the appropriate local counter if it is not red
          {
            // A car is horizontal when the next cell in scan order holds the same id.
            if (x + 1 < GRID_CELLS && (state[x+1] & 0xFF) == s) {
              mapBack.put(state[x], horizontalObjectsFound);
              table[s] = horizontalObjectsFound++;
            } else {
              mapBack.put(state[x], verticalObjectsFound);
              table[s] = verticalObjectsFound++;
            }
          }
          state[x] = table[s];
        }
      }

      return mapBack;
    }

    //calculate the cars based on internal variables
    byte[] measureCars()
    {
      // Indexed by the unsigned car id. Sizes are counted in cells along the car's axis.
      byte[] vehicleSizes = new byte[255];

      for (int x = 0; x < GRID_CELLS; x++) {
        int s = state[x] & 0xFF; //translate from byte to unsigned int
        if (s > 0 && s < 255 && vehicleSizes[s] == 0) { //1 is the special number meaning red car, 0xFF is the special number meaning barrier square
          if (x + 1 < GRID_CELLS && (state[x+1] & 0xFF) == s) {
            int y;
            for (y = x + 2; y < GRID_CELLS && (state[y] & 0xFF) == s; y++)
              ;
            vehicleSizes[s] = (byte)(y - x);
          } else {
            int y;
            // The step of 6 moves down one row.
            for (y = x + BOARD_SIZE; y < GRID_CELLS && (state[y] & 0xFF) == s; y += BOARD_SIZE)
              ;
            vehicleSizes[s] = (byte)((y - x) / BOARD_SIZE);
          }
        }
      }
      return vehicleSizes;
    }

    public byte[] state = new byte[GRID_CELLS];
    private boolean tagCalculated;
    private long tag;
  }

//-------------------------------------------------------   

  private boolean propagated;

  private int redCarRow;

  private byte[] vehicleSizes = new byte[255];

  Map<GridNode, Byte> carMap = new HashMap<GridNode, Byte>();
  Map<Byte, GridNode> reverseCarMap = new HashMap<Byte, GridNode>();;
  private Map<Long, SolutionTableEntry> solutionDistanceTable = new HashMap<Long, SolutionTableEntry>();

  private Stack<BoardStruct> stack = new Stack<BoardStruct>();

  private void pushBoard(BoardStruct b)
  {
    stack.push(b);
  }

  private BoardStruct popBoard()
  {
    return stack.pop();
  }

  private void pushBoardIfNew(BoardStruct b)
  {
    if (solutionDistanceTable.get(b.tag()) == null) {
      b = new BoardStruct(b);
      SolutionTableEntry t = new SolutionTableEntry();
      solutionDistanceTable.put(b.tag(), t);
      t.board = b;

      if (b.isSolved(redCarRow)) {
        t.moves = new MoveSequence();
        t.moves.numberOfMoves = 0;
      } else {
        t.moves = new MoveSequence();
      }

      pushBoard(b);
    }
  }

  //This function works just like a generator.  For each subboard, it uses the event handler to handle it.
  //Each object is moved step by step in both directions, the tag is updated incrementally,
  //and the object is moved back afterwards
  void scanSubboards(SolutionTableEntry from, BoardStruct to, ScanSubboardHandler h)
  {
    byte[] s;
    BoardStruct b;

    if (from != null) {
      // When a table entry is given, a copy of its board is moved so the stored board stays
      // unchanged. The copied tag is valid, and it is only updated incrementally after this.
      b = new BoardStruct(from.board);
      b.tagCalculated = true;
    } else {
      b = to;
    }
    // Every slide below is undone before the next car is scanned, so the board and its tag end up
    // as they started.
    s = b.state;

    MoveInfo current = new MoveInfo();

    for (int lo = 0; !interrupted && lo < GRID_CELLS; lo++) {
      int o = s[lo] & 0xFF; //translate from byte to unsigned int
      current.object = (byte)o;
      if (o > 0 && o < 255) {
        if ((o & 0x80) != 0) {
          //only scan a vertical object from its topmost square
          int hi = lo - BOARD_SIZE;

          if (hi < 0 || (s[hi] & 0xFF) != o) {

            current.distanceAndDirection = 0;
            // The car slides up one cell at a time. A vertical cell has weight 1 in the tag, so
            // the tag changes by pow3[new] - pow3[old].
            for (hi = lo - BOARD_SIZE; hi >= 0 && s[hi] == 0; hi -= BOARD_SIZE) {
              s[hi] = (byte)o;
              s[hi + vehicleSizes[o] * BOARD_SIZE] = 0;
              b.tag += pow3[hi] - pow3[hi + vehicleSizes[o] * BOARD_SIZE];

              // The direction is stored reversed. propagateSolution records the move that leads
              // from the neighbour back to the board being scanned. Here the car went up, so that
              // move is DOWN. In the expression, + binds before |.
              current.distanceAndDirection = (byte)((MoveInfo.DISTANCE_MASK & current.distanceAndDirection) + 1 | MoveInfo.MOVE_DOWN);
              h.handleSubboard(b, from, current);

            }

            // This moves the car back down to its starting cell.
            for (hi += BOARD_SIZE; hi < lo; hi += BOARD_SIZE) {
              s[hi + vehicleSizes[o] * BOARD_SIZE] = (byte)o;
              s[hi] = 0;
              b.tag += pow3[hi + vehicleSizes[o] * BOARD_SIZE] - pow3[hi];
            }

            current.distanceAndDirection = 0;
            for (hi = lo + vehicleSizes[o] * BOARD_SIZE; hi < GRID_CELLS && s[hi] == 0; hi += BOARD_SIZE) {
              s[hi - vehicleSizes[o] * BOARD_SIZE] = 0;
              s[hi] = (byte)o;
              b.tag += pow3[hi] - pow3[hi - vehicleSizes[o] * BOARD_SIZE];

              current.distanceAndDirection = (byte)((MoveInfo.DISTANCE_MASK & current.distanceAndDirection) + 1 | MoveInfo.MOVE_UP);
              h.handleSubboard(b, from, current);
            }

            for (hi -= vehicleSizes[o] * BOARD_SIZE; hi > lo; hi -= BOARD_SIZE) {
              s[hi - BOARD_SIZE] = (byte)o;
              s[hi - BOARD_SIZE + vehicleSizes[o] * BOARD_SIZE] = 0;
              b.tag += pow3[hi - BOARD_SIZE] - pow3[hi - BOARD_SIZE + vehicleSizes[o] * BOARD_SIZE];
            }

          }
        } else {

          int rowLo = (lo / BOARD_SIZE) * BOARD_SIZE;
          int rowHi = rowLo + BOARD_SIZE;
          int hi = lo - 1;

          current.distanceAndDirection = 0;
          for (hi = lo - 1; hi >= rowLo && s[hi] == 0; hi--) {
            s[hi] = (byte)o;
            s[hi + vehicleSizes[o]] = 0;
            // A horizontal cell has weight 2 in the tag, so each change counts twice.
            b.tag += 2 * (pow3[hi] - pow3[hi + vehicleSizes[o]]);

            // Reversed for the same reason: a slide to the left is recorded as MOVE_RIGHT.
            current.distanceAndDirection = (byte)((MoveInfo.DISTANCE_MASK & current.distanceAndDirection) + 1 | MoveInfo.MOVE_RIGHT);
            h.handleSubboard(b, from, current);
          }

          for (hi++; hi < lo; hi++) {
            s[hi + vehicleSizes[o]] = (byte)o;
            s[hi] = 0;
            b.tag += 2 * (pow3[hi + vehicleSizes[o]] - pow3[hi]);
          }

          current.distanceAndDirection = 0;
          for (hi = lo + vehicleSizes[o]; hi < rowHi && s[hi] == 0; hi++) {
            s[hi - vehicleSizes[o]] = 0;
            s[hi] = (byte)o;
            b.tag += 2 * (pow3[hi] - pow3[hi - vehicleSizes[o]]);

            current.distanceAndDirection = (byte)((MoveInfo.DISTANCE_MASK & current.distanceAndDirection) + 1 | MoveInfo.MOVE_LEFT);
            h.handleSubboard(b, from, current);
          }

          for (hi -= vehicleSizes[o]; hi > lo; hi--) {
            s[hi - 1] = (byte)o;
            s[hi - 1 + vehicleSizes[o]] = 0;
            b.tag += 2 * (pow3[hi - 1] - pow3[hi - 1 + vehicleSizes[o]]);
          }

          // Skips the rest of this horizontal car so it is scanned only once.
          lo += vehicleSizes[o] - 1;
        }
      }
    }
  }

  private void initializeSharedState(BoardStruct source)
  {
    byte[] state;

    int loc = -1;
    state = source.state;

    for (int i = 0; i < GRID_CELLS; i++) {
      if (state[i] == 1) {
        loc = i;
        break;
      }
    }

    if (loc == -1)
      System.err.println("Error! No red car found!");

    redCarRow = loc / BOARD_SIZE;
    vehicleSizes = source.measureCars();
  }

  private void propagateSolution(BoardStruct currentBoard, SolutionTableEntry old, MoveInfo oldToCurrent)
  {
    // The entry must already exist, because the first pass in doSolve put every reachable board
    // into the table.
    SolutionTableEntry t = solutionDistanceTable.get(currentBoard.tag());
    if (t != null && t.board.tag() == currentBoard.tag()) {
      // Only a shorter distance replaces the stored one. The new chain shares its tail with the
      // neighbour's chain.
      if (t.moves.numberOfMoves > old.moves.numberOfMoves + 1) {
        t.moves.move = oldToCurrent;
        t.moves.numberOfMoves = old.moves.numberOfMoves + 1;
        t.moves.next = old.moves;
        propagated = true;
      }
    } else {
      System.err.println("Error, board that should have been in table not found!");
    }
  }

  //The main solving function does several things
  //It prepares the shared variables needed for the scans
  //It then does a scan to enumerate the state table to discover the reachable states (this is an exact solution, no heuristics are required)
  //It then propagates information outward from the solved boards
  private boolean doSolve(BoardStruct boardToSolve)
  {
    int moves = 0;
    boolean solved = false;

    //computes the tag of the board
    boardToSolve.hashCode();

    initializeSharedState(boardToSolve);

    //push first board
    pushBoardIfNew(boardToSolve);

    ScanSubboardHandler h;
    h = new ScanSubboardHandler() {
      public void handleSubboard(BoardStruct b, SolutionTableEntry from, MoveInfo changed)
      {
        pushBoardIfNew(b);
      }
    };

    // Depth-first enumeration of every board reachable from the start, each one stored once by its
    // tag.
    while (!interrupted && stack.size() > 0) {
      BoardStruct next = popBoard();

      scanSubboards(null, next, h);
    }

    if (!interrupted) {
      // Each pass extends outward from the boards whose distance equals moves, so distances are
      // assigned level by level, like a breadth-first search. An entry updated during a pass gets
      // moves + 1 and is not scanned again in that pass. The loop stops after a pass that changes
      // nothing.
      while (true) {
        ScanSubboardHandler moveHandler;
        propagated = false;
        moveHandler = new ScanSubboardHandler() {
          public void handleSubboard(BoardStruct b, SolutionTableEntry from, MoveInfo changed)
          {
            // A copy is needed because scanSubboards reuses its MoveInfo object.
            propagateSolution(b, from, new MoveInfo(changed));
          }
        };

        Iterator<SolutionTableEntry> i = solutionDistanceTable.values().iterator();
        while (i.hasNext()) {
          SolutionTableEntry t = i.next();

          if (t.moves != null && t.moves.numberOfMoves == moves)
            scanSubboards(t, null, moveHandler);

          if (interrupted)
            break;
        }

        moves++;

        if (interrupted || !propagated)
          break;
      }
      if (!interrupted) {
        complete = true;
        solved = true;
      }
    }

    return solved;
  }

  //this function writes values to the grid in the solver based on the graphical board state of the gui
  //each node in the gui board is arbitrarily assigned a number.
  void fillGrid(byte[] grid, Rect drawn, byte value)
  {
    int y0 = drawn.getY();
    int y1 = y0 + drawn.getHeight();

    int x0 = drawn.getX();
    int x1 = x0 + drawn.getWidth();

    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        grid[y * BOARD_SIZE + x] = value;
      }
    }
  }

  private boolean complete = false;
  private int exitloc;
  private volatile boolean interrupted = false;

  //this function interrupts any pending operation of the solve function
  public void interrupt()
  {
    interrupted = true;
  }

  public boolean isComplete()
  {
    return complete;
  }

  public boolean solutionComplete()
  {
    return complete;
  }

  //returns the GridNode specified by a moveStage
  public GridNode nodeForMove(MoveSequence moveStage)
  {
    // Car ids map back to GUI nodes only after a solve has finished.
    if (moveStage != null && moveStage.move != null && complete)
      return reverseCarMap.get(moveStage.move.object);
    else
      return null;
  }

  public int distanceForMove(MoveSequence moveStage)
  {
    if (moveStage != null && moveStage.move != null && complete) {
      return (moveStage.move.distanceAndDirection & MoveInfo.DISTANCE_MASK);
    } else {
      return 0;
    }
  }

  public MoveSequence nextMove(MoveSequence moveStage)
  {
    if (moveStage != null && complete)
      return moveStage.next;
    else
      return null;
  }

  //translate a direction number from the movesequence into a correct interpretation of up, down, left and right
  //in terms of the graphical representation
  public int directionForMove(MoveSequence moveStage)
  {
    int d;
    if (moveStage != null && moveStage.move != null) {
      d = MoveInfo.rotatedDirection((moveStage.move.distanceAndDirection & MoveInfo.DIRECTION_MASK), exitloc);
      // Gives 0 down, 1 right, 2 up, 3 left, already turned back to the GUI orientation. Gives -1
      // when there is no move.
      d /= 64;
    } else {
      d = -1;
    }

    return d;
  }

  //returns the board rotation, int between 0 and 3, 0 corresponding to right exit
  public int boardRotation()
  {
    return exitloc;
  }

  //this function translates between the representations of the grid in the gui and grid in the solver,
  //then calls the doSolve function, and when the solver has completed its work it returns the specific solution for the boardToSolve
  public synchronized MoveSequence solve(Board b)
  {
    byte nextObject = 2; //red car is 1
    BoardStruct boardToSolve = new BoardStruct();
    byte[] state = boardToSolve.state;

    //this function translates between the GUI board and the array
    for (GridNode i : b.allGridNodes) {
      Rect drawn = i.getCoverage();
      switch (i.gridNodeType) {
        case GridNode.CAR: //car
          // The first call numbers the cars in node order. Later calls reuse the renumbered ids
          // from carMap, so any position reachable from the first board is looked up in the
          // existing table without solving again.
          if (!complete) {
            fillGrid(state, drawn, nextObject);
            carMap.put(i, nextObject);
            nextObject++;
          } else {
            fillGrid(state, drawn, carMap.get(i));
          }
          break;
        case GridNode.PLAYER_CAR: //red car
          fillGrid(state, drawn, (byte)1);
          carMap.put(i, Byte.valueOf((byte)1));
          break;
        case GridNode.IMMOVABLE: //barrier
          // The byte -1 is 0xFF, which is the barrier value.
          fillGrid(state, drawn, (byte)-1);
          break;
        case GridNode.EXIT: //exit
          // An exit wider than one cell is taken as the left or right side, and its x position
          // decides which one.
          if (drawn.getWidth() > 1) {
            if (drawn.getX() > 0)
              exitloc = EXIT_RIGHT;
            else
              exitloc = EXIT_LEFT;
          } else {
            if (drawn.getY() > 0)
              exitloc = EXIT_BOTTOM;
            else
              exitloc = EXIT_TOP;
          }
          break;
        default:
          break;
      }

    }
    //rotates the board by the previously calculated rotation value so the row number calculation will work regardless of orientation of the original board representation in the GUI
    boardToSolve.rotateBoard(exitloc);

    Map<Byte, Byte> indexMap;
    if (!complete) {
      indexMap = boardToSolve.renumberBoard();
      // This iterates over a copy of the keys because carMap is updated inside the loop.
      Iterator<GridNode> nodei = new HashSet<GridNode>(carMap.keySet()).iterator();
      GridNode node;
      while (nodei.hasNext()) {
        node = nodei.next();
        if (node.gridNodeType == GridNode.CAR) {
          Byte val = carMap.get(node);
          Byte newval = indexMap.get(val);
          if (val != null && newval != null) {
            carMap.put(node, newval);
            reverseCarMap.put(newval, node);
          } else {
            // A car with no renumbered id stops the solve, and nothing is returned.
            interrupted = true;
            return null;
          }
        } else if (node.gridNodeType == GridNode.PLAYER_CAR) {
          carMap.put(node, Byte.valueOf((byte)1));
          reverseCarMap.put(Byte.valueOf((byte)1), node);
        }
      }

      interrupted = false;
      boolean solved = doSolve(boardToSolve);
      if (!solved) {
        // Everything is reset, so the next call starts over and numbers the cars afresh.
        solutionDistanceTable.clear();
        stack.clear();
        carMap.clear();
        reverseCarMap.clear();
        complete = false;
        return null; //solver interrupted
      }
    }

    SolutionTableEntry t = solutionDistanceTable.get(boardToSolve.tag());
    return (t != null) ? t.moves : null;
  }

}
