/* Stand-in for the Microsoft Graph Android SDK (com.microsoft.graph:msgraph-sdk-android:1.3.2): not served by Maven Central, and Graph needs a Microsoft sign-in that this device lacks; a page of events. */
package com.microsoft.graph.extensions;

import java.util.List;

public interface IEventCollectionPage {
	List<Event> getCurrentPage();

	/** null on the last page. */
	IEventCollectionRequestBuilder getNextPage();
}
