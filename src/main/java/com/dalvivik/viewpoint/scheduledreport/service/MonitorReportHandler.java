package com.dalvivik.viewpoint.scheduledreport.service;

import com.dalvivik.monitor.servlet.MonSNMPDataAccess;
import com.dalvivik.monitor.snmp.MonitorConfigProvider;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.I18n;
import com.dalvivik.viewpoint.bean.ReportDataInfo;
import com.dalvivik.viewpoint.bean.ReportFormat;
import com.dalvivik.viewpoint.reportbuilder.IConfigProvider;
import com.dalvivik.viewpoint.reportbuilder.PDFReportTransformer;
import com.dalvivik.viewpoint.reportbuilder.ReportUtils;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handles NetMonitor reports, specifically generating and putting into file
 */
public class MonitorReportHandler   
{
	/**
	 * Created lazily by getReference. The private constructor leaves that method as the only way
	 * to obtain an instance.
	 */
	private static MonitorReportHandler m_objMonitorReportHandler = null;

	/**Template file name of Netmonitor reports**/
	private static final String NETMONITOR_REPORT_TEMPLATE_FILE_NAME = "NetMonitorReportTemplate.xml";
	
	/** Tag used in the template xml file to identify it as a monitor report template **/
  private static final String TAG_MONITOR_REPORT_TEMPLATE = "MonitorReportTemplate";
  
  /**In the templates file, string for Title bar font color**/
  private static final String TAG_TITLE_BAR_FONT_COLOR	= "TitleBarFontColor";
	
  /**In the templates file, string for Title bar background color**/
  private static final String TAG_TITLE_BAR_BG_COLOR	= "TitleBarBGColor";

  /**In the templates file, string for logo tag**/
  private static final String TAG_LOGO									= "Logo";

	private MonitorReportHandler()
	{
	}

	/**
	 * Return a reference of MonitorReportHandler object
	 */
	public static MonitorReportHandler getReference()
	{
		// The first call creates the instance, and every later call returns that same object.
		if ( m_objMonitorReportHandler == null )
		{
			m_objMonitorReportHandler = new MonitorReportHandler();
		}
		return(m_objMonitorReportHandler);
	}	

