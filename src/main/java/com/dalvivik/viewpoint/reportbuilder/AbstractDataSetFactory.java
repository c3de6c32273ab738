package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for building DataSet object from backend database.
 * In the base class, it provide basic structure for consistancy and the following steps 
 * should be implemented in the concrete class, make the variation possible.
 * 1. building query string
 * 2. building data set from result set
 * 3. building sub data set from main data set 
 * 
 */
public abstract class AbstractDataSetFactory implements IDataSetFactory {
	protected DataBaseConnectionPool dbPool;
	protected String dbPrefix;
	protected Map paramMap;
	protected IConfigProvider cp;
	
	/**
	 * -1 means no row cap; it also applies when "RETRIEVE RECORDS" is missing, empty or not a
	 * number.
	 */
	protected int DEFAULT_RETRIEVE_ROWS = -1;
	
	/**
	 * Subclasses can clear this to skip the row count on databases other than Oracle.
	 */
	protected boolean setLimit = true;

	
    /**
     * Default constructor.
     * 
     * @param paramMap the map containing much needed information to build the data set.
     * @param config IConfigProvider
     */
	public AbstractDataSetFactory(Map paramMap, IConfigProvider config) {
		dbPool = DataBaseConnectionPool.getReference();
		dbPrefix = DataBaseConnectionPool.getTablePrefix();
		this.paramMap = paramMap;
		cp = config;
	}
	
	/**
	 * The main data flow to retrieve data to build the data set.
	 * 
	 * @param reportId report id
	 * @return IDataSet the data set
	 * @throws Exception 
	 */
	@Override
	public IDataSet createDataSet(int reportId) throws Exception {
		
		IDataSet ret = null;
		IDataSetMetaInfo paramHolder = new BasicDataSetMetaInfo();
		
		// build all queries involved
		List queries = this.buildQueries(reportId, paramMap, paramHolder);
		
		// run the main query to get the main result set
		queryDatabase database = null;
        ResultSet resultSet = null;
        
        // The cap is read after buildQueries, which must store "RETRIEVE RECORDS" in paramHolder,
        // e.g. "50" gives 50 and "abc" gives -1.
        int row_limit = DEFAULT_RETRIEVE_ROWS;
    	String limit = (String)paramHolder.getMetaInfo("RETRIEVE RECORDS");
    	if(limit != null && limit.length() > 0){
    		try{
    			row_limit = new Integer(limit).intValue();
    		} catch(NumberFormatException nfe){
    			row_limit = DEFAULT_RETRIEVE_ROWS;
    		}
    	}
		
		try{
		    
			database = new queryDatabase(dbPool);
			if(!queries.isEmpty()){
				// The first query is the main one; removing it leaves only sub queries, one per
				// nesting level.
				String mainQuery = (String)queries.remove(0);
				SGMSUtil.debugOut("AbstractDataSetFactory:createDataSet(" + reportId + ") - mainQuery: " + mainQuery + "\n", 3);

				/*
                 * for oracle, enclose query with wrapper query to control
                 * number of records returned
                 */
                if (row_limit < 0) {
                    // return all rows
                    resultSet = database.runQuery(mainQuery, true);
                } else if (DataBaseConnectionPool.isOracle()) {
                    // On Oracle a cap of 0 leaves the query unwrapped, because
                    // optimizeQueryForOracle ignores limits of zero or less.
                    resultSet = database.runQuery(optimizeQueryForOracle(mainQuery, row_limit));
				} else {
				    if (setLimit) {
				        resultSet = database.runQueryWithRowCount(mainQuery, row_limit, false);
				    } else {
				        resultSet = database.runQuery(mainQuery, true);
				    }
				}

				ret = buildDataSet(reportId, resultSet, paramHolder);
			}
			else{
				// no main query: only app firewall and ECM reports build a data set without one
				if(!ViewpointUtil.isAppFwReport(reportId) && !ViewpointUtil.isECMReport(reportId))
					SGMSUtil.debugOut("AbstractDataSetFactory:createDataSet(" + reportId + ") - Empty list returned,may be due to wrong report id. " + " \n", 3);
				else
					ret = buildDataSet(reportId, paramHolder);
			}
		}
		catch(Exception e){
			// Cleanup in finally still runs before the wrapped exception reaches the caller.
			throw new Exception(e);
		}
		finally{
            // Cleanup errors are only printed so they cannot replace the result or the original
            // exception.
            try{
        	    if(database != null){
        	    	database.closeStatementAndRS(resultSet);
        	        database.close();
        	    }
            }
            catch(Exception e){
            	e.printStackTrace();
            }
		}
		
		IDataSet[] datasets = {ret};
		SGMSUtil.debugOut("AbstractDataSetFactory:createDataSet(" + reportId + ") - ret: " + ret + "\n", 2);
		List nextLevel_DataSets = new ArrayList();
		SGMSUtil.debugOut("AbstractDataSetFactory:createDataSet(" + reportId + ") - queries size: " + queries.size() + "\n", 2);
		// Each remaining query builds one deeper level across every data set of the current level.
		// buildSubDataSet must return at least getRecordSize() subsets, assigned by record index:
		// 3 records need 3 subsets, and all 3 feed the next query.
		while(queries.size() != 0){
			String subQuery = (String)queries.remove(0);
			SGMSUtil.debugOut("AbstractDataSet::createDataSet - subQuery: " + subQuery + "\n", 3);
			for(int i = 0; i < datasets.length; i++){
				
				IDataSet[] subSets = this.buildSubDataSet(reportId, datasets[i], subQuery);
				for(int k = 0; k < datasets[i].getRecordSize(); k++){
					datasets[i].setSubSet(subSets[k], k);
				}
				nextLevel_DataSets.addAll(Arrays.asList(subSets));
				
			}
			
			datasets = (IDataSet[]) nextLevel_DataSets.toArray(new IDataSet[0]);
			nextLevel_DataSets.clear();
			
		}
		
		return ret;
	}

