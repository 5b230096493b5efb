<?xml version="1.0"?>
<!-- WebSphere product.xml: the product version -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="(//*[local-name()='version'])[1]">
      <xsl:value-of select="concat('version=', normalize-space(.), '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
