package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This is a class that represents one auxiliary data object for summarizer use. Since it is common for several messages in the log files to have
 * typical text, its inefficient and redundant to store the typical text with
 * every short message in the log file. Hence every detail message is stored in
 * the summary log database is a number and this number can be translated into a
 * message with the information in this object.
 * 
 *  (use this to stuff mirror images of src ip, message, host etc tables that will
 *  enable us to update the summarized table log sessions with the latest ids of sender, msg etc (mapped thru
 *  the forward map and use the reverse map to populate the custom reports).
 *  If need be we could have 3 objects with the following names and concentrate on clearing the senderids only when
 *  the log is moved)
 */
public class VPAuxDataObj {
    /**
     * Match types for doesMatch. Any other value falls back to exact comparison.
     */
    public static final int MATCH_WHOLE_WORD = 1;

    public static final int MATCH_IGNORE_WHOLE_WORD = 2;

    public static final int MATCH_IGNORE_BEGINNING = 3;

    private String m_strObjName = "Unnamed";

    /**
     * Messages, source hosts and protocols pre-increment their counter, so their first ID is 1.
     * User names and destination hosts post-increment, so theirs is 0.
     */
    private long m_lMessageID = 0;

    /**
     * This map is a forward map starting with a unique ID for the message and
     * ending with the message
     */
    private HashMap m_hmMessages = null;

    /**
     * Message text to Long ID. m_hmMessages holds the same pairs the other way round, and the two
     * must be updated together.
     */
    private HashMap m_hmMessagesReverse = null;

    private long m_lSrcIpsID = 0;

    /**
     * Keys are IDs as strings from String.valueOf, and values are the IP.
     */
    private HashMap m_hmSrcIpsReverse = null;

    private long m_lSrcHostsID = 0;

    /**
     * Host name to Long ID. The reverse map is keyed by the ID as a string.
     */
    private HashMap m_hmSrcHosts = null; // this one follows one to one mapping with hostnames

    private HashMap m_hmSrcHostsReverse = null;

    private long m_lDstHostsID = 0;

    private HashMap m_hmDstHostsReverse = null;

    private long m_lProtocolsID = 0;

    /**
     * Normalized protocol string to Long ID, for example "tcp/other" to 1.
     */
    private HashMap m_hmProtocols = null;

    private HashMap m_hmProtocolsReverse = null;

    private long m_lUserNamesID = 0;

    private HashMap m_hmUserNamesReverse = null;

    /**
     * Only getIDForProtocols takes this lock. insertProtocolTable doesn't.
     */
    private Object m_objLockGIDFP = new Object();

    /**
     * Only getTextForMsgID takes this lock. insertMessageTable doesn't.
     */
    private Object m_objLockGTFMID = new Object();

    private static final String PROTO_OTHER = "other";

    /** Creates an auxiliary data object with the specified name */
    public VPAuxDataObj(String strObjName) {
        // A null or blank name keeps "Unnamed". Otherwise the name is stored trimmed.
        if ((strObjName != null) && (strObjName.trim().length() > 0)) {
            m_strObjName = strObjName.trim();
        }
        SGMSUtil.debugOut("VPAuxDataObj[" + m_strObjName + "].Const(): Object is initialized");
    }

    /**
     * Inserts the message into the FORWARD map of messages. If a typical text that is
     * inserted is already existing in the map, it won't re-insert the entry. If
     * it isn't existing, the typical text gets inserted with a unique integer
     * ID.
     * 
     */
    public long insertMessageTable(long lMessageNumber, String strMsg) {
        long lMsgID = -1;

        // if the map hasn't been initialized yet, initialize it
        if (m_hmMessages == null) {
            m_hmMessages = new HashMap();
        }

        // get the reverse map - to check first for typical text with id
        if (m_hmMessagesReverse == null) {
            m_hmMessagesReverse = new HashMap();
        }

        // if the text is already contained in the reverse map, just return the ID
        if (m_hmMessagesReverse.containsKey(strMsg)) {
            // Repeated text returns its existing ID and leaves the counter unchanged.
            Long objMsgID = (Long) m_hmMessagesReverse.get(strMsg);
            if (objMsgID != null) {
                lMsgID = objMsgID.longValue();
            }
        }
        // otherwise if the text is new, stuff it into the forward map
        else {
            // generate a key
            m_lMessageID++;

            // store for reverse lookup
            lMsgID = m_lMessageID;

            // After construction or clear() the first message gets ID 1.
            Long objID = new Long(m_lMessageID);

            // add a new hash map for the map being populated here
            m_hmMessages.put(objID, strMsg);

            // also add it to the reverse map
            m_hmMessagesReverse.put(strMsg, objID);
        }

        // return the typical text ID
        return lMsgID;
    }

