<?xml version="1.0"?>
<!-- WebSphere 3.5 <app>.webapp: its servlets, as a web.xml -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml"/>
  <xsl:template match="/">
    <web-app>
      <xsl:for-each select="//servlet">
        <servlet>
          <servlet-name><xsl:value-of select="normalize-space(name)"/></servlet-name>
          <servlet-class><xsl:value-of select="normalize-space(code)"/></servlet-class>
        </servlet>
      </xsl:for-each>
    </web-app>
  </xsl:template>
</xsl:stylesheet>