    /**
     * optmize query for oracle database
     * 
     * @param query
     * @param queryLimit
     * @return
     */
    protected String optimizeQueryForOracle(String query, int queryLimit) {
        if (query == null || query.equals("")) {
            return query;
        }

        if (queryLimit <= 0) {
            return query;
        }

        StringBuffer sb = new StringBuffer();
        // ROWNUM filters after the inner ORDER BY, so the top N rows survive, e.g. "SELECT * FROM
        // (SELECT ...) WHERE ROWNUM <= 25".
        sb.append("SELECT * FROM ").append("(").append(query).append(")");
        sb.append(" WHERE ROWNUM <= ").append(queryLimit);

        SGMSUtil.debugOut("DEBUG: OPTIMIZED QUERY FOR ORACLE \n" + sb.toString(), 2);
        return sb.toString();
    }
    
	 /**
     * Factory method to make concrete facade from this template class
     * 
     * @param reportId report id
     * @param paramMap map containing just the original request parameters
     * @param paramHolder map to be filled with column definitions and query
     * @return List can be empty, never null (never return null list)
     */
	protected abstract List<String> buildQueries(int reportId, Map<String, String> paramMap, IDataSetMetaInfo paramHolder);
	
    /**
     * Factory method to make concrete facade from this template class
     * 
     * @param reportId report id
     * @param resultSet result set
     * @param paramHolder map already filled with column definitions, etc... from previous step 
     * @return MUST return non-null value
     * @throws Exception
     */
	protected abstract IDataSet buildDataSet(int reportId, ResultSet resultSet, IDataSetMetaInfo paramHolder) throws Exception;
	
    /**
     * Factory method to make concrete facade from this template class
     * @param reportId report id
     * @param paramHolder map already filled with column definitions, etc... from previous step 
     * @return MUST return non-null value 
     * @throws Exception
     */
	protected abstract IDataSet buildDataSet(int reportId, IDataSetMetaInfo paramHolder) throws Exception;
	
    /**
     * Factory method to make concrete facade from this template class
     * @param reportId report id
     * @param mainDataSet the data set to be added with sub data set
     * @param query the query to get the sub data set
     * @return IDataSet[] MUST return non-null value
     * @throws Exception
     */
	protected abstract IDataSet[] buildSubDataSet(int reportId, IDataSet mainDataSet, String query) throws Exception;
	
}