    /** Returns the hash map that contains the typical text Ids and typical text forward map*/
    public HashMap getMessagesMap() {
        return m_hmMessages;
    }

    /** Returns the text message for the specified typical test ID */
    public String getTextForMsgID(long lID) {
        String strTxt = null;
        synchronized (m_objLockGTFMID) {
            strTxt = null;
            Long objID = new Long(lID);
            // An unknown ID, or no map yet, gives null.
            if ((m_hmMessages != null) && m_hmMessages.containsKey(objID)) {
                strTxt = (String) m_hmMessages.get(objID);
            }
        }
        return strTxt;
    }

    /**
     * Looks up the ID of the source IP address through UtilDAO and records the
     * IP in the reverse map under that ID if it isn't there yet.
     */
    public long insertSrcIpTable(String strIP, String strHostName, String strInterface) {
        // DB ops for Cacheing
        long lSrcIPAddrID = UtilDAO.getInstance().getSourceIPAddressID(strIP, strHostName, strInterface);
        // if the reverse data map hasn't been initialized yet, do it
        if (m_hmSrcIpsReverse == null) {
            m_hmSrcIpsReverse = new HashMap();
        }

        String strIPWithHostName = strIP;
        // The first IP recorded for an ID is kept. A later IP with the same ID doesn't replace it.
        if (!m_hmSrcIpsReverse.containsKey(String.valueOf(lSrcIPAddrID))) {
            m_hmSrcIpsReverse.put(String.valueOf(lSrcIPAddrID), strIP);
        }

        return lSrcIPAddrID;
    }

    /**
     * inserting policy ids into apps_fw_policy
     * @param strSerial
     * @param policyId
     * @param strName
     * @param strServiceName
     * @param strType
     * @param strAction
     * @param strObject
     * @return 
     */
    public String insertAppFwPoliciesTable(String strSerial, long policyId, String strName, String strServiceName, String strType, String strAction, String strObject) {

        return UtilDAO.getInstance().insertAppFwPolicyId(strSerial, policyId, strName, strServiceName, strType, strAction, strObject);
    }

    /**
     * translating the appfw IDs into names
     * @param strIDs
     * @param strSerial
     * @return 
     */
    public String translateAppFwPolicies(String strIDs, String strSerial) {
        return UtilDAO.getInstance().translateAppFirewallPolicyIds(strSerial, strIDs);
    }

    /**
     * Inserts the source host name into the forward maps and returns the generated ID.
     * If the host name is already existing, this just returns the found ID.
     */
    public long insertSrcHostTable(String strHostName) {
        // assign an invalid value
        long lHostID = -1;

        // if the forward host map hasn't been initialized yet, initialize that and the corresponding reverse map
        if (m_hmSrcHosts == null) {
            // Both maps are created together, so the reverse map exists whenever the forward map
            // does.
            m_hmSrcHosts = new HashMap();
            m_hmSrcHostsReverse = new HashMap();
        }

        Long objHostID = null;

        String strKey = strHostName;
        // if the forward host map has a key already, just toss the incoming value and return the found ID
        if (m_hmSrcHosts.containsKey(strKey)) {
            objHostID = (Long) m_hmSrcHosts.get(strKey);
            if (objHostID != null) {
                lHostID = objHostID.longValue();
            }
        }
        // otherwise if the host name is new, insert it into the forward map with a new ID
        else {
            // Pre-increment, so the first host gets ID 1.
            m_lSrcHostsID++;
            lHostID = m_lSrcHostsID;
            Long objHostNameID = new Long(m_lSrcHostsID);

            m_hmSrcHosts.put(strKey, objHostNameID);
            m_hmSrcHostsReverse.put(objHostNameID.toString(), strHostName);
        }

        return lHostID;
    }

    /** Returns the maps that contain strings and their translated IDs */
    public HashMap getSrcIpsReverseMap() {
        return m_hmSrcIpsReverse;
    }

    /** Returns the maps that contain strings and their translated IDs */
    public HashMap getSrcHostsReverseMap() {
        // return the reverse map
        return m_hmSrcHostsReverse;
    }

