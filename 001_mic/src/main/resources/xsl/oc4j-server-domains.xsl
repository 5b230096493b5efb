<?xml version="1.0"?>
<!-- OC4J server.xml: path=name of each application -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="/application-server/application">
      <xsl:value-of select="concat(@path, '=', @name, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
