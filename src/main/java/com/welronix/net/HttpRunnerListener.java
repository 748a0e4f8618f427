package com.welronix.net;

/**
 * Hears how an HttpRunner's request goes.
 */
public interface HttpRunnerListener {
	/**
	 * Called when the request has been answered with a success status.
	 * 
	 * @return false to drop the connection, true to keep the response for reading
	 */
	boolean httpFinished(HttpRunner runner, int mode, int status);

	/**
	 * @param total the length of the response, or -1 if not known
	 */
	void httpProgress(int progress, int total);

	/**
	 * A listener that also hears of failed requests.
	 */
	public interface ErrorHandler extends HttpRunnerListener {
		void httpError(HttpRunner runner, int mode, int status, Exception e);
	}
}
