/*
 * Keeps a set of named score lists and places scores in them, either locally or through a remote
 * service that subclasses supply. Asynchronous remote answers go into a ProxyListener, and the
 * calling thread waits on it for up to the given timeout. When no answer comes in time, the code
 * falls back to the personal list or reports an error of -1. Every result reaches the caller's
 * listener on the main thread through Director. Only the personal list is written to saved state.
 */
package com.welronix.highscores;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;

import java.util.Vector;

public abstract class ScoreTables implements PLSavable {
    public static final String SCORE_LIST_PERSONAL = "personal";
    public static final String SCORE_LIST_DAILY = "daily";
    public static final String SCORE_LIST_WEEKLY = "weekly";
    public static final String SCORE_LIST_ALL_TIME = "overall";

    /**
     * Every method except initWithStateLoader reads or changes this vector while synchronized on
     * the vector itself. getScoreList adds a list only when no list with that name is present yet.
     */
    private Vector<ScoreList> scoreLists = new Vector<ScoreList>();

    /**
     * Collects one answer and wakes the waiting thread, but only while no list name has been
     * recorded. An answer with a null name leaves the slot open, so a later call, such as the
     * local fallback, can still overwrite it.
     */
    private static class ProxyListener implements ScoreResultListener {
        public String listName;
        public int place;
        public int error;
        public boolean finished;

        public void resultsReturned(String listName, int place, int error) {
            synchronized (this) {
                if (this.listName == null) {
                    this.listName = listName;
                    this.place = place;
                    this.error = error;
                    finished = true;
                    notify();
                }
            }
        }
    }

    /**
     * Factory hook for getScoreList. The base class builds only the personal list. It returns null
     * for any other name, and a null result is never stored, so subclasses override this to supply
     * other lists.
     */
    protected ScoreList createScoreList(String listName) {
        if (listName.equals(SCORE_LIST_PERSONAL))
            return new PersonalScoreList();
        else
            return null;
    }

    /**
     * Offers the score to every list and keeps the accepting list (place not -1) with the strictly
     * highest importance. For example, if lists of importance 1 and 3 accept at places 4 and 9,
     * the result is the importance-3 list at place 9. If no list accepts, the result is a null
     * name at place 0.
     */
    private void doManualPlace(final Score score, final ScoreResultListener listener) {
        String bestListName = null;
        int importance = Integer.MIN_VALUE;
        int bestPlace = 0;

        // makes sure the personal list exists before placing the score
        getScoreList(SCORE_LIST_PERSONAL);
        // Putting the score and comparing importance both happen under the list lock, so no list
        // can be added partway through the scan.
        synchronized (scoreLists) {
            int count = scoreLists.size();
            for (int i = 0; i < count; i++) {
                ScoreList list = scoreLists.elementAt(i);
                int place = list.putScore(score);
                if (place != -1 && list.getImportance() > importance) {
                    bestListName = list.getListName();
                    importance = list.getImportance();
                    bestPlace = place;
                }
            }
        }

        if (listener != null) {
            if (Director.isMainThread())
                listener.resultsReturned(bestListName, bestPlace, 0);
            else {
                // The anonymous Runnable needs final copies of the values it captures.
                final String finalBestListName = bestListName;
                final int finalBestPlace = bestPlace;
                Director.runOnMainThread(new Runnable() {
                    public void run() {
                        listener.resultsReturned(finalBestListName, finalBestPlace, 0);
                    }
                });
            }
        }
    }

    /**
     * Implementations must report back through listener.resultsReturned. checkPlaceForScoreSync
     * waits on that call for up to timeout seconds.
     */
    protected abstract void doRemoteCheckForScore(Score score, double timeout, ScoreResultListener listener);

    /**
     * Implementations report through the listener they are given. putScoreOnlineSync passes null
     * when it has no timeout.
     */
    protected abstract void doRemotePutScore(Score score, ScoreResultListener listener);

    protected void fireRefreshFailed() {
        synchronized (scoreLists) {
            int count = scoreLists.size();
            for (int i = 0; i < count; i++)
                scoreLists.elementAt(i).fireRefreshFailed();
        }
    }

    public abstract int getCategory();


    /**
     * Finds a list by name, or creates and stores one. The lookup and the add share one lock, so
     * two threads cannot both add the same name. It returns null for names createScoreList does
     * not know.
     */
    public ScoreList getScoreList(String listName) {
        synchronized (scoreLists) {
            int count = scoreLists.size();
            for (int i = 0; i < count; i++) {
                ScoreList list = scoreLists.elementAt(i);
                if (list.getListName().equals(listName))
                    return list;
            }

            ScoreList list = createScoreList(listName);
            if (list != null)
                scoreLists.addElement(list);
            return list;
        }
    }

