/*
 * Builds report records from a JDBC result set for services data and places a colour code before
 * each row. The keys are the label "ServicesColorcode" followed by the result-set column labels.
 * Each row's values are converted by reflection, using method names listed in the metadata entry
 * COLUMN_DATATYPES. An optional 1-based REMOVE_COLUMN metadata value drops one position from the
 * keys and from every record. When bRelease is true, the result set is closed after construction.
 */
package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.reports.ReportBean;
import com.dalvivik.viewpoint.bean.reports.ServicesReportBean;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ServicesDataSet extends AbstractDataSet
{
    public ServicesDataSet(String dataSetID, 
        IDataSet parentDataSet, 
        ResultSet data, 
        IDataSetMetaInfo metaInfo,
        boolean bRelease) throws Exception
    {
        super(dataSetID, parentDataSet, data, metaInfo);
        
        // Column labels come from the result set's metadata, so this runs before the optional
        // close.
        setColumnInfo(data);
        if (bRelease == true)
        {
            try
            {
                data.close();
            }
            catch (SQLException sqle)
            {
                SGMSUtil.debugOut("DBDataSource: cannot release the result set", 3);
                sqle.printStackTrace();
            }
        }
    }

    private void setColumnInfo(ResultSet rs) throws Exception
    {
        // A missing, non-String or non-numeric REMOVE_COLUMN is caught and leaves -1, which means
        // no removal.
        int toremove = -1;
        try
        {
            toremove = Integer.parseInt((String)metaInfo.getMetaInfo("REMOVE_COLUMN"));
        }
        catch(Exception e)
        {
            // no column to remove
        }

        ResultSetMetaData rsmd = rs.getMetaData();
        int columncount = rsmd.getColumnCount();
        this.keys.add("ServicesColorcode");

        for (int i = 1; i <= columncount; i++)
        {
            this.keys.add(rsmd.getColumnLabel(i));
        }

        // The removed index is REMOVE_COLUMN minus 1 and counts the colour-code key. If the keys
        // begin with "ServicesColorcode" at index 0, a value of 2 drops index 1, which is the
        // first result-set label.
        if (toremove != -1)
            this.keys.remove(toremove-1);        
    }

    protected void buildData(String dataSetID, Object data, IDataSetMetaInfo metaInfo) throws Exception
    {
        int toremove = -1;
        ServicesReportBean bean = new ServicesReportBean();
        LinkedList colorlist = new LinkedList();

        try
        {
            toremove = Integer.parseInt((String)metaInfo.getMetaInfo("REMOVE_COLUMN"));
        }
        catch(Exception e)
        {
            // no column to remove
        }

        ResultSet rs = (ResultSet)data;
        while (rs.next() == true)
        {
            // The service name comes from column 1, and the list of codes already given to earlier
            // rows is passed in with it.
            String colorcode = ReportBean.getColorForService(bean.getServiceName(rs.getString(1)), colorlist);
        
            colorlist.add(colorcode);
            // COLUMN_DATATYPES is read again for each row and must hold one method name per
            // result-set column.
            records.add(buildRecord(rs, (List)metaInfo.getMetaInfo("COLUMN_DATATYPES"), toremove, colorcode));
        }        
    }
    
    protected List<Object> buildRecord(ResultSet rs, List dataType, int toremove, String colorcode) throws Exception
    {
        // The list is sized for one colour code plus one value per data type; for example, 3 types
        // give 4 entries before any removal.
        List<Object> record = new ArrayList(dataType.size()+1);
        
        // The converter class is looked up by name, so renaming or moving it breaks this lookup at
        // run time.
        Class converterClass = Class.forName("com.dalvivik.viewpoint.reportbuilder.JDBCToJavaTypeConverter");     
        // the color code goes in the first column
        record.add(0,colorcode);
        for (int i = 1; i <= dataType.size(); i++)
        {
            Integer index = new Integer(i);
            Class[] types = new Class[]{ResultSet.class,int.class};
            Object[] args = new Object[]{rs, index};
            // Each data-type name must match a public method taking (ResultSet, int). It is
            // invoked with a null target, so it must be static. The column index i goes to the
            // method and the result is stored at position i, after the colour code.
            Method met = converterClass.getMethod((String)dataType.get(i-1), types);
            record.add(i,met.invoke(null, args));
        }        
    
        // The same REMOVE_COLUMN position is removed here as from the keys, so each record stays
        // aligned with its keys.
        if (toremove != -1)
            record.remove(toremove-1);

        SGMSUtil.debugOut("ServicesDataSet:buildRecord() - record: " + record, 3);
        return record;
    }
}
