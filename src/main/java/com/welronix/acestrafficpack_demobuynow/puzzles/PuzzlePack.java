/*
 * Describes the game's puzzle packs and turns their levels into boards. A static list of pack
 * metadata is built once from the layout's "packs" entries. Each pack reads its puzzle resource,
 * one Puzzle per line, the first time a level is needed. Levels are then placed on a Board through
 * PuzzleParser with a GridNodeFactory chosen by the puzzle's environment type. Per-pack statistics
 * are either created lazily or set from outside, and unlocking depends on a preference flag or the
 * overall star count.
 */
package com.welronix.acestrafficpack_demobuynow.puzzles;

import com.welronix.acestrafficpack_demobuynow.Board;
import com.welronix.acestrafficpack_demobuynow.GravelBoardFactory;
import com.welronix.acestrafficpack_demobuynow.GridNodeFactory;
import com.welronix.acestrafficpack_demobuynow.ParkingLotFactory;
import com.welronix.system.Preferences;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;

public class PuzzlePack {
    private int puzzleCount;
    private String packImageName;
    private int packIndex;
    private ArrayList<Puzzle> puzzles;
    /**
     * Key into Layout.getUniversalFileMap(), whose value is the resource name handed to
     * ResourceLoader.
     */
    String puzzlesLocation;
    private Statistics.Pack statistics;
    private int requiredStarCount;

    private PuzzlePack(String puzzlesLocation, int packIndex, String packImageName, int puzzleCount, int requiredStarCount) {
        this.puzzlesLocation = puzzlesLocation;
        this.packIndex = packIndex;
        this.packImageName = packImageName;
        this.puzzleCount = puzzleCount;
        this.requiredStarCount = requiredStarCount;
    }

    /**
     * Shared by every pack; it stays null until the first static lookup builds it from layout
     * metadata.
     */
    private static ArrayList<PuzzlePack> packs = null;

    public String getPackImageName() {
        return packImageName;
    }

    public int getPackIndex() {
        return packIndex;
    }

    /**
     * Both indexes are shown 1-based: pack index 0 and level index 4 give "1-5".
     */
    public String getReadableLevelDescription(int levelIndex) {
        return String.format("%d-%d", getPackIndex() + 1, levelIndex + 1);
    }

    public int getPuzzleCount() {
        return puzzleCount;
    }

    public int getRequiredStarCount() {
        return requiredStarCount;
    }

    public boolean isUnlocked() {
        // When the preference flag is set, the star check is skipped entirely.
        return Preferences.getSharedPreferences().getBoolean("CSInstalledBeforeStarsAdded") || Statistics.getOverall().getStarCount() >= getRequiredStarCount();
    }

    public Puzzle getPuzzle(int index) {
        // Loading happens on first access only; level indexes follow line order in the resource.
        loadPuzzlesFromFile();
        return puzzles.get(index);
    }

    @SuppressWarnings("incomplete-switch")
	public GridNodeFactory updateGridNodeFactory(GridNodeFactory currentFactory,
            int indexInPack) {
        loadPuzzlesFromFile();
        Puzzle p = getPuzzle(indexInPack);

        GridNodeFactory.Type desiredType = p.getFactoryType();
        // The current factory is reused when its type already matches, so a new one is created
        // only on a change of environment.
        if (desiredType != currentFactory.getType()) {
            switch (desiredType) {
            case GRID:
                currentFactory = new GridNodeFactory();
                break;
            case GRAVEL:
                currentFactory = new GravelBoardFactory();
                break;
            case PARKING_LOT:
                currentFactory = new ParkingLotFactory();
                break;
            default:
                // There are more types, but they are not handled at this time.
                currentFactory = null;
            }
        }

        return currentFactory;
    }

    public void loadPuzzle(int levelIndex, Board board, GridNodeFactory currentFactory) {
        loadPuzzlesFromFile();
        // Old nodes are removed before parsing, so the board stays empty if parsing throws.
        board.removeAllGridNodes();

        Puzzle puzzle = puzzles.get(levelIndex);

        char[][] conversion = PuzzleParser.parsePuzzleString(puzzle
                .getPuzzleString());
        if (conversion != null) {
            PuzzleParser.createGridNodesFromArray(conversion, board, currentFactory);
        }
    }

