/*
 * Runs the CDP pipeline per input file. load must run first: it builds the folder paths, creates
 * the folders, hands them to the module's handler and sets up the archiver. Each call lists the
 * input XML files in name order and runs summarizeFile on each. summarizeFile runs a fresh
 * pre-summarizer into a queue, parses its output, strips blank text and passes the root to store,
 * which writes capacity, agent and hour data through the DAOs. Every outcome is re-coded with the
 * module id and routed through DefaultErrorHandler. m_lastArchiveRun gates the archiver between
 * calls.
 */
package com.dalvivik.viewpoint.cdp.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.cdp.model.CDPHourlySummary;
import com.dalvivik.viewpoint.cdp.summarizedata.dao.CDPDailyDetailDAO;
import com.dalvivik.viewpoint.cdp.summarizedata.dao.CDPDailyStatusDAO;
import com.dalvivik.viewpoint.cdp.summarizedata.dao.CDPDailySummaryDAO;
import com.dalvivik.viewpoint.cdp.summarizedata.dao.CDPHourlySummaryDAO;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.model.ApplianceDate;
import com.dalvivik.viewpoint.common.summarizedata.service.DefaultErrorHandler;
import com.dalvivik.viewpoint.common.summarizedata.service.NamedSummarizerTask;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerErrorHandler;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The CDP (backup agent) summarizer module. On each run it takes every .xml file of
 * <installDir>/cdp/in, pre-summarizes it (CDPPreSummarizeService with cdp_pre_summarize.xq), stores
 * the result in the VPCDP_* tables and hands the outcome to the module's error handler, which moves
 * the file to cdp/archive (300) or cdp/bad (201, 301). Every 30 minutes CDPArchiveService zips and
 * prunes cdp/archive.
 */
public class CDPSummarizeService extends NamedSummarizerTask {
	/**
	 * Local codes only; call turns them into module codes, e.g. module 7 gives 7300 or 7301.
	 */
	public static final int EC_SUMMARIZE_OK    = 300;
	public static final int EC_SUMMARIZE_ERROR = 301;

	protected String m_inputDir = null;
	protected CDPArchiveService m_archiveService = null;
	/**
	 * Starting at 0 makes the first call's elapsed time the whole time since 1970, so the archiver
	 * runs on the first call.
	 */
	protected long m_lastArchiveRun = 0;
	/**
	 * False while call runs and true once it ends normally; if call throws, it stays false.
	 */
	protected boolean complete = false;

	public CDPSummarizeService() {
		super();
	}