    /** Returns the ID of the user name. With bUseDB the ID is looked up through
     *  UtilDAO, otherwise a new local ID is generated and recorded in the reverse map.
     */
    public long insertUserNameTable(String strUserName, String strDomain, boolean bUseDB) {
        // The local branch never looks up the name. Each call gets a new ID starting at 0, even
        // for a repeated name.
        long lUserID = 0;

        if (bUseDB) {
            // The database branch leaves the counter and the reverse map untouched.
            lUserID = UtilDAO.getInstance().getUserID(strUserName, strDomain, 0);
        }
        else {
            // generate a new key
            lUserID = m_lUserNamesID++;
            if (m_hmUserNamesReverse == null) {
                m_hmUserNamesReverse = new HashMap();
            }

            // add an entry to the reverse map
            m_hmUserNamesReverse.put(String.valueOf(lUserID), strUserName);
        }

        return lUserID;
    }

    /** Returns the hash maps containing the user names and user IDs */
    public HashMap getUserNamesReverseMap() {
        return m_hmUserNamesReverse;
    }

    /** Returns the ID of the {ip - hostname}. With bUseDB the ID is looked up through
     *  UtilDAO, otherwise a new local ID is generated and "ip:hostname" is recorded
     *  in the reverse map.
     */
    public long insertDestHostTable(String strIP, String strHostName, String strInterface, String strCategory, boolean bUseDB) {

        long lDestHostID = 0;

        if (bUseDB) {
            // The database branch leaves the counter and the reverse map untouched.
            lDestHostID = UtilDAO.getInstance().getDestIPAddressID(strIP, strHostName, strInterface, strCategory);
        }
        else {
            // generate a new key; post-increment, so the first ID is 0
            lDestHostID = m_lDstHostsID++;
            if (m_hmDstHostsReverse == null) {
                m_hmDstHostsReverse = new HashMap();
            }

            // fall back to the IP when there is no usable host name
            strHostName = ((strHostName == null) || (strHostName.trim()).length() == 0 || ViewpointUtil.containsInvalidValues(strHostName.trim())) ? strIP : strHostName;

            // add an entry to the reverse map
            if (!m_hmDstHostsReverse.containsKey(String.valueOf(lDestHostID))) {
                m_hmDstHostsReverse.put(String.valueOf(lDestHostID), strIP + ":" + strHostName);
            }
        }

        return lDestHostID;
    }

    /** Returns the count of the entries currently in the appliance destination IP address ID cache of UtilDAO */
    public int getDestHostsCount() {
        int nSize = 0;

        // Counts the UtilDAO cache. Entries added to the local reverse map don't change this
        // count.
        Map destIPAddrIdMap = UtilDAO.getInstance().getApplianceDstIPAddrIDCache();
        if (destIPAddrIdMap != null) {
            nSize = destIPAddrIdMap.size();
        }

        return nSize;
    }

    /** Returns the dest hosts reverse map */
    public HashMap getDstHostsReverseMap() {
        return m_hmDstHostsReverse;
    }

    /** Inserts the string into the forward maps and returns the generated ID */
    public long insertProtocolTable(String strPrtcl) {
        // assign an invalid value
        long lPrtcl = -1;

        // if the forward protocol type map hasn't been initialized yet, initialize that and the corresponding reverse map
        if (m_hmProtocols == null) {
            m_hmProtocols = new HashMap();
        }

        if (m_hmProtocolsReverse == null) {
            m_hmProtocolsReverse = new HashMap();
        }

        Long objProtocolID = null;

        String strProtocol = null;
        // do some splitting and send out the protocol part of the string if the second part is a number
        String[] rcd = strPrtcl.toLowerCase().split("/");

        // Examples: "TCP/8080" becomes "tcp/other", "tcp/http" stays "tcp/http", and "icmp" stays
        // "icmp". A null argument throws NullPointerException.
        if (rcd.length < 2) {
            strProtocol = strPrtcl.toLowerCase();
        }
        else {
            try {
                // A port too large for an int, such as "tcp/99999999999", fails to parse, so the
                // full lower-cased string is kept.
                Integer.parseInt(rcd[1]);
                strProtocol = rcd[0].toLowerCase().concat("/").concat(PROTO_OTHER);
            } catch (NumberFormatException ne) {
                strProtocol = strPrtcl.toLowerCase();
            }
        }

        // if the forward map ID map has a key already,
        // just toss the incoming value return the found ID
        if (m_hmProtocols.containsKey(strProtocol)) {
            objProtocolID = (Long) m_hmProtocols.get(strProtocol);
            if (objProtocolID != null) {
                lPrtcl = objProtocolID.longValue();
            }
        }
        // otherwise if the ID is new, insert it into the forward map with the new protocol ID and new
        // value
        else {
            // The first protocol gets ID 1. The reverse map is keyed by the ID as a string.
            m_lProtocolsID++;
            lPrtcl = m_lProtocolsID;
            Long objNewID = new Long(m_lProtocolsID);
            m_hmProtocols.put(strProtocol, objNewID);
            // populate the reverse map with ID too
            m_hmProtocolsReverse.put(objNewID.toString(), strProtocol);
        }

        return lPrtcl;
    }

