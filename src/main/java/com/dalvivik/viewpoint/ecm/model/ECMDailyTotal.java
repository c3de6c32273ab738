/*
 * A bean whose total only grows: it starts at 0 and addToTotal is its only writer, so
 * ECMDailyTotalsDAO can merge duplicate buffered rows by adding their counts.
 */
package com.dalvivik.viewpoint.ecm.model;

import com.dalvivik.viewpoint.common.model.ApplianceDate;

/**
 * The detections of one service type on one unit and day: a VPECM_DAILY_TOTALS row.
 */
public class ECMDailyTotal {
	private ApplianceDate date = null;
	private ECMServiceType serviceType = null;
	private long total = 0;

	public ApplianceDate getDate() {
		return date;
	}

	public void setDate(ApplianceDate date) {
		this.date = date;
	}

	public ECMServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(ECMServiceType serviceType) {
		this.serviceType = serviceType;
	}

	public long getTotal() {
		return total;
	}

	/**
	 * Plain long addition with no overflow check.
	 */
	public void addToTotal(long count) {
		total += count;
	}
}
