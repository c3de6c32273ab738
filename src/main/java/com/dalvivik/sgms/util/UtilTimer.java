/*
 * Wraps a java.util.Timer so that each start replaces any earlier schedule. startTimer cancels the
 * old timer, then builds a new daemon timer with a fresh task that calls the action. setRepeats
 * must be called before startTimer to take effect.
 */
package com.dalvivik.sgms.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A named timer that runs its action every interval (the default) or once, after the interval.
 */
public class UtilTimer {
	private String m_strName = null;
	private long m_lInterval = 0L;
	private UtilAction m_objAction = null;
	private boolean m_bRepeats = true;
	private Timer m_objTimer = null;

	public UtilTimer(String name, long intervalMs, UtilAction action) {
		m_strName = name;
		m_lInterval = intervalMs;
		m_objAction = action;
	}

	public void setRepeats(boolean bRepeats) {
		m_bRepeats = bRepeats;
	}

	public synchronized void startTimer() {
		// Cancelling first means two startTimer calls never leave two schedules running.
		stopTimer();
		// A daemon thread, so the timer never keeps the JVM alive by itself.
		m_objTimer = new Timer(m_strName, true);
		TimerTask task = new TimerTask() {
			public void run() {
				try {
					m_objAction.performAction();
				} catch (RuntimeException e) {
					SGMSUtil.logError(e, e.getMessage(), "performAction", "UtilTimer " + m_strName);
				}
			}
		};
		if (m_bRepeats) {
			// Fixed-delay schedule: the first run comes after one interval, and each later run
			// comes one interval after the previous run.
			m_objTimer.schedule(task, m_lInterval, m_lInterval);
		} else {
			m_objTimer.schedule(task, m_lInterval);
		}
	}

	public synchronized void stopTimer() {
		if (m_objTimer != null) {
			m_objTimer.cancel();
			m_objTimer = null;
		}
	}
}
