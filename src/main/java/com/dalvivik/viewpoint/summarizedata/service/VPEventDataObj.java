/*
 * Holds one table in memory: a fixed column list given at construction and rows appended as String
 * arrays whose positions match it. Callers find a column's position with getColumnIndex and read
 * that cell from each row. Adding, counting and clearing lock on the object.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.util.SGMSUtil;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * One cached event table of a firewall and date: named columns and rows of String cells in that
 * column order.
 */
public class VPEventDataObj
{
    private String[] m_astrColumns = null;
    private String m_strTableName = "";
    private LinkedList m_lstRows = new LinkedList();

    public VPEventDataObj(String[] astrColumns, String strTableName)
    {
        m_astrColumns = astrColumns;
        m_strTableName = strTableName;
    }

    public String[] getColumns()
    {
        return m_astrColumns;
    }

    /** Index of the named column, or -1. */
    public int getColumnIndex(String strColumn)
    {
        // The match ignores case and the first match wins, e.g. "SRC" finds a column named "src".
        for(int i = 0; i < m_astrColumns.length; i++)
        {
            if(m_astrColumns[i].equalsIgnoreCase(strColumn))
                return i;
        }
        return -1;
    }

    /** Appends one row; its cells must follow the column order. */
    public synchronized void addRow(String[] astrRow)
    {
        // Row length is not checked, so a row shorter than the column list fails when a later
        // column index is read from it.
        m_lstRows.add(astrRow);
    }

    public synchronized int getSize()
    {
        return m_lstRows.size();
    }

    /** Iterates the rows (String[]) in the order they were added. */
    public Iterator getDataIterator()
    {
        // Returns an iterator over the live list, so adding a row while iterating makes the
        // iterator throw ConcurrentModificationException.
        return m_lstRows.iterator();
    }

    public synchronized void clear()
    {
        m_lstRows.clear();
    }

    public synchronized void clearAll()
    {
        m_lstRows.clear();
    }

    public void printAll()
    {
        for(Iterator it = m_lstRows.iterator(); it.hasNext();)
        {
            // Each row prints on one line with its cells joined by " | ", prefixed by the table
            // name.
            SGMSUtil.debugOut(m_strTableName + ": " + String.join(" | ", (String[])it.next()));
        }
    }
}
