/*
 * Holds one unit's storage status (its name, id, used size and total size) in CDPBaseObject slots
 * indexed by the FIELDS ordinal. Values are written through the same slotOf check then set-or-add
 * pattern as the other CDP models.
 */
package com.dalvivik.viewpoint.cdp.model;

public class CDPStatusSummary extends CDPBaseObject {
	
	private static final long serialVersionUID = 1L;
	
	private enum FIELDS {
    	/**
    	 * UNITID is declared last, so its ordinal is 3 even though the accessors below list it
    	 * second. Reordering these constants moves the slots.
    	 */
    	UNITNAME, USEDSIZE, TOTALSIZE, UNITID
    }
	
	public CDPStatusSummary() {
        this(FIELDS.values().length);
    }

    public CDPStatusSummary(int elementCount){
        super(elementCount);
    }
    
    public String getUnitName(){
    	return (String)get(FIELDS.UNITNAME.ordinal());
    }
    
    public void setUnitName(String name){
    	
    	int elementIndex = slotOf(FIELDS.UNITNAME.ordinal());
        if(elementIndex != -1){
            set(elementIndex, name);
        }else{
            add(FIELDS.UNITNAME.ordinal(), name);
        }
    }
    
    /**
     * Here the unit id is kept and returned as a String, whereas CDPAgent stores its unit id as a
     * long.
     */
    public String getUnitId(){
    	return (String)get(FIELDS.UNITID.ordinal());
    }
    
    public void setUnitId(String id){
    	
    	int elementIndex = slotOf(FIELDS.UNITID.ordinal());
        if(elementIndex != -1){
            set(elementIndex, id);
        }else{
            add(FIELDS.UNITID.ordinal(), id);
        }
    }
    
    /**
     * The Long is unboxed, so a null slot throws NullPointerException.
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
    
    /**
     * The total size, like the used size, is read back by casting to Long.
     */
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
