<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="AL" select="/reminder/alarm"/>
<xsl:variable name="E" select="/reminder/event"/>
<xsl:template match="/">
<html><head><title>Reminder</title></head><body>
<p><b><xsl:value-of select="$E/@name"/></b> <xsl:value-of select="$E/@start"/> - <xsl:value-of select="$E/@end"/><br/>
<xsl:choose><xsl:when test="$AL/due/@past='yes'">Started </xsl:when><xsl:otherwise>Starts in </xsl:otherwise></xsl:choose>
<xsl:value-of select="$AL/due/@days"/>d <xsl:value-of select="$AL/due/@hours"/>h <xsl:value-of select="$AL/due/@minutes"/>m<xsl:if test="$AL/due/@past='yes'"> ago</xsl:if></p>
<form method="post" action="{/reminder/http-params/param[@name='action']/@value}">
<input type="hidden" name="sessionid" value="{/reminder/http-params/param[@name='session']/@value}"/>
<input type="hidden" name="alarmid" value="{$AL/@id}"/>
Snooze <input name="alarmdays" size="2" value="0"/>d <input name="alarmhours" size="2" value="0"/>h <input name="alarmminutes" size="2" value="5"/>m
<input type="submit" name="Choice" value="Snooze"/> <input type="submit" name="Choice" value="Dismiss"/>
</form></body></html>
</xsl:template>
</xsl:stylesheet>
