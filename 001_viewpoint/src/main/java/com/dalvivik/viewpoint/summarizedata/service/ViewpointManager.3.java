package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Writes HourlySummData entries into tables as updates that add to existing counts, falling back
 * to an insert when no row matches. m_objDBPool is null until it is set, and calls made while it
 * is null return false. m_ProcessorIndex only tags log output.
 */
public class ViewpointManager {
    private int m_ProcessorIndex = -1;

    private DataBaseConnectionPool m_objDBPool = null;

    /**
     * Adds each entry's events, plus its bytes unless bUseSourceKeys is set, to the row found by
     * the entry's key, its data store value and the caller's key pairs. A row is inserted when
     * none matches. With bExcludePrefix the key keeps only the text after its first '|'. Returns
     * false on non-SQL errors; SQL errors from the updates are rethrown.
     */
    public boolean updateVPSummarizedInfo(String[] strInsertDataField,
            String[] strInsertDataValue, String[] strUpdateDataField,
            HashMap hmp_SummarizedData, String[] strKeyDataField,
            String[] strKeyDataValue, String strTableName, boolean bUseSourceKeys, 
            boolean bExcludePrefix) throws SQLException, IllegalArgumentException {
        boolean returnValue = true;

        // All argument checks run before a connection is requested, so an IllegalArgumentException
        // leaves nothing to release. An empty summarized map is rejected rather than treated as
        // nothing to do.
        if (strInsertDataField == null || strInsertDataField.length == 0) {
            throw new IllegalArgumentException(
                    "Update data fields1 is either null or empty");
        }

        if (strInsertDataValue == null || strInsertDataValue.length == 0) {
            throw new IllegalArgumentException(
                    "Update data values1 is either null or empty");
        }
        
        if (strInsertDataField.length != strInsertDataValue.length) {
            throw new IllegalArgumentException(
                    "Update data fields1 and values1 do not match in size");
        }

        if (strUpdateDataField == null || strUpdateDataField.length == 0) {
            throw new IllegalArgumentException(
                    "Update data fields2 is either null or empty");
        }

        if (hmp_SummarizedData == null || hmp_SummarizedData.size() == 0) {
            throw new IllegalArgumentException(
                    "Update data values2 is either null or empty");
        }

        if (strKeyDataField == null || strKeyDataValue == null
                || strKeyDataField.length == 0 || strKeyDataValue.length == 0
                || strKeyDataField.length != strKeyDataValue.length) {
            throw new IllegalArgumentException(
                    "Key data fields are either null, empty or does not match in size");
        }

        if (strTableName == null || strTableName.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Table name specified is either null or empty");
        }
        
        // The lock below is looked up by this name as passed in, not by the prefixed upper-case
        // name used in the SQL.
        String myInputForSync = strTableName;

        // A name such as "summ" becomes the pool's table prefix followed by "SUMM". A name with
        // surrounding spaces passes the check above and is used untrimmed.
        strTableName = DataBaseConnectionPool.getTablePrefix()
                + strTableName.toUpperCase();

        StringBuffer sbFixedInsertSQL = new StringBuffer("");
        queryDatabase queryDB = null;
        Connection con = null;

        try {
            int iInsDataFieldsLength = strInsertDataField.length;
            int iUpdDataFieldsLength2 = strUpdateDataField.length;
            int iKeyDataFieldsLength = strKeyDataField.length;

            con = m_objDBPool.requestConnection();
            queryDB = new queryDatabase(con);
            StringBuffer sbSQLBuffer = new StringBuffer("");
            StringBuffer sbInsertSQLBuffer = new StringBuffer("");

            for (Iterator it = hmp_SummarizedData.keySet().iterator(); it.hasNext();) {
                sbSQLBuffer.setLength(0);

                String strVPKey_part1 = (String) it.next();
                HourlySummData hrySummData = (HourlySummData) hmp_SummarizedData
                        .get(strVPKey_part1);
                
                // strip out the prefix string
                if( bExcludePrefix == true ) {
                    // find the delimiter '|'
                    int ixDelimiter = strVPKey_part1.indexOf("|");
                    // Only the first '|' counts: "A|B|C" becomes "B|C", and a key without '|' is
                    // used whole. The map lookup above already used the full key, so entries whose
                    // keys differ only before the '|' hit the same row and their counts add up.
                    if (ixDelimiter != -1) {
                        strVPKey_part1 = strVPKey_part1.substring(ixDelimiter + 1);
                    }
                }
                
                // Each map entry gets its own UPDATE. When no row matches, that UPDATE is sent
                // again and may be followed by an INSERT. Entries are taken in HashMap order,
                // which is unspecified.
                sbSQLBuffer.append("UPDATE " + strTableName + " SET ");

                int j = 1; // Start from index 1 as first field is saved separately
                int k = 0; // Offset for value fields
                // k always equals j - 1, so only update fields 1 to 3 get a value. Field 1 gets
                // the events added, field 2 gets the bytes added or is set to the data store
                // value, and field 3 is set to the data store value. With fields {key, ev, by,
                // val}, 5 events and 100 bytes this gives "ev = ev + 5, by = by + 100, val = "
                // followed by the delimited data store value.
                for (; j < iUpdDataFieldsLength2; j++) {
                    sbSQLBuffer.append(strUpdateDataField[j] + " = ");

                    if (k == 0) {
                        sbSQLBuffer.append(strUpdateDataField[j] + " + "
                                + Long.toString(hrySummData.getEvents()));
                    } else if (k == 1) {
                        if (!bUseSourceKeys) {
                            sbSQLBuffer.append(strUpdateDataField[j] + " + "
                                    + Long.toString(hrySummData.getBytes()));
                        } else {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    } else if (k == 2) {
                        sbSQLBuffer.append(m_objDBPool.delimitDBColumnValue(
                                hrySummData.getDataStoreValue(), true));
                    }

                    if (j < iUpdDataFieldsLength2 - 1) {
                        sbSQLBuffer.append(", ");
                    }
                    k++;
                }

                // The leading comma relies on the loop above having written at least one term,
                // which needs two or more update fields.
                sbSQLBuffer.append(", last_updated = "
                        + ViewpointUtil.getSQLCurrentUTCTimeStampStr());

                sbSQLBuffer.append(" WHERE ");

                // Only field 0, matched on the key after prefix stripping, and field 3, matched on
                // the data store value, are used here. Field 2 is written in the SET but not
                // matched.
                for (j = 0; j < iUpdDataFieldsLength2; j++) {
                    if (j == 0) {
                        sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                + m_objDBPool.delimitDBColumnValue(strVPKey_part1, true));
                    } else if (j == 3) {
                        sbSQLBuffer.append(" AND "); // Add an extra AND
                        sbSQLBuffer.append(strUpdateDataField[j] + " = ");
                        sbSQLBuffer.append(m_objDBPool.delimitDBColumnValue(
                                hrySummData.getDataStoreValue(), true));
                    }
                }

                // The argument checks require at least one key pair, so this branch always runs
                // and every statement ends with the caller's key conditions joined by AND.
                if (iKeyDataFieldsLength > 0) {
                    sbSQLBuffer.append(" AND ");
                    j = 0;
                    for (; j < iKeyDataFieldsLength; j++) {
                        sbSQLBuffer.append(strKeyDataField[j] + " = ");
                        sbSQLBuffer
                                .append(m_objDBPool.delimitDBColumnValue(strKeyDataValue[j]));
                        if (j < iKeyDataFieldsLength - 1) {
                            sbSQLBuffer.append(" AND ");
                        }
                    }
                }

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                        + "].updateVPSummarizedInfo(): QUERY 1: "
                        + sbSQLBuffer.toString(), 2);

                int lRetVal = queryDB.updateQuery(sbSQLBuffer.toString());

                // A result of 0 sends the entry to the locked retry-and-insert path. Any other
                // result leaves the entry at this one update.
                if (lRetVal == 0) {
                    boolean _IsOtherProcessorPerformsUpdate = false;
                    // The first update matched no row, so it is repeated while holding the table
                    // lock before anything is inserted. If another thread inserted the row after
                    // the first update, the repeat adds to that row instead of a second row being
                    // inserted. synchronized only excludes threads of this process that get the
                    // same lock object.
                    synchronized(getLockForTable(myInputForSync)) {
                        // Need to repeat the update this time, just in case if other thread, after 
                        // encountering an error, inserted the entry
                        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                                + "].updateVPSummarizedInfo(): QUERY 2: "
                                + sbSQLBuffer.toString(), 2);
                        
                        int lRetVal2 = queryDB.updateQuery(sbSQLBuffer.toString());
                        // Set only when the repeated update also returned 0. Only then is the
                        // insert built.
                        if(lRetVal2==0) _IsOtherProcessorPerformsUpdate = true;
                        
                        // Insert only when the repeated update matched no row
                        if(_IsOtherProcessorPerformsUpdate==true) {
                            sbInsertSQLBuffer.setLength(0);

                            // The column list is built once per call, on the first insert, and
                            // reused for later entries because it depends only on the field arrays
                            // and the table name. Insert fields {a, b} and update fields {key, ev}
                            // give "INSERT INTO " plus the table, then "(a, b, key, ev) VALUES (".
                            if  (sbFixedInsertSQL.length() == 0) {
                                sbFixedInsertSQL.append("INSERT INTO " + strTableName + " (");
                                for (int l = 0; l < iInsDataFieldsLength; l++) {
                                    sbFixedInsertSQL.append(strInsertDataField[l]);
                                    if (l < iInsDataFieldsLength - 1) {
                                        sbFixedInsertSQL.append(", ");
                                    }
                                }

                                // Both lengths are checked to be non-zero on entry, so this
                                // separator is always added.
                                if (iInsDataFieldsLength > 0 && iUpdDataFieldsLength2 > 0) {
                                    sbFixedInsertSQL.append(", ");
                                }

                                for (int l = 0; l < iUpdDataFieldsLength2; l++) {
                                    sbFixedInsertSQL.append(strUpdateDataField[l]);
                                    if (l < iUpdDataFieldsLength2 - 1) {
                                        sbFixedInsertSQL.append(", ");
                                    }
                                }

                                sbFixedInsertSQL.append(") VALUES (");
                            }

                            sbInsertSQLBuffer.append(sbFixedInsertSQL.toString());

                            // Values follow the column order: insert values first, paired with
                            // insert fields of the same length, then one value per update field.
                            for (int k2 = 0; k2 < iInsDataFieldsLength; k2++) {
                                sbInsertSQLBuffer.append(m_objDBPool.delimitDBColumnValue(
                                        strInsertDataValue[k2], true));
                                if (k2 < iInsDataFieldsLength - 1) {
                                    sbInsertSQLBuffer.append(", ");
                                }
                            }

                            if (iInsDataFieldsLength > 0 && iUpdDataFieldsLength2 > 0) {
                                sbInsertSQLBuffer.append(", ");
                            }

                            // Field 0 gets the stripped key and field 1 the events as text, both
                            // through the one-argument delimitDBColumnValue. Fields 2 and 3 take
                            // the same values the SET clause writes.
                            for (int l = 0; l < iUpdDataFieldsLength2; l++) {
                                if (l == 0) {
                                    sbInsertSQLBuffer
                                            .append(m_objDBPool.delimitDBColumnValue(strVPKey_part1));
                                } else if (l == 1) {
                                    sbInsertSQLBuffer
                                            .append(m_objDBPool.delimitDBColumnValue(Long
                                                    .toString(hrySummData.getEvents())));
                                } else if (l == 2) {
                                    if (!bUseSourceKeys) {
                                        sbInsertSQLBuffer.append(m_objDBPool
                                        .delimitDBColumnValue(Long.toString(hrySummData
                                                .getBytes())));
                                    } else {
                                        sbInsertSQLBuffer.append(m_objDBPool
                                                .delimitDBColumnValue(hrySummData.getDataStoreValue(), true));
                                    }
                                } else if (l == 3) {
                                    sbInsertSQLBuffer.append(m_objDBPool
                                            .delimitDBColumnValue(hrySummData.getDataStoreValue(), true));
                                }

                                if (l < iUpdDataFieldsLength2 - 1) {
                                    sbInsertSQLBuffer.append(", ");
                                }
                            }

                            sbInsertSQLBuffer.append(")");

                            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                                    + "].updateVPSummarizedInfo(): QUERY 3: "
                                    + sbInsertSQLBuffer.toString(), 2);

                            // After a failed insert the loop goes on with the next entry and the
                            // call can still return true, so that entry's counts are not stored by
                            // this call.
                            try {
                                queryDB.updateQuery(sbInsertSQLBuffer.toString());
                            } catch (SQLException sqlex) {
                                // insert failures are only logged
                                SGMSUtil.debugOut("ViewpointManager["
                                        + m_ProcessorIndex
                                        + "].updateVPSummarizedInfo(): Exception "
                                        + sqlex.getMessage() + "\nFor QUERY: "
                                        + sbInsertSQLBuffer.toString());
                            }
                        }
                    }
                }
            }
        } catch (SQLException sqlex) {
            // A failing update is reported to the pool with its connection and then rethrown.
            // Remaining entries are not processed, and entries already written in this call are
            // not undone here.
            m_objDBPool.sendError(con, sqlex);
            sqlex.printStackTrace();
            throw sqlex;
        } catch (Exception ex) {
            // Any other exception ends the loop and makes the call return false instead of
            // throwing. Examples are a key that is not a String, a value that is not
            // HourlySummData or is null, or m_objDBPool being null.
            ex.printStackTrace();
            returnValue = false;
            ViewpointUtil.logError(ex, "Exception updating summarized info into table ["
                    + strTableName + "]", "updateVPSummarizedInfo",
                    "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                    + "].updateVPSummarizedInfo(): "
                    + "Exception updating summarized info into table ["
                    + strTableName + "] " + ex);
        } finally {
            // queryDB was created on con, so it is closed before the connection goes back to the
            // pool. Both are still null when requestConnection fails.
            if (queryDB != null) {
                queryDB.close();
            }
            if (con != null) {
                m_objDBPool.freeConnection(con);
            }
        }

        return returnValue;
    }

    /**
     * Updates the summarized data held in "hmp_SummarizedData" into the given Viewpoint table.
     * For each entry an UPDATE adding the entry's events is run; when it matches no row, it is
     * repeated under the table lock and, if still no row matches, an INSERT is issued instead.
     * With bUseSourceKeys the key is cut at its first '|' and the source and destination IPs
     * of the entry are used in place of its data store value.
     */
    public boolean updateVPSummarizedInfo(String[] strInsertDataField,
            String[] strInsertDataValue, String[] strUpdateDataField,
            HashMap hmp_SummarizedData, String[] strKeyDataField,
            String[] strKeyDataValue, String strTableName, boolean bUseSourceKeys) throws SQLException, IllegalArgumentException {
        // Unlike the overload above, no byte count is written, and when bUseSourceKeys is false
        // the key is always used whole.
        boolean returnValue = true;

        if (strInsertDataField == null || strInsertDataField.length == 0) {
            throw new IllegalArgumentException(
                    "Update data fields1 is either null or empty");
        }

        if (strInsertDataValue == null || strInsertDataValue.length == 0) {
            throw new IllegalArgumentException(
                    "Update data values1 is either null or empty");
        }
        
        if (strInsertDataField.length != strInsertDataValue.length) {
            throw new IllegalArgumentException(
                    "Update data fields1 and values1 do not match in size");
        }

        if (strUpdateDataField == null || strUpdateDataField.length == 0) {
            throw new IllegalArgumentException(
                    "Update data fields2 is either null or empty");
        }

        if (hmp_SummarizedData == null || hmp_SummarizedData.size() == 0) {
            throw new IllegalArgumentException(
                    "Update data values2 is either null or empty");
        }

        if (strKeyDataField == null || strKeyDataValue == null
                || strKeyDataField.length == 0 || strKeyDataValue.length == 0
                || strKeyDataField.length != strKeyDataValue.length) {
            throw new IllegalArgumentException(
                    "Key data fields are either null, empty or does not match in size");
        }

        if (strTableName == null || strTableName.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Table name specified is either null or empty");
        }
        
        String myInputForSync = strTableName;

        strTableName = DataBaseConnectionPool.getTablePrefix()
                + strTableName.toUpperCase();

        StringBuffer sbFixedInsertSQL = new StringBuffer("");
        queryDatabase queryDB = null;
        Connection con = null;

        try {
            int iInsDataFieldsLength = strInsertDataField.length;
            int iUpdDataFieldsLength2 = strUpdateDataField.length;
            int iKeyDataFieldsLength = strKeyDataField.length;

            con = m_objDBPool.requestConnection();
            queryDB = new queryDatabase(con);
            StringBuffer sbSQLBuffer = new StringBuffer("");
            StringBuffer sbInsertSQLBuffer = new StringBuffer("");

            for (Iterator it = hmp_SummarizedData.keySet().iterator(); it.hasNext();) {
                sbSQLBuffer.setLength(0);

                String strVPKey_part1 = (String) it.next();
                HourlySummData hrySummData = (HourlySummData) hmp_SummarizedData
                        .get(strVPKey_part1);
                
                // split out the key part
                if( bUseSourceKeys == true ) {
                    // find the start of the second key
                    int ixDelimiter = strVPKey_part1.indexOf("|");
                    // Keeps the part before the first '|': "A|B|C" becomes "A", and a key without
                    // '|' is used whole. The map lookup above already used the full key, so
                    // entries sharing that part are told apart only by the IP or data store
                    // conditions in the WHERE below.
                    if (ixDelimiter != -1) {
                        strVPKey_part1 = strVPKey_part1.substring(0, ixDelimiter);
                    } 
                }
                
                sbSQLBuffer.append("UPDATE " + strTableName + " SET ");

                int j = 1; // Start from index 1 as first field is saved separately
                int k = 0; // Offset for value fields
                // As above, k equals j - 1. Field 1 gets the events added. Fields 2 and 3 are set
                // to the same source and destination IPs, or data store value, that the WHERE
                // below matches them against. No byte count is written.
                for (; j < iUpdDataFieldsLength2; j++) {
                    sbSQLBuffer.append(strUpdateDataField[j] + " = ");

                    if (k == 0) {
                        sbSQLBuffer.append(strUpdateDataField[j] + " + "
                                + Long.toString(hrySummData.getEvents()));
                    } else if (k == 1) {
                        if (bUseSourceKeys) {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getSrcIP(), true));
                        } else {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    } else if (k == 2) {
                        if (bUseSourceKeys) {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getDstIP(), true));
                        } else {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    }

                    if (j < iUpdDataFieldsLength2 - 1) {
                        sbSQLBuffer.append(", ");
                    }
                    k++;
                }

                sbSQLBuffer.append(", last_updated = "
                        + ViewpointUtil.getSQLCurrentUTCTimeStampStr());

                sbSQLBuffer.append(" WHERE ");

                // Field 0 is matched on the key part before '|'. Fields 2 and 3 are matched on the
                // source and destination IPs, or on the data store value when bUseSourceKeys is
                // false.
                for (j = 0; j < iUpdDataFieldsLength2; j++) {
                    if (j == 0) {
                        sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                + m_objDBPool.delimitDBColumnValue(strVPKey_part1, true));
                    } else if (j == 2) {
                        sbSQLBuffer.append(" AND ");
                        if (bUseSourceKeys) {
                            sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                    + m_objDBPool.delimitDBColumnValue(
                                            hrySummData.getSrcIP(), true));
                        } else {
                            sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                    + m_objDBPool.delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    } else if (j == 3) {
                        sbSQLBuffer.append(" AND "); // Add an extra AND
                        if (bUseSourceKeys) {
                            sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                    + m_objDBPool.delimitDBColumnValue(
                                            hrySummData.getDstIP(), true));
                        } else {
                            sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                    + m_objDBPool.delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    }
                }

                if (iKeyDataFieldsLength > 0) {
                    sbSQLBuffer.append(" AND ");
                    j = 0;
                    for (; j < iKeyDataFieldsLength; j++) {
                        sbSQLBuffer.append(strKeyDataField[j] + " = ");
                        sbSQLBuffer
                                .append(m_objDBPool.delimitDBColumnValue(strKeyDataValue[j]));
                        if (j < iKeyDataFieldsLength - 1) {
                            sbSQLBuffer.append(" AND ");
                        }
                    }
                }

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                        + "].updateVPSummarizedInfo(): QUERY 1: "
                        + sbSQLBuffer.toString(), 2);

                int lRetVal = queryDB.updateQuery(sbSQLBuffer.toString());

                if (lRetVal == 0) {
                    boolean _IsOtherProcessorPerformsUpdate = false;
                    // Same locked retry as in the overload above: the update is repeated under the
                    // lock, and the insert follows only if it again returns 0.
                    synchronized(getLockForTable(myInputForSync)) {
                        // Need to repeat the update this time, just in case if other thread, after 
                        // encountering an error, inserted the entry
                        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                                + "].updateVPSummarizedInfo(): QUERY 2: "
                                + sbSQLBuffer.toString(), 2);
                        
                        int lRetVal2 = queryDB.updateQuery(sbSQLBuffer.toString());
                        if(lRetVal2==0) _IsOtherProcessorPerformsUpdate = true;
                        
                        // Insert only when the repeated update matched no row
                        if(_IsOtherProcessorPerformsUpdate==true) {
                            sbInsertSQLBuffer.setLength(0);

                            if  (sbFixedInsertSQL.length() == 0) {
                                sbFixedInsertSQL.append("INSERT INTO " + strTableName + " (");
                                for (int l = 0; l < iInsDataFieldsLength; l++) {
                                    sbFixedInsertSQL.append(strInsertDataField[l]);
                                    if (l < iInsDataFieldsLength - 1) {
                                        sbFixedInsertSQL.append(", ");
                                    }
                                }

                                if (iInsDataFieldsLength > 0 && iUpdDataFieldsLength2 > 0) {
                                    sbFixedInsertSQL.append(", ");
                                }

                                for (int l = 0; l < iUpdDataFieldsLength2; l++) {
                                    sbFixedInsertSQL.append(strUpdateDataField[l]);
                                    if (l < iUpdDataFieldsLength2 - 1) {
                                        sbFixedInsertSQL.append(", ");
                                    }
                                }

                                sbFixedInsertSQL.append(") VALUES (");
                            }

                            sbInsertSQLBuffer.append(sbFixedInsertSQL.toString());

                            for (int k2 = 0; k2 < iInsDataFieldsLength; k2++) {
                                sbInsertSQLBuffer.append(m_objDBPool.delimitDBColumnValue(
                                        strInsertDataValue[k2], true));
                                if (k2 < iInsDataFieldsLength - 1) {
                                    sbInsertSQLBuffer.append(", ");
                                }
                            }

                            if (iInsDataFieldsLength > 0 && iUpdDataFieldsLength2 > 0) {
                                sbInsertSQLBuffer.append(", ");
                            }

                            // Fields 2 and 3 take the source and destination IPs, or the data
                            // store value, matching what the SET and WHERE use.
                            for (int l = 0; l < iUpdDataFieldsLength2; l++) {
                                if (l == 0) {
                                    sbInsertSQLBuffer
                                            .append(m_objDBPool.delimitDBColumnValue(strVPKey_part1));
                                } else if (l == 1) {
                                    sbInsertSQLBuffer
                                            .append(m_objDBPool.delimitDBColumnValue(Long
                                                    .toString(hrySummData.getEvents())));
                                } else if (l == 2) {
                                    if (bUseSourceKeys) {
                                        sbInsertSQLBuffer
                                                .append(m_objDBPool.delimitDBColumnValue(hrySummData
                                                        .getSrcIP(), true));
                                    } else {
                                        sbInsertSQLBuffer
                                                .append(m_objDBPool.delimitDBColumnValue(hrySummData
                                                        .getDataStoreValue(), true));
                                    }
                                } else if (l == 3) {
                                    if (bUseSourceKeys) {
                                        sbInsertSQLBuffer
                                                .append(m_objDBPool.delimitDBColumnValue(hrySummData
                                                        .getDstIP(), true));
                                    } else {
                                        sbInsertSQLBuffer
                                                .append(m_objDBPool.delimitDBColumnValue(hrySummData
                                                        .getDataStoreValue(), true));
                                    }
                                }

                                if (l < iUpdDataFieldsLength2 - 1) {
                                    sbInsertSQLBuffer.append(", ");
                                }
                            }

                            sbInsertSQLBuffer.append(")");

                            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                                    + "].updateVPSummarizedInfo(): QUERY 3: "
                                    + sbInsertSQLBuffer.toString(), 2);

                            try {
                                queryDB.updateQuery(sbInsertSQLBuffer.toString());
                            } catch (SQLException sqlex) {
                                // insert failures are only logged
                                SGMSUtil.debugOut("ViewpointManager["
                                        + m_ProcessorIndex
                                        + "].updateVPSummarizedInfo(): Exception "
                                        + sqlex.getMessage() + "\nFor QUERY: "
                                        + sbInsertSQLBuffer.toString());
                            }
                        }
                    }
                }
            }
        } catch (SQLException sqlex) {
            // As above, remaining entries are skipped and entries already written in this call are
            // not undone here.
            m_objDBPool.sendError(con, sqlex);
            sqlex.printStackTrace();
            throw sqlex;
        } catch (Exception ex) {
            ex.printStackTrace();
            returnValue = false;
            ViewpointUtil.logError(ex, "Exception updating summarized info into table ["
                    + strTableName + "]", "updateVPSummarizedInfo",
                    "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                    + "].updateVPSummarizedInfo(): "
                    + "Exception updating summarized info into table ["
                    + strTableName + "] " + ex);
        } finally {
            if (queryDB != null) {
                queryDB.close();
            }
            if (con != null) {
                m_objDBPool.freeConnection(con);
            }
        }

        return returnValue;
    }
}
