/*
 * Holds one point of a usage-over-time series: a date with a used size and a total size, kept in
 * CDPBaseObject slots indexed by the FIELDS ordinal. Each setter overwrites the field's slot when
 * slotOf finds one (a result other than -1) and otherwise adds the value at the ordinal. Getters
 * cast the stored value back.
 */
package com.dalvivik.viewpoint.cdp.model;

import java.util.Date;

public class CDPStatusOvertime extends CDPBaseObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constant order fixes the slot indexes, and the default constructor reserves three.
	 */
	private enum FIELDS {
    	DATE, USEDSIZE, TOTALSIZE
    }
	
	public CDPStatusOvertime() {
        this(FIELDS.values().length);
    }

    public CDPStatusOvertime(int elementCount){
        super(elementCount);
    }
    
    public Date getDate(){
    	return (Date)get(FIELDS.DATE.ordinal());
    }
    
    public void setDate(Date dateVal){
    	
    	int elementIndex = slotOf(FIELDS.DATE.ordinal());
        if(elementIndex != -1){
            set(elementIndex, dateVal);
        }else{
            add(FIELDS.DATE.ordinal(), dateVal);
        }
    }
    
    /**
     * The Long is unboxed, so a slot holding null throws NullPointerException.
     */
    public long getUsedSize(){
    	return (Long)get(FIELDS.USEDSIZE.ordinal());
    }
    
    public void setUsedSize(long usedSizeVal){
    	int elementIndex = slotOf(FIELDS.USEDSIZE.ordinal());
        if(elementIndex != -1){
            set(elementIndex, usedSizeVal);
        }else{
            add(FIELDS.USEDSIZE.ordinal(), usedSizeVal);
        }
    }
    
    public long getTotalSize(){
    	return (Long)get(FIELDS.TOTALSIZE.ordinal());
    }
    
    public void setTotalSize(long totalSizeVal){
    	int elementIndex = slotOf(FIELDS.TOTALSIZE.ordinal());
        if(elementIndex != -1){
            set(elementIndex, totalSizeVal);
        }else{
            add(FIELDS.TOTALSIZE.ordinal(), totalSizeVal);
        }
    }
}
