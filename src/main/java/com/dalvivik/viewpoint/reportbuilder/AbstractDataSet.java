/*
 * Subclasses get their data through buildData, which the constructor runs before any subclass
 * constructor body or field initializer. A subclass field with an initializer would be reset after
 * buildData. Fields that buildData fills must therefore be assigned there and declared without an
 * initializer, as BasicDataSet does.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the keys (column names) and records of a data set; the subclass fills them in buildData,
 * which the constructor calls.
 */
public abstract class AbstractDataSet implements IDataSet
{
    protected String id;
    protected IDataSetMetaInfo metaInfo;
    protected List keys = new ArrayList();
    protected List records = new ArrayList();
    /**
     * Keyed by record index. getSubSet returns null for an index with no sub set, and setSubSet on
     * an index that already has one replaces it.
     */
    private Map<Integer, IDataSet> subSets = new HashMap<Integer, IDataSet>();

    public AbstractDataSet(String dataSetID, IDataSet parentDataSet, Object data, IDataSetMetaInfo metaInfo) throws Exception
    {
        this.id = dataSetID;
        this.metaInfo = metaInfo;
        buildData(dataSetID, data, metaInfo);
    }

    protected abstract void buildData(String dataSetID, Object data, IDataSetMetaInfo metaInfo) throws Exception;

    public String getID()
    {
        return id;
    }

    public List getKeys()
    {
        return keys;
    }

    public List getRecords()
    {
        return records;
    }

    public int getRecordSize()
    {
        return records.size();
    }

    public void setSubSet(IDataSet subSet, int recordIndex)
    {
        subSets.put(recordIndex, subSet);
    }

    public IDataSet getSubSet(int recordIndex)
    {
        return subSets.get(recordIndex);
    }
}
