/* Stand-in for the Microsoft Graph Android SDK (com.microsoft.graph:msgraph-sdk-android:1.3.2): not served by Maven Central, and Graph needs a Microsoft sign-in that this device lacks; an error answered by the Graph service. */
package com.microsoft.graph.http;

public class GraphServiceException extends RuntimeException {
	public GraphServiceException(String message) {
		super(message);
	}
}
