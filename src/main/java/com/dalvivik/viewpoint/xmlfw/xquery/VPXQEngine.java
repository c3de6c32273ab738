/*
 * Runs one XQuery file over one XML document through XQJ, using a single shared Saxon data source.
 * runPreparedQuery opens a connection and sets the static context from the configuration and the
 * timeout. It then prepares the query, binds the document as the context item and each external
 * variable, and returns the executed sequence.
 */
package com.dalvivik.viewpoint.xmlfw.xquery;

import com.dalvivik.sgms.util.SGMSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import net.sf.saxon.xqj.SaxonXQDataSource;

/**
 * Runs XQuery files over XML documents through XQJ (javax.xml.xquery) on Saxon-HE.
 */
public class VPXQEngine {
	private static VPXQEngine m_instance = null;

	private final SaxonXQDataSource m_dataSource = new SaxonXQDataSource();

	private VPXQEngine() {
	}

	public static synchronized VPXQEngine getInstance() {
		if (m_instance == null) {
			m_instance = new VPXQEngine();
		}
		return m_instance;
	}

	/**
	 * Runs the query in xquery with inputXml as its context item and the configuration's policies
	 * and external variables. timeout is in milliseconds. The caller closes the returned sequence.
	 */
	public XQSequence runPreparedQuery(File xquery, File inputXml, VPXQConfiguration cfg, int timeout) throws XQException, IOException {
		SGMSUtil.debugOut("VPXQEngine.runPreparedQuery(): " + xquery.getPath() + " over " + inputXml.getPath(), 3);

		XQConnection conn = m_dataSource.getConnection();
		XQStaticContext sc = conn.getStaticContext();
		if (cfg.getBoundarySpacePolicy() > 0) {
			sc.setBoundarySpacePolicy(cfg.getBoundarySpacePolicy());
		}
		if (cfg.getScrollability() > 0) {
			sc.setScrollability(cfg.getScrollability());
		}
		if (timeout > 0) {
			// XQJ takes whole seconds, so 2500 ms becomes 2 and 400 ms becomes 1 rather than 0; a
			// timeout of 0 or less sets none.
			sc.setQueryTimeout(Math.max(1, timeout / 1000));
		}

		XQPreparedExpression expr;
		try (InputStream query = new FileInputStream(xquery)) {
			// The static context is passed in here, so the policies and the timeout must already
			// be set on it.
			expr = conn.prepareExpression(query, sc);
		}
		try (InputStream in = new FileInputStream(inputXml)) {
			// The file's URI becomes the document's base URI.
			expr.bindDocument(XQConstants.CONTEXT_ITEM, in, inputXml.toURI().toString(), null);
		}
		for (Map.Entry<QName, Object> var : cfg.getVariables().entrySet()) {
			// Each value is bound as its String.valueOf text, typed by its recorded base type: 5
			// with XQBASETYPE_INT binds "5" as an int.
			expr.bindAtomicValue(var.getKey(), String.valueOf(var.getValue()), conn.createAtomicType(cfg.getVariableType(var.getKey())));
		}
		return expr.executeQuery();
	}
}
