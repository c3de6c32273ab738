/*
 * buildData reads the whole result set once, at construction, and keeps every row in memory.
 * m_rowRefs runs parallel to records, with one entry per record, and holds null when there is no
 * "_ids" column. Example: columns Service, Detections, _ids give two keys, and each record's third
 * value becomes its row ref.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * A data set read from a result set: the column labels are the keys and each row a record. A
 * last column labelled "_ids" is not shown: it holds, per record, the summary row ids that the
 * sub query of the next level reads.
 */
public class BasicDataSet extends AbstractDataSet
{
    public static final String REF_COLUMN = "_ids";

    /**
     * Declared without an initializer, so the list that buildData assigns during the super
     * constructor is not overwritten afterwards.
     */
    private List<String> m_rowRefs;

    public BasicDataSet(String dataSetID, ResultSet data, IDataSetMetaInfo metaInfo) throws Exception
    {
        super(dataSetID, null, data, metaInfo);
    }

    protected void buildData(String dataSetID, Object data, IDataSetMetaInfo metaInfo) throws Exception
    {
        m_rowRefs = new ArrayList<String>();
        ResultSet rs = (ResultSet) data;
        // A null result set leaves no keys and no records.
        if (rs == null) return;
        ResultSetMetaData rsmd = rs.getMetaData();
        int columns = rsmd.getColumnCount();
        // getColumnLabel returns the SELECT alias, so the query must alias its last column exactly
        // "_ids".
        boolean hasRefs = REF_COLUMN.equals(rsmd.getColumnLabel(columns));
        int shown = hasRefs ? columns - 1 : columns;
        for (int i = 1; i <= shown; i++)
        {
            keys.add(rsmd.getColumnLabel(i));
        }
        while (rs.next())
        {
            List<Object> record = new ArrayList<Object>(shown);
            for (int i = 1; i <= shown; i++)
            {
                record.add(rs.getObject(i));
            }
            records.add(record);
            m_rowRefs.add(hasRefs ? rs.getString(columns) : null);
        }
    }

    /** The "_ids" value of a record, or null. */
    public String getRowRef(int recordIndex)
    {
        return m_rowRefs.get(recordIndex);
    }
}
