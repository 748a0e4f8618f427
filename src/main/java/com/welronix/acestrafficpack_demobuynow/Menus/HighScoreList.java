/*
 * Builds a leaderboard page of ten rows under a header row, filled from one ScoreList of the
 * requested score table. The constructor lays out headers and row labels, then fills them with
 * updateValues; if the table is stale it first registers a listener and starts a refresh. The
 * listener's callbacks call updateValues again on the main thread. The three update methods decide
 * each cell: hidden while the message label shows, a dash placeholder while the list is stale or
 * too short, otherwise the decoded score data.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.ScoreList;
import com.welronix.highscores.ScoreListListener;
import com.welronix.highscores.ScoreTables;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

/**
 * Shows the top 10 rows of one list from a score table (the overall one unless another is given),
 * with columns for name, puzzles completed and moves.
 */
public class HighScoreList extends ATPMenuGrey {
	
	/**
	 * One label per row and column, indexes 0 to 9 matching list positions.
	 */
	Label[] name = new Label[10];
	Label[] completed = new Label[10];
	Label[] moves = new Label[10];

    /**
     * Row to highlight, or -1 to highlight rows matching the saved username instead.
     */
    int rowToHighlight;
    
    Label nameHeader, completedHeader, movesHeader;
    Label message;
    ScoreList list;

    /**
     * Translucent yellow bar moved to the highlighted row; hidden until a row qualifies.
     */
    View highlighter;
    
    public HighScoreList(MenuView parent, String listName) {
        this(parent, listName, -1);
    }
    
    public HighScoreList(MenuView parent, String listName, int rowToHighlight) {
        this(parent, listName, rowToHighlight, 0);
    }

    /**
     * @param table the score table: 0 the overall one, 1 to 6 a pack's
     */
    public HighScoreList(MenuView parent, String listName, int rowToHighlight, int table) {
        super(parent);
        
        // Determine what to display as the title, depending on the queried score.
        String readableListName;
        // Any name other than the three matched here is titled Personal.
        if (listName.equals("overall")) {
            readableListName = "All-Time";
        } else if (listName.equals("weekly")) {
            readableListName = "Weekly";
        } else if (listName.equals("daily")) {
            readableListName = "Daily";
        } else {
            readableListName = "Personal";
        }
        
        String title = "Overall, " + readableListName + " Scores";
		this.addTitleNode(title);
		this.setExtraSpace(true);
		this.setDefaultAlignment(0);
		
		if(TrafficPackApplication.getTrafficPackApplication().isTrialVersion()) {
			this.addTextArea("Scores posted from full version.");
		}
		
		ScoreTables myTable = HighScores.getInstance().get(table, 0); //(0,0) is the overall score table.
		list = myTable.getScoreList(listName);
		
		this.rowToHighlight = rowToHighlight;
		
		highlighter = new View();
		highlighter.setBackgroundColor(new RGBAColor(1.0f, 1.0f, 0, 0.25f));
		highlighter.setWidth(parent.getWidth());
		highlighter.setX(0);
		highlighter.visible = false;
		
		// Usable width between the side margins; each column takes a fraction of it from the
		// ui.HighScore layout, e.g. a fraction 0.5 with 400 available gives a 200-wide column.
		float availableWidth = parent.getWidth();
		availableWidth -= getMargins().getLeft();
		availableWidth -= getMargins().getRight();
		
		LayoutDictionary layout = Layout.getDefaultProperties().getChildDictionary("ui.HighScore", true);
    	
    	nameHeader = new Label("Name");
    	nameHeader.sizeToFit();
    	nameHeader.setWidth((int)(layout.getFloat("nameWidth")*availableWidth));
    	this.addMenuItem(nameHeader, null, true);
    	
    	completedHeader = new Label("Puzzles");
    	completedHeader.sizeToFit();
    	completedHeader.setWidth((int)(layout.getFloat("completedWidth")*availableWidth));
		completedHeader.setY(nameHeader.getY());
		// Columns sit side by side: each header starts where the previous one ends.
		completedHeader.setX(nameHeader.getX() + nameHeader.getWidth());
		completedHeader.setHorizontalAlignment(2);
    	this.addMenuItem(completedHeader, null, false);
    	
    	movesHeader = new Label("Moves");
    	movesHeader.sizeToFit();
    	movesHeader.setWidth((int)(layout.getFloat("movesWidth")*availableWidth));
    	movesHeader.setY(nameHeader.getY());
		movesHeader.setX(completedHeader.getX() + completedHeader.getWidth());
		movesHeader.setHorizontalAlignment(1);
    	this.addMenuItem(movesHeader, null, false);
    	
		message = new Label("Loading...");
    	message.sizeToFit();
    	message.setPosition(nameHeader.getPosition());
    	// The message spans from the header's top down to the bottom margin, so an error text can
    	// wrap over the whole table area.
    	message.setSize(new Size.Float(availableWidth, parent.getHeight() - getMargins().getBottom() - message.getY()));
    	message.visible = false;
    	message.setWraps(true);
    	message.setHorizontalAlignment(2);
    	message.setVerticalAlignment(32);
    	
		for(int i=0; i<10; i++) {
			makeName(i);
			makeCompleted(i);
			makeMoves(i);
		}

		// The listener is added before refresh so a quick response is not missed, and updateValues
		// runs first to show placeholders until data arrives.
		if(myTable.isStale()) {
			list.addListener(new ScoreListListener() {
				public void refreshFailed(ScoreList list) {
					HighScoreList.this.couldNotDownloadData(list);
				}
				public void dataRefreshed(ScoreList list) {
					HighScoreList.this.didDownloadData(list);
				}
			});
			updateValues();
			myTable.refresh();
		} else {
			updateValues();
		}
		this.addMenuItem(message, null, false, true, 2);
		this.addMenuItem(highlighter, null, false);
		
	    addBackButton();
	}
	
