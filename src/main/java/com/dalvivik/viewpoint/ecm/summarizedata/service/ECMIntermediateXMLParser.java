/*
 * Reads one ECM intermediate XML report from a queued stream with SAX and stores daily totals, a
 * summary and top hazards through DAOs. call() polls the input queue and hands the stream to
 * parseXml. During parsing, startElement picks a state from the element name, characters stores
 * the text into agent, service, date, summary or hazard objects according to that state, and
 * endElement resolves database ids when an element closes. The Serial text must arrive before
 * StartTime, agent and updateTime close, because their lookups use the unit id and time zone that
 * Serial sets. Per-document objects are rebuilt in startDocument, and endDocument writes totals
 * and summary only when the summary report is enabled.
 */
package com.dalvivik.viewpoint.ecm.summarizedata.service;

import com.dalvivik.sgms.util.ProductizationUtil;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.model.ApplianceDate;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTask;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;
import com.dalvivik.viewpoint.ecm.model.ECMAgent;
import com.dalvivik.viewpoint.ecm.model.ECMAgentService;
import com.dalvivik.viewpoint.ecm.model.ECMDailyTotal;
import com.dalvivik.viewpoint.ecm.model.ECMHazard;
import com.dalvivik.viewpoint.ecm.model.ECMServiceType;
import com.dalvivik.viewpoint.ecm.model.ECMSummary;
import com.dalvivik.viewpoint.ecm.model.ECMTopHazard;
import com.dalvivik.viewpoint.ecm.summarizedata.dao.ECMDailyTotalsDAO;
import com.dalvivik.viewpoint.ecm.summarizedata.dao.ECMSummaryDAO;
import com.dalvivik.viewpoint.ecm.summarizedata.dao.ECMTopHazardsDAO;
import com.dalvivik.viewpoint.summarizedata.service.SyslogHandler;
import com.dalvivik.viewpoint.summarizedata.service.ViewpointManager;
import com.dalvivik.ws.service.DistributionService;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses ECM XML.
 */
public class ECMIntermediateXMLParser extends DefaultHandler implements SummarizerTask {
	// Parser states
	public static final int STATE_NONE          = -1;
	/**
	 * States tell characters() where to store text; the values only need to differ from each
	 * other, and STATE_NONE makes characters() drop text.
	 */
	public static final int STATE_HOST_NAME     = 1;
	public static final int STATE_GUID          = 2;
	public static final int STATE_SERIAL        = 3;
	public static final int STATE_ECM_VER       = 4;

	public static final int STATE_TIME          = 10;

	public static final int STATE_USERS         = 13;
	public static final int STATE_SERVICE       = 15;
	public static final int STATE_VENDOR        = 20;
	public static final int STATE_PRODUCT       = 21;
	public static final int STATE_VERSION       = 22;
	public static final int STATE_UPD_TIME      = 23;
	public static final int STATE_TOTAL         = 30;
	public static final int STATE_RESULTS       = 35;

	// hazard name and count
	public static final int STATE_HAZARD_NAME   = 40;
	public static final int STATE_HAZARD_COUNT  = 41;

	// Error codes set on the task result
	public static final int EC_PARSE_OK         = 200;
	/**
	 * EC_PARSE_ERROR is set when parsing throws; EC_NO_REPORTS is set when both reports are
	 * disabled, and in that case the stream is not parsed.
	 */
	public static final int EC_PARSE_ERROR      = 201;
	public static final int EC_NO_REPORTS       = 202;

	/**
	 * formatter renders the event date for the report-date lookup and the stored definition update
	 * time; altFormatter reads updateTime text that is not a plain number.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final SimpleDateFormat altFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");

	/**
	 * Set by startElement and read by characters and endElement. endElement resets it only after
	 * Results, HazardName or HazardCount, so the other states stay until the next start tag.
	 */
	private int currentState = STATE_NONE;

	// DAO objects
	private UtilDAO utilDAO = null;

	private ECMDailyTotalsDAO totalsDAO = null;

	private ECMSummaryDAO summaryDAO = null;
	private ECMTopHazardsDAO topHazardsDAO = null;

	// ECM Objects
	private ApplianceDate appDate = null;
	/**
	 * Recreated in startDocument; ecmHazard and ecmTopHazard are instead created on each
	 * HazardName and HazardCount start tag.
	 */
	private ECMServiceType ecmService = null;
	private ECMAgent ecmAgent = null;
	private ECMAgentService ecmAgentService = null;
	private ECMDailyTotal dailyTotal = null;
	private ECMSummary ecmSummary = null;
	private ECMHazard ecmHazard = null;
	private ECMTopHazard ecmTopHazard = null;

