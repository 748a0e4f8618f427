package com.welronix.marketingsauron.social;

/**
 * Uses only the base class's expired-token check on the logout response.
 */
public class LogoutListener extends FacebookBaseAsyncListener {
	// We don't have to do anything on a logout, since we have cleaned up in the FacebookInterface already.
}
