/*
 * Asks the player for a name, posts their scores to the online leaderboards and reports the
 * outcome. When this menu appears it shows a name prompt, and Post Score calls submit_score.
 * submit_score pushes a HighScoreNetworkWait menu and sends one request per pack with a negative
 * saved value, plus one for the overall table. Each result callback feeds finishedScoreWithPlace
 * or finishedWithError, which keep the best placement and the first error. The callback that
 * completes the count schedules allScoresSubmitted on the main thread, which shows a retry,
 * not-placed or success dialog; results arriving after the wait menu has gone are dropped through
 * the shared SettableBoolean.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import android.content.DialogInterface;

import com.welronix.acestrafficpack_demobuynow.Analytics;
import com.welronix.acestrafficpack_demobuynow.SubmittedValueSaver;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.highscores.ScoreResultListener;
import com.welronix.highscores.ScoreTables;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;

import java.util.Stack;

public class HighScoreEntry extends ATPMenuGrey
{
    /**
     * Preferences key of the saved username; HighScoreList reads it too, to highlight the player's
     * own rows.
     */
    public static final String NAME_KEY = "TrafficPackUsername";
    // 1 is personal, 2 is daily, 3 is weekly, and 4 is all-time. -1 means no score placed yet.
    int bestResult_list;
    // pack index of the best result (6 is the overall score), -1 after a reset
    int bestResult_pack;
    // place on the best list
    int bestResult_place;

	// 0 is no error, otherwise the first error reported
	int anError = 0;
    
	/**
	 * Count of score results returned so far in the current submission; when it reaches totalPacks
	 * the submission is finished.
	 */
	int packsCompleted;
	/**
	 * Number of score requests sent by the current submission: one per pack with a negative saved
	 * value, plus one for the overall table.
	 */
	int totalPacks;
    
    /**
     * Name sent with every score; it is loaded from preferences, cut to 15 characters, and saved
     * back when a submission starts.
     */
    String nameToUse;

    public HighScoreEntry(MenuView parent)
    {
        super(parent);
        this.addTitleNode("Choose Username");
        this.setExtraSpace(true);
        
        nameToUse = "";
        
        // Starts true so the first appearance of this menu opens the name prompt.
        needToReShowDialog = true;
    }
    
    /**
     * Keeps the best placement seen so far. List names rank overall 4, weekly 3, daily 2, personal
     * 1, and any other name 0, and a higher rank replaces the stored result. Example: overall
     * place 3 from pack 6 followed by weekly place 1 from pack 2 keeps overall place 3, because
     * weekly's 3 is below overall's 4.
     */
    public void finishedScoreWithPlace(int place, String listName, int packNumber)
    {
        if(listName != null) // listName will be null when the server couldn't post to that list
        {
            int listValue = 0;
            if(listName.equals("overall"))        {listValue = 4;}
            else if(listName.equals("weekly"))    {listValue = 3;}
            else if(listName.equals("daily"))     {listValue = 2;}
            else if(listName.equals("personal"))  {listValue = 1;}
            if(listValue > bestResult_list)
            {
                bestResult_list = listValue;
                bestResult_pack = packNumber;
                bestResult_place = place;
            }
            else if(listValue == bestResult_list)
            {
                // On an equal rank the higher pack number wins: a daily result from pack 6
                // replaces an earlier daily one from pack 2, and the overall table's 6 beats any
                // pack.
                if(packNumber > bestResult_pack)
                {
                    bestResult_pack = packNumber;
                    bestResult_place = place;
                }
            }
        }
    }
    
    /**
     * Maps bestResult_list back to the list name used by the score tables, the inverse of the
     * ranking in finishedScoreWithPlace; -1, 0 or any other value gives null.
     */
    public String scoreTableNameForBest()
    {
        return (bestResult_list == 1 ? 
                "personal" : (bestResult_list == 2 ?
                              "daily" : (bestResult_list == 3 ?
                                         "weekly" : (bestResult_list == 4 ?
                                                     "overall" : null))));
    }

    /**
     * Records only the first nonzero error of a submission; later errors are ignored until
     * submit_score clears anError.
     */
    public void finishedWithError(int error)
    {
    	if(anError == 0)
    	{
    		anError = error;
    	}
    }

	/**
	 * Runs on the main thread once every request has answered. Submitted values are saved first,
	 * whatever the outcome; then an error leads to a retry prompt, no placement at all to a
	 * not-placed notice, and anything else to the success path.
	 */
	public void allScoresSubmitted()
	{
        SubmittedValueSaver.saveToFile();
        if(anError != 0)
        {
        	String errorStr = "";
        	
        	// Error 1 is the name-taken case: the saved name is cleared so the prompt opens empty
        	// on retry.
        	if(anError == 1)
        	{
        		nameToUse = "";
        		Preferences.getSharedPreferences().set(NAME_KEY, nameToUse);
        		errorStr = " That name is already in use.";
        	}
        	// This is a separate if rather than else if, so codes 1, -1 and 4 each get their own
        	// text; any other code gets the generic message alone.
        	if (anError == -1) 
        	{
            	errorStr = " The request timed out (no response from server, check your network connection)";
        	}
        	else if(anError == 4)
        	{
        		errorStr = " The posted score is too old.";
        	}

        	// The wait menu is still on top here; its waiting text is hidden while the dialog is
        	// up.
        	Menu topMenu = parent.getTopMenu();
        	if(topMenu instanceof HighScoreNetworkWait) // just to be safe (though this should ALWAYS be the case)
        	{
        	    ((HighScoreNetworkWait)topMenu).loadingText.setVisible(false);
        	}
        	Analytics.logShownErrorSubmittingToLeaderboardDialog();
            TrafficPackApplication.showNativeDialogOnMainThread(null, 
        														"Error submitting score."+errorStr+" Would you like to try submitting your score again?",
        														"Yes", "No",
        														new TrafficPackApplication.NativeDialogListener()
                                                                {
                                                                    public void buttonClicked(DialogInterface dialog, int whichButton, String inputText)
                                                                    {
                                                                        Analytics.logErrorSubmittingToLeaderboard_Yes();
                                                                        // Yes: pops back to the lowest HighScoreEntry in the
                                                                        // menu stack, searching from index 0, so the player
                                                                        // can enter a name and resubmit.
                                                                        int size = parent.getMenuStackSize();
                                                                        for(int i = 0; i < size; ++i)
                                                                        {
                                                                            if(parent.getMenuAtIndex(i) instanceof HighScoreEntry)
                                                                            {
                                                                                parent.popToMenu(parent.getMenuAtIndex(i), false);                                                        
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                },
                                                                new TrafficPackApplication.NativeDialogListener()
                                                                {
                                                                    public void buttonClicked(DialogInterface dialog, int whichButton, String inputText)
                                                                    {
                                                                        Analytics.logErrorSubmittingToLeaderboard_No();
                                                                        // No: abandons the submission and returns to the
                                                                        // root menu.
                                                                        parent.popToRootMenu(false);
                                                                    }
                                                                });
        }
        else if(bestResult_list == -1 && bestResult_pack == -1)
        {
        	Menu topMenu = parent.getTopMenu();
        	if(topMenu instanceof HighScoreNetworkWait) // just to be safe (though this should ALWAYS be the case)
        	{
        	    ((HighScoreNetworkWait)topMenu).loadingText.setVisible(false);
        	}
            // All four places are -1 because no list was placed.
            Analytics.logPostedLeaderboardScore(-1, -1, -1, -1);
            TrafficPackApplication.showNativeDialogOnMainThread(null, 
    															"Sorry, but your score was not quite high enough to place on the leaderboards.", 
    															"Dismiss", null,
    															new TrafficPackApplication.NativeDialogListener()
                                                                {
                                                                    public void buttonClicked(DialogInterface dialog, int whichButton, String inputText)
                                                                    {
                                                                        parent.popToRootMenu(true);
                                                                    }
                                                                },
                                                                null);
        }
        else // success :-D
        {
            // Success: the menu stack is rebuilt as root, HighScoreTypeSelection, then the list
            // holding the best result with bestResult_place highlighted, so Back from the list
            // leads to the leaderboard menu.
            TrafficPackApplication.showNativeDialogOnMainThread(null, 
    															"Your score was successfully posted.", "Dismiss", null, 
                                                                new TrafficPackApplication.NativeDialogListener()
                                                                {
                                                                    public void buttonClicked(DialogInterface dialog, int whichButton, String inputText)
                                                                    {
                                                                        Stack<Menu> menuStack = HighScoreEntry.this.parent.getMenuStack();
                                                                        // setSize(1) drops every menu above the root,
                                                                        // including this one and the wait menu.
                                                                        menuStack.setSize(1);
                                                                        HighScoreTypeSelection typeSelection = new HighScoreTypeSelection(HighScoreEntry.this.parent);
                                                                        menuStack.addElement(typeSelection);
                                                                        // Analytics takes one place per list in the order
                                                                        // overall, weekly, daily, personal, with -1 in the
                                                                        // slots that did not apply.
                                                                        switch(bestResult_list)
                                                                        {
                                                                            case 1: // personal list
                                                                                Analytics.logPostedLeaderboardScore(-1, -1, -1, bestResult_place);
                                                                                break;
                                                                            case 2: // daily
                                                                                Analytics.logPostedLeaderboardScore(-1, -1, bestResult_place, -1);
                                                                                break;
                                                                            case 3: // weekly
                                                                                Analytics.logPostedLeaderboardScore(-1, bestResult_place, -1, -1);
                                                                                break;
                                                                            case 4: //overall
                                                                                Analytics.logPostedLeaderboardScore(bestResult_place, -1, -1, -1);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        HighScoreList list = new HighScoreList(parent, HighScoreEntry.this.scoreTableNameForBest(), bestResult_place);
                                                                        menuStack.addElement(list);
                                                                        parent.setMenuStack(menuStack, true);
                                                                    }
                                                                }, 
                                                                null);
        }

	}
    
    /**
     * Starts a submission with nameToUse. The per-submission state (error, best result, counters)
     * is reset here, before any request is sent, so callbacks from this run start from zeroed
     * counters.
     */
    public void submit_score()
    {
        if(nameToUse == null)
        {
            nameToUse = "";
        }
        Preferences.getSharedPreferences().set(NAME_KEY, nameToUse);
        
        if(anError != 0)
        {
        	anError = 0;
        }
        
        // Both set to -1 so allScoresSubmitted can tell that nothing placed; bestResult_place is
        // only read after a placement, so it is left as is.
        bestResult_pack = -1;
        bestResult_list = -1;

        packsCompleted = 0;
        totalPacks = 0;
        
        // Shared with the wait menu, which sets it false when it disappears; callbacks check it
        // and drop results that arrive after that.
        final SettableBoolean waitingBool = new SettableBoolean(true);
        
        // The wait menu is pushed on the main thread, while the requests below are sent from the
        // current thread.
        Director.runOnMainThread(new Runnable()
        {
            public void run()
            {
                    HighScoreNetworkWait waiting = new HighScoreNetworkWait(parent, "Submitting Your Score...", waitingBool);
                    parent.pushMenu(waiting, false);
            }
        });
        
        // first, Levels
        for (int i=0; i < 6; i++)
        {
        	// Only packs whose saved submitted value is negative are posted; a success sets that
        	// value to 0 so the pack is skipped next time, and the value reaches the file in
        	// allScoresSubmitted.
        	long savedHighScore = SubmittedValueSaver.objectForLevel(i).submittedValue;
        	if(0 > savedHighScore)
        	{
                // Pack tables are numbered 1 to 6, one above the loop index; 0 is the overall
                // table.
                ScoreTables packTable = HighScores.getInstance().get(i+1, 0);
    	        float dur = 300.0f;
    	        final Score packScore = new Score(nameToUse, 0);
    	        
                ++totalPacks;
                // Final copy of i for use inside the callback.
                final int ii = i;
                packTable.putScoreOnline(packScore, dur, new ScoreResultListener()
                {
                    public void resultsReturned(String list, int place, int err)
                    {
                        if(waitingBool.getValue())
                        {
                            if(err == 0)
                            {
                                SubmittedValueSaver.objectForLevel(ii).submittedValue = 0;
                                HighScoreEntry.this.finishedScoreWithPlace(place, list, ii);
                            }
                            else
                            {
                                HighScoreEntry.this.finishedWithError(err);
                            }
                            // The response that brings packsCompleted up to totalPacks ends the
                            // submission; allScoresSubmitted is posted to the main thread because
                            // it shows dialogs and changes menus.
                            ++packsCompleted;
                            if(packsCompleted == totalPacks)
                            {
                                Director.runOnMainThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        HighScoreEntry.this.allScoresSubmitted();
                                    }
                                });
                            }
                        }
                    }
                });
    	        
        	}
        }

        // The player's statistics packed into one long; HighScoreList unpacks it with the matching
        // Statistics decode methods.
        long overallHighScore = Statistics.encodeHighScore();
        final Score myScore = new Score(nameToUse, overallHighScore);
        ScoreTables overall = HighScores.getInstance().get(0, 0);
        // Counted like the pack requests, so totalPacks ends between 1 and 7.
        ++totalPacks;
        overall.putScoreOnline(myScore, 300, new ScoreResultListener()
        {
            public void resultsReturned(String list, int place, int err)
            {
                if(waitingBool.getValue())
                {
                    if(err == 0)
                    {
                        // Pack number 6 marks the overall table, so its placement wins ties
                        // against any pack.
                        HighScoreEntry.this.finishedScoreWithPlace(place, list, 6);
                    }
                    else
                    {
                        HighScoreEntry.this.finishedWithError(err);
                    }
                    ++packsCompleted;
                    if(packsCompleted == totalPacks)
                    {
                        Director.runOnMainThread(new Runnable()
                        {
                            public void run()
                            {
                                HighScoreEntry.this.allScoresSubmitted();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * True when the name prompt should open on the next appearance; set by the constructor and by
     * menuWillDisappear, cleared once the prompt is shown.
     */
    private boolean needToReShowDialog;
    
    @Override
    public void menuDidAppear(boolean animated)
    {
        super.menuDidAppear(animated);
        
        if(needToReShowDialog)
        {
            // A saved name longer than 15 characters is cut to 15 and written back, so the prompt
            // and the posted score use the same value.
            if(Preferences.getSharedPreferences().getString(NAME_KEY) != null)
            {
                nameToUse = Preferences.getSharedPreferences().getString(NAME_KEY);
                if(nameToUse.length() > 15)
                {
                    nameToUse = nameToUse.substring(0, 15);
                    Preferences.getSharedPreferences().set(NAME_KEY, nameToUse);
                }
            }
            TrafficPackApplication.showNativeDialogOnMainThread(null, "Enter your name to submit score.", 
                                                                "Post Score", "Cancel",
                                                                new TrafficPackApplication.NativeDialogListener()
                                                                {
                                                                    public void buttonClicked(DialogInterface dialog, int whichButton, String inputText)
                                                                    {
                                                                        Analytics.logEnterNameToSubmit_PostScore();
                                                                        // Post Score: the entered text becomes the name;
                                                                        // submit_score turns null into an empty string.
                                                                        HighScoreEntry.this.nameToUse = inputText;
                                                                        HighScoreEntry.this.submit_score();
                                                                    }
                                                                }, 
                                                                new TrafficPackApplication.NativeDialogListener()
                                                                {
                                                                    public void buttonClicked(DialogInterface dialog, int whichButton, String inputText)
                                                                    {
                                                                        Analytics.logEnterNameToSubmit_Cancel();
                                                                        // Cancel leaves this menu without submitting.
                                                                        back();
                                                                    }
                                                                },
                                                                true, nameToUse, 15, false);
            needToReShowDialog = false;
        }
    }
    
    @Override
    public void menuWillDisappear(boolean animated)
    {
        super.menuWillDisappear(animated);
        
        needToReShowDialog = true;
    }
}