	/**
	 * Passed to every DAO add; call() replaces it with the queued element's file name.
	 */
	private String ecmXmlFileName = null;
	private boolean complete = false;
	/**
	 * Both default to true; call() returns EC_NO_REPORTS without parsing when both are false.
	 */
	private boolean summaryReportEnabled = true;
	private boolean topReportEnabled = true;

	/**
	 * call() polls this without a null check, so it must be set through setInputQueue first.
	 */
	private BlockingQueue<QueueElement> inputQueue = null;

	/**
	 * Set only after the serial has passed the checks and mapped to a unit id.
	 */
	private String unitSerial = null;

	private ViewpointManager vpManager = null;

	/**
	 * Time zone id read for the serial; when it is non-empty, event and update dates are converted
	 * into it. It stays null on VPS, because the lookup is skipped there.
	 */
	private String firewallTz = null;

	/**
	 * Constructor
	 * 
	 * @param fileName the name of the file to be processed.
	 * @param viewpointManager the ViewpointManager.
	 */
	public ECMIntermediateXMLParser(String fileName, ViewpointManager viewpointManager){
		super();
		// DAOs are obtained as singletons.
		utilDAO = UtilDAO.getInstance();
		totalsDAO = ECMDailyTotalsDAO.getInstance();
		summaryDAO = ECMSummaryDAO.getInstance();
		topHazardsDAO = ECMTopHazardsDAO.getInstance();

		ecmXmlFileName = fileName;
		vpManager = viewpointManager;
	}

	/**
	 * A callback for "START Document" read in the sax parser.
	 */
	@Override
	public void startDocument() throws SAXException {
		// Fresh holders keep a reused instance from carrying values over from an earlier document.
		currentState = STATE_NONE;
		appDate = new ApplianceDate();
		ecmService = new ECMServiceType();
		ecmAgent = new ECMAgent();
		ecmAgentService = new ECMAgentService();
		dailyTotal = new ECMDailyTotal();
		ecmSummary = new ECMSummary();
	}

	/**
	 * A callback for "END Document" read in the sax parser.
	 */
	@Override
	public void endDocument() throws SAXException {
		// appDate gets its id and event date from StartTime, and ecmService its id from Service.
		// The summary's report timestamp is that same event date, converted to the firewall zone
		// when one is set.
		if (summaryReportEnabled) {
			dailyTotal.setDate(appDate);
			dailyTotal.setServiceType(ecmService);
			totalsDAO.add(dailyTotal, ecmXmlFileName);

			ecmSummary.setDate(appDate);
			ecmSummary.setReportTimestamp(appDate.getEventDate());
			ecmSummary.setAgentService(ecmAgentService);
			ecmSummary.setServiceType(ecmService);
			summaryDAO.add(ecmSummary, ecmXmlFileName);
		}
		
		// Reached only if parsing finishes without an exception; it is set even when the summary
		// report is off.
		complete = true;
	}

	/**
	 * A callback for "START Element" read in the sax parser.
	 */
	@Override
	public void startElement(String namespaceURI, String local, String qName, Attributes atts) throws SAXException {
		
		// Local names are compared case-insensitively. The named checks come before the generic
		// Results branch, so an element such as "version" nested inside Results changes the state
		// instead of being copied. HazardName and HazardCount are recognised only outside Results.
		if (local.equalsIgnoreCase("StartTime")) {
			currentState = STATE_TIME;
		} else if (local.equalsIgnoreCase("HostName")) {
			currentState = STATE_HOST_NAME;
		} else if (local.equalsIgnoreCase("GUID")) {
			currentState = STATE_GUID;
		} else if (local.equalsIgnoreCase("Serial")) {
			currentState = STATE_SERIAL;
		} else if (local.equalsIgnoreCase("EcmVersion")) {
			currentState = STATE_ECM_VER;
		} else if (local.equalsIgnoreCase("Service")) {
			currentState = STATE_SERVICE;
			// The id is looked up from the type attribute; without one, ecmService keeps its
			// earlier type and id.
			for (int i = 0; i < atts.getLength(); i++) {
				if (atts.getLocalName(i).equalsIgnoreCase("type")) {
					ecmService.setType(atts.getValue(i));
					ecmService.setId(utilDAO.getEcmServiceTypeID(ecmService.getType()));
				}
			}
		} else if (local.equalsIgnoreCase("vendor")) {
			currentState = STATE_VENDOR;
		} else if (local.equalsIgnoreCase("product")) {
			currentState = STATE_PRODUCT;
		} else if (local.equalsIgnoreCase("version")) {
			currentState = STATE_VERSION;
		} else if (local.equalsIgnoreCase("updateTime")) {
			currentState = STATE_UPD_TIME;
		} else if (local.equalsIgnoreCase("TotalDetections")) {
			currentState = STATE_TOTAL;
		} else if (local.equalsIgnoreCase("CurrentUser")) {
			currentState = STATE_USERS;
		} else if (local.equalsIgnoreCase("Results")) {
			currentState = STATE_RESULTS;
			// Only element names and text are copied into the summary XML; attributes are dropped.
			ecmSummary.addXml("<Results>");
		} else if (currentState == STATE_RESULTS) {
			ecmSummary.addXml("<" + local + ">");
		} else if (local.equalsIgnoreCase("HazardName")) {
			currentState = STATE_HAZARD_NAME;
			ecmHazard = new ECMHazard();
		} else if (local.equalsIgnoreCase("HazardCount")) {
			currentState = STATE_HAZARD_COUNT;
			ecmTopHazard = new ECMTopHazard();
		} else {
			// Any other element outside Results drops its text.
			currentState = STATE_NONE;
		}
	}