	public void makeName( int number ) {
		Label label = new Label("##. XXX");
		label.sizeToFit();
		label.setX(nameHeader.getX());
		// Row n sits 10 below the header plus n+1 header heights; with a header height of 20, row
		// 0 is 30 below and row 9 is 210 below.
		label.setY(nameHeader.getY() + 10 + (nameHeader.getHeight()*(number + 1)));
		label.setWidth(nameHeader.getWidth());
		this.addMenuItem(label, null, false);
		name[number] = label;
	}

	public void makeCompleted( int number ) {
		Label label = new Label("###");
		label.sizeToFit();
		label.setX(completedHeader.getX());
		label.setY(completedHeader.getY() + 10 + (completedHeader.getHeight()*(number + 1)));
		label.setWidth(completedHeader.getWidth());
		label.setHorizontalAlignment(2);
		this.addMenuItem(label, null, false);
		completed[number] = label;
	}

	public void makeMoves( int number ) {
		Label label = new Label("###");
		label.sizeToFit();
		label.setX(movesHeader.getX());
		label.setY(movesHeader.getY() + 10 + (movesHeader.getHeight()*(number + 1)));
		label.setWidth(movesHeader.getWidth());
		label.setHorizontalAlignment(1);
		this.addMenuItem(label, null, false);
		moves[number] = label;
	}
	
	public void updateNameAtIndex(int rowNumber, boolean isStale) {
		if (message.visible) {
			name[rowNumber].visible = false;
			return;
		}
		// Rows past the end of the list, or any row while stale, show a numbered placeholder.
		if (isStale || list.getScoreCount() <= rowNumber) {
			name[rowNumber].setText((rowNumber+1) + ". -----");
			name[rowNumber].visible = true;
			return;
		}
		name[rowNumber].setText((rowNumber+1) + ". " + list.getScoreAt(rowNumber).getName());
		name[rowNumber].visible = true;
		String curNameForScores = Preferences.getSharedPreferences().getString(HighScoreEntry.NAME_KEY);
		// Highlights the row given to the constructor, or, when none was given and this is not the
		// personal list, any row whose name equals the saved username; with several matches the
		// last one processed keeps the bar.
		if(rowToHighlight == rowNumber || 
		        (!list.getListName().equals("personal") && 
		         rowToHighlight == -1 && 
		         curNameForScores != null && 
		         list.getScoreAt(rowNumber).getName().equals(curNameForScores))) {
			highlighter.setHeight(name[rowNumber].getHeight());
			highlighter.setY(name[rowNumber].getY());
			highlighter.visible = true;
		}
	}

	public void updateCompletedAtIndex(int rowNumber, boolean isStale) {
		if (message.visible) {
			completed[rowNumber].visible = false;
			return;
		}
		if (isStale || list.getScoreCount() <= rowNumber) {
			completed[rowNumber].setText("-----");
			completed[rowNumber].visible = true;
			return;
		}
		// Completed puzzles and moves are both unpacked from the same long score value.
		completed[rowNumber].setText(""+(int)Statistics.decodeCompletedPuzzles(list.getScoreAt(rowNumber).getScore()));
		completed[rowNumber].visible = true;
	}

	public void updateMovesAtIndex(int rowNumber, boolean isStale) {
		if (message.visible) {
			moves[rowNumber].visible = false;
			return;
		}
		if (isStale || list.getScoreCount() <= rowNumber) {
			moves[rowNumber].setText("-----");
			moves[rowNumber].visible = true;
			return;
		}
		moves[rowNumber].setText(""+Statistics.decodeRecordMoves(list.getScoreAt(rowNumber).getScore()));
		moves[rowNumber].visible = true;
	}
	
	public void updateValues() {
		// Read once so all thirty cells agree on the stale state.
		boolean isStale = list.isStale();

		// Headers follow the message: hidden while an error is shown.
		if(message.visible) {
			nameHeader.visible = false;
			completedHeader.visible = false;
			movesHeader.visible = false;
		} else {
			nameHeader.visible = true;
			completedHeader.visible = true;
			movesHeader.visible = true;
		}
		
		for(int i = 0; i < 10; i++) {
			updateNameAtIndex(i, isStale);
			updateCompletedAtIndex(i, isStale);
			updateMovesAtIndex(i, isStale);
		}
	}
	
	/**
	 * Listener callbacks are handed to the main thread before touching labels.
	 */
	public void didDownloadData(ScoreList theList) {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				updateValues();
			}
		});
	}

	public void couldNotDownloadData(final ScoreList theList) {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				System.err.println("Could not download data for leaderboard scores list "+theList.getListName());
				// Showing the message makes updateValues hide the headers and every cell.
				message.setText("Error downloading data. Please check your connection and try again.");
				message.visible = true;
				updateValues();
			}
		});
	}
}
