/*
 * Key-value hints that a factory leaves for the data set it builds.
 */
package com.dalvivik.viewpoint.reportbuilder;

public interface IDataSetMetaInfo
{
    public Object getMetaInfo(String key);

    public void setMetaInfo(String key, Object value);
}
