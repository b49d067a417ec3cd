/* Stand-in for the Microsoft Graph Android SDK (com.microsoft.graph:msgraph-sdk-android:1.3.2): not served by Maven Central, and Graph needs a Microsoft sign-in that this device lacks; the calendarView request builder. */
package com.microsoft.graph.extensions;

import com.microsoft.graph.options.Option;

import java.util.List;

public interface IEventCollectionRequestBuilder {
	IEventCollectionRequest buildRequest(List<Option> options);
}
