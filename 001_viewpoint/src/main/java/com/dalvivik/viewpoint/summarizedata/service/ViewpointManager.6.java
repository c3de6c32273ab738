package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Writes summarized data into prefixed summary tables over pooled connections. The per-table lock
 * objects serialize the insert-or-update steps only among callers that share this instance,
 * because they are instance fields.
 */
public class ViewpointManager {
	
	
	/**
	 * One lock per table, so writers to different tables never wait on each other. A new table
	 * needs its own field here and a branch in getLockForTable.
	 */
	private Object m_objLock_FIREWALLS_TABLE = new Object();
	private Object m_objLock_FIREWALL_REPORTS_TABLE = new Object();
	private Object m_objLock_REPORT_DATES_TABLE = new Object();
	private Object m_objLock_HOURLY_SUMM_TABLE = new Object();
	private Object m_objLock_TOP_SUMM_TABLE = new Object();
	private Object m_objLock_SERVICE_SUMM_TABLE = new Object();
	private Object m_objLock_FIREWALL_TOTALS_TABLE = new Object();
	private Object m_objLock_TOP_DETAIL_TABLE = new Object();
	private Object m_objLock_BY_CATEGORY_TABLE = new Object();
	private Object m_objLock_LOGIN_SUMM_TABLE = new Object();
	private Object m_objLock_BY_POLICY_TABLE = new Object();
	private Object m_objLock_SITE_DETAILS_TABLE = new Object();
	private Object m_objLock_TOP_REPORT_SUMM_TABLE = new Object();
	private Object m_objLock_BY_SITE_SUMM_TABLE = new Object();
	private Object m_objLock_BY_SITE_DETAIL_TABLE = new Object();
	
	
	/**
	 * Used only to tag log messages.
	 */
	private int m_ProcessorIndex = -1;
	private DataBaseConnectionPool m_objDBPool = null;
	