	/**
	 * Build the report xml for the passed monitor and transform it into a PDF report
	 * 
	 * @param strEmailId email ID handed to the monitor config provider
	 * @param strMonitorKey the key of the monitor for which report is created
	 * @param strStartDate start date of the report
	 * @param strEndDate end date of the report
	 * @param bDetail whether to generate detailed report or not
	 * @param bSummary not used
	 * @param strTimeZone time zone selected for this report
	 * @param strTemplate template file selected for this report
	 * 
	 * @return hmRptInfo hash map indicating whether the report creation was successful or not
	 */
	public HashMap handlePDFReportsForMonitor(String strEmailId, String strMonitorKey, String strStartDate, String strEndDate, boolean bDetail, boolean bSummary, String strTimeZone, String strTemplate) 
  {
	  //Declare variables
		HashMap	hmRptInfo=new HashMap();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document doc = null;

    String strTitle = "Net Monitor Reports";
  	Vector vecImageTitles = new Vector();  
  	Vector vecTitleImageMap = new Vector();
		
  	try 
		{
      // Get template settings from template xml file
      HashMap hmTemplateSettings = new HashMap();
      // With a null or blank template name the map stays empty, so the colour and logo lookups
      // below all fall back to their defaults.
      if (strTemplate != null && strTemplate.trim().length() > 0)
      {
        // getTemplateFileContents returns a map in every case, empty when reading fails, so the
        // get calls below need no null check.
        hmTemplateSettings = getTemplateFileContents(strTemplate);
      }

      // Do not resolve external entities in parsed xml
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = dbf.newDocumentBuilder();	
			
			doc = builder.newDocument();	
			
			//Add creport node
			Element creport = doc.createElement("creport"); //$NON-NLS-1$
			doc.appendChild(creport);

			//Add cover_page node
			Element cover_page = null;
			cover_page = doc.createElement("cover_page"); //$NON-NLS-1$
			creport.appendChild(cover_page);

			String strTitleImageLocation = "";
			String strFooterImageLocation = "";
			
			//Populate header logo
			strTitleImageLocation=ReportUtils.getInstallDir() + File.separator + IConfigProvider.VP_FULL_IMAGE_PATH + File.separator + "cover_logo.gif";
			
			//Populate footer logo
    	String strFooterText = "";
			
			String strReportGenerationTime = ReportUtils.getCurrentDateTime();

			//begin creating element cover_page
			strFooterText =  strFooterText + I18n.getReference().getString("SCHEDULE_PROP_CREATEDON") + " " + strReportGenerationTime;
			
			String strFooterLogoLocation=ReportUtils.getInstallDir() + File.separator + IConfigProvider.VP_FULL_IMAGE_PATH + File.separator + "footer_logo.gif";

			Element cover_page_title = (Element)cover_page.appendChild(doc.createElement("title")); //$NON-NLS-1$
	    cover_page_title.appendChild(doc.createTextNode(strTitle));
	    
	    //Get the title bar font color from the template settings hash map. If it is missing use black as default values
	    String strTitleBarFontColour = (String)hmTemplateSettings.get(TAG_TITLE_BAR_FONT_COLOR);
	    if (strTitleBarFontColour == null || strTitleBarFontColour.length() ==0)
	    {
	    	strTitleBarFontColour = "#000000";
	    }
	    cover_page_title.setAttribute("fg", strTitleBarFontColour);
	    
	    //Get the title bar background color from the template settings hash map. If it is missing use white as default values
	    String strTitleBarBackGndColour = (String)hmTemplateSettings.get(TAG_TITLE_BAR_BG_COLOR);
	    if (strTitleBarBackGndColour == null || strTitleBarBackGndColour.length() ==0)
	    {
	    	strTitleBarBackGndColour = "#FFFFFF";
	    }	    
    	cover_page_title.setAttribute("bg", strTitleBarBackGndColour);
    	
    	Element logo=(Element)cover_page.appendChild(doc.createElement("logo")); //$NON-NLS-1$
    	logo.setAttribute("src", strTitleImageLocation);

			Element cover_page_time=(Element)cover_page.appendChild(doc.createElement("footer_time")); //$NON-NLS-1$
	    cover_page_time.appendChild(doc.createTextNode(strFooterText));
	    
	    //Get the footer logo string from the template settings hash map, 
	    //else use the default footer logo
	    String strFooterLogo = (String)hmTemplateSettings.get(TAG_LOGO);
	    // A Logo entry in the template replaces only the footer logo. The cover logo is always
	    // cover_logo.gif.
	    if (strFooterLogo == null || strFooterLogo.length() ==0)
	    {
	    	strFooterLogo = strFooterLogoLocation;
	    }	    
	    
	    Element cover_page_footer_logo=(Element)cover_page.appendChild(doc.createElement("footer_logo")); //$NON-NLS-1$
    	cover_page_footer_logo.setAttribute("src", strFooterLogo);

    	Element cover_page_locale=(Element)cover_page.appendChild(doc.createElement("report_locale")); //$NON-NLS-1$
    	// Locale text is upper-cased language and country joined by "_", e.g. "en" and "us" give
    	// "EN_US".
    	cover_page_locale.appendChild(doc.createTextNode(I18n.getReference().getLanguageCode().toUpperCase() + "_" +  //$NON-NLS-1$
    																									 I18n.getReference().getCountryCode().toUpperCase()));
			//end creating element cover_page
			
    	//Add detail_page node
			Element detail_page=null;
			detail_page=doc.createElement("detail_page"); //$NON-NLS-1$
			creport.appendChild(detail_page);
			
			Element detail = null;
      detail=doc.createElement("detail"); //$NON-NLS-1$
			detail_page.appendChild(detail);

			//Initialize variables
			Vector vecChartImageLocations = null;
			Vector vecTableData = null;
			 
			// Generate the reports (in-memory)
    	Hashtable htMonitorIDs = new Hashtable();
    	Vector vecReportTypes = new Vector();
    	vecReportTypes.add("all");
    	Vector vecRptData = null;
    	
    	MonSNMPDataAccess monSNMPDataAccess = MonSNMPDataAccess.getReference();
    	// With no monitor key, no report nodes are added. The PDF is still produced from the cover
    	// page and an empty detail node, and success is reported.
    	if(strMonitorKey != null && strMonitorKey.length()>0)
    	{
    		htMonitorIDs.put(strMonitorKey, new Vector());
    	
				// Summary is always passed as false and realtime as true here, whatever bSummary
				// holds.
				vecRptData = monSNMPDataAccess.generateRTMReports(vecReportTypes.toArray(new String[vecReportTypes.size()]), 
	      		                                                htMonitorIDs, 
	      		                                                false, null, strStartDate, 
	      		                                                strEndDate, null, bDetail, 
	      		                                                false, true, strTimeZone);
				
	    	//Generate the unescaped report
				Iterator iterator = vecRptData.iterator();
				while (iterator.hasNext())
				{
					ReportDataInfo reportInfo = (ReportDataInfo) iterator.next();
					vecChartImageLocations = (Vector) reportInfo.getValue("chart");	
					vecTableData = (Vector) reportInfo.getValue("table");
					String strL2ContentRowsXML = "";
					
					// Charts and tables of one ReportDataInfo go into two separate report nodes
					// with the same title. Either node is left out when its vector is null or
					// empty.
					if(vecChartImageLocations!=null && !vecChartImageLocations.isEmpty())
					{
						//Add report node
						Element report = doc.createElement("report"); //$NON-NLS-1$
						detail.appendChild(report);

						Element metaInfoGroup=(Element)report.appendChild(doc.createElement("metaInfoGroup")); //$NON-NLS-1$
						Element metaInfo=(Element)metaInfoGroup.appendChild(doc.createElement("metaInfo")); //$NON-NLS-1$
						metaInfo.setAttribute("name","REPORT_NAME");
						metaInfo.appendChild(doc.createTextNode((String)reportInfo.getValue("main_title"))); //$NON-NLS-1$

						for(int iTemp=0;iTemp<vecChartImageLocations.size();iTemp++)
						{
							String strChartImgSrc = (String) vecChartImageLocations.get(iTemp);
							Element chartImage = doc.createElement("chart"); //$NON-NLS-1$
							chartImage.setAttribute("src" ,strChartImgSrc) ;
							report.appendChild(chartImage);
						}//for
					}//if
					
					
					if(vecTableData!=null && !vecTableData.isEmpty())
					{
						Element reportTable = doc.createElement("report"); //$NON-NLS-1$
						Element metaInfoGroupTable=(Element)reportTable.appendChild(doc.createElement("metaInfoGroup")); //$NON-NLS-1$
						Element metaInfoTable=(Element)metaInfoGroupTable.appendChild(doc.createElement("metaInfo")); //$NON-NLS-1$
						metaInfoTable.setAttribute("name","REPORT_NAME");
						metaInfoTable.appendChild(doc.createTextNode((String)reportInfo.getValue("main_title"))); //$NON-NLS-1$
						detail.appendChild(reportTable);
						for(int iZ=0;iZ<vecTableData.size();iZ++)
						{
							// Each table entry must be a complete XML document with one root
							// element.
							strL2ContentRowsXML=(String)vecTableData.get(iZ);
		
		          //Do the XML parsing to get only the nodes
		          try 
		          {
		          	InputSource inputSource2 = new InputSource();
		      			StringReader stringReader2 = new StringReader(strL2ContentRowsXML);
		      			inputSource2.setCharacterStream(stringReader2);
		          	Document xmlNodesRightCol = builder.parse(inputSource2);
		          	Element xmlRootNodeRightCol = xmlNodesRightCol.getDocumentElement(); //get the root node
		          	// Nodes from another Document cannot be appended directly, so the parsed root
		          	// is deep-imported into doc first.
		          	Node xmlNodeRightCol = doc.importNode(xmlRootNodeRightCol, true);
		          	reportTable.appendChild(xmlNodeRightCol);
		          } 
		          catch (SAXException e) 
		          {
		          	// A row that fails to parse is only printed and skipped, and the remaining
		          	// rows are still added.
		          	e.printStackTrace();
		          } 
		          catch (IOException e) 
		          {
		          	e.printStackTrace();
		          } 
		        }//for
					}//if
				}//while
    	}//if
      
     	HashMap inputMap = new HashMap();
	    
      //Produces the PDF file from the xml document.
      PDFReportTransformer trans = new PDFReportTransformer(inputMap, new MonitorConfigProvider(2, strEmailId, null));
      // inputMap is passed empty.
      trans.transform(doc);
   
      hmRptInfo.put("POST_SUCCEEDED", "true");
			hmRptInfo.put("POST_MESSAGE", "Success");
			
    }//try
    catch( ParserConfigurationException | IllegalStateException e)
    {
    	hmRptInfo.put("POST_SUCCEEDED", "false");
			hmRptInfo.put("POST_MESSAGE", "Failed to generate report");
      SGMSUtil.debugOut("MonitorReportHandler:handlePDFReportsForMonitor() - Exception occured when creating PDF report: " + e);//$NON-NLS-1$
      e.printStackTrace();
    }//catch
    return hmRptInfo;
  }
	

