package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Summarizer data access: each method borrows a pool connection and gives it back in its finally
 * block.
 */
public class ViewpointManager
{
	// General Var(s)
	// =================
	private int 	m_ProcessorIndex	= -1;

	// Obj(s)
	// ========
	private DataBaseConnectionPool m_objDBPool = null; // pointer to sgms db connection pool

	/**
	 * Lock used only by getTopSummaryID.
	 */
	private Object m_objLockGTSID = new Object();

	/**
	 * Looks up the id of the top summary row for the given report and host.
	 * 
	 * @param reportID the firewall report id
	 * @param hostIp the host ip, optionally followed by ':' and more text
	 * @param dataBaseName the table name without prefix
	 * @param isSingleHostReport if true, a host ip containing ':' is matched as an empty host
	 * @return the id found, or an empty string
	 * @throws SQLException
	 */
	public String getTopSummaryID(String reportID, String hostIp, String dataBaseName, boolean isSingleHostReport)
		throws SQLException
	{
		// Local Var(s)
		// ==============
		String topSummID = "";
		String objRes32	 = " ";
 		queryDatabase queryDB = null;  // query database
 		Connection pCon = null;
 		ResultSet resQ = null;
		// ==============
		StringBuffer objQuery	 = null;	

		// Lookups on the same instance run one at a time, including the whole database round trip.
		synchronized (m_objLockGTSID ) 			
		{	
			// A null host skips the query and returns an empty string.
			if(hostIp != null) 
			{						
				boolean facilityName = false;

				if(hostIp.indexOf(":") != -1) 
				{
					facilityName = true;
				}

				if (facilityName == true) 
				{								
					if (isSingleHostReport)
						hostIp = "";
					else 
						hostIp = hostIp.substring(0, hostIp.indexOf(":"));
					objRes32	 = hostIp.substring(hostIp.indexOf(":") + 1);
				}
				
				try 
				{
					pCon = m_objDBPool.requestConnection();
					queryDB = new queryDatabase(pCon);
					objQuery = new StringBuffer("SELECT id FROM ");
					objQuery.append(DataBaseConnectionPool.getTablePrefix()).append(dataBaseName);
					objQuery.append(" WHERE host_ip = " + m_objDBPool.delimitDBColumnValue(hostIp));
					objQuery.append(" AND firewall_report_id = " + m_objDBPool.delimitDBColumnValue(reportID));
					SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getTopSummaryID(): QUERY: " + objQuery.toString(), 2);
					resQ = queryDB.runQuery(objQuery.toString());

					// Only the first matching row is read; with no row the empty string is
					// returned.
					if(resQ != null && resQ.next()) 
						topSummID = resQ.getString(1);
				}
				catch(SQLException sqlEx) 
				{
					// The failing connection is reported to the pool before the exception is
					// passed on; any other exception is logged and the empty string returned.
					m_objDBPool.sendError(pCon, sqlEx);
					throw sqlEx;
				}
				catch(Exception e) 
				{
					e.printStackTrace();
					ViewpointUtil.logError(e, "Exception getting top summary ID]", "getTopSummaryID", "ViewpointManager");
					SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getTopSummaryID(): Exception getting top summary ID" + "] " + e);
				}
				finally
				{
					// The statement and result set are closed before the connection goes back to
					// the pool.
					if(queryDB != null) 
					{
						resQ = queryDB.closeStatementAndRS(resQ);
						queryDB.close();
						queryDB = null;
					}

					if(pCon != null) m_objDBPool.freeConnection(pCon);
					pCon = null;
					objQuery = null;
				}
			}
		}

