<?xml version="1.0"?>
<!-- ejb-jar.xml for WebSphere: ejb-name=id of each bean, the id that the binding file refers to -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//enterprise-beans/*[@id]">
      <xsl:value-of select="concat(normalize-space(ejb-name), '=', @id, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