	/**
	 * Generate the NetMonitor report using the passed corresponding parameters  
	 * 
	 * @param strFormat format of the report that needs to be generated
	 * @param strMonitorKey the key of the monitor for which report is generated
	 * @param strSubTitle the subtitle for the report
	 * @param strStartDate start date of the report
	 * @param strEndDate end date of the report
	 * @param strTimeZone time zone selected for the report
	 * @param bDetail indicates whether to generate detailed report or not
	 * @param bReturnContents indicates whether reports are need to be returned
   * @param bSummary indicates whether to include summary sections
	 * @param bRealtime indicates whether it is realtime or historical report
	 * @return hmRptInfo hash map containing the report as well as the image list 
	 */
	public HashMap generateMonitorReport(String strFormat, String strMonitorKey, String strSubTitle, String strStartDate, String strEndDate, String strTimeZone, boolean bDetail, boolean bReturnContents, boolean bSummary, boolean bRealtime)
  {
  	String strContent = "";
		HashMap	hmRptInfo=new HashMap();
		try 
		{
			Vector vecReportTypes = new Vector();
    	vecReportTypes.add("all");
    	Vector vecRptData = null;
    	
    	MonSNMPDataAccess monSNMPDataAccess = MonSNMPDataAccess.getReference();
    	
    	Hashtable htMonitorIDs = new Hashtable();
    	if(strMonitorKey != null && strMonitorKey.length()>0)
    	{
    		htMonitorIDs.put(strMonitorKey, new Vector());
    	
	    	vecRptData = monSNMPDataAccess.generateRTMReports(vecReportTypes.toArray(new String[vecReportTypes.size()]), 
	    		                                                htMonitorIDs, 
	    		                                                false, null, strStartDate, 
	    		                                                strEndDate, null, bDetail, 
	    		                                                bSummary, bRealtime, strTimeZone);
	    	
				// Titles and blanked footer fields are set on the first report entry only.
				if (vecRptData != null && vecRptData.size() > 0)
				{
					String strReportTitle = "DalviVik Net Monitor Realtime Monitor Reports";
					ReportDataInfo info = (ReportDataInfo) vecRptData.elementAt(0);
					//Add the report title
					info.setValue("header_title", strReportTitle);
					info.setValue("report_title_1", strReportTitle);
					info.setValue("report_title_2", "Scheduled report: " + strSubTitle);
					info.setValue("footer_tz", "");
			    info.setValue("footer_last_summary", "");
			    info.setValue("footer_settings", "");        
			    info.setValue("footer_metrics", "");
				}//if
				
				// Called whenever a key is given, even if vecRptData is null or empty.
				HashMap hmRptCont = ReportFormat.getReference().format(strFormat, vecRptData, true, bReturnContents);
				// Success is set before the result is checked, so a null hmRptCont still reports
				// success, just without contents or image lists.
				hmRptInfo.put("POST_SUCCEEDED", "true");
				hmRptInfo.put("POST_MESSAGE", "Success");
			  
				if(hmRptCont!=null)
			  {
					// CONTENTS and IMAGE_LIST are added only when asked for. IMAGE_LOCATION_LIST
					// is copied whenever a result exists.
					if(bReturnContents)
					{
						strContent = (String)hmRptCont.get("FORMATTED_CONTENTS");
				    Vector imageList = (Vector)hmRptCont.get("IMAGE_LIST");
				    hmRptInfo.put("CONTENTS",strContent);
				  	hmRptInfo.put("IMAGE_LIST",imageList);
					}//if
			  	hmRptInfo.put("IMAGE_LOCATION_LIST",(Vector)hmRptCont.get("IMAGE_LOCATION_LIST"));
			  }//if
    	}//if
		}//try
  	catch (Exception e) 
  	{
			// On any exception the map holds only the two failure entries.
			hmRptInfo.put("POST_SUCCEEDED", "false");
			hmRptInfo.put("POST_MESSAGE", "Failed to generate report");
			SGMSUtil.debugOut("MointorReportHandler:generateMonitorReport() - Exception " + e );
			e.printStackTrace();
		}//catch
  	return(hmRptInfo);
  }

  
  /**
	 * Get the monitor type file names for the specified report.
	 *
	 * @param htFileExtensionInfo the hash map containing the report extension information
	 * @param htRptParams hash map containing the report parameters
	 * @param iHtmlIdx index for HTML file
	 * @param iScheduleID schedule id
	 * @param iScheduleType schedule type
	 * @param strReportsFileLocation location of the reports file
	 * @param strChainID serial number of the firewall for which report needs to be generated
	 * @param strFileName name of the html file
	 * @param strFileSeperator file separator
	 * @param dtRptStartDate report start date
	 * @param dtRptEndDate report end date
   * @param bCreateHTML indicates whether to create HTML files
	 * @param bCreateXMLFile indicates to create the XML file or not.
	 *
	 * @return hmRptInfo hash map containing the report file name and location, or null on error
	 */
	public HashMap getMonitorTypeFileSettingsForReport(HashMap htFileExtensionInfo, Map<String, String> htRptParams,int iHtmlIdx,
  		    																							 int iScheduleID,int iScheduleType,String strReportsFileLocation,
      		                                             String strChainID,String strFileName,
    	  	                                           String strFileSeperator,Date dtRptStartDate,Date dtRptEndDate,
      		                                           boolean bCreateHTML,boolean bCreateXMLFile)
	{
		HashMap hmRptInfo = null;
		try
		{
			String strFilePath = strFileName;
			String strReportsFilePath = "Dummy Str";
			String strReportStartDate;
			String strReportEndDate;

			String strXMLReportsFilePath = "Dummy Str";
			String strXMLFileName = strFileName;

			// Get the file extension
			String strExt = "";
			String strDocFormat = (String) htFileExtensionInfo.get("DOC_FORMAT");

			// DOC_FORMAT 1 gives .xml, 2 gives .pdf, and null or any other number gives .mhtml. A
			// non-numeric value throws NumberFormatException, which makes this method return null.
			switch(strDocFormat == null ? 0 : new Integer(strDocFormat).intValue())
	  	{
	  		case 1:
	  			strExt = ".xml";
	  			break;

	  		case 2:
	  			strExt = ".pdf";
	  			break;

	  		default:
	  			strExt = ".mhtml";
	  			break;
	  	}

    	// Types 0/3/6, 1/4/7 and 2/5/8 share a naming rule. Any other type adds no suffix or
    	// extension and no date parameters.
    	switch(iScheduleType)
    	{
    		// Daily
        case 0:
        case 3:
        case 6:
          Date dtRptStartDateInDateFormat = ViewpointUtil.getDailyReportDateInDateFormat(iScheduleID, dtRptStartDate);
          int iReportDateIDForDailyUse = ViewpointUtil.getReportDateIDForDailyReports(iScheduleID, dtRptStartDateInDateFormat);
          htRptParams.put("ReportDateID",""+iReportDateIDForDailyUse);
          String strReportGeneratedDate = ViewpointUtil.getDailyReportDate(iScheduleID, dtRptStartDateInDateFormat);

          // E.g. name "rpt", date text D and index 2 give "rpt_DAYD_2" plus the extension.
          strFilePath = strFilePath + "_DAY" + strReportGeneratedDate + "_" + iHtmlIdx + strExt;

          if (bCreateXMLFile)
          {
          	// The XML name gets the same suffix and extension only when bCreateXMLFile is set;
          	// otherwise it stays the bare strFileName.
          	strXMLFileName = strXMLFileName + "_DAY" + strReportGeneratedDate + "_" + iHtmlIdx + strExt;
  				}

          break;

      	// Weekly
        case 1:
        case 4:
        case 7:
          strReportStartDate =ViewpointUtil.getWeekStartDate(iScheduleID, dtRptStartDate, dtRptEndDate);
          strReportEndDate = ViewpointUtil.getWeekEndDate(iScheduleID, dtRptStartDate, dtRptEndDate);
          // The parameters keep the date with '/', because the map is filled before the replace.
          // Only the file name gets '-', e.g. "a/b/c" becomes "rpt_STARTa-b-c_2.pdf".
          htRptParams.put("startdate",strReportStartDate);
          htRptParams.put("enddate",strReportEndDate);
          strReportStartDate = strReportStartDate.replace('/','-');

          strFilePath = strFilePath + "_START" + strReportStartDate + "_" + iHtmlIdx + strExt;

          if (bCreateXMLFile)
          {
          	strXMLFileName = strXMLFileName + "_START" + strReportStartDate + "_" + iHtmlIdx + strExt;
  				}
        break;

      	// Monthly
        case 2:
        case 5:
        case 8:
          strReportStartDate =ViewpointUtil.getMonthStartDate(iScheduleID, dtRptStartDate, dtRptEndDate);
          strReportEndDate = ViewpointUtil.getMonthEndDate(iScheduleID, dtRptStartDate, dtRptEndDate);
          htRptParams.put("startdate",strReportStartDate);
          htRptParams.put("enddate",strReportEndDate);
          strReportStartDate = strReportStartDate.replace('/','-');

          strFilePath = strFilePath + "_START" + strReportStartDate + "_" + iHtmlIdx + strExt;

          if (bCreateXMLFile)
          {
          	strXMLFileName = strXMLFileName + "_START" + strReportStartDate + "_" + iHtmlIdx + strExt;
  				}
        break;
    	}

    	//Setting up firewall ID specific to a serial number.
    	htRptParams.put("firewall_id", ""+ViewpointUtil.getFirewallIDFromSerialNumber(strChainID));

    	hmRptInfo = new HashMap();
    	hmRptInfo.put("FILE_NAME", strFilePath);
    	hmRptInfo.put("FILE_PATH", strReportsFilePath);

    	hmRptInfo.put("XML_FILE_NAME", strXMLFileName);
    	hmRptInfo.put("XML_FILE_PATH", strXMLReportsFilePath);
		}
		catch(Exception e)
		{
			// Returns null on any exception. htRptParams may already hold entries added before the
			// failure.
			return null;
		}
		return (hmRptInfo);
	}
  
