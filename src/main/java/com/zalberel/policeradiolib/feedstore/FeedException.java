package com.zalberel.policeradiolib.feedstore;

/**
 * Wrapper for XML, network, and parser exceptions when loading feeds.
 */
public class FeedException extends RuntimeException {
	
	public FeedException(String message, Throwable cause) {
		super(message, cause);
	}

}