    /**
     * This is a convenience function that returns the IDs of all protocols containing the given name.
     */
    public long[] getIDForProtocol(String strProtocol) {
        // Substring matching, so "tcp" also matches "tcp/other".
        return getIDForProtocol(strProtocol, MATCH_IGNORE_WHOLE_WORD);
    }

    /**
     * This is a convenience function that returns the IDs of all protocols containing any of the given names.
     */
    public long[] getIDForProtocols(String[] arrProtocol) {
        return getIDForProtocols(arrProtocol, MATCH_IGNORE_WHOLE_WORD);
    }

    /**
     * Given a protocol name, looks up the protocol IDs from the protocol forward map by the specified pattern matching type.
     */
    public long[] getIDForProtocol(String strProtocol, int nMatchType) {
        return getIDForProtocols(new String[] { strProtocol }, nMatchType);
    }

    /**
     * Given a list of protocol names, looks up the protocol IDs from the protocol forward map by the specified patters matching type.
     * Returns { -1 } if nothing matches.
     */
    public long[] getIDForProtocols(String[] arrProtocol, int nMatchType) {
        synchronized (m_objLockGIDFP) {
            Vector vProtoIDs = new Vector();
            if ((m_hmProtocols != null) && (arrProtocol != null)) {
                for (int nNdx = 0; nNdx < arrProtocol.length; nNdx++) {
                    // A null element throws NullPointerException.
                    String strProtocol = (arrProtocol[nNdx]).toLowerCase();
                    String strMyKey = "";

                    // A key matching several of the given names is added once per name. With names
                    // {"tcp", "tc"}, the ID of "tcp/other" appears twice.
                    Set setKeyz = m_hmProtocols.keySet();
                    Iterator it = setKeyz.iterator();
                    while (it.hasNext()) {
                        strMyKey = (String) it.next();
                        // Keys are stored lower-cased, and the pattern is lower-cased too, so
                        // matching ignores case.
                        if (doesMatch(strMyKey.toLowerCase(), strProtocol, nMatchType)) {
                            Long objID = (Long) m_hmProtocols.get(strMyKey);
                            if (objID != null) {
                                vProtoIDs.addElement(objID);
                            }
                        }
                    }
                }
            }

            // IDs start at 1, so -1 can only mean that nothing matched.
            long[] lArrIDz = { -1 };
            if (vProtoIDs.size() > 0) {
                lArrIDz = new long[vProtoIDs.size()];
                for (int nNdx = 0; nNdx < vProtoIDs.size(); nNdx++) {
                    lArrIDz[nNdx] = ((Long) vProtoIDs.elementAt(nNdx)).longValue();
                }
            }

            // return the protocol ID
            return lArrIDz;
        }
    }

    /**
     * Returns hash map of protocol string and corresponding IDs
     */
    public HashMap getProtocolsMap() {
        return m_hmProtocols;
    }

    /**
     * Returns reverse map of protocols
     */
    public HashMap getProtocolsReverseMap() {
        return m_hmProtocolsReverse;
    }

    /**
     * Clears all the maps, so this auxiliary data object can be reused
     */
    public void clear() {
        // clear all the counters
        m_lMessageID = 0;
        // IDs restart after this call, so an ID handed out before it can later name a different
        // value.
        m_lSrcIpsID = 0;
        m_lDstHostsID = 0;
        m_lProtocolsID = 0;
        m_lUserNamesID = 0;
        m_lSrcHostsID = 0;

        // clear messages
        if (m_hmMessages != null) {
            // The maps are emptied but kept. clearAll sets them to null instead, and inserts
            // create them again lazily.
            m_hmMessages.clear();
        }
        if (m_hmMessagesReverse != null) {
            m_hmMessagesReverse.clear();
        }

        if (m_hmSrcIpsReverse != null) {
            m_hmSrcIpsReverse.clear();
        }

        if (m_hmSrcHosts != null) {
            m_hmSrcHosts.clear();
        }
        if (m_hmSrcHostsReverse != null) {
            m_hmSrcHostsReverse.clear();
        }

        if (m_hmDstHostsReverse != null) {
            m_hmDstHostsReverse.clear();
        }

        // clear the map of protocol strings and their corresponding IDs
        if (m_hmProtocols != null) {
            m_hmProtocols.clear();
        }
        if (m_hmProtocolsReverse != null) {
            m_hmProtocolsReverse.clear();
        }

        if (m_hmUserNamesReverse != null) {
            m_hmUserNamesReverse.clear();
        }
    }

