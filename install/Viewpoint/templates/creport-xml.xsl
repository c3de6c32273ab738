<?xml version="1.0" encoding="UTF-8"?>
<!--
  The scheduled XML report: the report builder's "creport" document as data, one "report" per
  report with its name, dates and rows ("row" elements whose children are named by the columns),
  or its "nodata" note.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:param name="applianceType" select="1"/>

  <xsl:template match="/creport">
    <reports applianceType="{$applianceType}">
      <xsl:if test="cover_page">
        <title><xsl:value-of select="cover_page/title"/></title>
        <created><xsl:value-of select="cover_page/footer_time"/></created>
      </xsl:if>
      <xsl:apply-templates select="summary_page/summary/report|detail_page/detail/report"/>
    </reports>
  </xsl:template>

  <xsl:template match="report">
    <report id="{@id}">
      <name><xsl:value-of select="metaInfoGroup/metaInfo[@name='REPORT_NAME']"/></name>
      <date><xsl:value-of select="report_date"/></date>
      <xsl:for-each select="report_nodata">
        <nodata><xsl:value-of select="."/></nodata>
      </xsl:for-each>
      <xsl:apply-templates select="table"/>
    </report>
  </xsl:template>

  <xsl:template match="table|subtable">
    <xsl:variable name="columns" select="columnGroup/column"/>
    <rows>
      <xsl:for-each select="rowGroup/row">
        <row>
          <xsl:for-each select="cell">
            <xsl:variable name="pos" select="position()"/>
            <xsl:element name="{translate($columns[$pos]/@name, ' /:', '___')}"><xsl:value-of select="."/></xsl:element>
          </xsl:for-each>
          <xsl:apply-templates select="subtable"/>
        </row>
      </xsl:for-each>
    </rows>
    <xsl:for-each select="total">
      <total>
        <xsl:for-each select="cell">
          <xsl:variable name="pos" select="position()"/>
          <xsl:if test="string(.) and $pos &gt; 1">
            <xsl:element name="{translate($columns[$pos]/@name, ' /:', '___')}"><xsl:value-of select="."/></xsl:element>
          </xsl:if>
        </xsl:for-each>
      </total>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
