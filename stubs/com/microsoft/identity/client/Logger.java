/* Stand-in for MSAL 0.1 (com.microsoft.identity.client:msal:0.1.3): a Microsoft sign-in service, and no Microsoft account is set up on this device; the logger switch the calendar sets. */
package com.microsoft.identity.client;

public final class Logger {
	private static final Logger m_instance = new Logger();
	private boolean m_enablePII;

	public static Logger getInstance() {
		return m_instance;
	}

	public void setEnablePII(boolean enablePII) {
		m_enablePII = enablePII;
	}
}
