package com.dalvivik.viewpoint.cdp.servlet.charts;

import com.dalvivik.viewpoint.bean.I18n;
import com.dalvivik.viewpoint.cdp.model.CDPStatusOvertime;
import com.dalvivik.viewpoint.cdp.model.CDPStatusSummary;
import com.dalvivik.viewpoint.servlet.charts.BaseChart;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.CategoryItemLinkGenerator;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.awt.Color;
import java.io.Serializable;
import java.text.AttributedString;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.PieDataset;

/**
 * Utility class for displaying CDP charts. Provide the data and the chart type.
 * 
 */
public class CDPOvertimeChart extends BaseChart implements DatasetProducer,
		CategoryToolTipGenerator, CategoryItemLinkGenerator,
		ChartPostProcessor, Serializable {

	public static final long serialVersionUID = 0L;

	/**
	 * Chooses what CustomedLegendLabelGenerator returns: the key alone, the formatted value alone,
	 * or the standard pie label.
	 */
	public enum LabelType {
		KEYONLY, VALUEONLY, BOTH
	};

	/**
	 * Array containing data objects to be charted.
	 */
	private List data = null;

	/**
	 * Keys to chart data points for each object in <code>data</code>.
	 */
	private String[] rowKeys = { "Used Size", "Free Size" };

	/**
	 * Index into rowKeys for referencing used size value.
	 */
	private int USED_SIZE = 0;

	/**
	 * Index into rowKeys for referencing free size value.
	 */
	private int FREE_SIZE = 1;

	/**
	 * Constructor.
	 * 
	 * @param list
	 *            Data objects to chart.
	 * @param chartType
	 *            Chart type.
	 */
	public CDPOvertimeChart(List list, String chartType) {
		super(chartType);
		this.data = list;
	}

	/**
	 * Create the data needed to render the chart.
	 */
	public Object produceDataset(Map parameters)
			throws DatasetProduceException {

		DefaultCategoryDataset dcd = new DefaultCategoryDataset();

		I18n.getReference();
		Object o;
		
		// Each chartable item adds one column holding two rows, used and free. Columns are keyed
		// by unit name or date, so a repeated key replaces the earlier values instead of adding to
		// them. Items of any other type are skipped.
		for (int i = 0; i < data.size(); i++) {
			// Chart used and free size for each data item.
			o = data.get(i);
			if (o instanceof CDPStatusSummary) {
				CDPStatusSummary summary = (CDPStatusSummary) o;
				long used = summary.getUsedSize();
				// Free space is total minus used. For example, total 500 and used 120 gives free
				// 380. If used exceeds total, the free value is negative.
				long free = summary.getTotalSize() - used;
				dcd.setValue(used, rowKeys[USED_SIZE], summary.getUnitName());
				dcd.setValue(free, rowKeys[FREE_SIZE], summary.getUnitName());
			}
			else if (o instanceof CDPStatusOvertime) {
				CDPStatusOvertime statusOvertime = (CDPStatusOvertime) o;
				long used = statusOvertime.getUsedSize();
				long free = statusOvertime.getTotalSize() - used;
				dcd.setValue(used, rowKeys[USED_SIZE], statusOvertime.getDate());
				dcd.setValue(free, rowKeys[FREE_SIZE], statusOvertime.getDate());
			}
		}

		return dcd;
	}

	/**
	 * Implements CategoryToolTipGenerator.
	 * @param dataset Ignored.
	 * @param rowNumber Row of data to process.
	 * @param columnNumber Column of data to process.
	 */
	public String generateToolTip(CategoryDataset dataset,
			int rowNumber, int columnNumber) {

		String tooltip = null;

		// The column number is used directly as an index into data. Tooltips therefore line up
		// only when each item produced its own column in list order. Both rows of a column get the
		// same used-size text, and other item types give null.
		Object o = data.get(columnNumber);

		if (o instanceof CDPStatusSummary) {
			// Create tooltip for hitting the chart at a
			// specific location.
			tooltip = "Used Size: "
					+ NumberFormat.getInstance().format(
							((CDPStatusSummary) o).getUsedSize());
		}
		else if (o instanceof CDPStatusOvertime) {
			tooltip = "Used Size: "
				+ NumberFormat.getInstance().format(
						((CDPStatusOvertime) o).getUsedSize());
			
		}

		return tooltip;
	}

	/**
	 * Generate link URL given a name to an item in the chart. Alter previously
	 * generated link.
	 * 
	 * @param dataset Dataset (ignored).
	 * @param index Unused.
	 * @param category Category of the chart item.
	 * @return Altered link URL.
	 */
	public String generateLink(Object dataset, int index, Object category) {
		
		String baseLink = super.generateLink(dataset, category);
		Object o;
		
		
		for (int i = 0; i < data.size(); i++) {
			o = data.get(i);
			if (o instanceof CDPStatusSummary) {
				// The first summary whose unit name equals the clicked category wins, and the
				// break stops any further appending.
				if (o instanceof CDPStatusSummary
						&& ((CDPStatusSummary) o).getUnitName().equals(category)) {
					// This is the matching item. Add its unit id to the link.
					boolean singleAgent = baseLink.contains("node_id");
					if (singleAgent) {
						baseLink += "&resourceType=agent_singleday&resourceId="
								+ ((CDPStatusSummary) o).getUnitId();
					}
					else {
						baseLink += "&node_id="
							+ ((CDPStatusSummary) o).getUnitId();
					}
					
					break;
				}
			}
			else if (o instanceof CDPStatusOvertime) {
				baseLink += "&reportdate=" + category;
			}
		}

		return baseLink;
	}

	/**
	 * Set some default properties of the chart before rendering.
	 */
	@Override
	public void processChart(Object chart, Map parameters) {

		// Get the chart from the chartObject and configure it.
		JFreeChart jFreeChart = (JFreeChart) chart;

		// Set background color of the chart to white
		jFreeChart.setBackgroundPaint(Color.WHITE);

		// Remove the border around the chart legend.
		jFreeChart.getLegend().setBorder(BlockBorder.NONE);

		// This cast requires a chart type that produces a category plot. Any other plot throws
		// ClassCastException here.
		final CategoryPlot categoryPlot = (CategoryPlot) jFreeChart.getPlot();

		// Set outline color of the plot to white
		categoryPlot.setOutlinePaint(Color.WHITE);

		// Set paint of each series of the chart
		final CategoryItemRenderer itemRenderer = categoryPlot
				.getRenderer();

		// Series 0 is used size and series 1 is free size, in the order of rowKeys. An alpha of
		// 120 out of 255 makes both bars semi-transparent.
		itemRenderer.setSeriesPaint(0, new Color(0, 0, 205, 120));
		itemRenderer.setSeriesPaint(1, new Color(30, 144, 255, 120));

		// Rotate domain axis labels to prevent overlap when many items.
		categoryPlot.getDomainAxis().setCategoryLabelPositions(
				CategoryLabelPositions
						.createUpRotationLabelPositions(Math.PI / 4.0));
	}

	/*****************************************
	 * Internal class definitions
	 *****************************************/
	class CustomedLegendLabelGenerator extends
			StandardPieSectionLabelGenerator {

		private LabelType labelType;

		public CustomedLegendLabelGenerator(LabelType labelType) {
			this.labelType = labelType;
		}

		/**
		 * Returning null means only the plain string from generateSectionLabel supplies label
		 * text.
		 */
		public AttributedString generateAttributedSectionLabel(
				PieDataset dataset, Comparable key) {
			// not supported.
			return null;
		}

		@Override
		public String generateSectionLabel(PieDataset dataset,
				Comparable key) {

			String label = "";

			// KEYONLY casts the key to String, so a non-String key throws ClassCastException.
			// VALUEONLY formats with the default locale's grouping and shows "null" when the key
			// has no value. BOTH defers to the standard pie format.
			switch (labelType) {
			case KEYONLY:
				label = (String) key;
				break;

			case VALUEONLY:
				Number value = dataset.getValue(key);
				if (null == value) {
					label += "null";
				}
				else {
					NumberFormat nf = NumberFormat.getInstance();
					label += nf.format(value);
				}
				break;

			case BOTH:
				label = super.generateSectionLabel(dataset, key);
				break;
			}
			return label;
		}
	};

}
