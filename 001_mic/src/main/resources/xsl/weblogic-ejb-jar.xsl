<?xml version="1.0"?>
<!-- weblogic-ejb-jar.xml: ejb-name=jndi-name of each bean -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//weblogic-enterprise-bean">
      <xsl:value-of select="concat(normalize-space(ejb-name), '=', normalize-space(jndi-name), '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
