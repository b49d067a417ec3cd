/* Stand-in for barebones-digest (com.albroco:barebones-digest:1.0): not served by Maven Central; thrown when a Digest challenge cannot be parsed. */
package com.albroco.barebonesdigest;

public class ChallengeParseException extends Exception {
	public ChallengeParseException(String message) {
		super(message);
	}
}