		return topSummID;
	}

	/**
	 * SchedulerID from Schedulers table with the given IP address
	 * 
	 * @param ipAddress the IP address of the Scheduler
	 * @return SchedulerID from Schedulers table with the given IP address, or "-1"
	 */
	public String getSchedulerID(String ipAddress)
		throws SQLException
	{
		// Local Var(s)
		String schedulerID = "-1";
        queryDatabase queryDB = null;  // query database
        Connection pCon = null;
        ResultSet resQ = null;
        
        try
        {
			pCon = m_objDBPool.requestConnection();
			queryDB = new queryDatabase(pCon);
			StringBuffer objQuery = new StringBuffer("SELECT id");
			objQuery.append(" FROM ").append(DataBaseConnectionPool.getTablePrefix()).append("SCHEDULERS");
			// Both sides are lower-cased so the address matches regardless of case; a null address
			// ends in the general catch and "-1" is returned.
			objQuery.append(" WHERE LOWER(ipAddress) = " + m_objDBPool.delimitDBColumnValue(ipAddress.toLowerCase()));
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getSchedulerID(): QUERY: " + objQuery.toString(), 2);
			resQ = queryDB.runQuery(objQuery.toString());

			if (resQ != null && resQ.next()) 
			{
				// A null or blank id leaves the default "-1"; a found id is returned trimmed.
				String id = resQ.getString(1);
				if (id != null && id.trim().length() > 0)
					schedulerID = id.trim();
			}
        }
        catch(SQLException sqlEx) 
		{
			m_objDBPool.sendError(pCon, sqlEx);
			throw sqlEx;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			ViewpointUtil.logError(e, "Exception getting Scheduler ID [" + ipAddress + "]", "getSchedulerID", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getSchedulerID(): Exception getting Scheduler ID [" + ipAddress + "] " + e);
		}
		finally
		{
			if(queryDB != null) 
			{
				resQ = queryDB.closeStatementAndRS(resQ);
				queryDB.close();
				queryDB = null;
			}
			if (pCon != null) 
				m_objDBPool.freeConnection(pCon);
			pCon = null;
		}
        
		return schedulerID;
	}

	/**
	 * Reads the unit up/down status rows of every serial within its summarizer date ranges.
	 * 
	 * @param reportStartTime start time as MM/dd/yyyy HH:mm:ss; if empty, the last report run date is used
	 * @param isUnit value of the is_unit column to match
	 * @return rows of serial, event time and status
	 * @throws SQLException 
	 */
	public Vector getUnitUpDownStatusData(String reportStartTime, int isUnit)
		throws SQLException
	{
		// Local Var(s)
		Vector result = new Vector();
		Object obj = null;
		Vector pList = null;
		queryDatabase queryDB = null;  // query database
        Connection pCon = null;
        ResultSet resQ  = null;

		try
		{
			pCon = m_objDBPool.requestConnection();
			queryDB = new queryDatabase(pCon);

			// get list of serials/scheduler_ids
			pList = new Vector();
			// Only serials that have status rows and whose PARAMS row carries the requested
			// is_unit are read, each once.
			StringBuffer objQuery = new StringBuffer("SELECT distinct u.serial FROM ");
			objQuery.append(DataBaseConnectionPool.getTablePrefix()).append("UNITUPTIMESTATS").append(" u, ");
			objQuery.append(DataBaseConnectionPool.getTablePrefix()).append("PARAMS").append(" p WHERE");
			objQuery.append(" u.serial = p.serial and p.is_unit = ").append(isUnit);
	    	resQ = queryDB.runQuery(objQuery.toString());
	    	if (resQ!= null) 
	    	{
	    		while (resQ.next()) 
	    		{
	    			pList.addElement(resQ.getString(1));
	    		}
	    	}
	    	// The first result set is closed before the same query object runs the range queries.
	    	resQ = queryDB.closeStatementAndRS(resQ);
	    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    	Date prevRunTime = null;
	    	if(reportStartTime != null && (!reportStartTime.equals("")))
	    		prevRunTime = sdf.parse(reportStartTime, new ParsePosition(0));
	    	else prevRunTime = ViewpointUtil.getReportLastRunDate(m_objDBPool);

        	// Build the list of date ranges per serial, from the start time up to now
    		HashMap hmSerialDateRanges = new HashMap();
        	for (int i=0; i<pList.size(); i++) 
        	{
        		String currentSerial = (String)pList.elementAt(i);
        		String currentSerialTimeZoneOffset = ViewpointUtil.getTimeZoneOffset(currentSerial, m_objDBPool);
        		Calendar nativeDate = Calendar.getInstance();
        		nativeDate.setTime(new Date());
        		// Ranges run from the start time to the current time in UTC and are computed with
        		// the serial's own time zone offset.
        		Vector dateRanges = SGMSUtil.getSummarizerSQLData(prevRunTime, SGMSUtil.getDateInTimeZone(nativeDate.getTime(), null, "UTC"), currentSerialTimeZoneOffset);
        		String[] pair = null;
        		String prevRunTimeStr = null;
        		String nativeDateStr = null;
        		Vector dateRangesUTC = new Vector();
        		if (null != dateRanges) 
        		{
        			// Collect native date(s) into date ranges
        			for (int ic=0; ic<dateRanges.size(); ic++) 
        			{
        				pair = (String[])dateRanges.elementAt(ic);
        				String dateRangePair = null;
        				String extendedNativeDatePair = null;
        				if(null!= pair) 
        				{ 
        					// The second element of each pair is a ';' separated string whose
        					// second and third tokens are the range start and end.
        					dateRangePair = pair[1]; 
    						extendedNativeDatePair = null;
    						if(pair.length > 2)
    							extendedNativeDatePair = pair[2]; 
        				}
        				
        	        	// extract start and end times from the second and third tokens
        	 			StringTokenizer st = new StringTokenizer(dateRangePair, ";");
        	 			if(null != st)
        	 			{
        	 	           	st.nextToken();
       	 	           		prevRunTimeStr = st.nextToken();
        	 	           	nativeDateStr = st.nextToken();
        	 	        }
        	 			
        	 			// the third token of the extended pair, if any, replaces the end time
        	 			if(extendedNativeDatePair != null) 
        	 			{
        	 				StringTokenizer stExt = new StringTokenizer(extendedNativeDatePair, ";");
        	 				// With an extended pair, its third token replaces the end time, so
        	 				// "a;b;c" makes "c" the end.
        	 				int i2 = 0;
        	 				while(stExt.hasMoreTokens())
        	 				{
        	 					String token = stExt.nextToken();
        	 					i2++;
        	 					if(i2 == 3) {
        	 						nativeDateStr  = token;
        	 					}
        	 				}
        	 	        }
        	 			
        	 			String[] datePair = null;
        	 			if(prevRunTimeStr!= null && nativeDateStr!= null)
        	 			{
        	 				// Both times are rewritten as MM/dd/yyyy HH:mm:ss, the form the MySQL
        	 				// STR_TO_DATE pattern below expects.
        	 				datePair = new String[] {sdf.format(new Date(prevRunTimeStr)), sdf.format(new Date(nativeDateStr))};
        	 			} 			
        	 			dateRangesUTC.addElement(datePair);    			
        			}
        		}
   				// Every serial gets a vector, possibly empty, so the lookup in the next loop never
   				// yields null.
   				hmSerialDateRanges.put(currentSerial, dateRangesUTC); 
        	}
        	// Now obtain Date ranges per each serial/Scheduler_id
        	for (int i=0; i<pList.size(); i++) 
        	{
        		String currentSerial = (String)pList.elementAt(i);
        		Vector dateRanges = (Vector)hmSerialDateRanges.get(currentSerial);
           		for (int ic=0; ic<dateRanges.size(); ic++) 
        		{
       				String[] pair = (String[])dateRanges.elementAt(ic);
    				objQuery = new StringBuffer("SELECT serial,");
    				if(DataBaseConnectionPool.isOracle())
    		    	{
    		    		// On Oracle the event time comes back as text in 'YYYY-MM-DD HH24:MI:SS'
    		    		// form.
    		    		objQuery.append(" TO_CHAR(event_time, 'YYYY-MM-DD HH24:MI:SS')");
    				}
    		    	else 
    		    	{ 
    		    		objQuery.append(" event_time");
    		    	}
    				objQuery.append(", status");
    				objQuery.append(" FROM ").append(DataBaseConnectionPool.getTablePrefix()).append("UNITUPTIMESTATS");
    				objQuery.append(" WHERE serial = ").append(m_objDBPool.delimitDBColumnValue(currentSerial)).append(" AND");
    				if(DataBaseConnectionPool.isOracle())
    				{
    					objQuery.append(" TO_CHAR(event_time, 'MM/DD/YYYY HH24:MI:SS') >= ");
    				}
    				else if(DataBaseConnectionPool.isMySQL())
    				{
    					objQuery.append(" event_time >= ");
    					// MySQL turns the MM/dd/yyyy text into 'YYYY-MM-DD HH:MM:SS' text before
    					// comparing it with event_time.
    					objQuery.append("DATE_FORMAT(STR_TO_DATE(" + m_objDBPool.delimitDBColumnValue(pair[0]) + " ,'%m/%d/%Y %H:%i:%s'),'%Y-%m-%d %H:%i:%s') AND");
    				}
    				else
    				{
    					// Other databases compare event_time with the literal as given and depend
    					// on their own conversion of it.
    					objQuery.append(" event_time >= ");
    					objQuery.append(m_objDBPool.delimitDBColumnValue(pair[0]) + " AND");
    				}
    				if(DataBaseConnectionPool.isOracle())
    				{
    					objQuery.append(" TO_CHAR(event_time, 'MM/DD/YYYY HH24:MI:SS') <= ");
    				}
    				else if(DataBaseConnectionPool.isMySQL())
    				{
    					objQuery.append(" event_time <= ");
    					objQuery.append("DATE_FORMAT(STR_TO_DATE(" + m_objDBPool.delimitDBColumnValue(pair[1]) + ", '%m/%d/%Y %H:%i:%s'),'%Y-%m-%d %H:%i:%s')");
    				}
    				else
    				{
    					objQuery.append(" event_time <= ");
    					objQuery.append(m_objDBPool.delimitDBColumnValue(pair[1]));
    				}
    				// Grouping on every selected column folds duplicate rows into one.
    				objQuery.append(" GROUP BY serial, event_time, status"); 
    				// Rows are ordered by time within each range; the result holds the serials in
    				// list order and their ranges in turn.
    				objQuery.append(" ORDER BY event_time");
    				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getUnitUpDownStatusData(): QUERY: " + objQuery.toString(), 2);
    				
			    	resQ = queryDB.runQuery(objQuery.toString());
			    	if (resQ != null) 
			    	{
			    		int numFlds = resQ.getMetaData().getColumnCount();
			    		while (resQ.next()) 
			    		{
			    			// Each row becomes a String array of all selected columns: serial,
			    			// event time, status.
			    			String[] objs = new String[numFlds];
			    			for (int j=0; j<objs.length; j++)
			    				objs[j] = resQ.getString(j+1);
			    			result.addElement(objs);
				    	}
			    	}
			    	resQ = queryDB.closeStatementAndRS(resQ);
        		}
				
        	}
		}
		catch(SQLException sqlEx) 
		{
			m_objDBPool.sendError(pCon, sqlEx);
			throw sqlEx;
		}
		catch(Exception e) 
		{
			// Errors other than SQLException are logged and whatever rows were already collected
			// are returned.
			e.printStackTrace();
			ViewpointUtil.logError(e, "Exception getting unit UpDown status data", "getUnitUpDownStatusData", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getUnitUpDownStatusData(): Exception getting unit UpDown status data " + e);
		}
		finally
		{
			if(queryDB != null) 
			{
				resQ = queryDB.closeStatementAndRS(resQ);
				queryDB.close();
				queryDB = null;
			}
			if (pCon != null) 
				m_objDBPool.freeConnection(pCon);
			pCon = null;
			obj = null;
			pList = null;
		}

    	return result;
	}

	/**
	 * Loads the summarizer report types per serial from the summarizer settings.
	 * 
	 * @return Hashtable of report types keyed by serial
	 * @throws SQLException
	 */
	public Hashtable loadSummarizingReportTypes()
		throws SQLException
    {
		// Local Var(s)
		Hashtable objReportTypes = new Hashtable();

		HashMap hmdata = VpSummarizerSettings.getReference(m_objDBPool).getAllSummarizerReportForBySerial();
		
		Set keyset = hmdata.keySet();
		for (Iterator iter = keyset.iterator(); iter.hasNext();) {
			String serial = (String)iter.next();
			// Hashtable accepts no null keys or values, so a null serial or report type throws
			// here.
			objReportTypes.put(serial, (String)hmdata.get(serial));
		}
			
		return objReportTypes;
    }
	
	/**
	 * update/insert summarized info into the table specified
	 * @param objFields1 - fields set only on insert
	 * @param objValues1 - values of those fields
	 * @param objFields2 - data fields
	 * @param objValues2 - data values per key
	 * @param objFields3 - key fields
	 * @param objValues3 - key values
	 * @param database_name - table name
	 * @return false if an unexpected error occurred
	 * @throws SQLException 
	 */
	public boolean updateVPSummarizedInfo(String[] objFields1, String[] objValues1, String[] objFields2, HashMap objValues2, String[] objFields3, 
			String[] objValues3, String database_name) 
		throws SQLException, IllegalArgumentException
	{
		// Local Var(s)
		// =============
		boolean success = true;
		queryDatabase queryDB = null; // query database
        Connection pCon = null;
        
        if(objFields1 == null || objFields1.length == 0)
			throw new IllegalArgumentException("Update data fields1 is either null or empty");
		else if(objValues1 == null || objValues1.length == 0)
			throw new IllegalArgumentException("Update data values1 is either null or empty");
		else if(objFields1.length != objValues1.length)
			throw new IllegalArgumentException("Update data fields1 and values1 do not match in size");
		else if(objFields2 == null || objFields2.length == 0)
			throw new IllegalArgumentException("Update data fields2 is either null or empty");
		else if(objValues2 == null || objValues2.size() == 0)
			throw new IllegalArgumentException("Update data values2 is either null or empty");
		else if(objFields3 == null || objValues3 == null || objFields3.length == 0 || objValues3.length == 0 || (objFields3.length != objValues3.length))
			throw new IllegalArgumentException("Key data fields are either null, empty or does not match in size");
		else if(database_name == null || database_name.trim().length() == 0)
			throw new IllegalArgumentException("Table name specified is either null or empty");
		
		// The original name is kept as the key for the table lock, while the prefixed, upper-case
		// name is used in SQL.
		String org_name = database_name;
		database_name = database_name.toUpperCase();

		database_name = DataBaseConnectionPool.getTablePrefix() + database_name; // add the prefix
        	
        try
        {
        	int length = objFields1.length;
	    	int length2 = objFields2.length;
			int length3 = objFields3.length;
        	
			pCon = m_objDBPool.requestConnection();
			queryDB = new queryDatabase(pCon);
	    	StringBuffer sbUpdate = new StringBuffer("");
	    	StringBuffer sbInsert = new StringBuffer("");
	    	String key = null;
	    	String modKey = null;
			HourlySummData hourlySummData = null;
			// One UPDATE, and if it touches no row one INSERT, is run for each key of objValues2;
			// each value must be a HourlySummData.
			for(Iterator it = objValues2.keySet().iterator(); it.hasNext();)
			{
				sbUpdate.setLength(0);
	    		key = (String)it.next();
	    		hourlySummData = (HourlySummData)objValues2.get(key);
	    		modKey = key.trim();
				// A key holding both ':' and ';' is cut at the first ':' before it is stored, so
				// "web:80;x" becomes "web"; a key with only one of the two marks is kept whole
				// after trimming.
				int objRes32SleepExtPos = modKey.indexOf(":");
				int objedSummaryDistinct = modKey.indexOf(";");
				if (objRes32SleepExtPos>=0 && objedSummaryDistinct >= 0) { 
					modKey  = modKey.substring(0, objRes32SleepExtPos);
				}
				sbUpdate.append("UPDATE " + database_name + " SET ");	   	
				// start with first data, then do the key columns now
				for(int i = 1, j = 0; i < length2; i++, j++)
				{
					sbUpdate.append(objFields2[i] + " = ");
	    		
					// Events and bytes are added to the stored counts rather than replacing them,
					// so events 10 plus a new 5 stores 15; the interface columns are overwritten.
					if(j == 0) 
						sbUpdate.append(objFields2[i] + " + " + Long.toString(hourlySummData.getEvents()));
					else if(j == 1) 
						sbUpdate.append(objFields2[i] + " + " + Long.toString(hourlySummData.getBytes()));
					else if(j == 2) 
						sbUpdate.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getSrcInterface()));
					else 
						sbUpdate.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getDstInterface()));
	    		
					if(i < length2 - 1) 
						sbUpdate.append(", ");
				}
				sbUpdate.append(", last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				sbUpdate.append(" WHERE ");
	     		if(length2 > 0)
				{
					for(int i = 1, j = 0; i < length2; i++, j++)
					{
						// The name column objFields2[0] is matched against the trimmed key, not
						// against the key as passed in.
						if(j == 0) // name
						{
							sbUpdate.append(objFields2[j] + " = ");
							sbUpdate.append(m_objDBPool.delimitDBColumnValue(modKey));     				 
						}
	     			else if(j == 3) // srcintf
	     			{
	    				sbUpdate.append(" AND ");
						sbUpdate.append(objFields2[j] + " = ");
						sbUpdate.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getSrcInterface()));     				 
	     			}
	     			else if(j == 4) // dstintf
	     			{
	    				sbUpdate.append(" AND ");
						sbUpdate.append(objFields2[j] + " = ");
						sbUpdate.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getDstInterface()));     				 
	     			}
	     		}

				// if key columns, put an 'AND' between the columns
				if(objFields3.length > 0)
	     				sbUpdate.append(" AND ");
				}
	     		
				for(int i = 0; i < length3; i++)
	    		{
					sbUpdate.append(objFields3[i] + " = ");	    		
					sbUpdate.append(m_objDBPool.delimitDBColumnValue(objValues3[i]));	    		
					if(i < length3 - 1) // if key columns, put an 'AND' between the columns
	    				sbUpdate.append(" AND ");
	    		}
	    		
				int num_ups = 0;
				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfo(): QUERY 1: " + sbUpdate.toString(), 2);
				num_ups = queryDB.updateQuery(sbUpdate.toString());
	    		if(num_ups == 0)
	    		{
	        		// The lock is obtained for the table name as passed in, before the prefix and
	        		// upper-casing, so every caller naming the same table shares it.
	        		synchronized(getLockForTable(org_name)) // serialize inserts into the same table
	        		{
	        			// check again to see if some other thread/process have inserted this data
	        			num_ups = 0;
	        			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfo(): QUERY 2: " + sbUpdate.toString(), 2);
	     				// The update is repeated inside the lock because another thread holding
	     				// the same lock may have inserted the row after the first update found
	     				// nothing; only then is an insert made.
	     				num_ups = queryDB.updateQuery(sbUpdate.toString());
	     				if(num_ups == 0)
	    	    		{
	     					sbInsert.setLength(0);
	    					sbInsert.append("INSERT INTO " + database_name + " (");
	    					int j = 0;
	    					// The insert lists the objFields1 columns first and then all of
	    					// objFields2; the VALUES list below must follow the same order.
	    					for(j = 0; j < length; j++)
	    					{
	    						sbInsert.append(objFields1[j]);
	    						if(j < length - 1) 
	    							sbInsert.append(", ");
	    					}
	    					if(length > 0 && length2 > 0) 
	       						sbInsert.append(", ");
	    					for(j = 0; j < length2; j++)
	    					{
	    						sbInsert.append(objFields2[j]);
	    						if(j < length2 - 1) 
	    							sbInsert.append(", ");
	    					}
	    					sbInsert.append(") VALUES (");
	    					for(j = 0; j < length; j++)
	    					{
	    						sbInsert.append(m_objDBPool.delimitDBColumnValue(objValues1[j]));
	    						if(j < length - 1) 
	    							sbInsert.append(", ");
	    					}
	    					if(length > 0 && length2 > 0) 
	       						sbInsert.append(", ");
							// Insert values follow the same order as the update: name, events,
							// bytes, source and destination interface; events and bytes are sent
							// as quoted strings here.
							for(int i = 0 ; i < length2; i++)
							{
								if(i == 0) // name
								{
									sbInsert.append(m_objDBPool.delimitDBColumnValue(modKey));
								} 
								else if(i == 1) 
									sbInsert.append(m_objDBPool.delimitDBColumnValue(Long.toString(hourlySummData.getEvents())));
								else if(i == 2) 
									sbInsert.append(m_objDBPool.delimitDBColumnValue(Long.toString(hourlySummData.getBytes())));
								else if(i == 3) 
									sbInsert.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getSrcInterface()));
								else if(i == 4) 
									sbInsert.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getDstInterface()));
									
								if(i < length2 - 1)
									sbInsert.append(", ");
							}
			    			
			    			sbInsert.append(")");
			    			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfo(): QUERY 3: " + sbInsert.toString(), 2);
			    			queryDB.updateQuery(sbInsert.toString());
	    	    		}
	        		}
		    	}
			} 
    	}
		catch(SQLException sqlEx) 
		{
			m_objDBPool.sendError(pCon, sqlEx);
			sqlEx.printStackTrace();
			throw sqlEx;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			
			// Errors other than SQLException are logged and reported as false; an SQLException is
			// passed to the pool and thrown again.
			success = false;
			ViewpointUtil.logError(e, "Exception updating summarized info into table [" + database_name + "]", "updateVPSummarizedInfo", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfo(): Exception updating summarized info into table [" + database_name + "] " + e);
	    }
		finally
		{
			if(queryDB != null) queryDB.close();
			queryDB = null;
			if(pCon != null) m_objDBPool.freeConnection(pCon);
			pCon = null;
	    }
		
		return success;
	}

}
