/*
 * Wraps a list of CDP model rows as a report data set whose column names are picked by the numeric
 * report id, so the table's headers match the slots of the objects that the factory built for that
 * id.
 */
package com.dalvivik.viewpoint.reportbuilder.cdp;

import com.dalvivik.viewpoint.reportbuilder.AbstractDataSet;
import com.dalvivik.viewpoint.reportbuilder.IDataSetMetaInfo;

import java.util.Arrays;
import java.util.List;

/**
 * A CDP report's rows: the CDP model objects themselves (each is a list of its fields), so that
 * JFreeChartBuilder can hand them to CDPOvertimeChart and CDPSummaryChart.
 */
public class CDPDataSet extends AbstractDataSet
{
    /**
     * Column names of the model objects' slots, by report id. The unit and agent ids (the last
     * slot) have none, so the report's table leaves them out.
     */
    private static String[] getColumns(String dataSetID)
    {
        // The id must be numeric or parseInt throws NumberFormatException. The default branch
        // covers 4022 and any other number, so an unknown id still gets the file-type columns.
        switch (Integer.parseInt(dataSetID))
        {
            case 4011:
                return new String[] {"Unit", "Used Size", "Total Size"};
            case 4012:
                return new String[] {"Date", "Used Size", "Total Size"};
            case 4021:
                return new String[] {"Agent", "Backup Size", "File Count", "Policy"};
            default:
                return new String[] {"File Type", "Backup Size", "File Count"};
        }
    }

    public CDPDataSet(String dataSetID, List data, IDataSetMetaInfo metaInfo) throws Exception
    {
        super(dataSetID, null, data, metaInfo);
    }

    protected void buildData(String dataSetID, Object data, IDataSetMetaInfo metaInfo) throws Exception
    {
        // Keys get the names in slot order, and records take the caller's list elements unchanged,
        // so slot i of every record must line up with name i here.
        keys.addAll(Arrays.asList(getColumns(dataSetID)));
        records.addAll((List) data);
    }
}
