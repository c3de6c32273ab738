/*
 * Turns a report id into its data set, or throws.
 */
package com.dalvivik.viewpoint.reportbuilder;

public interface IDataSetFactory
{
    public IDataSet createDataSet(int reportId) throws Exception;
}