    /**
     * Clears everything - all maps, all counters, everything
     */
    public void clearAll() {
        // this method cleans up the entire mess
        clear();

        // restore the defaults within the instance of the auxiliary data object
        m_strObjName = "Unnamed";

        // clear the main map that is used to store all the mappings
        if (m_hmMessages != null) {
            // After this the getters return null until the next insert of that kind.
            m_hmMessages = null;
        }
        if (m_hmMessagesReverse != null) {
            m_hmMessagesReverse = null;
        }

        if (m_hmSrcIpsReverse != null) {
            m_hmSrcIpsReverse = null;
        }

        if (m_hmSrcHosts != null) {
            m_hmSrcHosts = null;
        }
        if (m_hmSrcHostsReverse != null) {
            m_hmSrcHostsReverse = null;
        }

        if (m_hmDstHostsReverse != null) {
            m_hmDstHostsReverse = null;
        }

        // clear the map of protocol strings and their corresponding IDs
        if (m_hmProtocols != null) {
            m_hmProtocols = null;
        }
        if (m_hmProtocolsReverse != null) {
            m_hmProtocolsReverse = null;
        }

        if (m_hmUserNamesReverse != null) {
            m_hmUserNamesReverse = null;
        }
    }

    /**
     * Dumps details of this auxiliary data object instance to the debug output
     */
    public void printAll() {

        // show the forward look up msg table (ID -> message)
        if (m_hmMessages != null) {
            SGMSUtil.debugOut("\n\nVPAuxDataObj[" + m_strObjName + "] Messages [size: " + m_hmMessages.size() + "]");
            Set setKeyz = m_hmMessages.keySet();
            Iterator it = setKeyz.iterator();
            Object objKey = null;
            Object objValue = null;
            while (it.hasNext()) {
                objKey = it.next();
                objValue = m_hmMessages.get(objKey);
                SGMSUtil.debugOut(objKey + " ---> " + objValue);
            }
        }

        // show the protocols
        if (m_hmProtocols != null) {
            SGMSUtil.debugOut("\n\nVPAuxDataObj[" + m_strObjName + "] Protocols [size: " + m_hmProtocols.size() + "]");
            Set setKeyz = m_hmProtocols.keySet();
            Iterator it = setKeyz.iterator();
            String strKey = null;
            Long objValue = null;
            while (it.hasNext()) {
                strKey = (String) it.next();
                objValue = (Long) m_hmProtocols.get(strKey);
                // Assumes no null values. insertProtocolTable never stores one.
                SGMSUtil.debugOut(strKey + " ---> " + objValue.longValue());
            }
        }

    }

    /**
     * Checks to see if two strings match in the context of the specified type of matching
     */
    public boolean doesMatch(String strPatternOne, String strPatternTwo, int nMatchType) {
        boolean bMatched = false;

        // Argument order matters: the first is searched for the second. doesMatch("tcp/other",
        // "other", MATCH_IGNORE_BEGINNING) is true.
        switch (nMatchType) {
            case MATCH_WHOLE_WORD:
                // if both are exactly the same
                bMatched = strPatternOne.equals(strPatternTwo);
                break;

            case MATCH_IGNORE_BEGINNING:
                // if one pattern ends with another
                bMatched = strPatternOne.endsWith(strPatternTwo);
                break;

            case MATCH_IGNORE_WHOLE_WORD:
                // if one contains another
                bMatched = (strPatternOne.indexOf(strPatternTwo) != -1);
                break;

            default:
                // if both are exactly the same
                bMatched = strPatternOne.equals(strPatternTwo);
                break;
        }

        return bMatched;
    }

    /**
     * Inserts services for a specific protocol into service table
     * 
     */
    public long insertServiceTable(String strPrtcl, String strSerial) {
        UtilDAO cache = UtilDAO.getInstance();
        String strProtocol = null;
        // do some splitting and send out the protocol part of the string if the second part is a number
        String[] rcd = strPrtcl.toLowerCase().split("/");

        // Same normalization as insertProtocolTable. Changing one without the other makes the same
        // input map to different protocol strings.
        if (rcd.length < 2) {
            strProtocol = strPrtcl.toLowerCase();
        }
        else {
            try {
                Integer.parseInt(rcd[1]);
                strProtocol = rcd[0].toLowerCase().concat("/").concat(PROTO_OTHER);
            } catch (NumberFormatException ne) {
                strProtocol = strPrtcl.toLowerCase();
            }
        }
        // Only the service ID comes back. The local protocol maps are not touched.
        return cache.getServiceID(strProtocol, strSerial);
    }
}