	/**
	 * A callback for "END Element" read in the sax parser.
	 */
	@Override
	public void endElement(String namespaceURI, String local, String qName) throws SAXException {
		if(local.equalsIgnoreCase("agent")) {
			// Inserts the agent row from the unit id (set by Serial), GUID, host name and ECM
			// version, which are gathered before the agent element closes. The returned id is what
			// updateTime later links the service to.
			ecmAgent.setId(utilDAO.insertEcmAgentId(ecmAgent.getParamsId(), ecmAgent.getGuid(), ecmAgent.getHostName(), ecmAgent.getEcmVersion()));
		} else if (local.equalsIgnoreCase("StartTime")) {
			// The event date is formatted, then looked up as a report-date id, which together with
			// the unit id and the ECM feature gives the appliance date id.
			long rptDateId = utilDAO.getVPReportDateID(formatter.format(appDate.getEventDate()));
			appDate.setId(utilDAO.getVPApplDtID(ecmAgent.getParamsId(), rptDateId, UtilDAO.FEATURE_ID_ECM));
		} else if (local.equalsIgnoreCase("updateTime")) {
			// Uses the vendor, product, version and definition time gathered so far, plus the id
			// set when the last agent element closed.
			ecmAgentService.setId(utilDAO.insertEcmAgentServiceId(ecmAgent.getId(), ecmService.getId(),
					ecmAgentService.getVendor(), ecmAgentService.getProductName(),
					ecmAgentService.getServiceVersion(), ecmAgentService.getLastUpdatedDefinition()));
			ecmAgentService.setAgent(ecmAgent);
		} else if (local.equalsIgnoreCase("Results")) {
			// Resetting the state keeps later text from being appended to the summary XML.
			currentState = STATE_NONE;
			ecmSummary.addXml("</Results>");
		} else if (currentState == STATE_RESULTS) {
			ecmSummary.addXml("</" + local + ">");
		} else if (currentState == STATE_HAZARD_NAME) {
			// Resolve the hazard id for this service
			ecmHazard.setEcmService(ecmService);
			
			// characters() skips text that is only whitespace, so an empty HazardName never sets a
			// name; it becomes "UNKNOWN" before the id lookup.
			if (ecmHazard.getHazardName() == null || ecmHazard.getHazardName().length() == 0) {
				ecmHazard.setHazardName("UNKNOWN");
			}

			ecmHazard.setId(utilDAO.getEcmHazardID(ecmService.getId(), ecmHazard.getHazardName()));
			currentState = STATE_NONE;
		} else if (currentState == STATE_HAZARD_COUNT) {
			// insert top hazard
			ecmTopHazard.setHazard(ecmHazard);
			// The count is paired with the hazard from the last HazardName, so each HazardCount
			// has to follow its HazardName.
			ecmTopHazard.setDate(appDate);
			ecmTopHazard.setAgent(ecmAgent);
			
			// Each top hazard is written as soon as its count closes, whether or not the summary
			// report is enabled.
			if (topReportEnabled) {
				topHazardsDAO.add(ecmTopHazard, ecmXmlFileName);
			}

			currentState = STATE_NONE;
		}

	}