    public abstract int getSubcategory();

    /**
     * Appends the saved personal list without checking for an existing one. getScoreList returns
     * the first match, so a personal list that is already present would stay in use.
     */
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        PersonalScoreList list = (PersonalScoreList) loader.getObject("personalScores");
        scoreLists.addElement(list);

    }

    public boolean isLocalHighScore(Score score) {
        ScoreList list = getScoreList(SCORE_LIST_PERSONAL);
        // A non-negative place means the personal list would accept this score.
        return list.getPlaceForScore(score) >= 0;
    }

    public boolean isStale() {
        synchronized (scoreLists) {
            int count = scoreLists.size();
            // With at most one list, for example only the personal one, the tables count as stale.
            if (count <= 1)
                return true;
            else {
                for (int i = 0; i < count; i++) {
                    if (scoreLists.elementAt(i).isStale())
                        return true;
                }
                return false;
            }
        }
    }

    /**
     * With a positive timeout, the blocking wait runs on a new thread so the caller is not held
     * up. Otherwise only the local check runs, on the calling thread.
     */
    public void checkPlaceForScore(final Score score, final double timeout, final ScoreResultListener listener) {
        if (timeout > 0)
            new Thread((new Runnable() {
                public void run() {
                    checkPlaceForScoreSync(score, timeout, listener);
                }
            })).start();
        else
            checkPlaceForScoreSync(score, timeout, listener);
    }

    /**
     * The thread takes the proxy's lock before starting the remote check. A callback arriving on
     * another thread then blocks until wait releases the monitor, so its notify cannot be lost.
     */
    public void checkPlaceForScoreSync(final Score score, final double timeout,
            final ScoreResultListener listener) {
        final ProxyListener myListener = new ProxyListener();
        boolean timedOut;

        synchronized (myListener) {
            if (timeout > 0) {
                doRemoteCheckForScore(score, timeout, myListener);

                // The timeout is in seconds; for example, 2.5 becomes 2500 ms.
                long waitTime = (long) (1000 * timeout);

                try {
                    // An interrupt just ends the wait early, and the code then carries on as if
                    // the timeout had run out.
                    myListener.wait(waitTime);
                } catch (InterruptedException ex) {
                }
            }

            // This is computed before the local fallback, because that fallback goes through the
            // same proxy and would set finished to true.
            timedOut = !myListener.finished;
            // The local check calls the proxy's synchronized method on the thread that already
            // holds its lock, so it does not block.
            if (myListener.listName == null)
                doLocalCheckPlaceForScore(score, myListener);

            if (Director.isMainThread())
                listener.resultsReturned(myListener.listName, myListener.place, timedOut ? -1
                        : myListener.error);
            else {
                Director.runOnMainThread(new Runnable() {
                    public void run() {
                        listener.resultsReturned(myListener.listName, myListener.place,
                                timedOut ? -1 : myListener.error);
                    }
                });

            }
        }
    }

    /**
     * Reports the personal list's name only when the place is non-negative; otherwise it passes a
     * null name with the negative place.
     */
    public void doLocalCheckPlaceForScore(Score score, ScoreResultListener listener) {
        ScoreList list = getScoreList(SCORE_LIST_PERSONAL);
        int place = list.getPlaceForScore(score);
        listener.resultsReturned(place >= 0 ? SCORE_LIST_PERSONAL : null, place, 0);
    }

    protected ScoreTables() {
    }

    /**
     * When the remote side named a list, the score is also placed locally with no listener, and
     * the remote result is reported. When the remote side named no list, the local placement
     * result is reported instead. With a null listener, none of this runs.
     */
    protected void putScoreCompleted(final Score score, String listName, final int place,
            final ScoreResultListener listener) {
        if (listener != null) {
            if (listName != null) {
                doManualPlace(score, null);
                if (Director.isMainThread())
                    listener.resultsReturned(listName, place, 0);
                else {
                    final String finalListName = listName;
                    Director.runOnMainThread(new Runnable() {
                        public void run() {
                            listener.resultsReturned(finalListName, place, 0);
                        }
                    });
                }
            } else
                doManualPlace(score, listener);
        }
    }

    /**
     * A failure is always reported as a null list name and place -1, along with the given error
     * code.
     */
    protected void putScoreFailed(Score score, final ScoreResultListener listener, final int error) {
        if (Director.isMainThread())
            listener.resultsReturned(null, -1, error);
        else {
            Director.runOnMainThread(new Runnable() {
                public void run() {
                    listener.resultsReturned(null, -1, error);
                }
            });
        }

    }

    /**
     * Runs synchronously and calls the listener on the caller's thread, not through the
     * main-thread dispatch.
     */
    public void putScoreOffline(Score score, ScoreResultListener listener) {
        ScoreList list = getScoreList(SCORE_LIST_PERSONAL);
        int place = list.putScore(score);
        if (place >= 0)
            listener.resultsReturned(SCORE_LIST_PERSONAL, place, 0);
        else
            listener.resultsReturned(null, -1, 0);

    }

    public void putScoreOnline(final Score score, final double timeout,
            final ScoreResultListener listener) {
        if (timeout > 0)
            new Thread((new Runnable() {
                public void run() {
                    putScoreOnlineSync(score, timeout, listener);
                }
            })).start();
        else
            putScoreOnlineSync(score, timeout, listener);
    }

    /**
     * The remote put starts before the lock is taken, so an answer may already have arrived. The
     * finished check skips the wait in that case.
     */
    public void putScoreOnlineSync(final Score score, final double timeout,
            final ScoreResultListener listener) {
        if (timeout > 0) {
            final ProxyListener resultListener = new ProxyListener();
            doRemotePutScore(score, resultListener);
            synchronized (resultListener) {
                try {
                    if (!resultListener.finished) {
                        long waitTime = (long) (1000 * timeout);
                        resultListener.wait(waitTime);
                    }
                } catch (InterruptedException ex) {
                }
                // Still unfinished after the wait means the timeout ran out, and this is reported
                // as error -1.
                if (!resultListener.finished) {
                    resultListener.finished = true;
                    putScoreFailed(score, listener, -1);
                } else {
                    if (Director.isMainThread())
                        listener.resultsReturned(resultListener.listName, resultListener.place,
                                resultListener.error);
                    else {
                        Director.runOnMainThread(new Runnable() {
                            public void run() {
                                listener.resultsReturned(resultListener.listName,
                                        resultListener.place, resultListener.error);
                            }
                        });

                    }
                }
            }

        } else {
            // Without a timeout, the remote put is started with no listener, and the caller is
            // told of a failure with error -1 right away.
            doRemotePutScore(score, null);
            putScoreFailed(score, listener, -1);
        }

    }

    public abstract void refresh();

    /**
     * Saves only the personal list, under the same key that initWithStateLoader reads.
     */
    public void saveState(PLStateSaver saver) {
        PersonalScoreList personalList = (PersonalScoreList) getScoreList(SCORE_LIST_PERSONAL);
        saver.set("personalScores", personalList);
    }

    /**
     * The locally stored list of scores, ordered by place and trimmed to getMaxScoreCount.
     */
    protected static class PersonalScoreList extends ScoreList implements PLSavable {
        private Vector<Score> scores = new Vector<Score>();

        public PersonalScoreList() {
            super(SCORE_LIST_PERSONAL, 0);
        }

        public Score getScoreAt(int i) {
            return scores.elementAt(i);
        }

        public int getScoreCount() {
            return scores.size();
        }

        @SuppressWarnings("unchecked")
        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
            // Replaces the whole vector with the one that was loaded.
            scores = (Vector<Score>) loader.getVector("scores");
        }

        /**
         * It is held only on the device, so it is never stale.
         */
        public boolean isStale() {
            return false;
        }

        /**
         * If the place falls inside the list, the score is inserted there, unless an equal score
         * already holds that slot; this stops a score placed twice from being stored twice. A
         * place at or past the end appends the score. The list is then trimmed. For example, with
         * a maximum of 10, inserting into 10 scores at place 3 drops the last one. It returns the
         * place that getPlaceForScore gave.
         */
        protected int putScore(Score score) {
            int place = getPlaceForScore(score);
            if (place >= 0 && place < scores.size()) {
                if (!scores.elementAt(place).equals(score))
                    scores.insertElementAt(score, place);
            } else if (place >= 0)
                scores.addElement(score);

            if (scores.size() > getMaxScoreCount())
                scores.setSize(getMaxScoreCount());

            return place;
        }

        public void saveState(PLStateSaver saver) {
            saver.set("scores", scores);
        }

    }
}
