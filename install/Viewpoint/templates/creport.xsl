<?xml version="1.0" encoding="UTF-8"?>
<!--
  The scheduled PDF report: the report builder's "creport" document as XSL-FO for FOP.
  Cover page (logo, title, subtitle, dates, footer), then the summary pages and the detail
  reports, each with its name, dates, chart and table, or its "no data" note.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:param name="applianceType" select="1"/>

  <xsl:template match="/creport">
    <fo:root font-family="Helvetica" font-size="9pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="cover" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
        <fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="1.5cm">
          <fo:region-body margin-bottom="1.2cm"/>
          <fo:region-after extent="1cm"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <xsl:apply-templates select="cover_page"/>
      <fo:page-sequence master-reference="page">
        <fo:static-content flow-name="xsl-region-after">
          <fo:block text-align="end" font-size="7pt">Page <fo:page-number/></fo:block>
        </fo:static-content>
        <fo:flow flow-name="xsl-region-body">
          <fo:block/>
          <xsl:apply-templates select="summary_page/summary"/>
          <xsl:apply-templates select="detail_page/detail/report"/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template match="cover_page">
    <fo:page-sequence master-reference="cover">
      <fo:flow flow-name="xsl-region-body">
        <xsl:if test="string(logo/@src)">
          <fo:block text-align="center" space-after="2cm">
            <fo:external-graphic src="url('{logo/@src}')" content-height="3cm" scaling="uniform"/>
          </fo:block>
        </xsl:if>
        <fo:block font-size="24pt" font-weight="bold" text-align="center" padding="0.3cm" space-before="4cm">
          <xsl:call-template name="colors"><xsl:with-param name="e" select="title"/></xsl:call-template>
          <xsl:value-of select="title"/>
        </fo:block>
        <fo:block font-size="14pt" text-align="center" padding="0.2cm">
          <xsl:call-template name="colors"><xsl:with-param name="e" select="subtitle"/></xsl:call-template>
          <xsl:value-of select="subtitle"/>
        </fo:block>
        <fo:block font-size="11pt" text-align="center" space-before="1cm"><xsl:value-of select="report_date"/></fo:block>
        <fo:block font-size="9pt" text-align="center" space-before="6cm"><xsl:value-of select="footer_time"/></fo:block>
        <xsl:if test="string(footer_logo/@src)">
          <fo:block text-align="center" space-before="0.3cm">
            <fo:external-graphic src="url('{footer_logo/@src}')" content-height="1cm" scaling="uniform"/>
          </fo:block>
        </xsl:if>
      </fo:flow>
    </fo:page-sequence>
  </xsl:template>

  <xsl:template match="summary">
    <fo:block>
      <xsl:if test="preceding-sibling::summary">
        <xsl:attribute name="break-before">page</xsl:attribute>
      </xsl:if>
      <fo:block font-size="16pt" font-weight="bold" padding="0.2cm">
        <xsl:call-template name="colors"><xsl:with-param name="e" select="title"/></xsl:call-template>
        <xsl:value-of select="title"/>
      </fo:block>
      <fo:block padding="0.2cm" space-after="0.4cm">
        <xsl:call-template name="colors"><xsl:with-param name="e" select="description"/></xsl:call-template>
        <xsl:value-of select="description"/>
      </fo:block>
      <xsl:apply-templates select="report"/>
    </fo:block>
  </xsl:template>

  <xsl:template match="report">
    <fo:block space-after="0.8cm">
      <xsl:if test="not(parent::summary) and (preceding-sibling::report or /creport/summary_page/summary)">
        <xsl:attribute name="break-before">page</xsl:attribute>
      </xsl:if>
      <fo:block font-size="14pt" font-weight="bold" space-after="0.1cm">
        <xsl:value-of select="metaInfoGroup/metaInfo[@name='REPORT_NAME']"/>
      </fo:block>
      <fo:block font-size="8pt" space-after="0.3cm"><xsl:value-of select="report_date"/></fo:block>
      <xsl:for-each select="chart[string(@src)]">
        <fo:block text-align="center" space-after="0.4cm">
          <fo:external-graphic src="url('{@src}')" content-width="16cm" scaling="uniform"/>
        </fo:block>
      </xsl:for-each>
      <xsl:for-each select="report_nodata">
        <fo:block font-style="italic" space-before="0.5cm"><xsl:value-of select="."/></fo:block>
      </xsl:for-each>
      <xsl:apply-templates select="table"/>
      <!-- parts other builders add (for example the Net Monitor tables): their text -->
      <xsl:for-each select="*[not(self::metaInfoGroup or self::chart or self::table or self::report_nodata or self::report_date)]">
        <fo:block space-before="0.2cm" linefeed-treatment="preserve"><xsl:value-of select="."/></fo:block>
      </xsl:for-each>
    </fo:block>
  </xsl:template>

  <xsl:template match="table|subtable">
    <fo:table table-layout="fixed" width="100%" border-collapse="collapse">
      <xsl:for-each select="columnGroup/column">
        <fo:table-column column-width="proportional-column-width(1)"/>
      </xsl:for-each>
      <fo:table-header font-weight="bold" background-color="#DDDDDD">
        <fo:table-row>
          <xsl:for-each select="columnGroup/column">
            <fo:table-cell border="0.5pt solid #999999" padding="2pt"><fo:block><xsl:value-of select="@name"/></fo:block></fo:table-cell>
          </xsl:for-each>
        </fo:table-row>
      </fo:table-header>
      <xsl:if test="total">
        <fo:table-footer font-weight="bold">
          <fo:table-row>
            <xsl:for-each select="total/cell">
              <fo:table-cell border="0.5pt solid #999999" padding="2pt"><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
            </xsl:for-each>
          </fo:table-row>
        </fo:table-footer>
      </xsl:if>
      <fo:table-body>
        <xsl:if test="not(rowGroup/row)">
          <fo:table-row><fo:table-cell><fo:block/></fo:table-cell></fo:table-row>
        </xsl:if>
        <xsl:for-each select="rowGroup/row">
          <fo:table-row>
            <xsl:for-each select="cell">
              <fo:table-cell border="0.5pt solid #999999" padding="2pt"><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
            </xsl:for-each>
          </fo:table-row>
          <xsl:for-each select="subtable">
            <fo:table-row>
              <fo:table-cell number-columns-spanned="{count(../cell)}" padding-left="0.8cm" padding="2pt">
                <fo:block font-size="8pt"><xsl:apply-templates select="."/></fo:block>
              </fo:table-cell>
            </fo:table-row>
          </xsl:for-each>
        </xsl:for-each>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template name="colors">
    <xsl:param name="e"/>
    <xsl:if test="starts-with($e/@fg, '#') and string-length($e/@fg) = 7">
      <xsl:attribute name="color"><xsl:value-of select="$e/@fg"/></xsl:attribute>
    </xsl:if>
    <xsl:if test="starts-with($e/@bg, '#') and string-length($e/@bg) = 7">
      <xsl:attribute name="background-color"><xsl:value-of select="$e/@bg"/></xsl:attribute>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
