<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="A" select="/notification/http-params/param[@name='action']"/>
<xsl:variable name="M" select="/notification/message"/>
<xsl:template match="/">
<html><head><title><xsl:value-of select="$A/@display"/></title></head><body>
<form method="post" action="{$A/@value}">
<input type="hidden" name="sessionid" value="{/notification/http-params/param[@name='session']/@value}"/>
<input type="hidden" name="action" value="{$A/@type}"/>
<input type="hidden" name="contactschgd" value="{$A/@contacts}"/>
<input type="hidden" name="sender" value="{$M/@sender}"/>
<xsl:choose><xsl:when test="$A/@type='send'">To <input name="recipients" value="{$M/@recipients}"/><br/></xsl:when>
<xsl:otherwise>From <xsl:value-of select="$M/@sender"/>, <xsl:value-of select="$M/@received"/><br/></xsl:otherwise></xsl:choose>
Subject <input name="subject" value="{$M/@subject}"/><br/>
<textarea name="message" rows="8" cols="60"><xsl:value-of select="$M/@message"/></textarea><br/>
<button type="submit" name="edits" value="true"><xsl:choose><xsl:when test="$A/@type='send'">Send</xsl:when><xsl:otherwise>Reply</xsl:otherwise></xsl:choose></button>
<button type="submit" name="edits" value="false"><xsl:choose><xsl:when test="$A/@type='send'">Don't send</xsl:when><xsl:otherwise>Next</xsl:otherwise></xsl:choose></button>
</form></body></html>
</xsl:template>
</xsl:stylesheet>
