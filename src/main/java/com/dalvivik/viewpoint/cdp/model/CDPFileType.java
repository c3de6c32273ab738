/*
 * Holds one extension's total size, file count and optional description in the base object's
 * positional slots, each at its FIELDS ordinal. Each setter asks slotOf for the field's index and
 * replaces the value there, or adds it at the ordinal when slotOf returns -1. Getters read by
 * ordinal and cast to the field's type.
 */
package com.dalvivik.viewpoint.cdp.model;

/**
 * Per-extension totals for the file type report.
 */
public class CDPFileType extends CDPBaseObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * getTopFileTypes fills EXTENSION, FILE_SIZE and FILE_COUNT in that order. EXT_DESC is not set
	 * there.
	 */
	private enum FIELDS {
    	EXTENSION, FILE_SIZE, FILE_COUNT, EXT_DESC
    }
	
	public CDPFileType() {
        // FIELDS has four constants, so this sizes the object for four slots.
        this(FIELDS.values().length);
    }

    public CDPFileType(int elementCount){
        super(elementCount);
    }
    
    public String getExtension(){
    	return (String)get(FIELDS.EXTENSION.ordinal());
    }
    
    public void setExtension(String extensionName){
    	
    	int elementIndex = slotOf(FIELDS.EXTENSION.ordinal());
        if(elementIndex != -1){
            set(elementIndex, extensionName);
        }else{
            add(FIELDS.EXTENSION.ordinal(), extensionName);
        }
    }
    
    public String getExtDescription(){
    	return (String)get(FIELDS.EXT_DESC.ordinal());
    }
    
    public void setExtDescription(String desc){
    	
    	int elementIndex = slotOf(FIELDS.EXT_DESC.ordinal());
        if(elementIndex != -1){
            set(elementIndex, desc);
        }else{
            add(FIELDS.EXT_DESC.ordinal(), desc);
        }
    }
    
    /**
     * The slot value is cast to Long and unboxed, so a null or non-Long value throws.
     */
    public long getFileSize(){
    	return (Long)get(FIELDS.FILE_SIZE.ordinal());
    }
    
    /**
     * The long is boxed to Long when stored, which the Long cast in getFileSize relies on.
     */
    public void setFileSize(long sizeVal){
    	int elementIndex = slotOf(FIELDS.FILE_SIZE.ordinal());
        if(elementIndex != -1){
            set(elementIndex, sizeVal);
        }else{
            add(FIELDS.FILE_SIZE.ordinal(), sizeVal);
        }
    }
    
    /**
     * Like getFileSize, this unboxes a Long, so a null slot throws NullPointerException.
     */
    public long getFileCount(){
    	return (Long)get(FIELDS.FILE_COUNT.ordinal());
    }
    
    public void setFileCount(long countVal){
    	int elementIndex = slotOf(FIELDS.FILE_COUNT.ordinal());
        if(elementIndex != -1){
            set(elementIndex, countVal);
        }else{
            add(FIELDS.FILE_COUNT.ordinal(), countVal);
        }
    }
}
