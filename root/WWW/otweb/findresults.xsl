<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="P" select="/findresults/http-params/param"/>
<xsl:variable name="S" select="$P[@name='session']/@value"/>
<xsl:template match="/">
<html><head><title>Search Results</title></head><body>
<p>Results for "<xsl:value-of select="$P[@name='search']/@value"/>"<xsl:if test="$P[@name='search']/@toomany='Yes'"> (too many, list truncated)</xsl:if></p>
<xsl:for-each select="/findresults/event"><a href="/otweb/OTPClientEditEvent?session={$S}&amp;id={@id}&amp;date={translate(substring-before(@start,'T'),' ','+')}&amp;recurcode={substring('allone',1+3*(recurring/@howoften!='0'),3)}&amp;subdialog=none"><xsl:value-of select="@start"/><xsl:text> </xsl:text><xsl:value-of select="@name" disable-output-escaping="yes"/></a><br/></xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
