/*
 * Immutable per-event values. SummConnectionEvent adds their bytes to its totals, and
 * ConnectionsDAO writes each one as a detail row.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

/**
 * One event of a summarized connection: its time and bytes sent and received.
 */
public class SummEventDetail {
	private String eventTime = null;
	private long txBytes = 0;
	private long rxBytes = 0;

	public SummEventDetail(String eventTime, long txBytes, long rxBytes) {
		this.eventTime = eventTime;
		this.txBytes = txBytes;
		this.rxBytes = rxBytes;
	}

	public String getEventTime() {
		return eventTime;
	}

	public long getTxBytes() {
		return txBytes;
	}

	public long getRxBytes() {
		return rxBytes;
	}
}