	/**
	 * Sets up the folders under installDir, gives them to the module's CDPErrorHandler (registered
	 * before load) and prepares the archiver.
	 */
	@Override
	public SummarizerTaskResult load() {
		String cdpDir = ViewpointUtil.getInstallDir() + File.separator + "cdp";
		m_inputDir = cdpDir + File.separator + "in";
		String badDir = cdpDir + File.separator + "bad";
		String archivedDir = cdpDir + File.separator + "archive";
		for (String dir : new String[] { m_inputDir, badDir, archivedDir }) {
			// mkdirs is harmless for folders that already exist, and its result is not checked.
			new File(dir).mkdirs();
		}
		SummarizerErrorHandler handler = DefaultErrorHandler.getInstance().getErrorHandler(moduleID);
		// Without a registered CDPErrorHandler no folders are passed on, though results are still
		// sent to handleError.
		if (handler instanceof CDPErrorHandler) {
			((CDPErrorHandler) handler).setRootFileDir(m_inputDir);
			((CDPErrorHandler) handler).setBadFileDir(badDir);
			((CDPErrorHandler) handler).setArchivedFileDir(archivedDir);
		}
		m_archiveService = new CDPArchiveService();
		m_archiveService.setArchiveDirectory(archivedDir);
		m_archiveService.setModuleID(moduleID);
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
	public boolean isComplete() {
		return complete;
	}

	/**
	 * Summarizes every file waiting in the input folder; each file's outcome goes to the error
	 * handler. Then runs the archiver when its interval has passed.
	 */
	@Override
	public SummarizerTaskResult call() throws Exception {
		complete = false;
		// The name is lower-cased before the test, so ".XML" matches too. listFiles returns null
		// when the folder is missing or cannot be read.
		File[] files = new File(m_inputDir).listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (files != null) {
			// Files compare by path name, so they are summarized in name order.
			Arrays.sort(files);
			for (File file : files) {
				SummarizerTaskResult result = summarizeFile(file);
				// Successes are re-coded as well, so the handler sees 300 and can archive the
				// file. Example: moduleID 7 and a local 301 give 7301, which DefaultErrorHandler
				// divides by 1000 to route back to module 7.
				result.setErrorCode(moduleID * 1000 + result.getErrorCode());
				DefaultErrorHandler.getInstance().handleError(result);
			}
		}
		// Example: 30 and MINUTES give 1,800,000 ms.
		long interval = m_archiveService.getIntervalUnit().toMillis(m_archiveService.getTimeInterval());
		if (System.currentTimeMillis() - m_lastArchiveRun >= interval) {
			// The timestamp is taken before the archiver runs, so the next interval is measured
			// from its start.
			m_lastArchiveRun = System.currentTimeMillis();
			m_archiveService.call();
		}
		complete = true;
		return new SummarizerTaskResult();
	}

	/** Pre-summarizes one file and stores it: the pre-summarizer's 201, or 300 / 301. */
	protected SummarizerTaskResult summarizeFile(File file) throws Exception {
		// A new queue and pre-summarizer per file keep one file's output from mixing with
		// another's.
		BlockingQueue<CDPPreSummarizeService.QueueElement> queue = new LinkedBlockingQueue<CDPPreSummarizeService.QueueElement>();
		CDPPreSummarizeService preSummarizer = new CDPPreSummarizeService();
		preSummarizer.setInputXmlFile(file);
		preSummarizer.setOutputQueue(queue);
		SummarizerTaskResult result = preSummarizer.call();
		// A pre-summarizer failure such as 201 is passed on unchanged and the file is not stored.
		if (result.getErrorCode() != 0) {
			return result;
		}
		// Assumed stored until something below fails; the path is the error object the handler
		// uses to move the file.
		result = new SummarizerTaskResult(EC_SUMMARIZE_OK, null, file.getAbsolutePath());
		try {
			// take blocks until an element is present, so it relies on the pre-summarizer having
			// queued its output during call.
			CDPPreSummarizeService.QueueElement element = queue.take();
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(element.is).getDocumentElement();
			// store casts every child node to Element, so whitespace text between tags has to be
			// removed first.
			removeBlankText(root);
			String reason = store(root, file.getAbsolutePath());
			if (reason != null) {
				result.setErrorCode(EC_SUMMARIZE_ERROR);
				result.setErrorMessage(reason + ": " + file.getAbsolutePath());
			}
		} catch (Exception e) {
			result.setErrorCode(EC_SUMMARIZE_ERROR);
			result.setErrorMessage("Error storing pre-summarized CDP file " + file.getAbsolutePath());
			result.setException(e);
			result.setOriginatingClass("CDPSummarizeService");
			result.setOriginatingMethod("summarizeFile");
		}
		return result;
	}

	/**
	 * Stores one pre-summarized document (root element cdp, see cdp_pre_summarize.xq). Returns why
	 * it was refused, or null when it was stored.
	 */
	protected String store(Element cdp, String fileName) throws Exception {
		UtilDAO utilDAO = UtilDAO.getInstance();
		String serial = cdp.getAttribute("serial");
		String paramsId = utilDAO.getApplianceUnitID(serial);
		// Refusals return before anything is written, so a refused file leaves no rows behind.
		if (paramsId == null || paramsId.trim().length() == 0) {
			return "Invalid serial number or unit with serial not added: " + serial;
		}
		String timeZone = ViewpointUtil.getTimeZoneOffset(serial, DataBaseConnectionPool.getReference());
		if ("-1".equals(timeZone)) {
			return "Appliance is not under management - serial number: " + serial;
		}
		// The report day is taken in the unit's zone: an event at 23:30 UTC falls on the next day
		// for a unit two hours ahead.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		dayFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		// A missing or non-numeric ts gives 0, which is 1 January 1970.
		Date eventDate = new Date(getLongValue(cdp.getAttribute("ts")));
		long reportDateId = utilDAO.getVPReportDateID(dayFormat.format(eventDate));
		long applDtsId = utilDAO.getVPApplDtID(paramsId, reportDateId, UtilDAO.FEATURE_ID_CDP);
		if (applDtsId <= 0) {
			return "No appliance date for unit " + serial;
		}
		ApplianceDate appDate = new ApplianceDate();
		appDate.setId(applDtsId);
		appDate.setEventDate(eventDate);
		// Null when ts is not a number; it is then passed on as the last activity.
		String lastActivity = getCDPDateTime(cdp.getAttribute("ts"), timeZone);
		long applianceId = utilDAO.insertCDPApplianceId(paramsId, cdp.getAttribute("name"), lastActivity);

		// Only direct children are visited, and tags other than capacity, agent and hour are
		// skipped.
		for (Node n = cdp.getFirstChild(); n != null; n = n.getNextSibling()) {
			Element el = (Element) n;
			if (el.getTagName().equals("capacity")) {
				CDPDailyStatusDAO.getInstance().insertApplianceStatus(appDate, el);
			} else if (el.getTagName().equals("agent")) {
				// The DAOs look the agent up without a timestamp, which finds only a known agent.
				long agentId = utilDAO.insertCDPAgentId(applianceId + "", el.getAttribute("name"), lastActivity);
				for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
					Element part = (Element) c;
					if (part.getTagName().equals("quota")) {
						CDPDailyStatusDAO.getInstance().insertAgentStatus(appDate, agentId, part);
					} else if (part.getTagName().equals("summary")) {
						CDPDailySummaryDAO.getInstance().insertSummary(applDtsId, applianceId, part);
					}
				}
				// Details are stored under the summary rows, so after all of them.
				NodeList details = el.getElementsByTagName("details");
				for (int i = 0; i < details.getLength(); i++) {
					CDPDailyDetailDAO.getInstance().insertDetails(applDtsId, applianceId, (Element) details.item(i), timeZone);
				}
			} else if (el.getTagName().equals("hour")) {
				// A non-numeric h gives hour 0. The hour element is stored as its own XML text
				// without a declaration.
				CDPHourlySummaryDAO.getInstance().add(new CDPHourlySummary(appDate, (int) getLongValue(el.getAttribute("h")), toXml(el)), fileName);
			}
		}
		// Runs only after every child has been handled, so all hours buffered by add are written
		// in one flush.
		CDPHourlySummaryDAO.getInstance().flushAll();
		return null;
	}

