/*
 * Holds one detail row of file activity: timestamp, appliance, agent, folder, file name, size and
 * operation, each in a CDPBaseObject slot indexed by the FIELDS ordinal. Setters use the same
 * slotOf check then set-or-add pattern as the other CDP models. Two of them transform their input
 * first: the timestamp is stored as formatted text, and the folder has its backslashes doubled.
 */
package com.dalvivik.viewpoint.cdp.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CDPDailyDetails extends CDPBaseObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constant order fixes the slot indexes, and the default constructor reserves seven.
	 */
	private enum FIELDS {
    	TIMESTAMP, APPL_NAME, AGENT_NAME, FOLDER, FILE_NAME, FILE_SIZE, OPERATION
    }
	
	public CDPDailyDetails() {
        this(FIELDS.values().length);
    }

    public CDPDailyDetails(int elementCount){
        super(elementCount);
    }
    
    /**
     * Returns the formatted text stored by setTimeStamp, not the Date that was passed in.
     */
    public String getTimeStamp(){
    	return (String)get(FIELDS.TIMESTAMP.ordinal());
    }
    
    /**
     * A null timestamp is stored as an empty string. Otherwise the time is formatted in the JVM's
     * default time zone, so 9:05:07 pm local time is stored with the time part 21:05:07.
     */
    public void setTimeStamp(Date timeStamp){
    	String dateVal = "";
		if (timeStamp != null) {
			// A new formatter is created on each call, so no formatter state is shared between
			// threads.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateVal = dateFormat.format(timeStamp.getTime());
		}
		
    	int elementIndex = slotOf(FIELDS.TIMESTAMP.ordinal());
        if(elementIndex != -1){
            set(elementIndex, dateVal);
        }else{
            add(FIELDS.TIMESTAMP.ordinal(), dateVal);
        }
    }
    
    
    public String getApplianceName(){
    	return (String)get(FIELDS.APPL_NAME.ordinal());
    }
    
    public void setApplianceName(String applName){
    	
    	int elementIndex = slotOf(FIELDS.APPL_NAME.ordinal());
        if(elementIndex != -1){
            set(elementIndex, applName);
        }else{
            add(FIELDS.APPL_NAME.ordinal(), applName);
        }
    }
    
    public String getAgentName(){
    	return (String)get(FIELDS.AGENT_NAME.ordinal());
    }
    
    public void setAgentName(String agentName){
    	
    	int elementIndex = slotOf(FIELDS.AGENT_NAME.ordinal());
        if(elementIndex != -1){
            set(elementIndex, agentName);
        }else{
            add(FIELDS.AGENT_NAME.ordinal(), agentName);
        }
    }
    
    public String getFolder(){
    	return (String)get(FIELDS.FOLDER.ordinal());
    }
    
    /**
     * folder must not be null, because contains would throw before anything is stored. Each
     * backslash becomes two, so C:\data\logs is stored as C:\\data\\logs, and getFolder returns
     * the doubled form.
     */
    public void setFolder(String folder){
    	
    	if (folder.contains("\\"))
    	{
    		folder = folder.replace("\\", "\\\\");
    	}
    	
    	int elementIndex = slotOf(FIELDS.FOLDER.ordinal());
        if(elementIndex != -1){
            set(elementIndex, folder);
        }else{
            add(FIELDS.FOLDER.ordinal(), folder);
        }
    }
    
    public String getFileName(){
    	return (String)get(FIELDS.FILE_NAME.ordinal());
    }
    
    public void setFileName(String fileName){
    	
    	int elementIndex = slotOf(FIELDS.FILE_NAME.ordinal());
        if(elementIndex != -1){
            set(elementIndex, fileName);
        }else{
            add(FIELDS.FILE_NAME.ordinal(), fileName);
        }
    }
    
    /**
     * The cast Long is unboxed, so a null slot throws NullPointerException.
     */
    public long getFileSize(){
    	return (Long)get(FIELDS.FILE_SIZE.ordinal());
    }
    
    public void setFileSize(long fileSize){
    	int elementIndex = slotOf(FIELDS.FILE_SIZE.ordinal());
        if(elementIndex != -1){
            set(elementIndex, fileSize);
        }else{
            add(FIELDS.FILE_SIZE.ordinal(), fileSize);
        }
    }
    
    public String getOperation(){
    	return (String)get(FIELDS.OPERATION.ordinal());
    }
    
    public void setOperation(String operation){
    	
    	int elementIndex = slotOf(FIELDS.OPERATION.ordinal());
        if(elementIndex != -1){
            set(elementIndex, operation);
        }else{
            add(FIELDS.OPERATION.ordinal(), operation);
        }
    }

    
}
