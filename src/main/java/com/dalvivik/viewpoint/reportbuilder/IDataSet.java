/*
 * A report's rows and column keys, plus sub data sets attached by record index as a second level.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.util.List;

/**
 * Rows of one report: each record is a List of column values, in the order of getKeys().
 */
public interface IDataSet
{
    public String getID();

    public List getKeys();

    public List getRecords();

    public int getRecordSize();

    public void setSubSet(IDataSet subSet, int recordIndex);

    public IDataSet getSubSet(int recordIndex);
}
