package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers of the report builder.
 */
public class ReportUtils
{
    /** installDir of the config file, without a trailing separator. */
    public static String getInstallDir()
    {
        return ViewpointUtil.getInstallDir();
    }

    /** A stem for file names that no other call returns. */
    public static String getUniqueString()
    {
        return "rpt" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The current local time, "MM/dd/yyyy HH:mm:ss". */
    public static String getCurrentDateTime()
    {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
    }

    /** The items joined by the separator, e.g. [10, 30] and "," give "10,30". */
    public static String convertListToString(List<Integer> list, String separator)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list != null && i < list.size(); i++)
        {
            if (i > 0) sb.append(separator);
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
