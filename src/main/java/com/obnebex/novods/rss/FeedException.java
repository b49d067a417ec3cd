/*
 * Checked exception for feed parsing failures, with the four usual message and cause constructors.
 */
package com.obnebex.novods.rss;

public class FeedException extends Exception {
  public FeedException() {
    super();
  }

  public FeedException(String message) {
    super(message);
  }

  public FeedException(Throwable cause) {
    super(cause);
  }

  public FeedException(String message, Throwable cause) {
    super(message, cause);
  }
}
