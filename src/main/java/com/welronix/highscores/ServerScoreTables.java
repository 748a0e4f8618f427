package com.welronix.highscores;

import com.welronix.net.HttpRunner;
import com.welronix.system.Preferences;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * A score table that the game's scores server keeps, reached over HTTP at the address that the
 * setting SERVER_URL_KEY names. Requests and answers are property lists:
 * <ul>
 * <li>POST &lt;url&gt;post?category=C&amp;subcategory=S with {name, score, date (Unix seconds),
 * player}: the server keeps the score and answers {error}, 0 or 1 when another player has the
 * name, and with error 0 {list, place}: the most important list that the score placed on and its
 * place there, or no list when it placed on none;</li>
 * <li>POST &lt;url&gt;check?… with the same: the same answer, but the score is not kept;</li>
 * <li>GET &lt;url&gt;lists?category=C&amp;subcategory=S answers {daily, weekly, overall}, each an
 * array of {name, score, date}, best first.</li>
 * </ul>
 * The player is an identifier made at random when the game first posts a score on this device and
 * kept in the setting PLAYER_KEY.
 */
public class ServerScoreTables extends ScoreTables {
	public static final String SERVER_URL_KEY = "HighScoresServerURL";
	public static final String DEFAULT_SERVER_URL = "http://localhost:8410/";
	public static final String PLAYER_KEY = "HighScoresPlayer";
	private static final String CONTENT_TYPE = "application/x-plist";
	private static final long STALE_AFTER_MILLIS = 5 * 60 * 1000;

	private int category;
	private int subcategory;

	/**
	 * For PLStateLoader.
	 */
	public ServerScoreTables() {
	}

	public ServerScoreTables(int category, int subcategory) {
		this.category = category;
		this.subcategory = subcategory;
	}

	protected ScoreList createScoreList(String listName) {
		if (listName.equals(SCORE_LIST_DAILY))
			return new DownloadedScoreList(listName, 1);
		else if (listName.equals(SCORE_LIST_WEEKLY))
			return new DownloadedScoreList(listName, 2);
		else if (listName.equals(SCORE_LIST_ALL_TIME))
			return new DownloadedScoreList(listName, 3);
		return super.createScoreList(listName);
	}

	protected void doRemoteCheckForScore(final Score score, double timeout, final ScoreResultListener listener) {
		new Thread() {
			public void run() {
				Hashtable<?, ?> answer = fetch("check", score);
				if (answer == null)
					listener.resultsReturned(null, -1, -1);
				else
					listener.resultsReturned((String) answer.get("list"), PropertyListFetcher.convertToInt(answer.get("place"), -1),
							PropertyListFetcher.convertToInt(answer.get("error"), -1));
			}
		}.start();
	}

	protected void doRemotePutScore(final Score score, final ScoreResultListener listener) {
		new Thread() {
			public void run() {
				Hashtable<?, ?> answer = fetch("post", score);
				if (listener == null)
					return;
				int error = answer == null ? -1 : PropertyListFetcher.convertToInt(answer.get("error"), -1);
				if (error != 0)
					putScoreFailed(score, listener, error);
				else {
					putScoreCompleted(score, (String) answer.get("list"), PropertyListFetcher.convertToInt(answer.get("place"), -1), listener);
					HighScores.getInstance().save(ServerScoreTables.this);
				}
			}
		}.start();
	}

	/**
	 * Sends the request with the score, or with none as a GET, and waits for the answer.
	 * 
	 * @return the answer, or null when none came
	 */
	private Hashtable<?, ?> fetch(String request, Score score) {
		Preferences preferences = Preferences.getSharedPreferences();
		String url = preferences.getString(SERVER_URL_KEY, DEFAULT_SERVER_URL) + request + "?category=" + category + "&subcategory=" + subcategory;
		HttpRunner runner = new HttpRunner(url, 0);
		try {
			if (score != null) {
				Hashtable<String, Object> body = new Hashtable<String, Object>();
				body.put("name", score.getName());
				body.put("score", score.getScore());
				body.put("date", score.getDate().getTime() / 1000);
				synchronized (ServerScoreTables.class) {
					if (preferences.getString(PLAYER_KEY) == null)
						preferences.set(PLAYER_KEY, UUID.randomUUID().toString());
				}
				body.put("player", preferences.getString(PLAYER_KEY));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PropertyListWriter.writeObjectToStream(body, out);
				runner.setPostData(out.toByteArray(), CONTENT_TYPE);
			}
			if (runner.run())
				return (Hashtable<?, ?>) new PropertyList(runner.getResponseAsByteArray()).getRootObject();
		} catch (Exception e) {
			System.out.println("High scores: no answer from " + url + ": " + e);
		}
		return null;
	}

	public int getCategory() {
		return category;
	}

	public int getSubcategory() {
		return subcategory;
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		category = loader.getInt("category");
		subcategory = loader.getInt("subcategory");
	}

	/**
	 * Downloads the daily, weekly and overall lists.
	 */
	public void refresh() {
		new Thread() {
			public void run() {
				Hashtable<?, ?> answer = fetch("lists", null);
				if (answer == null) {
					fireRefreshFailed();
					return;
				}
				String[] listNames = { SCORE_LIST_DAILY, SCORE_LIST_WEEKLY, SCORE_LIST_ALL_TIME };
				for (String listName : listNames)
					((DownloadedScoreList) getScoreList(listName)).setScores((Vector<?>) answer.get(listName));
			}
		}.start();
	}

	public void saveState(PLStateSaver saver) {
		super.saveState(saver);
		saver.set("category", category);
		saver.set("subcategory", subcategory);
	}

	/**
	 * A list as it was last downloaded, with the scores posted since then in their places. It is
	 * stale until it is downloaded and some minutes after.
	 */
	private static class DownloadedScoreList extends ScoreList {
		private Vector<Score> scores = new Vector<Score>();
		private long downloadTime;

		DownloadedScoreList(String listName, int importance) {
			super(listName, importance);
		}

		public Score getScoreAt(int i) {
			return scores.elementAt(i);
		}

		public int getScoreCount() {
			return scores.size();
		}

		public boolean isStale() {
			return System.currentTimeMillis() - downloadTime > STALE_AFTER_MILLIS;
		}

		/**
		 * A list never downloaded has no place to give.
		 */
		protected synchronized int putScore(Score score) {
			int place = downloadTime == 0 ? -1 : getPlaceForScore(score);
			if (place >= 0) {
				scores.insertElementAt(score, place);
				if (scores.size() > getMaxScoreCount())
					scores.setSize(getMaxScoreCount());
			}
			return place;
		}

		void setScores(Vector<?> rows) {
			Vector<Score> downloaded = new Vector<Score>();
			for (Object row : rows) {
				Hashtable<?, ?> fields = (Hashtable<?, ?>) row;
				downloaded.addElement(new Score((String) fields.get("name"), ((Number) fields.get("score")).longValue(),
						((Number) fields.get("date")).longValue()));
			}
			synchronized (this) {
				scores = downloaded;
				downloadTime = System.currentTimeMillis();
			}
			fireDataRefreshed();
		}
	}
}
