<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="P" select="/loginresult/http-params/param"/>
<xsl:variable name="url" select="concat('/otweb/OTPClientSchedule?session=',$P[@name='session']/@value,'&amp;view=',$P[@name='view']/@value,'&amp;width=800&amp;height=600')"/>
<xsl:template match="/">
<html><head><title>Login</title>
<xsl:if test="$P[@name='result']/@value='Successful'"><meta http-equiv="refresh" content="0;url={$url}"/></xsl:if>
</head><body>
<xsl:choose>
<xsl:when test="$P[@name='result']/@value='Successful'"><a href="{$url}">Continue</a></xsl:when>
<xsl:otherwise>Login failed. <a href="/otweb/OTPClientLogin">Try again</a></xsl:otherwise>
</xsl:choose>
</body></html>
</xsl:template>
</xsl:stylesheet>
