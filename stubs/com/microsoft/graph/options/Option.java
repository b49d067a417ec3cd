/* Stand-in for the Microsoft Graph Android SDK (com.microsoft.graph:msgraph-sdk-android:1.3.2): not served by Maven Central, and Graph needs a Microsoft sign-in that this device lacks; a request option. */
package com.microsoft.graph.options;

public class Option {
	private final String m_name;
	private final String m_value;

	public Option(String name, String value) {
		m_name = name;
		m_value = value;
	}
}
