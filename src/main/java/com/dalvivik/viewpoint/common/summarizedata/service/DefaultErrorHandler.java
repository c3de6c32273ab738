/*
 * Routes a result to its module's handler by code / 1000. Modules register a handler first, and
 * other code such as CDPSummarizeService.load fetches it again with getErrorHandler.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import java.util.HashMap;

/**
 * Hands a failed result to the handler registered for its module (error code / 1000); results of
 * modules without a handler are logged.
 */
public class DefaultErrorHandler extends SummarizerErrorHandler {
	private static DefaultErrorHandler m_objInstance = null;

	private HashMap<Integer, SummarizerErrorHandler> m_hmHandlers = new HashMap<Integer, SummarizerErrorHandler>();

	public static synchronized DefaultErrorHandler getInstance() {
		if (m_objInstance == null) {
			m_objInstance = new DefaultErrorHandler();
		}
		return m_objInstance;
	}

	public synchronized void registerErrorHandler(SummarizerErrorHandler handler, int moduleID) {
		m_hmHandlers.put(moduleID, handler);
	}

	@Override
	public void handleError(SummarizerTaskResult result) {
		SummarizerErrorHandler handler;
		synchronized (this) {
			// Example: 7301 / 1000 gives module 7. A success code of 0 looks up module 0.
			handler = m_hmHandlers.get(result.getErrorCode() / 1000);
		}
		// The handler is called outside the lock, so a slow handler does not hold up registration
		// or lookups.
		if (handler != null) {
			handler.handleError(result);
		} else {
			log(result);
		}
	}

	/** The handler registered for the module, or null. */
	public synchronized SummarizerErrorHandler getErrorHandler(int moduleID) {
		return m_hmHandlers.get(moduleID);
	}
}
