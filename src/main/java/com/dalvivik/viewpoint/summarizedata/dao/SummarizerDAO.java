/*
 * An abstract base whose subclasses collect rows and write them out when flush is called.
 * truncateString only forwards to UtilDAO.
 */
package com.dalvivik.viewpoint.summarizedata.dao;

import com.dalvivik.viewpoint.common.dao.UtilDAO;

/**
 * Base of the summarizer DAOs that batch rows and write them on flush().
 */
public abstract class SummarizerDAO {
	public abstract void flush();

	public static String truncateString(String s, int max) {
		return UtilDAO.truncateString(s, max);
	}
}
