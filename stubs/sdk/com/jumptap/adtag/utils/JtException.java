/*
 * Stand-in for the Jumptap SDK's JtException: what building a JtAdView may throw. The stand-in's view
 * never throws it.
 */
package com.jumptap.adtag.utils;

public class JtException extends Exception {
	private static final long serialVersionUID = 1L;
}
