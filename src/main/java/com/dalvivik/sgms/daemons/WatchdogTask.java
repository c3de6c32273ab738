/*
 * Runs a loop that sleeps sixty seconds, then prints a liveness line that shows only when the
 * debug level is 3 or more. An interrupt during the sleep ends run() and the thread with it.
 */
package com.dalvivik.sgms.daemons;

import com.dalvivik.sgms.util.SGMSUtil;

/**
 * The service's heartbeat: wakes every minute and says so at debug level 3.
 */
public class WatchdogTask implements Runnable {
	public void run() {
		while (true) {
			try {
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the loop; returning lets the owning thread
				// finish.
				return;
			}
			SGMSUtil.debugOut("WatchdogTask: alive", 3);
		}
	}
}
