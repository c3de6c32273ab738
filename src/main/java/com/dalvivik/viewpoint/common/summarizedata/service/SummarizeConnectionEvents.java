/*
 * Groups the parent firewall's connection and VPN event rows into one summary per day, service,
 * source, destination, user, signature and policy set, and hands the summaries to ConnectionsDAO.
 * Each summary holds the time and byte counts of its events. The constructor registers a single
 * report summarizer whose callback runs startSummarizing. That method fills one shared map from
 * both event sources, then adds and flushes every entry. Rows with no application firewall policy
 * are skipped unless the DEV_USE_CONN_DAO setting is true. With metrics capture on, it also
 * records the event rate per minute.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import com.dalvivik.sgms.common.util.CommonConstants;
import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.summarizedata.dao.ConnectionsDAO;
import com.dalvivik.viewpoint.summarizedata.service.SummarizeParent;
import com.dalvivik.viewpoint.summarizedata.service.SummarizeReportsInf;
import com.dalvivik.viewpoint.summarizedata.service.SummarizeRunParameters;
import com.dalvivik.viewpoint.summarizedata.service.SyslogHandler;
import com.dalvivik.viewpoint.summarizedata.service.VPEventDataObj;
import com.dalvivik.viewpoint.summarizedata.service.VPFirewallObj;
import com.dalvivik.viewpoint.summarizedata.service.ViewpointManager;
import com.dalvivik.viewpoint.util.ViewpointConstants;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class SummarizeConnectionEvents extends SummarizeParent  implements Runnable{
	
	/**
	 * Passed only into the single run-parameter entry.
	 */
	private String m_fwRepID = null;
	/**
	 * Taken from the DEV_USE_CONN_DAO setting; when true, rows lacking a policy are summarized
	 * too. It stays false if reading the setting throws.
	 */
	private boolean m_summAllEvents = false;
	/**
	 * Read once at construction, so a later change to capture affects only new instances.
	 */
	private boolean modulePerfMetricsCaptureEnabled = false;
	
	public SummarizeConnectionEvents(VPFirewallObj fw, String repID){
		
		
		super(fw);
		m_fwRepID = repID;
		this.m_strSummaryName = "Summarize Connection Events";
		// One run parameter and one summarizer at the same index; both arrays hold exactly one
		// entry.
		m_runParameters = new SummarizeRunParameters[1];
		m_repSummarizer =  new SummarizeReportsInf[1];
		m_runParameters[0] = new SummarizeRunParameters("appfw_top_appln", m_fwRepID, "Connection Events", "SummarizeConnectionEvents");
				
		// The callback ignores the manager it is given and runs the summarization of this object's
		// parent.
		m_repSummarizer[0] = new SummarizeReportsInf(){
			@Override
			public boolean startSummarizingReports(ViewpointManager vpmphMgr)
					throws SQLException {
				return startSummarizing();
			}
		};
		
		try{
			m_summAllEvents = Boolean.parseBoolean(new SGMSUtil(DataBaseConnectionPool.getReference()).getCosmoParam("DEV_USE_CONN_DAO","false"));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		modulePerfMetricsCaptureEnabled = SyslogHandler.isMetricsCaptureEnabled();
	}
	
	private boolean startSummarizing(){
		boolean result = true;
		long eventNumber = 0;
		// Shared by both sources, so a VPN row and a connection row with the same key merge into
		// one summary.
		HashMap<String, SummConnectionEvent> summarizedData = new HashMap<String, SummConnectionEvent>();
		
		Date date = null;
		
		if(modulePerfMetricsCaptureEnabled)
			date  = new Date();
		
		eventNumber += summarizeDataObject(m_objParent.getConnEventsObject(), summarizedData);
		eventNumber += summarizeDataObject(m_objParent.getVPNEventsObject(), summarizedData);
		
		ConnectionsDAO daoObj = ConnectionsDAO.getInstance();
		for(Iterator<String> iterator = summarizedData.keySet().iterator(); iterator.hasNext();){
			// Each entry is added with the parent's serial and the CONN_EVENT_ERROR tag;
			// flushRecords then runs once after all adds.
			daoObj.add(summarizedData.get(iterator.next()), m_objParent.getSerial(), "CONN_EVENT_ERROR");
		}
		
		daoObj.flushRecords();
		
		if(modulePerfMetricsCaptureEnabled){
			Date endDate  = new Date();
			try{
				// Gives events per minute: 3000 events in 1500 ms give 3000*60000/1500 = 120000.
				// An elapsed time of zero throws ArithmeticException, the empty catch swallows it,
				// and no metrics are saved for that run.
				long metricsCaptured = eventNumber*1000*60 / ( endDate.getTime() - date.getTime());
				
				ViewpointUtil.saveModulePerformanceMetrics(new String[] {"Summarizer",
						ViewpointConstants.getScreenName(1088),
						CommonConstants.buildNumber+"."+CommonConstants.internalBuildNumber,
						"1",
						String.valueOf(metricsCaptured), 
						"1",
						String.valueOf((endDate.getTime() - date.getTime())),
						m_strSerial});
			}catch(Exception e){}
		}
		// Always true here.
		return result;
	}
	
	private int summarizeDataObject(VPEventDataObj eventDataObj, HashMap<String, SummConnectionEvent> summarizedData){
		int index = 0;
		Iterator iterator = eventDataObj.getDataIterator();
		// Column positions are looked up once per source, and each row is a String array indexed
		// by them.
		int srcIPIndex = eventDataObj.getColumnIndex("src_ip_id");
		int dstIPIndex = eventDataObj.getColumnIndex("dst_host_id");
		int serviceIdIndex = eventDataObj.getColumnIndex("svc_id");
		int userIndex = eventDataObj.getColumnIndex("user_id");
		int eventDateIndex = eventDataObj.getColumnIndex("event_date");
		int sigIdIndex = eventDataObj.getColumnIndex("sig_id");
		int txBytesIndex = eventDataObj.getColumnIndex("tx_bytes");
		int rxBytesIndex = eventDataObj.getColumnIndex("rx_bytes");
		int eventTimeIndex = eventDataObj.getColumnIndex("event_time");
		//Application FW Policy Columns starts here.
		int afPolicyIDIndex = eventDataObj.getColumnIndex("af_policy");
		
		while(iterator.hasNext()){
			String[] eventArray = (String[])iterator.next();
			//Replace underscores in the event date with dashes.
			String eventDate = eventArray[eventDateIndex].replaceAll("_", "-");
			String eventTime = eventArray[eventTimeIndex];
			String afPolicyID = eventArray[afPolicyIDIndex];
		
			// Null, empty, or the text "null" all count as having no policy.
			if(null == afPolicyID || afPolicyID.length() == 0 || "null".equals(afPolicyID.trim()) ){
				if(!m_summAllEvents)
					continue;
			}
			
			// These columns must hold integers; a non-numeric value throws NumberFormatException
			// out of this method and the run.
			long serviceId = Long.parseLong(eventArray[serviceIdIndex]);
			long srcIP = Long.parseLong(eventArray[srcIPIndex]);
			long dstIP = Long.parseLong(eventArray[dstIPIndex]);
			long user = Long.parseLong(eventArray[userIndex]);
			long sigId = Long.parseLong(eventArray[sigIdIndex]);
			long txBytes = Long.parseLong(eventArray[txBytesIndex]);
			long rxBytes = Long.parseLong(eventArray[rxBytesIndex]);
				
			
			// For service 80, source 5, destination 7, user 0, signature 12 and policies "3,4",
			// the key ends ":80:5:7:0:12:3,4". Rows differing in any part, including policy order,
			// stay separate.
			String key = eventDate + ":" + serviceId + ":" +
												srcIP + ":" + dstIP + ":" + user + ":" + sigId+ ":" + afPolicyID;
			SummConnectionEvent summConnectionEvent = summarizedData.get(key);
			
			if(summConnectionEvent == null){
				summConnectionEvent = new SummConnectionEvent(eventDate, serviceId, user, 0, 0, srcIP, dstIP, sigId);
				if(afPolicyID != null){
					// Policy IDs are parsed only when the summary is first created, and
					// non-numeric parts such as "null" are dropped.
					String[] policiesArray = afPolicyID.split(",");
					
					for(String policyID : policiesArray){
						try{
							summConnectionEvent.addAppFwPolicyId(Long.parseLong(policyID));
						}catch(NumberFormatException nfe){}
					}
				}
			}
			
			summConnectionEvent.addEventDetails(new SummEventDetail(eventTime, txBytes, rxBytes));
			// Needed for a new entry; for an existing one it stores the same object again.
			summarizedData.put(key, summConnectionEvent);
			index++;
		}
		
		// Counts only the rows that were summarized, not those skipped for lack of a policy.
		return index;
	}
	
}