    private void loadPuzzlesFromFile() {
        // Puzzles are read once and cached; after an IOException the list is reset to null, so the
        // next call tries the read again.
        if (puzzles == null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    ResourceLoader.getInstance().loadResource(
                            (String) Layout.getUniversalFileMap().get(puzzlesLocation))));
            try {
                // Attempt to open the resource and parse the contents.
                // Each line is a puzzle
                String line;
                // Runtime exceptions from the Puzzle constructor, such as a line without four
                // fields, are not caught here and pass to the caller.
                puzzles = new ArrayList<Puzzle>();
                while ((line = reader.readLine()) != null) {
                    puzzles.add(new Puzzle(line));
                }
            } catch (IOException e) {
                // If we failed, then the list is likely corrupted; throw it
                // away
                puzzles = null;
                return;
            } finally {
                try {
                    // Runs on success and on failure, so the stream is closed either way.
                    reader.close();
                } catch (IOException e) {
                    // Nothing more can be done if closing fails
                }
            }
        }
    }

    public Statistics.Pack getStatistics() {
        if (statistics == null) {
            // Sized by the metadata count, not by the number of lines read from the resource.
            statistics = new Statistics.Pack(puzzleCount);
        }
        return statistics;
    }

    /**
     * True only when at least one level has been completed; without a statistics object there is
     * nothing to save.
     */
    public boolean hasStatisticsToSave() {
        if (hasStatisticsObject()) {
            for (int level = 0; level < getPuzzleCount(); level++) {
                Statistics.Level levelStatistics = statistics
                        .getStatisticsForLevel(level);
                if (levelStatistics.hasBeenCompleted()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean hasStatisticsObject() {
        return statistics != null;
    }

    public void setStatistics(Statistics.Pack newManagedByPackObject) {
        // Replaces any lazily created object, so hasStatisticsObject is true afterwards unless
        // null is passed.
        this.statistics = newManagedByPackObject;
    }

    public Statistics.Level getStatisticsForLevelIndex(int levelIndex) {
        return getStatistics().getStatisticsForLevel(levelIndex);
    }

    public boolean isLevelPerfect(int levelIndex) {
        Puzzle puzzle = getPuzzle(levelIndex);
        Statistics.Level levelStats = getStatisticsForLevelIndex(levelIndex);

        // A level counts as perfect when its record is at or below the minimum: with a minimum of
        // 12, a record of 12 is perfect and 13 is not.
        return levelStats.getRecordMoves() <= puzzle.getMinimumMoves();
    }

    /**
     * Returns 0 when no statistics object exists, the first uncompleted index otherwise, and -1
     * when every level is completed.
     */
    public int getFirstUnbeatenLevelIndex() {
        if (statistics != null) { // User has played the game
            for (int i = 0; i < puzzleCount; i++) {
                if (!statistics.getStatisticsForLevel(i).hasBeenCompleted()) {
                    return i; // First uncompleted level
                }
            }

            return -1; // Completed all levels
        } else {
            return 0; // New user: start with first level
        }
    }

    private static void loadPuzzlePackMetadata() {
        if (packs == null) {
            packs = new ArrayList<PuzzlePack>();
            LayoutDictionary properties = Layout.getDefaultProperties();

            // Every entry must supply resource, image, count and stars; the pack index is its
            // position in this vector.
            Vector<LayoutDictionary> layoutPacks = properties.getVector("packs");
            int i = 0;
            for (LayoutDictionary dict : layoutPacks) {
                String resName = dict.getString("resource");
                String packImageName = dict.getString("image");
                int puzzleCount = dict.getInt("count");
                int starsNeeded = dict.getInt("stars");
                packs.add(new PuzzlePack(resName, i++, packImageName, puzzleCount, starsNeeded));
            }
        }
    }

    public static PuzzlePack getPuzzlePackAtIndex(int packIndex) {
        // Builds the metadata on first use, so static lookups work without any setup call.
        loadPuzzlePackMetadata();
        return packs.get(packIndex);
    }

    public static int getPuzzlePackCount() {
        loadPuzzlePackMetadata();
        return packs.size();
    }
}
