<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="P" select="/contactlistview/http-params/param"/>
<xsl:variable name="S" select="$P[@name='session']/@value"/>
<xsl:variable name="N" select="$P[@name='nav']"/>
<xsl:template match="/">
<html><head><title>Contacts</title></head><body>
<form method="post" action="/otweb/OTPClientFindContacts" onsubmit="find(this);return false;">
<input type="hidden" name="session" value="{$S}"/>
Quick search <input name="searchfor"/> in <select name="searchin"><xsl:for-each select="document('xml/lists.xml')/lists/list[@name='searchin']/item"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select>
<select name="compare"><xsl:for-each select="document('xml/lists.xml')/lists/list[@name='compare']/item"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select>
category <select name="category"><option value="0">All</option><xsl:for-each select="/contactlistview/contact/category[@name!='None' and not(@id=preceding::category/@id)]"><option value="{@id}"><xsl:value-of select="@name"/></option></xsl:for-each></select>
<input type="submit" value="Find"/>
</form><div id="found"></div>
<script><![CDATA[function find(f){var x=new XMLHttpRequest();x.open('POST',f.action);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');
 x.onload=function(){var r=x.responseXML&&x.responseXML.documentElement,h='';
  if(!r||r.nodeName!='foundlist')h=x.status+' '+x.statusText;
  else{var c=r.getElementsByTagName('contact');
   for(var i=0;i<c.length;i++){var n=c[i].getAttribute('name');
    h+=(c[i].getAttribute('mayview')=='no'?n:'<a target="_blank" href="/otweb/OTPClientContactRecord?session='+f.session.value+'&id='+c[i].getAttribute('uniqueid')+'">'+n+'</a>')+'<br/>';}
   if(!c.length)h='No contacts found.';
   if(r.getAttribute('toomany')=='true')h+='More than '+r.getAttribute('max')+' found; the list is cut.';}
  document.getElementById('found').innerHTML=h;};
 x.send(new URLSearchParams(new FormData(f)).toString());}]]></script>
<xsl:if test="$N/@isfind='true'"><a href="/otweb/OTPClientContactList?session={$S}&amp;go=get&amp;start=0">All contacts</a> </xsl:if>
<xsl:if test="$N/@prev='true'"><a href="/otweb/OTPClientContactList?session={$S}&amp;go=prev&amp;start=0">&lt;&lt; Prev</a> </xsl:if>
<xsl:if test="$N/@next='true'"><a href="/otweb/OTPClientContactList?session={$S}&amp;go=next&amp;start=0">Next &gt;&gt;</a></xsl:if>
<table border="1"><xsl:for-each select="/contactlistview/contact">
<tr><td><a target="_blank" href="/otweb/OTPClientContactRecord?session={$S}&amp;id={@uniqueid}"><xsl:value-of select="@lastname" disable-output-escaping="yes"/>, <xsl:value-of select="@firstname" disable-output-escaping="yes"/></a></td>
<td><xsl:value-of select="@companyname" disable-output-escaping="yes"/></td><td><xsl:value-of select="@businessph" disable-output-escaping="yes"/></td><td><xsl:value-of select="@email" disable-output-escaping="yes"/></td><td><xsl:value-of select="category/@name"/></td></tr>
</xsl:for-each></table></body></html>
</xsl:template>
</xsl:stylesheet>
