<%@ page contentType="text/html; charset=UTF-8" import="com.dalvivik.viewpoint.bean.reports.ByUserOverTimeReportBean" %>
<jsp:useBean id="reportBean" class="com.dalvivik.viewpoint.bean.reports.ByUserOverTimeReportBean" scope="page" />
<%
  // Screen 380: web usage, sites by user; screen 410: web filter, blocked sites by user
  int reportType = "410".equals(request.getParameter("scrnID")) ? ByUserOverTimeReportBean.BLOCKED_SITES_BY_USER : ByUserOverTimeReportBean.SITES_BY_USER;
  String title = (reportType == ByUserOverTimeReportBean.BLOCKED_SITES_BY_USER) ? "Blocked Sites by User" : "Sites by User";
  String range = (request.getParameter("startdate") + " - " + request.getParameter("enddate")).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%>
<html>
<head>
<title><%= title %></title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/reports/reports.css">
</head>
<body>
<div class="reportTitle"><%= title %></div>
<div class="reportSubTitle"><%= range %></div>
<%
  reportBean.setReportType(request, reportType);
  reportBean.drawTable(request, out);
%>
</body>
</html>
