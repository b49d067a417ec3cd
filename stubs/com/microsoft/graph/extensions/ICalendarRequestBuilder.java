/* Stand-in for the Microsoft Graph Android SDK (com.microsoft.graph:msgraph-sdk-android:1.3.2): not served by Maven Central, and Graph needs a Microsoft sign-in that this device lacks; the /calendars/{id} request builder. */
package com.microsoft.graph.extensions;

public interface ICalendarRequestBuilder {
	IEventCollectionRequestBuilder getCalendarView();
}
