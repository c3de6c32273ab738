/*
 * The shared base of the cewolf chart helpers. It keeps the link prefix, declares every dataset
 * stale so it is produced again on each request, and gives each class and chart type pair its own
 * producer id.
 */
package com.dalvivik.viewpoint.servlet.charts;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Base of the chart classes that serve cewolf as dataset producer, post processor and link
 * generator. The chart type given to the constructor is the page the chart's links lead to, with
 * its query so far (for example "cdpReport.jsp?node_id=7"); the subclasses append the clicked
 * item's parameters to it.
 */
public abstract class BaseChart implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String chartType;

	public BaseChart(String chartType) {
		// A null type becomes "" so that generateLink and getProducerId never produce the text
		// "null".
		this.chartType = chartType == null ? "" : chartType;
	}

	/**
	 * Base link of a chart item: the chart type, never null.
	 */
	public String generateLink(Object dataset, Object category) {
		return chartType;
	}

	/**
	 * Styles the JFreeChart built from the produced dataset before it is drawn.
	 */
	public abstract void processChart(Object chart, Map params);

	/**
	 * The data is handed to the chart when it is made, so a dataset is never reused.
	 */
	public boolean hasExpired(Map params, Date since) {
		return true;
	}

	public String getProducerId() {
		// The id is the full class name, a colon and the chart type. Two pages that use one class
		// with different chart types therefore get different producer ids.
		return getClass().getName() + ":" + chartType;
	}
}
