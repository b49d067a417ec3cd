/* Stand-in for the Microsoft Graph Android SDK (com.microsoft.graph:msgraph-sdk-android:1.3.2): not served by Maven Central, and Graph needs a Microsoft sign-in that this device lacks; the event fields the app reads. */
package com.microsoft.graph.extensions;

public class Event {
	public DateTimeTimeZone start;
	public DateTimeTimeZone end;
	public Boolean isAllDay;
	public String subject;
	public String bodyPreview;
	public Location location;
}
