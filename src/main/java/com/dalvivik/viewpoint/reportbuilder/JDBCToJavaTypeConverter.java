/*
 * Reads one column of the current row as the named Java type, so that callers can look the reader
 * up by method name.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Column readers named in a data set's COLUMN_DATATYPES list; ServicesDataSet calls them by name.
 */
public class JDBCToJavaTypeConverter
{
    public static Object getString(ResultSet rs, int column) throws SQLException
    {
        return rs.getString(column);
    }

    public static Object getLong(ResultSet rs, int column) throws SQLException
    {
        // getLong gives 0 for SQL NULL, so a null column becomes 0L, not null.
        return Long.valueOf(rs.getLong(column));
    }
}
