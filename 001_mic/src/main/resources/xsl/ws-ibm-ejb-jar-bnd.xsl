<?xml version="1.0"?>
<!-- ibm-ejb-jar-bnd.xmi: bean id=jndi name of each binding -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//*[local-name()='ejbBindings']">
      <xsl:value-of select="concat(substring-after(*[local-name()='enterpriseBean']/@href, '#'), '=', @jndiName, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
