package com.welronix.net;

/**
 * The body of a POST request and its content type.
 */
public class PostData {
	private final byte[] bytes;
	private final String contentType;

	public PostData(byte[] bytes, String contentType) {
		this.bytes = bytes;
		this.contentType = contentType;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getContentType() {
		return contentType;
	}
}
