package com.obnebex.novods;

/**
 * Holds the running CursorService, which draws the remote-control pointer over the screen.
 */
public class RemoteControl {

	private static RemoteControl s_instance = null;

	private CursorService m_cursorService = null;

	public static synchronized RemoteControl getInstance() {
		if (s_instance == null)
			s_instance = new RemoteControl();
		return s_instance;
	}

	/** Called with the service when it starts and with null when it stops. */
	public void setCursorService(CursorService service) {
		m_cursorService = service;
	}
}
