<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="P" select="/login/http-params/param"/>
<xsl:template match="/">
<html><head><title>Login</title></head><body>
<p id="msg"><xsl:value-of select="$P[@name='message']/@value" disable-output-escaping="yes"/></p>
<p id="err"><xsl:value-of select="$P[@name='errmessage']/@value" disable-output-escaping="yes"/></p>
<xsl:if test="$P[@name='allowlogin']/@value='true'">
<form method="post" action="/otweb/OTPClientLogin">
<input type="hidden" name="logincount" value="{$P[@name='logincount']/@value}"/>
<input type="hidden" name="lastname" value="{$P[@name='lastname']/@value}"/>
<input type="hidden" name="timezone" value=""/>
<input type="hidden" name="uid" value=""/>
Name <input name="login" value="{$P[@name='lastname']/@value}"/>
Password <input type="password" name="password"/>
<input type="submit" value="Log in"/>
</form>
<script>var f=document.forms[0];
try{f.timezone.value=Intl.DateTimeFormat().resolvedOptions().timeZone;}catch(e){}
f.uid.value=localStorage.otuid||(localStorage.otuid=String(Math.random()).slice(2));</script>
</xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
