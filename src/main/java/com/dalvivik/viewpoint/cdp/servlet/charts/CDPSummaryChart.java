package com.dalvivik.viewpoint.cdp.servlet.charts;

import com.dalvivik.viewpoint.cdp.model.CDPAgent;
import com.dalvivik.viewpoint.cdp.model.CDPFileType;
import com.dalvivik.viewpoint.cdp.model.CDPStatusSummary;
import com.dalvivik.viewpoint.servlet.charts.BaseChart;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProduceException;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.PieSectionLinkGenerator;
import de.laures.cewolf.tooltips.PieToolTipGenerator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;
import java.text.AttributedString;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Utility class for displaying CDP charts. Provide the data and the chart type.
 * 
 */
public class CDPSummaryChart extends BaseChart implements DatasetProducer,
		PieToolTipGenerator, PieSectionLinkGenerator, ChartPostProcessor,
		Serializable {

	public static final long serialVersionUID = 0L;

	public enum LabelType {
		KEYONLY, VALUEONLY, BOTH
	};

	/**
	 * Array containing data objects to be charted.
	 */
	private List data = null;

	/**
	 * Constructor.
	 * 
	 * @param list
	 *            Data objects to chart.
	 * @param chartType
	 *            Chart type.
	 */
	public CDPSummaryChart(List list, String chartType) {
		super(chartType);
		this.data = list;
	}

	/**
	 * Create the data needed to render the chart.
	 */
	public Object produceDataset(Map parameters)
			throws DatasetProduceException {

		DefaultPieDataset dpd = new DefaultPieDataset();

		Object o;
		
		// Each chartable item becomes one pie section keyed by unit name, agent name or file
		// extension. A repeated key replaces the earlier section's value. Items of other types add
		// nothing.
		for (int i = 0; i < data.size(); i++) {
			// Chart the size of each data item under its name.
			o = data.get(i);
			if (o instanceof CDPStatusSummary) {
				CDPStatusSummary summary = (CDPStatusSummary) o;
				dpd.setValue(summary.getUnitName(), summary.getUsedSize());
			}
			else if (o instanceof CDPAgent) {
				CDPAgent agent = (CDPAgent) o;
				dpd.setValue(agent.getName(), agent.getBackupFileSize());
			}
			else if (o instanceof CDPFileType) {
				CDPFileType fileType = (CDPFileType) o;
				dpd.setValue(fileType.getExtension(), fileType.getFileSize());
			}			
		}

		return dpd;
	}

	/**
	 * Implements PieToolTipGenerator.
	 */
	public String generateToolTip(PieDataset dataset, Comparable key,
			int pieIndex) {

		String tooltip = null;

		// The pie index is used directly as an index into data. The tooltip matches the section
		// only when every item produced its own section in list order.
		Object o = data.get(pieIndex);

		if (o instanceof CDPStatusSummary) {
			// Create tooltip for hitting the chart at a
			// specific location.
			tooltip = "Used Size: "
					+ NumberFormat.getInstance().format(
							((CDPStatusSummary) o).getUsedSize());
			
		}
		else if (o instanceof CDPAgent) {
			// Create tooltip for CDP agents
			tooltip = "Backup Size: "
					+ NumberFormat.getInstance().format(
							((CDPAgent) o).getBackupFileSize());
		}
		else if (o instanceof CDPFileType) {
			// Create tooltip for CDP file types
			tooltip = "Backup Size: "
					+ NumberFormat.getInstance().format(
							((CDPFileType) o).getFileSize());
		}

		return tooltip;
	}

	/**
	 * Generate link URL given a name to an item in the chart. Alter previously
	 * generated link.
	 * 
	 * @param dataset Dataset (ignored).
	 * @param category Map key.
	 * @return Altered link URL.
	 */
	@Override
	public String generateLink(Object dataset, Object category) {
		
		String baseLink = super.generateLink(dataset, category);
		Object o;
		
		
		// Items are scanned in list order and the first match by key appends its parameters. The
		// break keeps later items with the same key from appending again.
		for (int i = 0; i < data.size(); i++) {
			o = data.get(i);
			if (o instanceof CDPStatusSummary) {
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
			else if (o instanceof  CDPAgent) {
				if (((CDPAgent) o).getName().equals(category)) {
					baseLink += "&resourceType=agent&resourceId="
						+ ((CDPAgent) o).getUnitId();
					break;
				}
			}
			else if (o instanceof  CDPFileType) {
				if (((CDPFileType) o).getExtension().equals(category)) {
					// File types have no separate id, so the extension itself serves as the
					// resource id.
					baseLink += "&resourceType=filetype&resourceId="
						+ ((CDPFileType) o).getExtension();
					break;
				}
				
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

		// Set the padding on the left side of the legend.
		jFreeChart.getLegend().setPadding(0, 20, 0, 0);

		// This cast requires a chart type that produces a pie plot. Any other plot throws
		// ClassCastException here.
		final PiePlot piePlot = (PiePlot) jFreeChart.getPlot();

		// Set outline color and section outline paint and stroke of the plot
		piePlot.setOutlinePaint(Color.WHITE);
		piePlot.setBaseSectionOutlinePaint(Color.WHITE);
		// A 2-pixel white outline on every section leaves a visible gap between neighbouring
		// slices.
		piePlot.setBaseSectionOutlineStroke(new BasicStroke(2f));

		// Legend shows keys, section labels show values
		piePlot
				.setLegendLabelGenerator(new CustomedLegendLabelGenerator(LabelType.KEYONLY));
		// With VALUEONLY, slice labels show the formatted number only, because the legend already
		// shows the key.
		piePlot
				.setLabelGenerator(new CustomedLegendLabelGenerator(LabelType.VALUEONLY));

		// Set paint of each section of the chart
		piePlot.setSectionPaint(0, new Color(186, 87, 48));
		piePlot.setSectionPaint(1, new Color(173, 12, 31));
		piePlot.setSectionPaint(2, new Color(111, 37, 168));
		piePlot.setSectionPaint(3, new Color(35, 32, 166));
		piePlot.setSectionPaint(4, new Color(5, 133, 152));
		piePlot.setSectionPaint(5, new Color(2, 114, 36));
		// Only sections 0 to 6 get a fixed colour here. Any later section uses the plot's default
		// paint.
		piePlot.setSectionPaint(6, new Color(169, 126, 0));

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

		public AttributedString generateAttributedSectionLabel(
				PieDataset dataset, Comparable key) {
			// not supported.
			return null;
		}

		@Override
		public String generateSectionLabel(PieDataset dataset,
				Comparable key) {

			String label = "";

			// KEYONLY casts the key to String, so any key added to the dataset must be a String.
			// VALUEONLY shows "null" when the key has no value.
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
