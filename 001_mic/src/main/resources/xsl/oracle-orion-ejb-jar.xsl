<?xml version="1.0"?>
<!-- orion-ejb-jar.xml: ejb-name=jndi location of each bean -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//enterprise-beans/*[@name and @location]">
      <xsl:value-of select="concat(@name, '=', @location, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
