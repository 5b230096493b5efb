<?xml version="1.0"?>
<!-- WebSphere 4.0 server-cfg.xml: the path of each EJB module, under its application's archive -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//*[local-name()='ejbModules']">
      <xsl:value-of select="concat('module', position(), '=', ../@archiveURL, '/', @uri, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
