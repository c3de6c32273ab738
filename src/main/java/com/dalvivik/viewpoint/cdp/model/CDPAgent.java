/*
 * Holds one agent's row from the top-agents queries: name, summed backup size and count, policy,
 * unit id and a last-activity time. Each value sits in a CDPBaseObject slot chosen by the FIELDS
 * ordinal. Every setter asks slotOf for that field's slot and overwrites it with set when the
 * result is not -1, otherwise it adds the value at the ordinal. Getters read the ordinal and cast
 * the value.
 */
package com.dalvivik.viewpoint.cdp.model;

import java.util.Date;

public class CDPAgent extends CDPBaseObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The ordinals are the slot indexes, so reordering or inserting a constant moves the slot each
	 * accessor uses. The default constructor sizes the object to this count, six.
	 */
	private enum FIELDS {
    	NAME, BACKUP_FILESIZE, BACKUP_FILECOUNT, POLICY_NAME, UNITID, LAST_ACTIVITY_TS
    }
	
	public CDPAgent() {
        this(FIELDS.values().length);
    }

    public CDPAgent(int elementCount){
        super(elementCount);
    }
    
    public String getPolicyName(){
    	return (String)get(FIELDS.POLICY_NAME.ordinal());
    }
    
    public void setPolicyName(String policyName){
    	int elementIndex = slotOf(FIELDS.POLICY_NAME.ordinal());
        if(elementIndex != -1){
            set(elementIndex, policyName);
        }else{
            add(FIELDS.POLICY_NAME.ordinal(), policyName);
        }
    }
    
    public String getName(){
    	return (String)get(FIELDS.NAME.ordinal());
    }
    
    public void setName(String name){
    	int elementIndex = slotOf(FIELDS.NAME.ordinal());
        if(elementIndex != -1){
            set(elementIndex, name);
        }else{
            add(FIELDS.NAME.ordinal(), name);
        }
    }

    /**
     * getTopAgents never calls setLastActivityTS, so agents built there get this value only if a
     * caller sets it.
     */
    public Date getLastActivityTS(){
    	return (Date)get(FIELDS.LAST_ACTIVITY_TS.ordinal());
    }
    
    public void setLastActivityTS(Date lastActivityTS){
    	int elementIndex = slotOf(FIELDS.LAST_ACTIVITY_TS.ordinal());
        if(elementIndex != -1){
            set(elementIndex, lastActivityTS);
        }else{
            add(FIELDS.LAST_ACTIVITY_TS.ordinal(), lastActivityTS);
        }
    }

    /**
     * The stored value is cast to Long and unboxed, so a null slot throws NullPointerException
     * here.
     */
    public long getBackupFileSize(){
    	return (Long)get(FIELDS.BACKUP_FILESIZE.ordinal());
    }
    
    public void setBackupFileSize(long backupFileSize){
    	int elementIndex = slotOf(FIELDS.BACKUP_FILESIZE.ordinal());
        if(elementIndex != -1){
            set(elementIndex, backupFileSize);
        }else{
            add(FIELDS.BACKUP_FILESIZE.ordinal(), backupFileSize);
        }
    }
    
    public long getBackupFileCount(){
    	return (Long)get(FIELDS.BACKUP_FILECOUNT.ordinal());
    }
    
    public void setBackupFileCount(long backupFileCount){
    	int elementIndex = slotOf(FIELDS.BACKUP_FILECOUNT.ordinal());
        if(elementIndex != -1){
            set(elementIndex, backupFileCount);
        }else{
            add(FIELDS.BACKUP_FILECOUNT.ordinal(), backupFileCount);
        }
    }
    
    /**
     * This unit id is a long, filled from the agent id column by getTopAgents.
     */
    public long getUnitId(){
    	return (Long)get(FIELDS.UNITID.ordinal());
    }
    
    public void setUnitId(long unitId){
    	int elementIndex = slotOf(FIELDS.UNITID.ordinal());
        if(elementIndex != -1){
            set(elementIndex, unitId);
        }else{
            add(FIELDS.UNITID.ordinal(), unitId);
        }
    }
}