  /**
	 * Handles the creation of XML report on netmonitor reports
	 * 
	 * @param strLftDate1 the start date
	 * @param strLftDate2 the end date
	 * @param strMonitorKey specifies the monitor to handle the xml reports
	 * @param strFileName the file name to which the xml file needs to be written
	 * @param bRealTime whether realtime or historical reports
	 * @param bDetail whether details needed
	 * @param strTimeZone time zone selected for the realtime or historical reports
	 * 
	 */
	public void handleXMLReportsForMonitor(String strLftDate1, String strLftDate2, String strMonitorKey, String strFileName, boolean bRealTime, boolean bDetail, String strTimeZone)
	{  
		try
		{
			MonSNMPDataAccess monSNMPDataAccess = MonSNMPDataAccess.getReference();
    	
    	Hashtable htMonitorIDs = new Hashtable();
    	// With an empty key, no file is created.
    	if(strMonitorKey != null && strMonitorKey.length()>0)
    	{
    		htMonitorIDs.put(strMonitorKey, new Vector());
    	
	    	boolean bSummary = true;
				Vector vecReportTypes = new Vector();
	    	vecReportTypes.add("all");
	    	Vector vecRptData = null;
	    	
	    	vecRptData = monSNMPDataAccess.generateRTMReports(vecReportTypes.toArray(new String[vecReportTypes.size()]), 
	    		                                                htMonitorIDs, 
	    		                                                false, null, strLftDate1, 
	    		                                                strLftDate2, null, bDetail, 
	    		                                                bSummary, bRealTime, strTimeZone);
	    	
	  		// Write the XML file
	    	FileOutputStream flOut = null;
	  		try
	  		{
	  			// Create the file
	  			flOut = new FileOutputStream(strFileName);
	  			// Write the data
	  			flOut.write("<?xml version =\"1.0\"?>\n".getBytes());
	  			flOut.write("<Report>\n".getBytes());
	  			boolean bFirst = true;
	  			Vector vecTables = null;
	  			ReportDataInfo reportInfo = null;
	  			// If vecRptData is null this throws, and the inner catch logs it. The file then
	  			// keeps only the lines already written and gets no closing tag.
	  			Iterator iterator = vecRptData.iterator();
	  			while (iterator.hasNext())
	  			{
	  				reportInfo = (ReportDataInfo) iterator.next();
	  				
	  				// Get table data
	  				vecTables = (Vector) reportInfo.getValue("table");
	  				// Reports without table rows are skipped entirely, and Name comes from the
	  				// first report that has rows.
	  				if (vecTables != null && vecTables.size() > 0)
	          		{
	  					// Write the report name
	  					if (bFirst)
	  					{
	  						String strReportTitle = (String) reportInfo.getValue("main_title");
	  						flOut.write(("\t<Name>" + SGMSUtil.xmlEscapeXMLValue( strReportTitle) + "</Name>" +
	  								"\n").getBytes());
	  			
	  						bFirst = false;	
	  					}
	  				
	  					// Chart or table?
	  					String strDisplayType = (String) reportInfo.getValue("display_type");
	  				
	  					// "1" wraps the rows in Chart and "0" in Table. Any other value writes the
	  					// rows unwrapped. The closing tags use the same test, so opening and
	  					// closing tags stay paired.
	  					if ( strDisplayType != null &&
	  						 strDisplayType.equals(String.valueOf(1)))
	  					{
	  						flOut.write("\t<Chart>\n".getBytes());
	  					}
	  					else if ( strDisplayType != null &&
	  						 strDisplayType.equals(String.valueOf(0)))
	  					{
	  						flOut.write("\t<Table>\n".getBytes());
	  					}
	  					
	  					// Get report type name and last fetched time
	  					String strReportType = (String) reportInfo.getValue("ReportType");
	  					String strLastFetchedTime = (String) reportInfo.getValue("LFT");
	  					
	  					strReportType = SGMSUtil.xmlEscapeXMLValue( strReportType);
	  					
	  					if (strReportType != null && strReportType.trim().length() > 0) 
	  					{
	  						flOut.write("\t\t<ChartType>".getBytes());
	  						flOut.write(strReportType.getBytes());
	  						flOut.write("</ChartType>\n".getBytes());
	  					}
	  		
	  					strLastFetchedTime = SGMSUtil.xmlEscapeXMLValue(
	  							strLastFetchedTime);
	  					
	  					if (strLastFetchedTime != null && strLastFetchedTime.trim().length() > 0) 
	  					{
	  						flOut.write("\t\t<LastFetchedTime>".getBytes());
	  						flOut.write(strLastFetchedTime.getBytes());
	  						flOut.write("</LastFetchedTime>\n".getBytes());
	  					}
	  				
	  					// Write the data, row by row
	  				     for (int iLoop = 0; iLoop < vecTables.size(); iLoop++) 
	  					 {
	  				 	    // Get the raw string representing the row of data
	  							String	strRowData = (String)vecTables.elementAt(iLoop);
	  							// Rows are written as they are, without escaping, so they must
	  							// already be XML markup. Null or blank rows are skipped.
	  							if (strRowData != null && strRowData.trim().length() > 0)
	  							{
	  								flOut.write(strRowData.getBytes());
	  							}
	  					 }
	  					
	  					// Now close out the chart/table 
	  					if ( strDisplayType != null &&
	  						 strDisplayType.equals(String.valueOf(1)))
	  					{
	  						flOut.write("\t</Chart>\n".getBytes());
	  					}
	  					else if ( strDisplayType != null &&
	  						 strDisplayType.equals(String.valueOf(0))) 
	  					{
	  						flOut.write("\t</Table>\n".getBytes());
	  					}
	  				}	
	  			}
		  			
		  		// Reached only when no write failed. After a failure the file is closed without
		  		// this tag.
		  		flOut.write("</Report>\n".getBytes());
		  			
		  		SGMSUtil.debugOut("MonitorReportHandler:handleXMLReportsForMonitor() - Created xml file "+strFileName + " successfully");
	  		}
	  		catch (Exception e)
	  		{
	  			SGMSUtil.debugOut("MonitorReportHandler:handleXMLReportsForMonitor() - Exception creating xml file "+strFileName +" "+e.getMessage());
	  		}
	  		finally
	  		{
	  			try
	  			{
	  				if (flOut != null)
	  				{
	  					flOut.close();
	  					flOut = null;
	  				}
	  			}
	  			catch (Exception e1)
	  			{
	  				SGMSUtil.debugOut("MonitorReportHandler:handleXMLReportsForMonitor() - Exception creating xml file "+strFileName +" "+e1.getMessage());
	  			}
	  		}
    	}//if
		}
		catch(Exception e)
		{
			SGMSUtil.debugOut("MonitorReportHandler:handleXMLReportsForMonitor() - Exception creating xml file "+strFileName +" "+e.getMessage());
			e.printStackTrace();
		}
	}	
	
