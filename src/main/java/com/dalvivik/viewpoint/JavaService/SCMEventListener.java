/*
 * The callback through which SCMEventManager hands each event to a registered listener.
 */
package com.dalvivik.viewpoint.JavaService;

public interface SCMEventListener {
	void handleSCMEvent(SCMEvent event);
}
