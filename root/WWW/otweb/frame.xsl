<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="P" select="/frame/http-params/param"/>
<xsl:variable name="S" select="$P[@name='session']/@value"/>
<xsl:variable name="V" select="$P[@name='view']"/>
<xsl:template match="/">
<html><head><title><xsl:value-of select="$V/@value"/></title>
<script>var S='<xsl:value-of select="$S"/>', W='<xsl:value-of select="$V/@width"/>', H='<xsl:value-of select="$V/@height"/>';
function show(v){var d=new URLSearchParams(main.location.search).get('date')||'';main.location='/otweb/'+v+'?session='+S+'&amp;width='+W+'&amp;height='+H+'&amp;numdays=same&amp;date='+encodeURIComponent(d);}
function go(u){top.location='/otweb/'+u+(u.indexOf('?')&lt;0?'?':'&amp;')+'session='+S+'&amp;width='+W+'&amp;height='+H;}
function pop(u){window.open('/otweb/'+u+(u.indexOf('?')&lt;0?'?':'&amp;')+'session='+S,'_blank');}</script></head>
<frameset rows="60,*">
<frame name="bar" src="{$P[@name='titlebar']/@value}"/>
<frame name="main" src="/otweb/{$V/@mainview}?session={$S}&amp;date={translate($P[@name='date']/@value,' ','+')}&amp;width={$V/@width}&amp;height={$V/@height}&amp;numdays=same&amp;go={$P[@name='contact']/@command}&amp;start=0"/>
</frameset></html>
</xsl:template>
</xsl:stylesheet>
