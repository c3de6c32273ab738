/*
 * Registers three login reports that use one counter. Each report rescans the user events and
 * keeps the rows whose message text classifies as its own kind, then counts events per user with
 * bytes always 0.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Logins per user (the source address when the event names no user) into VP_LOGIN_SUMMARY:
 * Authentication_Failed_Logins (310) for messages telling of a failure or denial,
 * Authentication_Admin_Logins (300) for administrator logins, Authentication_User_Logins (290)
 * for the others.
 */
public class SummarizeLogin extends SummarizeParent
{
    public SummarizeLogin(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Logins";
        final VPEventDataObj objUser = objParent.getUserEventsObject();
        // The report at index i counts rows of kind i, so the order of these arrays must match
        // getLoginKind's numbering: 290 user, 300 admin, 310 failed.
        final int[] anReports = {290, 300, 310};
        final String[] astrNames = {"User Logins", "Admin Logins", "Failed Logins"};
        for(int i = 0; i < anReports.length; i++)
        {
            // The loop index is copied into a final local so that each lambda captures its own
            // kind.
            final int nKind = i;
            final String strRepID = getReportID(objUser, anReports[i]);
            addReport("login_" + anReports[i], strRepID, astrNames[i], vpm -> writeSummary(vpm, strRepID, countLogins(objUser, nKind), "VP_LOGIN_SUMMARY"));
        }
    }

    /** 0 user login, 1 admin login, 2 failed login. */
    static int getLoginKind(String strMessage)
    {
        String strText = strMessage == null ? "" : strMessage.toLowerCase();
        // The comparison ignores case, and failure words are checked first: "Admin login failed"
        // gives 2, not 1. A null message gives 0.
        if(strText.contains("fail") || strText.contains("denied"))
            return 2;
        return strText.contains("admin") ? 1 : 0;
    }

    private HashMap countLogins(VPEventDataObj objUser, int nKind)
    {
        HashMap hmLogins = new HashMap();
        VPAuxDataObj objAux = getAuxData();
        int nMsg = objUser.getColumnIndex("message_id"), nName = objUser.getColumnIndex("user_name"), nSrc = objUser.getColumnIndex("src_host_id");
        for(Iterator it = objUser.getDataIterator(); it.hasNext();)
        {
            String[] astrRow = (String[])it.next();
            if(getLoginKind(objAux.getTextForMsgID(toLong(astrRow[nMsg]))) != nKind)
                continue;
            // An empty user name falls back to the source host's name from the reverse map.
            // Unknown hosts all map to "", so their logins share one row.
            String strUser = astrRow[nName].length() > 0 ? astrRow[nName] : lookup(objAux.getSrcHostsReverseMap(), astrRow[nSrc]);
            add(hmLogins, strUser, 1, 0);
        }
        return hmLogins;
    }
}
