<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="P" select="/eventdialog/http-params/param"/>
<xsl:variable name="S" select="$P[@name='session']/@value"/>
<xsl:variable name="A" select="$P[@name='action']"/>
<xsl:variable name="E" select="/eventdialog/event"/>
<xsl:variable name="AL" select="$E/alarm"/>
<xsl:variable name="rc"><xsl:choose><xsl:when test="$A/@recurcode='one' or $A/@recurcode='future'"><xsl:value-of select="$A/@recurcode"/></xsl:when><xsl:otherwise>all</xsl:otherwise></xsl:choose></xsl:variable>
<xsl:template name="dt"><xsl:param name="p"/><xsl:param name="v"/>
<xsl:variable name="t" select="substring-after($v,'T')"/>
<input name="{$p}date" value="{substring-before($v,'T')}"/>
<input name="{$p}hour" size="2" value="{substring($t,1,2)}"/>:<input name="{$p}minute" size="2" value="{substring($t,4,2)}"/>
<select name="{$p}tod"><option><xsl:if test="substring($t,7,2)='AM'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>AM</option><option><xsl:if test="substring($t,7,2)='PM'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>PM</option></select>
</xsl:template>
<xsl:template name="sel"><xsl:param name="n"/><xsl:param name="items"/><xsl:param name="cur"/>
<select name="{$n}"><xsl:for-each select="$items"><option value="{@value}"><xsl:if test="@value=$cur"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option></xsl:for-each></select>
</xsl:template>
<xsl:template match="/">
<html><head><title><xsl:value-of select="$A/@display"/></title></head><body>
<h3><xsl:value-of select="$A/@display"/></h3>
<p><xsl:value-of select="$A/@errmsg"/></p>
<xsl:for-each select="/eventdialog/conflict"><p>Conflict <xsl:value-of select="@start"/> - <xsl:value-of select="@end"/>:
<xsl:for-each select="conflictname"><xsl:value-of select="@value"/> </xsl:for-each></p></xsl:for-each>
<form method="post" action="{$A/@value}">
<input type="hidden" name="sessionid" value="{$S}"/>
<input type="hidden" name="eventid" value="{$E/@id}"/>
<input type="hidden" name="alarmid" value="{$AL/@id}"/>
<xsl:if test="$A/@access!='View'">
<input type="hidden" name="origstart" value="{$A/@origstart}"/>
<input type="hidden" name="origend" value="{$A/@origend}"/>
<input type="hidden" name="recurcode" value="{$rc}"/>
Description <input name="description" value="{$E/@name}"/><br/>
Start <xsl:call-template name="dt"><xsl:with-param name="p" select="'start'"/><xsl:with-param name="v" select="$E/@start"/></xsl:call-template><br/>
End <xsl:call-template name="dt"><xsl:with-param name="p" select="'end'"/><xsl:with-param name="v" select="$E/@end"/></xsl:call-template><br/>
Private <input type="checkbox" name="private"><xsl:if test="$E/@private!='0'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input><br/>
Agenda <textarea name="agenda"><xsl:value-of select="$E/@agenda"/></textarea><br/>
Link <input name="weblink" value="{$E/@link}"/><br/>
Keyword <xsl:call-template name="sel"><xsl:with-param name="n" select="'keyword'"/><xsl:with-param name="items" select="/eventdialog/list/listitem[@type='keyword']"/><xsl:with-param name="cur" select="$E/ekeyword/@id"/></xsl:call-template>
Label <xsl:call-template name="sel"><xsl:with-param name="n" select="'label'"/><xsl:with-param name="items" select="/eventdialog/labellist/listitem"/><xsl:with-param name="cur" select="$E/elabel/@id"/></xsl:call-template><br/>
<xsl:value-of select="$A/@custom1"/> <input name="custom1" value="{$E/@custom1}"/> <xsl:value-of select="$A/@custom2"/> <input name="custom2" value="{$E/@custom2}"/><br/>
Attendees (;) <input name="attendeelist" size="60"><xsl:attribute name="value"><xsl:for-each select="$E/attendee"><xsl:value-of select="name/@name"/>;</xsl:for-each></xsl:attribute></input>
 available: <xsl:for-each select="/eventdialog/users/user"><xsl:value-of select="@name"/>; </xsl:for-each>
add group <select onchange="pick(this)"><option value="">-</option><xsl:for-each select="/eventdialog/list/listitem[@type='group']"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select><br/>
Contacts (ids ;) <input name="contactlist"><xsl:attribute name="value"><xsl:for-each select="$E/contact"><xsl:value-of select="@uniqueid"/>;</xsl:for-each></xsl:attribute></input><br/>
Repeat <select name="recursel"><xsl:for-each select="/*/lists/list[@name='recur']/item"><option value="{@value}"><xsl:if test="@value=$E/recurring/@howoften"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option></xsl:for-each></select>
every <input name="recurfreq" size="2" value="{$E/recurring/@frequency}"/>
until <input name="stopafter" value="{substring-before($E/recurring/@repeatuntil,'T')}"/>
days <input name="recurdaily" size="3" value="{$E/recurring/@daily}"/> weeks <input name="recurweekly" size="3" value="{$E/recurring/@weekly}"/> monthdays <input name="recurmonthly" size="10" value="{$E/recurring/@monthly}"/><br/>
Ignore conflicts <select name="ignoredoublebook"><option>no</option><option>yes</option></select><br/>
</xsl:if>
Alarm <input type="checkbox" name="doalarm"><xsl:if test="$AL/@active='yes'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input>
<input name="alarmdays" size="2" value="{$AL/@days}"/>d <input name="alarmhours" size="2" value="{$AL/@hours}"/>h <input name="alarmminutes" size="2" value="{$AL/@minutes}"/>m before, for (;)
<input name="alarmtolist"><xsl:attribute name="value"><xsl:for-each select="$AL/alarmto[@myalarm='yes']"><xsl:value-of select="@name"/>;</xsl:for-each></xsl:attribute></input><br/>
<input type="submit" value="Save"/>
</form>
<script><![CDATA[function pick(g){var F=document.forms[0],x=new XMLHttpRequest();if(!g.value)return;
 x.open('GET','/otweb/OTPClientGetGroupList?session='+F.sessionid.value+'&name='+encodeURIComponent(g.value)+'&type=event');
 x.onload=function(){var a=F.attendeelist.value.split(';').filter(String),u=x.responseXML?x.responseXML.getElementsByTagName('user'):[];
  for(var i=0;i<u.length;i++){var n=u[i].getAttribute('value').split(':')[0];if(a.indexOf(n)<0)a.push(n);}
  F.attendeelist.value=a.length?a.join(';')+';':'';g.selectedIndex=0;};
 x.send();}]]></script>
<xsl:if test="$A/@value='/otweb/OTPClientEditEvent' and $A/@access='Edit'">
<a href="/otweb/OTPClientDeleteEvent?session={$S}&amp;id={$E/@id}&amp;date={translate($A/@origstart,' ','+')}&amp;recurcode={$rc}">Delete</a></xsl:if>
</body></html>
</xsl:template>
</xsl:stylesheet>
