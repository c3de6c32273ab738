package com.dalvivik.viewpoint.summarizedata.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * This is a singleton class that stores information about the current summarizer.
 */
public class ThisSummarizer {

    /**
     * Order must match the index constants below. getColumnCount is this array's length, so adding
     * a name also grows the value array.
     */
    private static final String COLUMN_NAMES[] = {   "summarizerID",
                                            "ipAddress",
                                            "name",
                                            "regTime",
                                            "syncTime",
                                            "timeZoneID",
                                            "lastSummaryUTC",
                                            "nextSummaryUTC",
                                            "lastSummaryNowUTC",
                                            "summarization_status" };

    /**
     * Each constant indexes both COLUMN_NAMES and the value array, so keep it in step with the
     * name order.
     */
    public static final int SUMMARIZERID            = 0;
    public static final int IPADDRESS               = 1;
    public static final int NAME                    = 2;
    public static final int REGTIME                 = 3;
    public static final int SYNCTIME                = 4;
    public static final int TIMEZONEID              = 5;
    public static final int LASTSUMMARYUTC          = 6;
    public static final int NEXTSUMMARYUTC          = 7;
    public static final int LASTSUMMARYNOWUTC       = 8;
    public static final int SUMMARIZATION_STATUS    = 9;

    private static Object m_objLockTS = new Object();
    private static ThisSummarizer m_summarizerInfo = null;
    private static String [] m_arrColumnValues = null;

    /** Constructor is private so only one instance is available */
    private ThisSummarizer(){
        // Must run first, because the setters below write into the array it allocates.
        init();
        // set the ip
        try{
            // If the local host can't be resolved, the exception is dropped and the IP keeps its
            // init value.
            setIPInString(InetAddress.getLocalHost().getHostAddress());
        }catch(UnknownHostException uh){}
        // -1 marks the ID as not yet assigned. getSummarizerID also returns -1 for an unparsable
        // value.
        setSummarizerID(-1);
        // set the time zone of the system from default
        setColumnValue(TIMEZONEID, Calendar.getInstance().getTimeZone().getID());
    }

    /** Init for this class */
    private void init(){
        // Every slot starts non-null, so a valid index never reads back null.
        m_arrColumnValues = new String[getColumnCount()];
        for(int i=0;i<m_arrColumnValues.length;i++){
            m_arrColumnValues[i] = "";
        }
    }

    /** Returns the single instance of ThisSummarizer */
    public static ThisSummarizer getInstance(){
        // Creation happens under the lock, so concurrent first calls still build only one
        // instance.
        synchronized(m_objLockTS){
            if(m_summarizerInfo == null){
                m_summarizerInfo = new ThisSummarizer();
            }
        }
        return m_summarizerInfo;
    }

    /** Returns the name of the specified column */
    public static String getColumnName(int columnIndex){
        String strColumnName = null;
        // An out-of-range index yields null rather than an exception.
        if( (columnIndex > -1) && (columnIndex < getColumnCount())){
            strColumnName = COLUMN_NAMES[columnIndex];
        }
        return strColumnName;
    }

    /** Returns the value of the specified column */
    public String getColumnValue(int columnIndex){
        String strColumnValue = null;
        if( (columnIndex > -1) && (columnIndex < getColumnCount()) && m_arrColumnValues != null){
            strColumnValue = m_arrColumnValues[columnIndex];
        }
        return strColumnValue;
    }

    /** Sets the value of the specified column */
    public void setColumnValue(int columnIndex, String strColumnValue) throws IllegalArgumentException{
        // Unlike the getter, bad indexes and null values are rejected with an exception.
        if( (columnIndex < 0) || (columnIndex >= getColumnCount())){
            throw new IllegalArgumentException("Invalid column index specified");
        }
        if(strColumnValue == null){
            throw new IllegalArgumentException("Null value specified for the column value");
        }
        if(strColumnValue instanceof String == false){
            throw new IllegalArgumentException("Column value has to be of String datatype");
        }
        m_arrColumnValues[columnIndex] = strColumnValue;
    }

    /** Returns the total number of columns */
    public static int getColumnCount(){
        return COLUMN_NAMES.length;
    }

    /** Returns the ID of the summarizer */
    public int getSummarizerID(){
        int nID = -1;
        try{
            // A null or non-numeric value makes parseInt throw, and the method returns -1.
            nID = Integer.parseInt(getColumnValue(SUMMARIZERID));
        }catch(NumberFormatException nfe){
            nID = -1;
        }
        return nID;
    }

    /** Sets the summarizer ID */
    public void setSummarizerID(int nID){
        setColumnValue(SUMMARIZERID, String.valueOf(nID));
    }

    /** Returns the IP address of the summarizer */
    public String getIPInString(){
        return getColumnValue(IPADDRESS);
    }

    /** Sets the IP address as a string */
    protected void setIPInString(String strIP){
        setColumnValue(IPADDRESS, strIP);
    }

    /** Returns string represenation of this object */
    public String toString(){
        StringBuffer sbuff = new StringBuffer("");
        sbuff.append("ThisSummarizer object:\n");
        for(int nColNdx=0; nColNdx<getColumnCount(); nColNdx++){
            // getColumnName can't return null here, because the loop stays below getColumnCount.
            sbuff.append("   " + getColumnName(nColNdx).toUpperCase() + ": " + getColumnValue(nColNdx) + "\n" );
        }
        // done. return the string buff within a string
        return sbuff.toString();
    }

}
