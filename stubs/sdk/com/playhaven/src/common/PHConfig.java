/*
 * Stand-in for the PlayHaven SDK's PHConfig: the publisher's token and secret, which every request
 * would be signed with. The stand-in sends nothing, so it only holds them.
 */
package com.playhaven.src.common;

public class PHConfig {
	public static String token;
	public static String secret;
}