	/**
	 * The event time ts (ms since 1970) as "yyyy-MM-dd HH:mm:ss" in the unit's time zone; null when
	 * ts is not a number.
	 */
	public static String getCDPDateTime(String ts, String timeZone) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// With no zone, or with "-1", the JVM's default zone is used.
			if (timeZone != null && timeZone.length() > 0 && !"-1".equals(timeZone)) {
				format.setTimeZone(TimeZone.getTimeZone(timeZone));
			}
			// A null ts throws inside the try and yields null. Example: "0" in zone UTC gives
			// "1970-01-01 00:00:00".
			return format.format(new Date(Long.parseLong(ts.trim())));
		} catch (Exception e) {
			SGMSUtil.debugOut("CDPSummarizeService.getCDPDateTime(): bad time " + ts, 2);
			return null;
		}
	}

	/** The number in value, or 0 when it is empty or not a number. */
	public static long getLongValue(String value) {
		// Null also lands in the catch. Example: " 42 " gives 42 and "4x" gives 0.
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Drops the whitespace-only text between elements, which the DAOs do not expect. */
	private static void removeBlankText(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			// The next sibling is read before any removal, because a detached node has no siblings
			// left to follow.
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				removeBlankText(child);
			} else if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				node.removeChild(child);
			}
			child = next;
		}
	}

	private static String toXml(Element el) throws Exception {
		// A transformer with no stylesheet copies the element as it is.
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(el), new StreamResult(out));
		return out.toString();
	}
}