	/**
	 * To get the contents of the file in the template directory for the passed template file name
	 * @param strTemplateFileName name of the template file
	 */
	public HashMap<String, String> getTemplateFileContents(String strTemplateFileName) 
  {
    //Declare variables
		String strFileName = "";
    String strFile = "";
    int intXmlSize = 0;
    Node templateNode = null;
    NodeList templateChilds = null;
    Element templateElement = null;
	  HashMap<String, String> hmTemplate = new HashMap<String, String>();
	  
		// strFileName is still empty here, so the default location is "/reports/scheduledreports".
		String strScheduledReportsLocation = strFileName + "/reports/scheduledreports";
		String strDefPDFReportsLocation = strScheduledReportsLocation;
	  
   	//The template name may be null or empty.
  	if (strTemplateFileName != null && !strTemplateFileName.equals(""))
		{
      //encode any spaces in the template name
      if(strTemplateFileName.indexOf(" ") != -1)
      {
      	// Spaces are encoded before the path is built, so the existence check uses the encoded
      	// name.
      	strTemplateFileName = ViewpointUtil.encodeSpaces(strTemplateFileName);
      }
      
      strFile = strScheduledReportsLocation + "/" + strTemplateFileName;
      //check if the template file exists, if not use the default
      String strFileLocation = "";

     	if(SGMSUtil.isWindows())
      {
     		strFileLocation = ViewpointScheduler.m_strInstallDir + "Tomcat\\webapps\\sgms\\" + strFile;
      }//if
    	else
      {
      	strFileLocation = ViewpointScheduler.m_strInstallDir + "Tomcat/webapps/sgms/" + strFile;
      }//else
     	
      File fileTemplateFile = new File(strFileLocation);
      boolean bExists = fileTemplateFile.exists();

      // The template name is used as a directory. The file read is always
      // NetMonitorReportTemplate.xml, either inside that directory or, when it is missing, in the
      // default location.
      if(!bExists)
      {
      	strScheduledReportsLocation = strDefPDFReportsLocation;
      }//if
      else
      {
        strScheduledReportsLocation = strFileLocation;
      }//else
		}//if
		
		strFileName = strScheduledReportsLocation + File.separator + NETMONITOR_REPORT_TEMPLATE_FILE_NAME;
		
		try 
    {
    	//Get the document builder, without resolving external entities.
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder db = dbf.newDocumentBuilder();

      //Create A Document
      Document doc = db.parse(new File(strFileName));
      // Only the first MonitorReportTemplate element is read. If there is none, the next line
      // throws and an empty map is returned.
      NodeList nodeListTemplate = doc.getElementsByTagName(TAG_MONITOR_REPORT_TEMPLATE);
      templateNode = nodeListTemplate.item(0);
      templateChilds = templateNode.getChildNodes();

      intXmlSize = templateChilds.getLength();
      for(int j = 0;j<intXmlSize;j++)
      {
      	// Text and comment nodes between the settings are skipped.
      	Node  theChild = templateChilds.item(j);
      	if(theChild.getNodeType()!=Node.ELEMENT_NODE)
        {
        	continue;
        }//if
      	templateElement = (Element)theChild;
        NodeList valueChilds  = templateElement.getChildNodes();
        Node valueNode = valueChilds.item(0);
        // Stores the trimmed text of each child element under its tag name, and a repeated tag
        // keeps the last value. An element with no child throws here, leaving only the entries
        // read before it.
        hmTemplate.put(theChild.getNodeName(), valueNode.getNodeValue().trim());
      }//for
    }//try
    catch(Exception e)
    {
      e.printStackTrace();
      SGMSUtil.debugOut("MonitorReportHandler:getTemplateFileContents() - Exception while parsing template xml file " + e.getMessage());
    }//catch
    // Never null. On any failure the map holds whatever was read, possibly nothing.
    return hmTemplate;
  }
}
