<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="A" select="/askrecurdialog/http-params/param[@name='action']"/>
<xsl:template match="/">
<html><head><title><xsl:value-of select="$A/@display"/></title></head><body>
<form method="get" action="{$A/@value}">
<input type="hidden" name="session" value="{/askrecurdialog/http-params/param[@name='session']/@value}"/>
<input type="hidden" name="id" value="{$A/@eventid}"/>
<input type="hidden" name="date" value="{$A/@date}"/>
<input type="hidden" name="startoffset" value="{$A/@startoffset}"/>
<input type="hidden" name="lengthoffset" value="{$A/@lengthoffset}"/>
<input type="hidden" name="dayoffset" value="0"/>
<input type="hidden" name="olduser" value=""/>
<input type="hidden" name="newuser" value=""/>
<input type="hidden" name="subdialog" value="none"/>
<input type="radio" name="recurcode" value="one" checked="checked"/>This occurrence
<input type="radio" name="recurcode" value="future"/>This and following
<input type="radio" name="recurcode" value="all"/>All occurrences
<input type="submit" value="OK"/>
</form>
<script>var f=document.forms[0],q=new URLSearchParams(location.search);
['dayoffset','olduser','newuser'].forEach(function(n){if(q.get(n))f[n].value=q.get(n);});</script>
</body></html>
</xsl:template>
</xsl:stylesheet>
