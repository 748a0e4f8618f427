/*
 * Stand-in for the AdMob SDK's Ad: the type that every AdMob ad has, handed to the AdListener.
 */
package com.google.ads;

public interface Ad {
}
