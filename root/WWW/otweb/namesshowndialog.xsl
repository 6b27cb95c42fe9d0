<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="R" select="/namesshowndialog"/>
<xsl:template match="/">
<html><head><title>Names Shown</title></head><body>
<form method="post" action="{$R/http-params/param[@name='action']/@value}">
<input type="hidden" name="sessionid" value="{$R/http-params/param[@name='session']/@value}"/>
Group <select name="group"><xsl:for-each select="$R/list/listitem[@type='group']"><option value="{@value}"><xsl:if test="@selected='yes'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option></xsl:for-each></select><br/>
Shown (;) <input name="nameslist" size="60"><xsl:attribute name="value"><xsl:for-each select="$R/viewednames/user"><xsl:value-of select="@name"/>;</xsl:for-each></xsl:attribute></input><br/>
Available: <xsl:for-each select="$R/users/user"><xsl:value-of select="@name"/> (<xsl:value-of select="@group"/>); </xsl:for-each><br/>
<button type="submit" name="finalchoice" value="no">Filter by group</button>
<button type="submit" name="finalchoice" value="yes">OK</button>
</form></body></html>
</xsl:template>
</xsl:stylesheet>
