/*
 * Builds a menu with two tables of key/value labels. One holds all-time totals from
 * Statistics.getOverall; the other holds best-score figures summed over every pack that has a
 * statistics object. The widest key-plus-value row, scaled by 1.3, sets one shared width for both
 * tables, with keys at the left edge and values flush right. Each table starts below its own title
 * label and is added as a single menu item. The figures come from Statistics.getOverall, not from
 * the constructor's stats argument.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.ui.View;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.util.Point;
import com.welronix.util.Size;

//  ====================================================================
//  Displays the all-time statistics and the best-score statistics summed over all puzzle packs.
//  ====================================================================
public class ATPStatsDetails extends ATPMenuGrey {
	/**
	 * The leading spaces indent keys from the table's left edge. Order must match the value
	 * indexes filled in addStatistics.
	 */
	private static final String[] ALL_TIME_KEYS = {"   Levels Beaten:", "   Total Moves:", "   Time Playing:",
	"   Undos Used:", "   Hints Used:"};
	private static final String[] RECORD_KEYS = {"   1 / 2 / 3 * Levels:", "   Moves Used:"};

	public ATPStatsDetails(MenuView delegate, Statistics.Overall stats) {
		super(delegate);
		addTitleNode("Statistics");
		setExtraSpace(true);
		addStatistics();
		addBackButton();
	}

	/**
	 * The title gets 30% extra height (20 px becomes 26) as a gap. The returned height is the y
	 * offset for the first row.
	 */
	private Size addTitleNode(String title, View view) {
		Label titleNode = new Label(title);
		titleNode.sizeToFit();
		titleNode.setHeight((int)(titleNode.getHeightf()*1.3f));
		view.addChild(titleNode);
		return titleNode.getSize();
	}

	private Label[] createLabels(String[] data) {
		Label[] labels = new Label[data.length];
		for (int i=0;i < data.length;i++) {
			Label label = new Label();
			labels[i] = label;
			label.setText(data[i]);
			label.sizeToFit();
		}
		return labels;
	}

	/**
	 * labels and labels2 must be the same length. Each row is placed below the bottom edge of the
	 * previous row's value label.
	 */
	private void arrangeLabelsInView(Label[] labels, Label[] labels2, View view, Point offset) {
		int yOffset = offset.getY();
		for (int i=0;i < labels.length;i++) {
			Label label = labels[i];
			view.addChild(label);
			label.setPosition(offset.getX(), yOffset);
			label = labels2[i];
			view.addChild(label);
			label.setPosition(view.getWidth()-label.getWidth(), yOffset);
			yOffset = label.getRect().bottomEdge();
		}
	}

	private void addStatistics() {
		Statistics.Overall statsOverall = Statistics.getOverall();
		String[] ALL_TIME_VALUES = new String[ALL_TIME_KEYS.length];
		ALL_TIME_VALUES[0] = format(statsOverall.getPuzzlesCompleted());
		ALL_TIME_VALUES[1] = format(statsOverall.getTotalMoves());
		ALL_TIME_VALUES[2] = formatTime(statsOverall.getTotalTime());
		ALL_TIME_VALUES[3] = format(statsOverall.getUndoCount());
		ALL_TIME_VALUES[4] = format(statsOverall.getHintCount());

		int starCounts[] = getRecordStarCounts();
		String[] RECORD_VALUES = new String[RECORD_KEYS.length];
		// Index 0 counts levels with zero record stars and is not shown; only the 1-, 2- and
		// 3-star counts appear.
		RECORD_VALUES[0] = new StringBuilder().append(format(starCounts[1])).append(" / ").append(format(starCounts[2])).append(" / ").append(format(starCounts[3])).toString();
		int moves[] = getUsedAndOptimalMoves();
		String perfectStr;
		// moves[0] is the optimal sum and moves[1] the used sum. Used 120 against optimal 100
		// gives "120 (100 = perfect)"; used at or below optimal gives "(perfect)".
		if (moves[1] <= moves[0]) {
			perfectStr = "(perfect)";
		} else {
			perfectStr = "("+format(moves[0])+" = perfect)";
		}
		RECORD_VALUES[1] = new StringBuilder().append(format(moves[1])).append(" ").append(perfectStr).toString();

		Label[] allTimeLabelsKeys = createLabels(ALL_TIME_KEYS);
		Label[] allTimeLabelsValues = createLabels(ALL_TIME_VALUES);
		Label[] recordLabelsKeys = createLabels(RECORD_KEYS);
		Label[] recordLabelsValues = createLabels(RECORD_VALUES);

		int maxLength = 0;
		for (int i=0;i < allTimeLabelsKeys.length;i++) {
			int curLength = allTimeLabelsKeys[i].getWidth()+allTimeLabelsValues[i].getWidth();
			if (curLength > maxLength)
				maxLength = curLength;
		}
		for (int i=0;i < recordLabelsKeys.length;i++) {
			int curLength = recordLabelsKeys[i].getWidth()+recordLabelsValues[i].getWidth();
			if (curLength > maxLength)
				maxLength = curLength;
		}
		// A widest row of 200 px becomes a 260 px table.
		maxLength = (int)(maxLength*1.3f);
		View allTimeView = new View();
		View recordView = new View();
		allTimeView.setWidth(maxLength);
		recordView.setWidth(maxLength);
		Size sizeOfAllTimeTitleLabel = addTitleNode("All-Time Statistics", allTimeView);
		Size sizeOfRecordTitleLabel = addTitleNode("Best Score Statistics", recordView);
		arrangeLabelsInView(allTimeLabelsKeys, allTimeLabelsValues, allTimeView, new Point.Int(0, sizeOfAllTimeTitleLabel.getHeight()));
		arrangeLabelsInView(recordLabelsKeys, recordLabelsValues, recordView, new Point.Int(0, sizeOfRecordTitleLabel.getHeight()));
		// The views are sized to fit only after their children are placed, so the size covers
		// every row.
		allTimeView.sizeToFit();
		recordView.sizeToFit();
		addMenuItem(allTimeView, 34);
		addMenuItem(recordView, 34);
	}

	private int[] getRecordStarCounts() {
		// Each index is a star count from 0 to 3; record values outside that range are skipped.
		int[] starCounts = new int[4];
		int numPuzzlePacks = PuzzlePack.getPuzzlePackCount();
		for (int i=0;i < numPuzzlePacks;i++) {
			PuzzlePack puzzlePack = PuzzlePack.getPuzzlePackAtIndex(i);
			if (puzzlePack.hasStatisticsObject()) {
				int puzzleCount = puzzlePack.getPuzzleCount();
				for (int j=0;j < puzzleCount;j++) {
					Statistics.Level statisticsForLevel = puzzlePack.getStatisticsForLevelIndex(j);
					byte recordStars = statisticsForLevel.getRecordStars();
					if (recordStars <= 3 && recordStars >= 0)
						starCounts[recordStars]++;
				}
			}
		}
		return starCounts;
	}

	private int[] getUsedAndOptimalMoves() {
		// Index 0 sums puzzle minimum moves and index 1 sums record moves, counting only completed
		// levels.
		int[] sumMoves = new int[2];
		int numPuzzlePacks = PuzzlePack.getPuzzlePackCount();
		for (int i=0;i < numPuzzlePacks;i++) {
			PuzzlePack puzzlePack = PuzzlePack.getPuzzlePackAtIndex(i);
			if (puzzlePack.hasStatisticsObject()) {
				int puzzleCount = puzzlePack.getPuzzleCount();
				for (int j=0;j < puzzleCount;j++) {
					Statistics.Level statisticsForLevel = puzzlePack.getStatisticsForLevelIndex(j);
					if (statisticsForLevel.hasBeenCompleted()) {
						short recordMoves = statisticsForLevel.getRecordMoves();
						int puzzleMinimumMoves = puzzlePack.getPuzzle(j).getMinimumMoves();
						sumMoves[0] += puzzleMinimumMoves;
						sumMoves[1] += recordMoves;
					}
				}
			}
		}
		return sumMoves;
	}

	private static String formatTime(int seconds) {
		String timeStr;

		// 45 gives "45 sec" and 125 gives "2 min", since minutes are truncated. 5400 gives "1.5
		// hrs", and anything that rounds to 1.0 hours, such as 3700, gives "1 hr".
		if (seconds < 60) {
			timeStr = format(seconds, "sec", "sec");
		} else if (seconds < 3600) {
			timeStr = format(seconds / 60, "min", "min");
		} else {
			double hours = seconds / 3600.0;
			String valueToDisplay = String.format("%.1f", hours);
			// The comparison value is formatted the same way, so it uses the same locale decimal
			// separator as valueToDisplay.
			if (valueToDisplay.equals(String.format("%.1f", 1.0)))
				timeStr = "1 hr";
			else
				timeStr = valueToDisplay + " hrs";
		}
		return timeStr;
	}

	private static String format(int value)
	{
		return format((long) value);
	}

	private static String format(long value)
	{
		return format(value, null, null);
	}

	private static String format(int value, String singular, String plural)
	{
		return format((long) value, singular, plural);
	}

	private static String format(long value, String singular, String plural)
	{
		// Without units no suffix is added. "%,d" inserts grouping separators, so 12345 becomes
		// "12,345" in an English locale.
		String s = "";
		if (singular != null && plural != null)
			s = " " + (value == 1 ? singular : plural);
		return String.format("%,d%s", value, s);
	}
}
