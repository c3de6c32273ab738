/*
 * A lazily created singleton holding a listener list and a shutdown hook that sends each listener
 * a stop event. The hook is registered the moment the instance is built, and it reads the list
 * only when it runs, so listeners added later are still reached.
 */
package com.dalvivik.viewpoint.JavaService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the service manager's events to the listeners. On this platform the stop event (id 1)
 * comes from a JVM shutdown hook (SIGTERM, Ctrl-C).
 */
public class SCMEventManager {
	private static SCMEventManager m_objInstance = null;

	/**
	 * A copy-on-write list, so the hook thread can iterate while another thread adds a listener,
	 * without ConcurrentModificationException.
	 */
	private List<SCMEventListener> m_listeners = new CopyOnWriteArrayList<SCMEventListener>();

	private SCMEventManager() {
		Runtime.getRuntime().addShutdownHook(new Thread("SCMEventManager stop") {
			public void run() {
				for (SCMEventListener l : m_listeners) {
					l.handleSCMEvent(new SCMEvent(1));
				}
			}
		});
	}

	public static synchronized SCMEventManager getInstance() {
		if (m_objInstance == null) {
			m_objInstance = new SCMEventManager();
		}
		return m_objInstance;
	}

	public void addSCMEventListener(SCMEventListener listener) {
		m_listeners.add(listener);
	}
}
