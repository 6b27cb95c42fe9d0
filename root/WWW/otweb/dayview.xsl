<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:include href="drag.xsl"/>
<xsl:variable name="P" select="/calview/http-params/param"/>
<xsl:variable name="S" select="$P[@name='session']/@value"/>
<xsl:variable name="D" select="$P[@name='date']"/>
<xsl:variable name="V" select="$P[@name='view']"/>
<xsl:variable name="base" select="concat('/otweb/',$V/@value,'?session=',$S,'&amp;width=',$V/@width,'&amp;height=',$V/@height,'&amp;numdays=same&amp;date=')"/>
<xsl:template match="/">
<html><head><title><xsl:value-of select="$D/@display"/></title>
<meta http-equiv="refresh" content="540"/>
<script>var S='<xsl:value-of select="$S"/>';
var A='<xsl:value-of select="$P[@name='alarm']/@value"/>', AD='<xsl:value-of select="$P[@name='alarm']/@alarmdue"/>', M='<xsl:value-of select="$P[@name='message']/@value"/>';
if(A){setTimeout(function(){window.open('/otweb/OTPClientReminder?session='+S+'&amp;alarmid='+encodeURIComponent(A),'rem');},Math.max(0,AD-Date.now()));}
if(M){window.open('/otweb/OTPClientNotification?session='+S+'&amp;messageid='+M,'note');}</script></head><body>
<xsl:call-template name="drag"/>
<a href="{$base}{translate($D/@prev,' ','+')}">&lt;&lt;</a>
<b><xsl:value-of select="$D/@display"/></b>
<a href="{$base}{translate($D/@next,' ','+')}">&gt;&gt;</a>
<table border="1" ondragover="event.preventDefault()" ondrop="drop(event)"><tr><th><xsl:value-of select="/calview/view/timerange/@display"/></th>
<xsl:for-each select="/calview/day/time[1]/user"><th><xsl:value-of select="@name"/></th></xsl:for-each></tr>
<xsl:for-each select="/calview/day/time"><xsl:variable name="t" select="@value"/>
<tr><td><xsl:value-of select="@display"/></td>
<xsl:for-each select="user"><td data-date="{/calview/day/@date}" data-time="{$t}" data-user="{@name}">
<a target="_blank" href="/otweb/OTPClientNewEvent?session={$S}&amp;date={translate(/calview/day/@date,' ','+')}&amp;time={translate($t,' ','+')}&amp;increment={/calview/view/timerange/@increment}&amp;user={@name}">+</a>
<xsl:apply-templates select=".//event"/></td></xsl:for-each></tr></xsl:for-each>
</table></body></html>
</xsl:template>
<xsl:template match="event">
<xsl:variable name="d" select="translate(substring-before(@start,'T'),' ','+')"/>
<br/><a target="_blank" draggable="true" ondragstart="E=this" data-id="{@id}" data-start="{@start}" data-rep="{recurring/@howoften}" data-user="{ancestor::user/@name}">
<xsl:attribute name="href"><xsl:choose>
<xsl:when test="recurring/@howoften!='0'">/otweb/OTPClientAskRecurring?session=<xsl:value-of select="$S"/>&amp;id=<xsl:value-of select="@id"/>&amp;date=<xsl:value-of select="$d"/>&amp;startoffset=0&amp;lengthoffset=0</xsl:when>
<xsl:otherwise>/otweb/OTPClientEditEvent?session=<xsl:value-of select="$S"/>&amp;id=<xsl:value-of select="@id"/>&amp;date=<xsl:value-of select="$d"/>&amp;recurcode=all&amp;subdialog=none</xsl:otherwise>
</xsl:choose></xsl:attribute>
<xsl:value-of select="substring-after(@start,'T')"/>-<xsl:value-of select="substring-after(@end,'T')"/><xsl:text> </xsl:text><xsl:value-of select="@name" disable-output-escaping="yes"/></a>
</xsl:template>
</xsl:stylesheet>
