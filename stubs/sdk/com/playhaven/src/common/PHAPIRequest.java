/*
 * Stand-in for the PlayHaven SDK's PHAPIRequest: a request to the PlayHaven server. The stand-in has
 * no server, so a plain request sends nothing.
 */
package com.playhaven.src.common;

public class PHAPIRequest {
	public void send() {
	}
}
