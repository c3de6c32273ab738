/*
 * Scheduling state for a periodic task, which an owner reads through getTimeInterval and
 * getIntervalUnit. blockUntilComplete lets a subclass wait for the futures it submitted.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A task called every timeInterval intervalUnit by its owner.
 */
public abstract class ScheduledSummarizerTask implements SummarizerTask {
	protected long timeInterval = 0;
	/**
	 * With the defaults, 0 MINUTES is an interval of zero milliseconds.
	 */
	protected TimeUnit intervalUnit = TimeUnit.MINUTES;
	protected Calendar lastScheduleTime = null;
	protected boolean stillRunningLastSchedule = false;
	protected SummarizerTaskResult lastKnownResult = null;

	public long getTimeInterval() {
		return timeInterval;
	}

	public TimeUnit getIntervalUnit() {
		return intervalUnit;
	}

	public boolean isStillRunningLastSchedule() {
		return stillRunningLastSchedule;
	}

	/** Waits until every future is done; failed or cancelled ones are left to the caller. */
	protected void blockUntilComplete(List<Future<SummarizerTaskResult>> futures) {
		for (Future<SummarizerTaskResult> future : futures) {
			try {
				// get blocks until the future is done. Any exception it throws is swallowed, and
				// the wait moves on to the next future.
				future.get();
			} catch (Exception e) {
				// done either way
			}
		}
	}
}
