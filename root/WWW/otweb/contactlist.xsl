<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="P" select="/contactlistview/http-params/param"/>
<xsl:variable name="S" select="$P[@name='session']/@value"/>
<xsl:variable name="N" select="$P[@name='nav']"/>
<xsl:template match="/">
<html><head><title>Contacts</title></head><body>
<xsl:if test="$N/@isfind='true'"><a href="/otweb/OTPClientContactList?session={$S}&amp;go=get&amp;start=0">All contacts</a> </xsl:if>
<xsl:if test="$N/@prev='true'"><a href="/otweb/OTPClientContactList?session={$S}&amp;go=prev&amp;start=0">&lt;&lt; Prev</a> </xsl:if>
<xsl:if test="$N/@next='true'"><a href="/otweb/OTPClientContactList?session={$S}&amp;go=next&amp;start=0">Next &gt;&gt;</a></xsl:if>
<table border="1"><xsl:for-each select="/contactlistview/contact">
<tr><td><a target="_blank" href="/otweb/OTPClientContactRecord?session={$S}&amp;id={@uniqueid}"><xsl:value-of select="@lastname" disable-output-escaping="yes"/>, <xsl:value-of select="@firstname" disable-output-escaping="yes"/></a></td>
<td><xsl:value-of select="@companyname" disable-output-escaping="yes"/></td><td><xsl:value-of select="@businessph" disable-output-escaping="yes"/></td><td><xsl:value-of select="@email" disable-output-escaping="yes"/></td><td><xsl:value-of select="category/@name"/></td></tr>
</xsl:for-each></table></body></html>
</xsl:template>
</xsl:stylesheet>
