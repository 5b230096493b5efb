<?xml version="1.0"?>
<!-- OC4J server.xml: the applications directory -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="/application-server">
      <xsl:value-of select="concat('applications=', @application-directory, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
