/*
 * Groups the connections of one date that share the same keys. The constructor's byte counts are
 * starting totals, and each addEventDetails adds its event's bytes to them. Example: built with tx
 * 0, then two details of 100 and 50, tx becomes 150. ConnectionsDAO writes the totals together
 * with the detail count and links each detail and policy id to the stored event.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The connections of one date that share service, user, source, destination, signature and
 * app-firewall policies: totals of bytes, the events one by one and the policy ids.
 */
public class SummConnectionEvent {
	private String eventDate = null;
	private long serviceId = 0;
	private long userId = 0;
	private long txBytes = 0;
	private long rxBytes = 0;
	private long srcIpId = 0;
	private long dstHostId = 0;
	private long sigId = 0;
	/**
	 * The getters return these lists themselves, not copies, so changes made through them show up
	 * here.
	 */
	private List<Long> appFwPolicyIds = new ArrayList<Long>();
	private List<SummEventDetail> eventDetails = new ArrayList<SummEventDetail>();

	public SummConnectionEvent(String eventDate, long serviceId, long userId, long txBytes, long rxBytes, long srcIpId, long dstHostId, long sigId) {
		this.eventDate = eventDate;
		this.serviceId = serviceId;
		this.userId = userId;
		this.txBytes = txBytes;
		this.rxBytes = rxBytes;
		this.srcIpId = srcIpId;
		this.dstHostId = dstHostId;
		this.sigId = sigId;
	}

	public void addAppFwPolicyId(long policyId) {
		appFwPolicyIds.add(policyId);
	}

	/** Adds the event and its bytes to the totals. */
	public void addEventDetails(SummEventDetail detail) {
		// The detail is kept and also counted into the totals, so the totals cover all added
		// details.
		eventDetails.add(detail);
		txBytes += detail.getTxBytes();
		rxBytes += detail.getRxBytes();
	}

	public String getEventDate() { return eventDate; }
	public long getServiceId() { return serviceId; }
	public long getUserId() { return userId; }
	public long getTxBytes() { return txBytes; }
	public long getRxBytes() { return rxBytes; }
	public long getSrcIpId() { return srcIpId; }
	public long getDstHostId() { return dstHostId; }
	public long getSigId() { return sigId; }
	public List<Long> getAppFwPolicyIds() { return appFwPolicyIds; }
	public List<SummEventDetail> getEventDetails() { return eventDetails; }
}
