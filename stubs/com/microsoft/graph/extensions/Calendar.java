/* Stand-in for the Microsoft Graph Android SDK (com.microsoft.graph:msgraph-sdk-android:1.3.2): not served by Maven Central, and Graph needs a Microsoft sign-in that this device lacks; the calendar fields the app reads. */
package com.microsoft.graph.extensions;

public class Calendar {
	public String id;
	public String name;
}
