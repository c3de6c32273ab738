package com.dalvivik.viewpoint.scheduledreport.service;

import java.util.LinkedList;

/**
 * Wraps a raw LinkedList. getList hands out the live list, so changes made through it are seen by
 * get, addToList and toString.
 */
public class ExtDataObj
{ 
	private LinkedList m_lstDataHolder;
	
	public ExtDataObj() { m_lstDataHolder=new LinkedList(); }

	public LinkedList getList()
	{
		return m_lstDataHolder;
	}/*getList*/
	
	/**get an object from the list at the specified index 
	 * @throws IndexOutOfBoundsException if the specified index is greater than the size of the list.*
	 * */
	public Object get(int index) throws IndexOutOfBoundsException
	{
		Object objVal=null;
		int iSize=m_lstDataHolder.size();
		// Only an index past the end is rejected here. A negative index reaches LinkedList.get,
		// which throws its own IndexOutOfBoundsException.
		if((iSize-1)< index)
		{
			throw  new IndexOutOfBoundsException("Specified index ("+index+") is greater than the size of the list ("+iSize+")");
		}/*if*/
	
		objVal=m_lstDataHolder.get(index);
		
		return objVal;	
	}/*get*/
	
	/** adds an object at the specified index to the list, replacing the one already there
	 * 	@return true if this object is successfully added, else, false  
	 * 	@throws IndexOutOfBoundsException if the specified index is greater than the size of the list. */
	
	public boolean addToList(Object obj,int index) throws IndexOutOfBoundsException
	{
		boolean bRet=true;
		int iSize=m_lstDataHolder.size();
		// Unlike get, an index equal to the size is allowed and means append. With 3 items, index
		// 3 appends, index 4 throws and index 1 replaces.
		if(iSize<index)
		{
			throw  new IndexOutOfBoundsException("Specified index ("+index+") is greater than the size of the list ("+iSize+")");
		}/*if*/
		//if index equals the size of the list, append the object to the list.
		if(iSize==index)
		{
			if(appendToList(obj)==-1)
			{
				bRet=false;
			}
		}/*if*/
		else
		{
			//remove the old object at this position.
			m_lstDataHolder.remove(index);
			//add the new object at this position.
			m_lstDataHolder.add(index,obj);
		}/*else*/
		
		return bRet;
	}/*addToList*/
	
	/** Append an object to the list 
	 * @return index at which object was appended to, or -1 if failed 
	 * 
	 * */
	
	public int appendToList(Object obj)
	{
	  int iRet=-1;
	  // LinkedList.add always returns true, so -1 is not returned for this list.
	  if(m_lstDataHolder.add(obj))
	  {
	  	iRet=m_lstDataHolder.size()-1;
	  }/*if*/
		
	  return iRet;
	}/*appendToList*/
	
	public String toString()
	{
		StringBuffer buf=new StringBuffer("");
		for(int i=0;i<m_lstDataHolder.size();i++)
		{
			Object obj=get(i);
			if(obj instanceof Long)
			{
				Long longVal=(Long)obj;
				buf.append("\n\t["+i+"]:"+longVal.longValue());
			}/*if*/
			else
			if(obj instanceof Integer)
			{
				Integer intVal=(Integer)obj;
				buf.append("\n\t["+i+"]:"+intVal.intValue());
			}/*if*/
			else
			{
				buf.append("\n\t["+i+"]:"+obj.toString());
			}/*else*/
		}/*for*/
		return buf.toString();
	}/*toString*/
}/*ExtDataObj*/