	/**
	 * A callback for "Characters" read in the sax parser
	 */
	@Override
	public void characters(char chars[], int start, int length) throws SAXException {
		// Each chunk is handled on its own: setters keep the last chunk, while addUser, addToTotal
		// and addXml add to what is there.
		if (currentState == STATE_NONE) {
			return;
		}

		String temp = String.copyValueOf(chars, start, length);
		// Drops whitespace chunks, such as indentation between elements while an earlier state is
		// still set; temp is never null at this point.
		if (temp == null || temp.trim().length() == 0) {
			return;
		}

		switch (currentState) {
			// Host name of the agent reporting ECM data
			case(STATE_HOST_NAME): {
				ecmAgent.setHostName(temp);
				break;
			}
			case(STATE_GUID): {
				ecmAgent.setGuid(temp);
				break;
			}
			case(STATE_SERIAL): {
				// On VPS the distribution, scheduler and time zone checks are skipped.
				if (!ProductizationUtil.getInstance().isVPS()) {
					// Throwing here aborts the parse, and call() reports it as EC_PARSE_ERROR.
					if(DistributionService.getReference().isApplianceSnDistributed(temp)) {
						throw new SAXException("Appliance is remotely managed - serial number: " + temp);
					}
	
					try {
						// Column 2 of the firewall data is compared with this scheduler's id; an
						// empty current id skips the comparison.
						if (SyslogHandler.needAssociateScheduler()) {
							String currentScheduler = SyslogHandler.getSchedulerID();
							String associatedScheduler = vpManager.getFirewallData(temp, 2);
							
							// if the GMS scheduler is not the associated scheduler, then that means that
							// it is forwarded to another scheduler, so, skip processing
							if (currentScheduler.length() > 0 && !associatedScheduler.trim().equals(currentScheduler)) {
								throw new SAXException("Appliance is associated with different scheduler - serial number: " + temp);
							}
							
							// TimeZoneID
							firewallTz = vpManager.getFirewallData(temp, 0).trim();
						} else {
							firewallTz = vpManager.getFirewallData(temp, 0).trim();
							
							// Must be managed by GMS-SM.
							if (firewallTz.equals("-1")) {
								throw new SAXException("Appliance is associated with different scheduler - serial number: " + temp);
							}
						}
					} catch (Exception e) {
						// if Exception is thrown, unit is not under GMS VP management
						throw new SAXException("Unable to determine if appliance is under GMSVP management - serial number: " + temp);
					}
				}
	
				// The serial must map to a unit id; a null or blank result aborts the parse.
				String serId  = utilDAO.getApplianceUnitID(temp);
				if (serId == null || serId.trim().length() == 0) {
					throw new SAXException("Invalid serial number or unit with serial not added: " + temp);
				}

				ecmAgent.setParamsId(serId);
				unitSerial = temp;
				
				break;
			}
			// ECM version
			case(STATE_ECM_VER): {
				ecmAgent.setEcmVersion(temp);
				break;
			}
			case(STATE_TIME): {
				long edt = 0;
				
				try	{
					// Epoch milliseconds are expected; text that is not a number, such as "abc",
					// falls back to the current time.
					edt = Long.parseLong(temp);	//time in ms
				}
				catch (NumberFormatException e)	{
					edt = System.currentTimeMillis();
				}
				
				appDate.setEventDate(new Date(edt));

				if(null != firewallTz && firewallTz.length() > 0) {
					// Converts from the JVM default zone id to firewallTz through
					// SGMSUtil.getDateInTimeZone.
					appDate.setEventDate(SGMSUtil.getDateInTimeZone(appDate.getEventDate(), TimeZone.getDefault().getID(), firewallTz));
				}
				
				break;
			}
			// Names of users logged in to the computer
			case(STATE_USERS): {
				ecmSummary.addUser(temp);
				break;
			}
			case(STATE_VENDOR): {
				ecmAgentService.setVendor(temp);
				break;
			}
			case(STATE_PRODUCT): {
				ecmAgentService.setProductName(temp);
				break;
			}
			case(STATE_VERSION): {
				ecmAgentService.setServiceVersion(temp);
				break;
			}
			case(STATE_UPD_TIME): {
				long edt = 0;
				Date updateDate = null;
				
				try	{
					// Numeric text is read as epoch milliseconds; any other text is parsed with
					// the pattern "MM/dd/yyyy HH:mm" starting at position 0.
					edt = Long.parseLong(temp);
					updateDate = new Date(edt);
				}
				catch (NumberFormatException e)	{
					// Update time may also be given as a formatted date string
					updateDate = altFormatter.parse(temp, new ParsePosition(0));
				}
				
				if(null != firewallTz && firewallTz.length() > 0) {
					updateDate = SGMSUtil.getDateInTimeZone(updateDate, TimeZone.getDefault().getID(), firewallTz);
				}
				
				// Stored as text in the "yyyy-MM-dd HH:mm:ss" pattern.
				ecmAgentService.setLastUpdatedDefinition(formatter.format(updateDate));
				break;
			}
			// Total Detections from ECM
			case(STATE_TOTAL): {
				int total = 0;
				try	{
					// Added to both the daily total and the summary, so TotalDetections values of
					// 3 and 4 give 7. Text that is not a number is not added.
					total = Integer.parseInt(temp);
					dailyTotal.addToTotal(total);
					ecmSummary.addToTotal(total);
				} catch (NumberFormatException e) {
					// non-numeric totals are ignored
				}
				break;
			}
			case(STATE_RESULTS): {
				// Raw text inside Results is placed between the copied tags.
				ecmSummary.addXml(temp);
				break;
			}
			// Hazard name
			case(STATE_HAZARD_NAME): {
				// temp cannot be null here, so the name is always the chunk itself.
				if (temp == null) {
					temp = "UNKNOWN";
				}
				
				ecmHazard.setHazardName(temp);
				break;
			}
			// Hazard Count
			case(STATE_HAZARD_COUNT): {
				int totalCount = 0;
				try	{
					// Added to this top hazard's total; text that is not a number adds nothing.
					totalCount = Integer.parseInt(temp);
					ecmTopHazard.addToTotal(totalCount);
				} catch (NumberFormatException e) {
					// non-numeric counts are ignored
				}
				break;
			}
		} // End Switch
	}

