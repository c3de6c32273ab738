/*
 * An immutable carrier of a single integer event id, read with getID.
 */
package com.dalvivik.viewpoint.JavaService;

/**
 * An event of the service manager; id 1 asks the service to stop.
 */
public class SCMEvent {
	private int m_nID;

	public SCMEvent(int id) {
		m_nID = id;
	}

	public int getID() {
		return m_nID;
	}
}
