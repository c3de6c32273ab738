/*
 * load must run before call, because it fills m_inputDir and m_archiver, which call uses without
 * null checks. call handles files one at a time in name order. For each file, summarizeFile passes
 * the data from the generator to the parser through a queue made for that file. It then flushes
 * the three DAO buffers, so each file's rows are written before the next file starts. complete is
 * false for the whole run and becomes true only when the run ends without an exception.
 */
package com.dalvivik.viewpoint.ecm.summarizedata.service;

import com.dalvivik.viewpoint.common.summarizedata.service.DefaultErrorHandler;
import com.dalvivik.viewpoint.common.summarizedata.service.NamedSummarizerTask;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerErrorHandler;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;
import com.dalvivik.viewpoint.ecm.summarizedata.dao.ECMDailyTotalsDAO;
import com.dalvivik.viewpoint.ecm.summarizedata.dao.ECMSummaryDAO;
import com.dalvivik.viewpoint.ecm.summarizedata.dao.ECMTopHazardsDAO;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The ECM (endpoint security agent) summarizer module. On each run it takes every .xml file of
 * <installDir>/ecm/in, turns it into the intermediate XML (ECMIntermediateXMLGenerator with
 * <installDir>/xquery/ecm_intermediate.xq), parses that into the VPECM_* tables
 * (ECMIntermediateXMLParser) and hands the outcome to the module's error handler, which moves the
 * file to ecm/archive (200) or ecm/bad (201, 301). Every 30 minutes ECMDataArchiver zips and prunes
 * ecm/archive.
 */
public class ECMSummarizeService extends NamedSummarizerTask {
	protected String m_inputDir = null;
	protected File m_xqueryFile = null;
	protected ECMDataArchiver m_archiver = null;
	/**
	 * Starting at 0 makes the first call run the archiver at once, since the elapsed time then
	 * exceeds any interval.
	 */
	protected long m_lastArchiveRun = 0;
	protected boolean complete = false;

	public ECMSummarizeService() {
		super();
	}

	/**
	 * Sets up the folders under installDir, gives them to the module's ECMErrorHandler (registered
	 * before load) and prepares the archiver.
	 */
	@Override
	public SummarizerTaskResult load() {
		String ecmDir = ViewpointUtil.getInstallDir() + File.separator + "ecm";
		m_inputDir = ecmDir + File.separator + "in";
		String badDir = ecmDir + File.separator + "bad";
		String archivedDir = ecmDir + File.separator + "archive";
		for (String dir : new String[] { m_inputDir, badDir, archivedDir }) {
			new File(dir).mkdirs();
		}
		m_xqueryFile = new File(ViewpointUtil.getInstallDir() + File.separator + "xquery", "ecm_intermediate.xq");
		SummarizerErrorHandler handler = DefaultErrorHandler.getInstance().getErrorHandler(moduleID);
		// Other handler types are left unconfigured, but the folders are still created.
		if (handler instanceof ECMErrorHandler) {
			((ECMErrorHandler) handler).setRootFileDir(m_inputDir);
			((ECMErrorHandler) handler).setBadFileDir(badDir);
			((ECMErrorHandler) handler).setArchivedFileDir(archivedDir);
		}
		m_archiver = new ECMDataArchiver();
		m_archiver.setArchiveDirectory(archivedDir);
		m_archiver.setModuleID(moduleID);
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
		// The filter matches the extension in any case, so .XML files count too. listFiles returns
		// null when the folder is missing or unreadable.
		File[] files = new File(m_inputDir).listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (files != null) {
			// File.compareTo orders by path name, so files are taken in lexical name order.
			Arrays.sort(files);
			for (File file : files) {
				// An exception here ends the run: later files wait for the next call, and complete
				// stays false.
				SummarizerTaskResult result = summarizeFile(file);
				// Prefixes the module id. Example: a module id of 5 and a parser result of 201
				// give 5201, which DefaultErrorHandler receives.
				result.setErrorCode(moduleID * 1000 + result.getErrorCode());
				DefaultErrorHandler.getInstance().handleError(result);
			}
		}
		// The archiver reports its own interval and unit, and the check uses wall-clock time.
		long interval = m_archiver.getIntervalUnit().toMillis(m_archiver.getTimeInterval());
		if (System.currentTimeMillis() - m_lastArchiveRun >= interval) {
			m_lastArchiveRun = System.currentTimeMillis();
			m_archiver.call();
		}
		complete = true;
		return new SummarizerTaskResult();
	}

	/** Generates and parses one file: the generator's 301, or the parser's 200 / 201 / 202. */
	protected SummarizerTaskResult summarizeFile(File file) throws Exception {
		BlockingQueue<ECMIntermediateXMLGenerator.QueueElement> queue = new LinkedBlockingQueue<ECMIntermediateXMLGenerator.QueueElement>();
		ECMIntermediateXMLGenerator generator = new ECMIntermediateXMLGenerator(m_xqueryFile);
		generator.setInputXmlFile(file);
		generator.setOutputQueue(queue);
		// call runs in this thread, so the whole file is queued before the parser starts reading.
		SummarizerTaskResult result = generator.call();
		// On a generator error the parser never runs and nothing is flushed.
		if (result.getErrorCode() != 0) {
			return result;
		}
		ECMIntermediateXMLParser parser = new ECMIntermediateXMLParser(file.getAbsolutePath(), vpManager);
		parser.setInputQueue(queue);
		result = parser.call();
		// The flush runs even when the parser returns 201 or 202, so any rows it buffered are
		// written.
		ECMDailyTotalsDAO.getInstance().flushAll();
		ECMSummaryDAO.getInstance().flushAll();
		ECMTopHazardsDAO.getInstance().flushAll();
		return result;
	}
}
