/*
 * A string-keyed map of meta values: getMetaInfo returns null for an unset key, and setMetaInfo
 * replaces any earlier value.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.util.HashMap;
import java.util.Map;

public class BasicDataSetMetaInfo implements IDataSetMetaInfo
{
    private Map<String, Object> m_info = new HashMap<String, Object>();

    public Object getMetaInfo(String key)
    {
        return m_info.get(key);
    }

    public void setMetaInfo(String key, Object value)
    {
        m_info.put(key, value);
    }
}
