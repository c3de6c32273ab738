package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Persists ViewPoint summary data to the database.
 */
public class ViewpointManager {
    /**
     * Thread Processor Index (if multiple threads being used).
     */
    private int m_ProcessorIndex = -1;

    /**
     * DB connection pool
     */
    private DataBaseConnectionPool m_objDBPool = null;

    /**
     * This method is for updating summarized ViewPoint host data for a category to the specified
     * database table. The row of each host is updated if it exists, and inserted otherwise.
     *
     * @param strReportFields1 - Array of strings representing the column names by which
     *                                data (not update values) is inserted into database.
     * @param strReportValues1 - Array of strings representing the data values that are
     *                                inserted into the database, matching 1:1 with
     *                                strReportFields1.
     * @param strReportFields2 - Array of strings representing the column names of the event
     *                                count, the byte count and the category value.
     * @param strHostSummDataMap A hash map of host data that needs to be added to the database.
     *                            The map key is the host name, optionally preceded by a key
     *                            and "|", and the value is a HourlySummData object.
     * @param strSearchKeyFields - Array of strings representing the column names by which
     *                                the database is searched.
     * @param strSearchKeyValues - Array of strings representing the values of the search
     *                                key columns, matching 1:1 with strSearchKeyFields.
     * @param strTableName Name of the table where the data is to be inserted or updated.
     * @return false if a non-SQL error occurred, otherwise true.
     */
    public boolean updateVPReportHostSummarizedInfoForCategory(
            String strReportFields1[], String strReportValues1[], String strReportFields2[],
            HashMap strHostSummDataMap, String strSearchKeyFields[], String strSearchKeyValues[],
            String strTableName)
        throws SQLException, java.lang.IllegalArgumentException
    {
        boolean bStatus = true;
        Connection objConnect = null;
        queryDatabase objQ = null;
        String objTableLock = null;
        String strTempParam1 = " ";
        String strTempParam2 = " ";

        int iNumOfReportFlds1 = 0;
        int iNumOfReportFlds2 = 0;
        int iNumOfReportFlds3 = 0;

        // Rules: the report fields and values are non-empty and equal in length, strReportFields2
        // and the map are non-empty, the search key arrays are non-empty and equal in length, and
        // the table name is not blank. Any breach throws before a connection is taken.
        if ((strReportFields1 == null) || (strReportFields1.length == 0))
        {
            throw new IllegalArgumentException("Update data fields1 is either null or empty");
        }
        else if ((strReportValues1 == null) || (strReportValues1.length == 0))
        {
            throw new IllegalArgumentException("Update data values1 is either null or empty");
        }
        else if (strReportFields1.length != strReportValues1.length)
        {
            throw new IllegalArgumentException("Update data fields1 and values1 do not " +
                    "match in size");
        }
        if ((strReportFields2 == null) || (strReportFields2.length == 0))
        {
            throw new IllegalArgumentException("Update data fields2 is either null or empty");
        }
        else if ((strHostSummDataMap == null) || (strHostSummDataMap.size() == 0))
        {
            throw new IllegalArgumentException("Update data values2 is either null or empty");
        }
        else if ((strSearchKeyFields == null) || (strSearchKeyValues == null) ||
                (strSearchKeyFields.length == 0) || (strSearchKeyValues.length == 0) ||
                (strSearchKeyFields.length != strSearchKeyValues.length))
        {
            throw new IllegalArgumentException("Key data fields are either null, empty " +
                    "or does not match in size");
        }
        else if ((strTableName == null) || (strTableName.trim().length() == 0))
        {
            throw new IllegalArgumentException("Table name specified is either null or empty");
        }

        objTableLock = strTableName;

        // The SQL uses the pool's table prefix plus the upper-cased name, e.g. prefix "X_" with
        // "hostsumm" gives "X_HOSTSUMM".
        strTableName = DataBaseConnectionPool.getTablePrefix() + strTableName.toUpperCase();

        // The INSERT column list is the same for every entry, so it is built once on the first
        // insert and reused for the rest of the call.
        StringBuffer sbInsert = new StringBuffer("");

        try
        {
            iNumOfReportFlds1 = strReportFields1.length;
            iNumOfReportFlds2 = strReportFields2.length;
            iNumOfReportFlds3 = strSearchKeyFields.length;

            // m_objDBPool is used here without a null check, so it must be set before either
            // method is called.
            objConnect = m_objDBPool.requestConnection();
            objQ = new queryDatabase(objConnect);

            ResultSet objResultSet = null;
            StringBuffer sbQStrBld = null;
            StringBuffer sbInsrtVal = new StringBuffer("");
            StringBuffer sbSearchQStr = new StringBuffer("");
            String strHostIPAddr = "";

            // Each entry is handled on its own. An update outside the lock runs in autocommit mode
            // and is committed at once, so an exception on a later entry rolls back only that
            // entry's locked transaction, not entries already written.
            Iterator iterKeys = strHostSummDataMap.keySet().iterator();
            while(iterKeys.hasNext())
            {
                HourlySummData objHourlySummData;

                sbQStrBld = new StringBuffer("");
                objResultSet = null;

                strHostIPAddr = (String) iterKeys.next();
                objHourlySummData = (HourlySummData) strHostSummDataMap.get(strHostIPAddr);
                //
                //  may be that table key includes category ID, not ip or host name part, but
                //  data value in hashmap key has host name or ip address; if so, extract.
                //
                int iPos = strHostIPAddr.indexOf("|");

                if (iPos != -1)
                {
                    strHostIPAddr = strHostIPAddr.substring(iPos+1);
                }

                //
                //  for the host, if a category matching was found, update the category field
                //  if needed with logic documented in method getLatestCategoryNameStrForUpdate().
                //
                String strCol = "-1";
                // Kept unchanged so both category merges below start from the value received for
                // this host.
                String strDataStoreValue = objHourlySummData.getDataStoreValue();
                String strPrvCat = "";

                // Reads the current category, the last column of strReportFields2, keyed on
                // strReportFields1[0] and host_name only. The update below is keyed on the search
                // keys, and its category condition compares against the value found here.
                sbSearchQStr.setLength(0);
                sbSearchQStr.append("SELECT ")
                            .append(strReportFields2[strReportFields2.length-1])
                            .append(" FROM ")
                            .append(strTableName)
                            .append(" WHERE ")
                            .append(strReportFields1[0])
                            .append(" = ")
                            .append(m_objDBPool.delimitDBColumnValue(strReportValues1[0]))
                            .append(" AND host_name = ")
                            .append(m_objDBPool.delimitDBColumnValue(strHostIPAddr));

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                        "].updateVPReportHostSummarizedInfoForCategory(): " +
                        "QUERY 1: " + sbSearchQStr.toString(), 2);
                objResultSet = objQ.runQuery(sbSearchQStr.toString());
                if (objResultSet != null)
                {
                    // When no row is found, strPrvCat keeps its initial value and the data store
                    // value is left as received.
                    if (objResultSet.next())
                    {
                        strPrvCat = objResultSet.getString(1);
                        objHourlySummData.setDataStoreValue(
                                getLatestCategoryNameStrForUpdate(strPrvCat, strDataStoreValue));
                    }
                }
                objQ.closeStatementAndRS(objResultSet);

                sbQStrBld.append("UPDATE " + strTableName + " SET ");

                // Column layout of strReportFields2: index 0 is incremented by the event count and
                // index 1 by the byte count. Every column from index 2 on, the last (category)
                // column included, is set to the data store value.
                for(int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                {
                    sbQStrBld.append(strReportFields2[iCnt] + " = ");
                    if (iCnt == 0)
                    {
                        sbQStrBld.append(strReportFields2[iCnt] + " + " +
                                Long.toString(objHourlySummData.getEvents()));
                    }
                    else if (iCnt == 1)
                    {
                        sbQStrBld.append(strReportFields2[iCnt] + " + " +
                                Long.toString(objHourlySummData.getBytes()));
                    }
                    else
                    {
                        sbQStrBld.append(m_objDBPool.delimitDBColumnValue(
                                objHourlySummData.getDataStoreValue()));
                    }

                    if (iCnt < iNumOfReportFlds2 - 1)
                    {
                        sbQStrBld.append(", ");
                    }
                }
                // Only updates set last_updated; the insert column list does not include it.
                sbQStrBld.append(", last_updated = " +
                    ViewpointUtil.getSQLCurrentUTCTimeStampStr()).append(" WHERE ");

                for(int iCnt = 0; iCnt < strSearchKeyFields.length; iCnt++)
                {
                    sbQStrBld.append(strSearchKeyFields[iCnt] + " = ");
                    sbQStrBld.append(m_objDBPool.delimitDBColumnValue(strSearchKeyValues[iCnt]));
                    if (iCnt < iNumOfReportFlds3 - 1)
                    {
                        sbQStrBld.append(" AND ");
                    }
                }

                sbQStrBld.append(" AND host_name = ")
                            .append(m_objDBPool.delimitDBColumnValue(strHostIPAddr)).append(" AND ");
                // The category condition is left open here and its value is appended only when the
                // query runs. The same text then serves the locked retry, with the category read
                // again under the lock.
                sbQStrBld.append(strReportFields2[strReportFields2.length-1] + " = ");

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                        "].updateVPReportHostSummarizedInfoForCategory(): " +
                        "QUERY 1: " + sbQStrBld.toString() +
                        m_objDBPool.delimitDBColumnValue(strPrvCat), 2);
                // The WHERE clause ends with the category read just before. If that category
                // changed since the read, or no row matched it, no row is updated and the entry
                // falls through to the locked path below.
                int iStatus = objQ.updateQuery(sbQStrBld.toString() +
                                                m_objDBPool.delimitDBColumnValue(strPrvCat));
                //
                //  if no rows updated, need to insert or synchronize.
                //
                if (iStatus == 0)
                {
                    // The lock is keyed on the table name as passed in, before prefixing and
                    // upper-casing. The re-read, retry and insert for that name run inside it.
                    synchronized (getLockForTable(objTableLock))
                    {
                        //
                        //  make explicit use of transaction semantics, otherwise
                        //  default is for autocommit to be on.
                        //
                        objConnect.setAutoCommit(false);

                        //
                        //  now that we have the lock and are synchronized, insert or
                        //  update based on state of data with lock in place.
                        //

                        boolean bDoInsert = false;
                        String strPrevCat = "";

                        // Read again under the lock, since another thread may have inserted the
                        // row or changed its category between the unlocked update and here.
                        objResultSet = objQ.runQuery(sbSearchQStr.toString());
                        if (objResultSet != null)
                        {
                            if (objResultSet.next())
                            {
                                strPrevCat = objResultSet.getString(1);
                                // The merge starts from strDataStoreValue, the value captured
                                // before the first read, not from the value merged by that read.
                                // The locked re-read therefore replaces that result instead of
                                // merging on top of it.
                                objHourlySummData.setDataStoreValue(
                                        getLatestCategoryNameStrForUpdate(strPrevCat, strDataStoreValue));
                            }
                        }
                        objQ.closeStatementAndRS(objResultSet);

                        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                "].updateVPReportHostSummarizedInfoForCategory(): " +
                                "QUERY 2: " + sbQStrBld.toString() +
                                m_objDBPool.delimitDBColumnValue(strPrevCat), 2);
                        // Only if this retry also updates no row is the row taken as missing and
                        // inserted.
                        iStatus = objQ.updateQuery(sbQStrBld.toString() +
                                m_objDBPool.delimitDBColumnValue(strPrevCat));

                        if (iStatus == 0)
                        {
                            bDoInsert = true;
                        }

                        //
                        //  insert if no rows affected by update.
                        //
                        if (bDoInsert)
                        {
                            sbInsrtVal.setLength(0);

                            // Built only once per call; host_name comes last, and the value list
                            // below must follow the same order.
                            if (sbInsert.length() == 0)
                            {
                                sbInsert.append("INSERT INTO " + strTableName + " (");
                                for (int iCnt = 0; iCnt < iNumOfReportFlds1; iCnt++)
                                {
                                    sbInsert.append(strReportFields1[iCnt]);
                                    if (iCnt < iNumOfReportFlds1 - 1)
                                    {
                                        sbInsert.append(", ");
                                    }
                                }
                                if ((iNumOfReportFlds1 > 0) && (iNumOfReportFlds2 > 0))
                                {
                                    sbInsert.append(", ");
                                }
                                for (int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                                {
                                    sbInsert.append(strReportFields2[iCnt]);
                                    if (iCnt < iNumOfReportFlds2 - 1)
                                    {
                                        sbInsert.append(", ");
                                    }
                                }
                                sbInsert.append(", host_name");
                                sbInsert.append(") VALUES (");
                            }

                            sbInsrtVal.append(sbInsert.toString());

                            //
                            // Keep order, Report fields 1 then Report Fields 2
                            //
                            for (int iCnt = 0; iCnt < iNumOfReportFlds1; iCnt++)
                            {
                                sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(strReportValues1[iCnt]));
                                if (iCnt < iNumOfReportFlds1 - 1)
                                {
                                    sbInsrtVal.append(", ");
                                }
                            }
                            if ((iNumOfReportFlds1 > 0) && (iNumOfReportFlds2 > 0))
                            {
                                sbInsrtVal.append(", ");
                            }
                            // Values follow the column list: the report values, then events, bytes
                            // and the data store value for each further strReportFields2 column,
                            // then the host.
                            for (int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                            {
                                if (iCnt == 0)
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            Long.toString(objHourlySummData.getEvents())));
                                }
                                else if (iCnt == 1)
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            Long.toString(objHourlySummData.getBytes())));
                                }
                                else
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue()));
                                }
                                if (iCnt < iNumOfReportFlds2 - 1)
                                {
                                    sbInsrtVal.append(", ");
                                }
                            }
                            sbInsrtVal.append(", ");
                            sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(strHostIPAddr));
                            sbInsrtVal.append(")");

                            //
                            //  if exception on insert, must assume duplicate key conflict on
                            //  update by another thread.
                            //
                            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                    "].updateVPReportHostSummarizedInfoForCategory(): " +
                                    "QUERY 3: " + sbInsrtVal.toString(),
                                    2);
                            // An SQLException from the insert is only logged. It is not rethrown,
                            // the transaction is still committed and the loop moves on to the next
                            // entry.
                            try
                            {
                                objQ.updateQuery(sbInsrtVal.toString());
                            }
                            catch (SQLException excpt)
                            {
                                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                        "].updateVPReportHostSummarizedInfoForCategory(): " +
                                        "Exception " + excpt.getMessage() + "\nFor QUERY: " +
                                        sbInsrtVal.toString());
                            }
                        }
                        // end if if(bDoInsert)

                        //
                        //  commit transaction context on table lock, and release lock
                        //  by leaving synchronized block.
                        //
                        objConnect.commit();
                        // Autocommit is restored before the lock is released, so the next entry's
                        // unlocked update commits on its own.
                        objConnect.setAutoCommit(true);
                    }
                }
                //  end if (iStatus == 0)
            }

        } //end try
        catch (SQLException excpt)
        {
            // Only a transaction opened in the locked block is rolled back; entries already
            // committed stay in the table.
            if (! objConnect.getAutoCommit())
            {
                objConnect.rollback();
            }

            // SQL errors are reported to the pool and rethrown, so the caller sees them instead of
            // a false return.
            m_objDBPool.sendError(objConnect, excpt);
            excpt.printStackTrace();
            throw excpt;
        }
        catch (Exception excpt)
        {
            if (! objConnect.getAutoCommit())
            {
                objConnect.rollback();
            }

            excpt.printStackTrace();
            // Any other exception ends the loop; entries already committed remain and false is
            // returned.
            bStatus = false;
            ViewpointUtil.logError(excpt,"Exception updating host summarized info " +
                    "into table [" + strTableName + "]", "updateVPReportHostSummarizedInfoForCategory",
                    "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+
                        "].updateVPReportHostSummarizedInfoForCategory(): " +
                        "Exception updating host summarized info into table [" +
                        strTableName+ "] " + excpt);
        }
        finally
        {
            // Autocommit is restored before the connection goes back to the pool, so the next user
            // does not inherit an open transaction.
            if (! objConnect.getAutoCommit())
            {
                objConnect.setAutoCommit(true);
            }

            if (objQ != null)
            {
                objQ.close();
            }
            if (objConnect != null)
            {
                m_objDBPool.freeConnection(objConnect);
            }
        }

        return bStatus;
    }

    /**
     * This method is for updating summarized ViewPoint data by category to the specified
     * database table. The row of each map entry is updated if it exists, and inserted otherwise.
     * When splitDstSrcIPAddr is set, the destination and source IP addresses of the data are
     * used for the fourth and fifth columns of strReportFields2.
     *
     * @param strReportFields1 - Array of strings representing the column names by which
     *                                data (not update values) is inserted into database.
     * @param strReportValues1 - Array of strings representing the data values that are
     *                                inserted into the database, matching 1:1 with
     *                                strReportFields1.
     * @param strReportFields2 - Array of strings representing the column names of the key,
     *                                the event count, the byte count and the further
     *                                key columns.
     * @param strHostSummDataMap A hash map of data that needs to be added to the database.
     *                            The map key is the source IP/host name and the value is
     *                            a HourlySummData object.
     * @param strSearchKeyFields - Array of strings representing the column names by which
     *                                the database is searched.
     * @param strSearchKeyValues - Array of strings representing the values of the search
     *                                key columns, matching 1:1 with strSearchKeyFields.
     * @param strTableName Name of the table where the data is to be inserted or updated.
     * @param splitDstSrcIPAddr if true, the map key is reduced to the part after "|" and the
     *                            destination and source IP addresses are stored.
     * @return false if a non-SQL error occurred, otherwise true.
     */
    public boolean updateVPSummarizedInfoForByCategory(String strReportFields1[], String strReportValues1[],
            String strReportFields2[], HashMap strHostSummDataMap, String strSearchKeyFields[],
            String strSearchKeyValues[], String strTableName, boolean splitDstSrcIPAddr)
        throws SQLException, java.lang.IllegalArgumentException
    {
        boolean bStatus = true;
        Connection objConnect = null;
        queryDatabase objQ = null;
        String objTableLock = null;

        int iNumOfReportFlds1 = 0;
        int iNumOfReportFlds2 = 0;
        int iNumOfReportFlds3 = 0;

        if ((strReportFields1 == null) || (strReportFields1.length == 0))
        {
            throw new IllegalArgumentException("Update data fields1 is either null or empty");
        }
        else if ((strReportValues1 == null) || (strReportValues1.length == 0))
        {
            throw new IllegalArgumentException("Update data values1 is either null or empty");
        }
        else if (strReportFields1.length != strReportValues1.length)
        {
            throw new IllegalArgumentException("Update data fields1 and values1 do not match " +
                    "in size");
        }
        if ((strReportFields2 == null) || (strReportFields2.length == 0))
        {
            throw new IllegalArgumentException("Update data fields2 is either null or empty");
        }
        else if ((strHostSummDataMap == null) || (strHostSummDataMap.size() == 0))
        {
            throw new IllegalArgumentException("Update data values2 is either null or empty");
        }
        else if ((strSearchKeyFields == null) || (strSearchKeyValues == null) ||
                (strSearchKeyFields.length == 0) || (strSearchKeyValues.length == 0) ||
                (strSearchKeyFields.length != strSearchKeyValues.length))
        {
            throw new IllegalArgumentException("Key data fields are either null, empty or " +
                    "does not match in size");
        }
        else if ((strTableName == null) || (strTableName.trim().length() == 0))
        {
            throw new IllegalArgumentException("Table name specified is either null or empty");
        }

        objTableLock = strTableName;

        // The lock keeps the name as passed; the queries use the prefixed, upper-cased name.
        strTableName = DataBaseConnectionPool.getTablePrefix() + strTableName.toUpperCase();

        StringBuffer sbInsert = new StringBuffer("");

        try
        {
            iNumOfReportFlds1 = strReportFields1.length;
            iNumOfReportFlds2 = strReportFields2.length;
            iNumOfReportFlds3 = strSearchKeyFields.length;

            objConnect = m_objDBPool.requestConnection();
            objQ = new queryDatabase(objConnect);

            StringBuffer sbQStrBld = null;
            StringBuffer sbInsrtVal = new StringBuffer("");

            Iterator iterKeys = strHostSummDataMap.keySet().iterator();
            while(iterKeys.hasNext())
            {
                HourlySummData objHourlySummData;

                sbQStrBld = new StringBuffer("");

                String strHostIPAddr = (String) iterKeys.next();
                objHourlySummData = (HourlySummData) strHostSummDataMap.get(strHostIPAddr);
                //
                //  may be that table key includes category ID, not ip or host name parts, but
                //  data value in hashmap key has only host name or ip address; if so, extract.
                //
                if (splitDstSrcIPAddr)
                {
                    int iPos = strHostIPAddr.indexOf("|");

                    if (iPos != -1)
                    {
                        strHostIPAddr = strHostIPAddr.substring(iPos+1);
                    }
                }

                sbQStrBld.append("UPDATE " + strTableName + " SET ");

                // Index 0 of strReportFields2 is the key column, so increments start at index 1.
                // Index 1 gets the event count and index 2 the byte count; later columns are not
                // in the SET list.
                int iPosCnt = 1;
                int iValCnt = 0;

                for(int iCnt = iPosCnt; iCnt < iNumOfReportFlds2; iCnt++)
                {
                    if (iValCnt == 0)
                    {
                        sbQStrBld.append(strReportFields2[iCnt] + " = ");
                        sbQStrBld.append(strReportFields2[iCnt] + " + " +
                                Long.toString(objHourlySummData.getEvents()));
                    }
                    else if (iValCnt == 1)
                    {
                        // The separator precedes the byte column, so the SET list has no trailing
                        // comma before last_updated.
                        sbQStrBld.append(", ");
                        sbQStrBld.append(strReportFields2[iCnt] + " = ");
                        sbQStrBld.append(strReportFields2[iCnt] + " + " +
                                Long.toString(objHourlySummData.getBytes()));
                    }
                    iValCnt++;
                }
                sbQStrBld.append(", last_updated = " +
                    ViewpointUtil.getSQLCurrentUTCTimeStampStr());
                sbQStrBld.append(" WHERE ");

                if (iNumOfReportFlds3 > 0)
                {
                    for(int iCnt = 0; iCnt < iNumOfReportFlds3; iCnt++)
                    {
                        sbQStrBld.append(strSearchKeyFields[iCnt] + " = ");
                        sbQStrBld.append(m_objDBPool.delimitDBColumnValue(
                                strSearchKeyValues[iCnt], true));
                        if (iCnt < iNumOfReportFlds3 - 1)
                        {
                            sbQStrBld.append(" AND ");
                        }
                    }
                }

                // Columns 1 and 2 are the counters and are skipped. Column 0 matches the key, and
                // columns 3 and 4 match destination and source IP, or the data store value for
                // both when splitDstSrcIPAddr is false.
                for(int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                {
                    if (iCnt == 0)
                    {
                        sbQStrBld.append(" AND ");
                        sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                m_objDBPool.delimitDBColumnValue(strHostIPAddr, true));
                    }
                    else if (iCnt == 3)
                    {
                        sbQStrBld.append(" AND ");
                        if (splitDstSrcIPAddr)
                        {
                            sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                    m_objDBPool.delimitDBColumnValue(objHourlySummData.getDstIP(), true));
                        }
                        else
                        {
                            sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                    m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue(), true));
                        }
                    }
                    else if (iCnt == 4)
                    {
                        sbQStrBld.append(" AND ");
                        if (splitDstSrcIPAddr)
                        {
                            sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                    m_objDBPool.delimitDBColumnValue(objHourlySummData.getSrcIP(), true));
                        }
                        else
                        {
                            sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                    m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue(), true));
                        }
                    }
                }

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                        "].updateVPSummarizedInfoForByCategory(): " +
                        "QUERY 1: " + sbQStrBld.toString(), 2);
                // Zero rows means no row yet matches the search keys, the key column and columns 3
                // and 4.
                int iStatus = objQ.updateQuery(sbQStrBld.toString());

                //
                //  if no rows updated, need to insert or synchronize.
                //
                if (iStatus == 0)
                {
                    // Unlike the host method, the update is not repeated under the lock and the
                    // insert is attempted directly. A row inserted meanwhile by another thread
                    // makes that insert fail.
                    synchronized (getLockForTable(objTableLock))
                    {
                        //
                        //  make explicit use of transaction semantics, otherwise
                        //  default is for autocommit to be on.
                        //
                        objConnect.setAutoCommit(false);

                        sbInsrtVal.setLength(0);
                        // The column list is built once per call on the first insert and reused
                        // for later entries.
                        if (sbInsert.length() == 0)
                        {
                            sbInsert.append("INSERT INTO " + strTableName + " (");
                            for (int iCnt = 0; iCnt < iNumOfReportFlds1; iCnt++)
                            {
                                sbInsert.append(strReportFields1[iCnt]);
                                if (iCnt < iNumOfReportFlds1 - 1)
                                {
                                    sbInsert.append(", ");
                                }
                            }
                            if ((iNumOfReportFlds1 > 0) && (iNumOfReportFlds2 > 0))
                            {
                                sbInsert.append(", ");
                            }
                            for (int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                            {
                                sbInsert.append(strReportFields2[iCnt]);
                                if (iCnt < iNumOfReportFlds2 - 1)
                                {
                                    sbInsert.append(", ");
                                }
                            }
                            sbInsert.append(") VALUES (");
                        }

                        sbInsrtVal.append(sbInsert.toString());

                        //
                        // Keep order, Report fields 1 then Report Fields 2
                        //
                        for (int iCnt = 0; iCnt < iNumOfReportFlds1; iCnt++)
                        {
                            sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(strReportValues1[iCnt], true));
                            if (iCnt < iNumOfReportFlds1 - 1)
                            {
                                sbInsrtVal.append(", ");
                            }
                        }
                        if ((iNumOfReportFlds1 > 0) && (iNumOfReportFlds2 > 0))
                        {
                            sbInsrtVal.append(", ");
                        }
                        // Values follow the column list: the report values, then the key, events,
                        // bytes, and destination and source IP, or the data store value in both
                        // places.
                        for (int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                        {

                            if (iCnt == 0)
                            {
                                sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(strHostIPAddr, true));
                            }
                            else if (iCnt == 1 )
                            {
                                sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                        Long.toString(objHourlySummData.getEvents())));
                            }
                            else if (iCnt == 2)
                            {
                                sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                        Long.toString(objHourlySummData.getBytes())));
                            }
                            else if (iCnt == 3)
                            {
                                if (splitDstSrcIPAddr)
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDstIP(), true));
                                }
                                else
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue(), true));
                                }
                            }
                            else if (iCnt == 4)
                            {
                                if (splitDstSrcIPAddr)
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getSrcIP(), true));
                                }
                                else
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue(), true));
                                }
                            }
                            if (iCnt < iNumOfReportFlds2 - 1)
                            {
                                sbInsrtVal.append(", ");
                            }
                        }
                        sbInsrtVal.append(")");

                        //
                        //  if exception on insert, must assume duplicate key conflict on
                        //  update by another thread.
                        //
                        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                "].updateVPSummarizedInfoForByCategory(): " +
                                "QUERY 3: " + sbInsrtVal.toString(), 2);
                        // An insert failure is only logged; the transaction is still committed and
                        // the loop continues with the next entry.
                        try
                        {
                            objQ.updateQuery(sbInsrtVal.toString());
                        }
                        catch (SQLException excpt)
                        {
                            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                    "].updateVPSummarizedInfoForByCategory(): " +
                                    "Exception " + excpt.getMessage() + "\nFor QUERY: " +
                                    sbInsrtVal.toString());
                        }

                        //
                        //  commit transaction context on table lock, and release lock
                        //  by leaving synchronized block.
                        //
                        objConnect.commit();
                        // Autocommit is restored inside the lock, so the next entry's first update
                        // commits on its own.
                        objConnect.setAutoCommit(true);
                    }
                }
                //  end if (iStatus == 0)
            }

        }
        catch (SQLException excpt)
        {
            // Only the locked transaction is rolled back; earlier entries stay committed before
            // the error is reported and rethrown.
            if (! objConnect.getAutoCommit())
            {
                objConnect.rollback();
            }

            m_objDBPool.sendError(objConnect, excpt);
            excpt.printStackTrace();
            throw excpt;
        }
        catch (Exception excpt)
        {
            if (! objConnect.getAutoCommit())
            {
                objConnect.rollback();
            }

            excpt.printStackTrace();
            bStatus = false;
            ViewpointUtil.logError(excpt,"Exception updating summarized info " +
                    "into table [" + strTableName + "]", "updateVPSummarizedInfoForByCategory",
                    "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+
                        "].updateVPSummarizedInfoForByCategory(): " +
                        "Exception updating summarized info into table [" +
                        strTableName+ "] " + excpt);
        }
        finally
        {
            if (! objConnect.getAutoCommit())
            {
                objConnect.setAutoCommit(true);
            }

            if (objQ != null)
            {
                objQ.close();
            }
            if (objConnect != null)
            {
                m_objDBPool.freeConnection(objConnect);
            }
        }

        return bStatus;
    }

}
