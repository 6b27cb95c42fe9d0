<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="R" select="/finddialog"/>
<xsl:variable name="A" select="$R/http-params/param[@name='action']"/>
<xsl:template name="sel"><xsl:param name="n"/><xsl:param name="items"/>
<select name="{$n}"><xsl:for-each select="$items"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select></xsl:template>
<xsl:template match="/">
<html><head><title><xsl:value-of select="$A/@display"/></title></head><body>
<form method="post" action="{$A/@value}">
<input type="hidden" name="sessionid" value="{$R/http-params/param[@name='session']/@value}"/>
Find <select name="findselect"><option value="1">Events</option><xsl:if test="$A/@contactsactive='true'"><option value="2"><xsl:if test="$A/@selectdefault='2'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Contacts</option></xsl:if></select><br/>
<b>Events</b> text <input name="searchfor"/> in description <input type="checkbox" name="description" checked="checked"/> agenda <input type="checkbox" name="agenda"/> custom <input type="checkbox" name="custom"/><br/>
from <input name="startdate" value="{$A/@now}"/> <input name="starthour" size="2" value="12"/>:<input name="startmin" size="2" value="00"/> <select name="starttod"><option>AM</option><option>PM</option></select>
to <input name="enddate" value="{$A/@now}"/> <input name="endhour" size="2" value="11"/>:<input name="endmin" size="2" value="59"/> <select name="endtod"><option>PM</option><option>AM</option></select><br/>
attendees (;) <input name="attendeelist" size="60"><xsl:attribute name="value"><xsl:for-each select="$R/list/listitem[@type='viewedname']"><xsl:value-of select="@display"/>;</xsl:for-each></xsl:attribute></input><br/>
keyword <xsl:call-template name="sel"><xsl:with-param name="n" select="'keyword'"/><xsl:with-param name="items" select="$R/list/listitem[@type='keyword']"/></xsl:call-template>
label <xsl:call-template name="sel"><xsl:with-param name="n" select="'label'"/><xsl:with-param name="items" select="$R/labellist/listitem"/></xsl:call-template>
only contact-linked <input type="checkbox" name="linkedeventsonly"/><br/>
<b>Contacts</b> owners (;) <input name="ownerlist"><xsl:attribute name="value"><xsl:for-each select="$R/list/listitem[@type='owner']"><xsl:value-of select="@value"/>;</xsl:for-each></xsl:attribute></input>
text <input name="searchforcontacts"/> in <select name="searchin"><xsl:for-each select="$R/lists/list[@name='searchin']/item"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each><xsl:for-each select="$R/list/listitem[@type='field']"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select>
<select name="compare"><xsl:for-each select="$R/lists/list[@name='compare']/item"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select>
category <select name="category"><option value="0">All</option><xsl:for-each select="$R/list/listitem[@type='category' and @value!='0']"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select><br/>
created <select name="createddatecompare"><xsl:for-each select="$R/lists/list[@name='datecompare']/item"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select> <input name="createddate" value="{$A/@now}"/>
modified <select name="modifieddatecompare"><xsl:for-each select="$R/lists/list[@name='datecompare']/item"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select> <input name="modifieddate" value="{$A/@now}"/><br/>
<input type="submit" value="Find"/>
</form></body></html>
</xsl:template>
</xsl:stylesheet>
