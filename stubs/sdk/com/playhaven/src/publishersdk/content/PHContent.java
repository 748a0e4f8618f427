/*
 * Stand-in for the PlayHaven SDK's PHContent: the content that a content request shows. The stand-in's
 * content is a placeholder with nothing in it.
 */
package com.playhaven.src.publishersdk.content;

public class PHContent {
}