	/**
	 * Method to update host records in a summary table in one batch. Records whose
	 * update does not match any row are updated again one by one and inserted if still not found.
	 * @param fields1 Array containing names of the fixed fields used when inserting a record
	 * @param values1 Array containing values corresponding to fields1
	 * @param fields2 Array containing names of the fields whose values are taken from the summary data
	 * @param values2 Map of host keys to their HourlySummData
	 * @param keyFields Array containing names of the fields that the records will be matched against
	 * @param keyValues Array containing corresponding values for the key fields
	 * @param tableName Summary table to be updated
	 * @param storeBytesAsBigInt True if the bytes column is set with the data store value instead of being added to
	 * @param isDetailData True if the keys hold detail data and the data store value is part of the match
	 * @return True if success
	 * @throws SQLException
	 * @throws IllegalArgumentException 
	 */
	public boolean updateVPHostSummarizedInfoBatch(String[] fields1, String[] values1, 
			String[] fields2, HashMap values2, String[] keyFields, String[] keyValues, String tableName, boolean storeBytesAsBigInt, boolean isDetailData) throws SQLException, IllegalArgumentException{
		
		boolean success = true;

		if(fields1 == null || fields1.length == 0){
			throw new IllegalArgumentException("Update data fields1 is either null or empty");
		}
		else if(values1 == null || values1.length == 0){
			throw new IllegalArgumentException("Update data values1 is either null or empty");
		}
		else if(fields1.length != values1.length){
			throw new IllegalArgumentException("Update data fields1 and values1 do not match in size");
		}
		
		else if(fields2 == null || fields2.length == 0){
			throw new IllegalArgumentException("Update data fields2 is either null or empty");
		}
		else if(values2 == null || values2.size() == 0){
			throw new IllegalArgumentException("Update data values2 is either null or empty");
		}
		
		else if(keyFields == null || keyValues == null || keyFields.length == 0 || keyValues.length == 0 || keyFields.length != keyValues.length){
			throw new IllegalArgumentException("Key data fields are either null, empty or does not match in size");
		}
		else if(tableName == null || tableName.trim().length() == 0){
			throw new IllegalArgumentException("Table name specified is either null or empty");
		}
		
		// fields2[2] (or fields2[3] if isDetailData) is matched against the data store value
		// Adding the table prefix to the table name 
		String rawTableName = tableName;
		// rawTableName keeps the unprefixed name because getLockForTable matches names without the
		// prefix.
		tableName = DataBaseConnectionPool.getTablePrefix() + tableName.toUpperCase();
		
		StringBuffer insValuesPart = new StringBuffer("");
		Connection conn = null;
		Statement cmd = null;
		try {
			String mssg = "";
			HourlySummData hrlySummData = null;
			
			int fields1Length = fields1.length;
			int fields2Length = fields2.length;
			int keyFieldsLength = keyFields.length;
			
			conn = m_objDBPool.requestConnection();
			cmd = conn.createStatement();
			
    		StringBuffer updQuery = new StringBuffer("");
    		StringBuffer insQuery = new StringBuffer("");
    		// Both arrays are filled at the same index as the keys are walked, so
    		// updateQueries[i], insertQueries[i] and updateCounts[i] all refer to the same host.
    		String[] updateQueries = new String[values2.size()];
    		String[] insertQueries = new String[values2.size()];
    		
    		int index = 0;
    		String key = "";
    		
    		Iterator iter = values2.keySet().iterator();
    		while(iter.hasNext()){
    			updQuery.setLength(0);

    			key = (String)iter.next();
    			hrlySummData = (HourlySummData) values2.get(key);
    			
    			// For detail data, drop the part of the key up to the first '|'
    			if(isDetailData){
    				int temp = key.indexOf("|");//first occurence of |
    				if(temp != -1){
    					key = key.substring(temp +1 );
    				}
    			}
    			// The host IP follows the first ':' of the key, if any
    			String hostIP = "";
    			int temp = key.indexOf(":");
    			if(temp == -1){
    				hostIP = key;
    			}else{
    				hostIP = key.substring(temp +1 );
    			}
    			
				// Value inserted into the first field of fields2
				String logType = "-1";

    			updQuery.append("UPDATE " + tableName + " SET ");
    			// fields2[0] is skipped because it is set only on insert. j counts the remaining
    			// fields. With fields2 {type, cnt, bytes, name}, events 5 and bytes 1200 this
    			// gives "cnt = cnt + 5, bytes = bytes + 1200, name = <store value>".
    			for (int i = 1, j = 0; i < fields2Length; i++, j++) {
    				updQuery.append(fields2[i] + " = ");
    				
    				if(j == 0){ //Count
    					updQuery.append(fields2[i] + " + " + Long.toString(hrlySummData.getEvents()));
    				}else if(j == 1){//Bytes
    					if(!storeBytesAsBigInt){
    						updQuery.append(fields2[i] + " + " + Long.toString(hrlySummData.getBytes()));
    					}else{
							updQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));
    					}
    				}else{
						updQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));
					}
					if (i < fields2Length - 1) {
						updQuery.append(", ");
					}
				}
    			updQuery.append(", last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				updQuery.append(" WHERE ");
				
				if(fields2Length > 0){
					updQuery.append("host_ip = ");
					// In MySQL, back slash characters are treated as escape characters,
					// so they need to be escaped
					updQuery.append(m_objDBPool.delimitDBColumnValue(DataBaseConnectionPool.isMySQL() ? hostIP.replace("\\", "\\\\") : hostIP, true));
					if(keyFieldsLength > 0){
						updQuery.append(" AND ");
					}
				}
				for (int j = 0; j < keyFieldsLength; j++) {
					updQuery.append(keyFields[j] + " = ");
					updQuery.append(m_objDBPool.delimitDBColumnValue(keyValues[j]));
					if (j < keyFieldsLength - 1) {
						updQuery.append(" AND ");
					}
				}
				if (isDetailData) {
					updQuery.append(" AND ");
					// With more than three fields2 entries the store value is matched on
					// fields2[3], otherwise on fields2[2].
					if(fields2.length > 3){
						if(isDetailData){
								updQuery.append(fields2[3] + " = ");
						}
					}else{
						updQuery.append(fields2[2] + " = ");
					}
					updQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));//storing as categoryName=categoryValue
					
					// last AND ends here
				}
				
				///////////////////////////////////////////////////////////////////////////////////////////////////
				
				insQuery.setLength(0);
    			// Frame insert query for that record
    			if(insValuesPart.length() == 0){//frame common prefix
    				insValuesPart.append("INSERT INTO " + tableName + " (");
					for (int i = 0; i < fields1Length; i++) {
						insValuesPart.append(fields1[i]);
						if (i < fields1Length - 1) {
							insValuesPart.append(", ");
						}
					}
					if (fields1Length > 0 && fields2Length > 0) {
						insValuesPart.append(", ");
					}
					for (int i = 0; i < fields2Length; i++) {
						insValuesPart.append(fields2[i]);
						if (i < fields2Length - 1) {
							insValuesPart.append(", ");
						}
					}
					
					// host_ip is always the last column. Its value is appended last as well.
					insValuesPart.append(", host_ip");
					
					insValuesPart.append(") VALUES (");
    			}
    			insQuery.append(insValuesPart.toString());
				for (int i = 0; i < fields1Length; i++) {
					insQuery.append(m_objDBPool.delimitDBColumnValue(values1[i]));
					if (i < fields1Length - 1) {
						insQuery.append(", ");
					}
				}
				if (fields1Length > 0 && fields2Length > 0) {
					insQuery.append(", ");
				}
				
				for (int i = 0; i < fields2Length; i++){
					// The log type is written only on insert. Later updates never change it.
					if(i == 0){//log type
						insQuery.append(m_objDBPool.delimitDBColumnValue(logType));
					}else if(i == 1){//count
						insQuery.append(m_objDBPool.delimitDBColumnValue(Long.toString(hrlySummData.getEvents())));
					}else if(i == 2){//bytes
						if(!storeBytesAsBigInt){
							insQuery.append(m_objDBPool.delimitDBColumnValue(Long.toString(hrlySummData.getBytes())));
						}else{
							insQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));
						}
					}else{//remaining fields take the data store value
						insQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));
					}
					
					if(i < fields2Length -1){
						insQuery.append(", ");
					}
				}
				insQuery.append(", ");
				insQuery.append(m_objDBPool.delimitDBColumnValue(DataBaseConnectionPool.isMySQL() ? hostIP.replace("\\", "\\\\") : hostIP, true));
				
				insQuery.append(")");
				insertQueries[index] = insQuery.toString();
				
				updateQueries[index] = updQuery.toString();
				
    			index++;
            }
    		// Batch order follows array order, so updateCounts[i] belongs to updateQueries[i].
    		for(String updQ: updateQueries){
    			cmd.addBatch(updQ);
    			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): QUERY 1: " + updQ, 2);
    		}
    		long startTime = System.currentTimeMillis();
    		// The batch runs outside the table lock. Only entries that matched no row are retried
    		// under the lock.
    		int [] updateCounts = cmd.executeBatch();
    		long endTime = System.currentTimeMillis();
    		SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): Batch run time: " + com.dalvivik.viewpoint.util.ViewpointUtil.getTime(endTime - startTime));
    		
    		
    		synchronized(this.getLockForTable(rawTableName)){
        		for (int i = 0; i < updateCounts.length; i++) {
        			// Only an exact 0 counts as "no row matched". Other values, such as the JDBC
        			// SUCCESS_NO_INFO code, are not retried.
        			if(updateCounts[i] == 0){
        				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): Failed index: " + i);
        				// Each missed entry gets its own transaction, committed at the end of this
        				// step.
        				conn.setAutoCommit(false);
        				boolean insertValues = false;
        				// Determine whether Update or Insert is necessary 
        				// only for failed queries of the batch
                		SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): QUERY 2: " + updateQueries[i], 2);
    					
    					// The update is run again because another holder of the same lock may have
    					// inserted the row after the batch ran. The insert is attempted only if it
    					// still matches nothing.
    					if(cmd.executeUpdate(updateQueries[i]) == 0){
    						insertValues = true;	
    					}
    					
    					// Record does not exist for given params hence insert
        				if(insertValues){
            				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): QUERY 3: " + insertQueries[i], 2);
        					try{
        						cmd.executeUpdate(insertQueries[i]);
    						}catch(SQLException sqle){
    							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): "
    									+ "Exception " + sqle.getMessage()
    									+"\nFor QUERY: " + insertQueries[i]);
    						}
    					}
    					conn.commit();
    					conn.setAutoCommit(true);
        			}//Record match not found
                }//updateCounts for loop
    		}//Synch block

			} catch (SQLException sqlException) {
				// Autocommit is off only inside a per-entry retry, so only that entry's work is
				// rolled back.
				if (conn.getAutoCommit() == false)
					conn.rollback();
				
				m_objDBPool.sendError(conn, sqlException);
				sqlException.printStackTrace();
				// SQL errors are reported to the pool and rethrown. Any other exception is logged
				// and the method returns false.
				throw sqlException;

			} catch (Exception e) {
				if (conn.getAutoCommit() == false)
					conn.rollback();
				e.printStackTrace();
    			success = false;
    			ViewpointUtil.logError(e, "Exception updating host summarized info into table [" + tableName + "]"
    				, "updateVPHostSummarizedInfoBatch", "ViewpointManager");
    			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): Exception "
    						+ "updating host summarized info into table [" + tableName + "] " + e);
			}
			
			finally {
				// Autocommit is restored before the connection goes back to the pool, so the next
				// user gets the default mode.
				if (!conn.getAutoCommit())
					conn.setAutoCommit(true);
				if (cmd != null)
					cmd.close();
				if (conn != null)
					m_objDBPool.freeConnection(conn);
			}
		return success;
	}//end of method
	
	/**
	 * Method to insert records into a summary table.
	 * @param colNames Array containing names of the fields that will be inserted
	 * @param rows LinkedList of String arrays containing data corresponding to the colNames
	 * @param tableName Table in which Data is to be inserted
	 * @return True if success
	 * @throws SQLException
	 * @throws IllegalArgumentException 
	 */
	public boolean insertVPSummarizedInfo(String[] colNames, 
				LinkedList rows, String tableName) throws SQLException, IllegalArgumentException{
		
		boolean success = true;
		if(colNames == null || colNames.length == 0){
			throw new IllegalArgumentException("Update data fields is either null or empty");
		}
		else if(rows == null || rows.size() == 0){
			throw new IllegalArgumentException("Update data values is either null or empty");
		}
		else if(tableName == null || tableName.trim().length() == 0){
			throw new IllegalArgumentException("Table name specified is either null or empty");
		}
		
		// Adding the table prefix to the table name 
		String rawTableName = tableName;
		tableName = DataBaseConnectionPool.getTablePrefix() + tableName.toUpperCase();
		
		queryDatabase dbConn = null;
		Connection conn = null;
		try {
			String[] oneRecord = null;
			
				int colNamesLength = colNames.length;
				
				conn = m_objDBPool.requestConnection();
				dbConn = new queryDatabase(conn);
				
				
				// The lock is held and autocommit is off for the whole list, so all rows are
				// committed together or rolled back together.
				synchronized (this.getLockForTable(rawTableName)) {
					conn.setAutoCommit(false);
					
					StringBuffer sb = new StringBuffer("");
					StringBuffer insValuesPart = new StringBuffer("INSERT INTO " + tableName + " (");
					
					for (int i = 0; i < colNamesLength; i++) {
						insValuesPart.append(colNames[i]);
						if (i < colNamesLength - 1) {
							insValuesPart.append(", ");
						}
					}
					insValuesPart.append(") VALUES (");
					// Now insert the rows; rows that are null or do not match the columns are skipped
					for(int i=0; i<rows.size(); i++){
						oneRecord = (String[])rows.get(i);
						// Null rows and rows whose length differs from colNames are skipped
						// without notice. They do not affect success.
						if(!(oneRecord == null || oneRecord.length != colNamesLength)){
							sb.setLength(0);
							sb.append(insValuesPart.toString());

							for (int j = 0; j < colNamesLength; j++) {
								// host_ip is delimited with the same flag that
								// updateVPHostSummarizedInfoBatch uses for it.
								if(!colNames[j].equalsIgnoreCase("host_ip")){
									sb.append(m_objDBPool.delimitDBColumnValue(oneRecord[j]));
								}else{
									sb.append(m_objDBPool.delimitDBColumnValue(oneRecord[j], true));
								}
								
								if (j < colNamesLength - 1) {
									sb.append(", ");
								}
							}
							sb.append(")");
							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].insertVPSummarizedInfo(): QUERY 1: " + sb.toString(), 2);
							
							dbConn.updateQuery(sb.toString());
						}
					}
					conn.commit();
					conn.setAutoCommit(true);
				}

			} catch (SQLException sqlException) {
				// Any failure rolls back every row inserted so far in this call.
				if (conn.getAutoCommit() == false)
					conn.rollback();
				
				m_objDBPool.sendError(conn, sqlException);
				sqlException.printStackTrace();
				throw sqlException;
				
			} catch (Exception e) {
				if (conn.getAutoCommit() == false)
					conn.rollback();
				
				e.printStackTrace();
    			success = false;
    			ViewpointUtil.logError(e, "Exception updating summarized info into table [" + tableName + "]"
    				, "insertVPSummarizedInfo", "ViewpointManager");
    			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].insertVPSummarizedInfo(): Exception "
    						+ "inserting summarized info into table [" + tableName + "] " + e);
			}
			
			finally {
				if (!conn.getAutoCommit())
					conn.setAutoCommit(true);
				
				if (dbConn != null)
					dbConn.close();
				if (conn != null)
					m_objDBPool.freeConnection(conn);
			}
		return success;
	}//end of method
	
	/**
	 * Returns the distinct categories as a String
	 * @param existingCategoryNameStr Category as it existed in the Db
	 * @param newCategory Singular category to add to the above string
	 * @return Updated String of values of categories
	 */
	public String getLatestCategoryNameStrForUpdate(String existingCategoryNameStr, 
			String newCategory){
		
		// newCategory must not be null. Examples: ("a,B", "b") gives "a,B"; ("a", "c") gives
		// "a,c"; (null or "N/A", "c") gives "c"; ("a", "N/A") gives "a".
		String result = newCategory;
		
		if(!newCategory.equalsIgnoreCase("N/A")){//Valid category
			if(existingCategoryNameStr != null && !existingCategoryNameStr.equalsIgnoreCase("N/A")){
				// Add the new category to the existing comma separated string unless it is
				// already present (compared ignoring case)
				String categoryNames[] = existingCategoryNameStr.split(",");
				
				boolean addCategory = true;
				for(int i=0; i<categoryNames.length; i++){
					// Entries are compared trimmed and ignoring case. The appended value is kept
					// as given, so ("a", " c") gives "a, c".
					if(newCategory.trim().equalsIgnoreCase(categoryNames[i].trim())){
						addCategory = false;
						result = existingCategoryNameStr;
						break;
					}
				}
				if(addCategory){
					result = existingCategoryNameStr + "," + newCategory;
				}
			
			}
		}
		else{//Invalid category
			// With an "N/A" category the existing string is returned unchanged, even when it is
			// null.
			result = existingCategoryNameStr;
		}
		
		return result;
	}

	/**
	 * Return configuration parameter value for given paramName
	 * @param paramName Configuration parameter Name
	 * @param defaultValue Value to be returned in case non is received from Db
	 * @return Configuration parameter value for given paramName
	 */
	public String getConfigValueFor(String paramName, String defaultValue){
		SGMSUtil util = new SGMSUtil(m_objDBPool);
		return util.getCosmoParam(paramName, defaultValue);
	}
	
	/**
	 * Sets configuration parameter value for given paramName
	 * @param paramName Configuration parameter Name
	 * @param paramValue Configuration parameter value
	 */
	public void setConfigValueFor(String paramName, String paramValue){
		SGMSUtil util = new SGMSUtil(m_objDBPool);
		util.setCosmoParam(paramName, paramValue);
	}

	/**
	 * Method to set a config parameter only if it currently has the given old value
	 * @param paramName Configuration parameter Name
	 * @param paramValue New configuration parameter value
	 * @param oldParamValue Value the parameter is expected to have
	 * @return True if the parameter was updated
	 */
	public boolean setConfigValueWith(String paramName, String paramValue, String oldParamValue) throws SQLException {
		
		// Acts as a compare-and-set. The row changes only if it still holds oldParamValue, and
		// true means at least one row was updated.
		boolean success = false;
		Connection conn = null;
		queryDatabase queryDbc = null;
		try {
			conn = m_objDBPool.requestConnection();
			queryDbc = new queryDatabase(conn);
			
			StringBuffer sb = new StringBuffer("UPDATE " + DataBaseConnectionPool.getTablePrefix() + "SGMS_CONFIG");
			sb.append(" SET paramValue = " + m_objDBPool.delimitDBColumnValue(paramValue));

			sb.append(", last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr());

			// LIKE treats '%' and '_' in paramName as wildcards, so such a name can match several
			// rows.
			sb.append(" WHERE paramName like " + m_objDBPool.delimitDBColumnValue(paramName));
			sb.append(" AND paramValue = " + m_objDBPool.delimitDBColumnValue(oldParamValue));
			
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].setConfigValueWith: QUERY: " + sb.toString(), 2);
			if(queryDbc.updateQuery(sb.toString()) > 0){
				success = true;
			}
					
		} catch(SQLException e){
			m_objDBPool.sendError(conn, e);
			e.printStackTrace();
			ViewpointUtil.logError(e, "SQLException error", "setConfigValueWith", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].setConfigValueWith(): SQLException error: "
								+ e);
		} catch (Exception e) {
			e.printStackTrace();
			ViewpointUtil.logError(e, "Exception error", "setConfigValueWith", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].setConfigValueWith(): "
								+ "Exception error: " + e);
		} finally {
			if(queryDbc != null)
				queryDbc.close();
			if (conn != null){
				m_objDBPool.freeConnection(conn);
			}
		}
		return success;
	}

	/**
	 * Method to get table specific lock objects
	 * @param tableName Table name without prefix
	 * @return Lock object for the table, or null if the table is not known
	 */
	private Object getLockForTable(String tableName){
		
		Object lockObj = null;
		
		// Names are compared ignoring case and without the table prefix. A name not listed gets
		// null.
		if(tableName.equalsIgnoreCase("VP_FIREWALLS")){
			lockObj = m_objLock_FIREWALLS_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_REPORT_DATES")){
			lockObj = m_objLock_REPORT_DATES_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_FIREWALL_REPORTS")){
			lockObj = m_objLock_FIREWALL_REPORTS_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_HOURLY_SUMMARY")){
			lockObj = m_objLock_HOURLY_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_TOP_SUMMARY")){
			lockObj = m_objLock_TOP_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_SERVICE_SUMMARY")){
			lockObj = m_objLock_SERVICE_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_FIREWALL_TOTALS")){
			lockObj = m_objLock_FIREWALL_TOTALS_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_TOP_DETAIL")){
			lockObj = m_objLock_TOP_DETAIL_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_BY_CATEGORY_SUMMARY")){
			lockObj = m_objLock_BY_CATEGORY_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_LOGIN_SUMMARY")){
			lockObj = m_objLock_LOGIN_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_BY_POLICY_SUMMARY")){
			lockObj = m_objLock_BY_POLICY_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_SITE_DETAIL")){
			lockObj = m_objLock_SITE_DETAILS_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_TOP_REPORT_SUMMARY")){
			lockObj = m_objLock_TOP_REPORT_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_BY_SITE_SUMMARY")){
			lockObj = m_objLock_BY_SITE_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_BY_SITE_DETAIL")){
			lockObj = m_objLock_BY_SITE_DETAIL_TABLE;
		}
		
		return lockObj;
	}//end of method
	
}//end of class
