/*
 * Two empty serializable classes with fixed serial version ids; the nested column class holds no
 * fields at all.
 */
package com.dalvivik.viewpoint.bean.reports;

/**
 * The filter settings of a report screen. Its users (ReportBeanPredicate, CustomReportBean) only
 * name it and its column type; no filter conditions are kept in this repo.
 */
public class ReportFilterBean implements java.io.Serializable
{
  static final long serialVersionUID = 0;

  /** One filterable column of a report. */
  public static class ReportFilterColumnInfo implements java.io.Serializable
  {
    static final long serialVersionUID = 0;
  }
}
