<?xml version="1.0"?>
<!-- WebLogic 6.x config.xml: the path of each EJB component, as properties -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//Application/EJBComponent">
      <xsl:value-of select="concat('component', position(), '=', ../@Path, '/', @URI, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
