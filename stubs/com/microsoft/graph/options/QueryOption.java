/* Stand-in for the Microsoft Graph Android SDK (com.microsoft.graph:msgraph-sdk-android:1.3.2): not served by Maven Central, and Graph needs a Microsoft sign-in that this device lacks; a query-string option. */
package com.microsoft.graph.options;

public class QueryOption extends Option {
	public QueryOption(String name, String value) {
		super(name, value);
	}
}
