<?xml version="1.0"?>
<!-- WebLogic registry.xml: the version and install directory of each release, as properties -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//release">
      <xsl:value-of select="concat('release', position(), '.version=', @level, '&#10;', @level, 'directory=', @InstallDir, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
