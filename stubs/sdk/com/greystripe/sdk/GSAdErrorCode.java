/*
 * Stand-in for the Greystripe SDK's GSAdErrorCode: why a fetch failed. The stand-in always has an ad,
 * so it names no failure.
 */
package com.greystripe.sdk;

public enum GSAdErrorCode {
}
