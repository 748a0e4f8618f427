package com.welronix.util;

/**
 * java.util.Random with one instance shared by the engine.
 */
public class Random extends java.util.Random {
	public static final Random sharedRandom = new Random();
}