	/**
	 * Parses the intermediate XML from the given stream.
	 * 
	 * @param is the InputStream.
	 */
	public void parseXml(InputStream is) throws SAXException, IOException {
		XMLReader xr=XMLReaderFactory.createXMLReader();
		// External general and parameter entities are turned off, so entity references do not load
		// outside resources.
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(this);
		InputSource src = new InputSource(is);
		// Callbacks run on this thread during parse, and a SAXException thrown by them ends the
		// parse and reaches the caller.
		xr.parse(src);
	}

	public String getUnitSerial() {
		return unitSerial;
	}

	@Override
	public boolean isComplete() {
		// True once endDocument has run.
		return complete;
	}

	@Override
	public SummarizerTaskResult load() {
		// load, stop and unload each return a new result with nothing set on it.
		return new SummarizerTaskResult();
	}

	@Override
	public SummarizerTaskResult stop() {
		return new SummarizerTaskResult();
	}

	@Override
	public SummarizerTaskResult unload() {
		return new SummarizerTaskResult();
	}

	@Override
	public SummarizerTaskResult call() throws Exception {
		SummarizerTaskResult result = new SummarizerTaskResult();
		// Stays EC_PARSE_OK if the queue is empty, in which case no error object is set.
		result.setErrorCode(EC_PARSE_OK);
		
		// Waits up to two minutes; a null element means nothing is parsed.
		QueueElement queueElement = inputQueue.poll(2, TimeUnit.MINUTES);

		// if summary report and top hazard report are turned off, there is no need
		// to parse the content of the XML file
		if (!summaryReportEnabled && !topReportEnabled) {
			// The flags are checked after polling, so the element is taken off the queue even when
			// nothing is parsed.
			result.setErrorCode(EC_NO_REPORTS);
			result.setErrorMessage("No reports enabled for ECM");
			return result;
		}
		
		try {
			if (queueElement != null) {
				ecmXmlFileName = queueElement.fileName; 
				result.setErrorObject(ecmXmlFileName);
				parseXml(queueElement.is);
			}
		} catch (Exception e) {
			result.setException(e);
			result.setErrorCode(EC_PARSE_ERROR);
			result.setErrorMessage("Count not parse intermediate XML for ECM: " + e.getMessage());
			result.setOriginatingClass("ECMIntermediateXMLParser");
			result.setOriginatingMethod("call");
			// queueElement is non-null here, since only parseXml inside the try can throw.
			result.setErrorObject(queueElement.fileName);
		}
		
		return result;
	}

	public void setInputQueue(BlockingQueue<QueueElement> inputQueue) {
		this.inputQueue = inputQueue;
	}

	public boolean isSummaryReportEnabled() {
		return summaryReportEnabled;
	}

	/**
	 * Takes effect only if set before call() runs.
	 */
	public void setSummaryReportEnabled(boolean summaryReportEnabled) {
		this.summaryReportEnabled = summaryReportEnabled;
	}

	public boolean isTopReportEnabled() {
		return topReportEnabled;
	}

	/**
	 * Takes effect only if set before call() runs; it gates both the parse in call() and each
	 * top-hazard insert.
	 */
	public void setTopReportEnabled(boolean topReportEnabled) {
		this.topReportEnabled = topReportEnabled;
	}
}
