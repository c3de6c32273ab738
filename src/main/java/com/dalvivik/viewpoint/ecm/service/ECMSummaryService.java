/*
 * Forwards ECM summary and overtime requests unchanged to two DAO singletons and returns their
 * results as they are, adding no checks or caching of its own.
 */
package com.dalvivik.viewpoint.ecm.service;

import com.dalvivik.viewpoint.ecm.dao.VpECMSummaryDAO;
import com.dalvivik.viewpoint.ecm.dao.VpECMSummaryOvertimeDAO;
import com.dalvivik.viewpoint.ecm.model.ECMAgentService;
import com.dalvivik.viewpoint.ecm.model.ECMDailyTotal;
import com.dalvivik.viewpoint.ecm.model.ECMRequest;

import java.util.List;

/**
 * service layer entry point to obtain ecm summary related data
 */
public class ECMSummaryService {

    private static ECMSummaryService instance;
    
    private VpECMSummaryDAO summaryDao = null;
    private VpECMSummaryOvertimeDAO overtimeDao = null;
    
    private ECMSummaryService() {
        summaryDao = VpECMSummaryDAO.getInstance();
        overtimeDao = VpECMSummaryOvertimeDAO.getInstance();
    }

    /**
     * The whole method is synchronized, so the lazy creation runs once even under concurrent
     * calls, and the DAO singletons are fetched at that moment.
     */
    public static synchronized ECMSummaryService getInstance() {
        if (instance == null) {
            instance = new ECMSummaryService();
        }   
        return instance;
    }   
    
    /**
     * return total streams for ecm unit
     */
    public List<ECMDailyTotal> getDailyTotalsUnit(ECMRequest request) {
        // Unit and group totals, like the UTM exception list, come from the summary DAO, while the
        // overtime variants below go to the overtime DAO.
        return summaryDao.getDailyTotalUnit(request);           
    }

    /**
     * return total streams for ecm group
     */
    public List<ECMDailyTotal> getDailyTotalsGroup(ECMRequest request) {
        return summaryDao.getDailyTotalGroup(request);
    }
    
    public List<ECMAgentService> getUtmExceptionList(ECMRequest request) {
        return summaryDao.getExceptionListForUTM(request);
    }
    
    public List<ECMDailyTotal> getOvertimeSummaryUnit(ECMRequest request) {
        return overtimeDao.getOvertimeTotalUnit(request); 
    }
    
    public List<ECMDailyTotal> getOvertimeSummaryGroup(ECMRequest request) {
        return overtimeDao.getOvertimeTotalGroup(request);
    }       
}
