<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="R" select="/contactrecordview"/>
<xsl:template match="/">
<html><head><title>Contact</title></head><body>
<form id="f" onsubmit="save();return false;">
<input type="hidden" name="session" value="{$R/http-params/param[@name='session']/@value}"/>
<input type="hidden" name="id" value=""/>
<input type="hidden" name="revision" value="0"/>
<input type="hidden" name="private" value="false"/>
<span id="fields"/>
Category <select name="category"><option value="None">None</option><xsl:for-each select="$R/categorylist/category"><option value="{@name}"><xsl:if test="@id=$R/defaultcategory/@id"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@name"/></option></xsl:for-each></select><br/>
<xsl:for-each select="$R/customfieldlist/customfield"><xsl:value-of select="@name"/> <input name="custom{@number}"/><br/></xsl:for-each>
<input type="submit" value="Save"/> <button type="button" onclick="lock(true)">Edit</button> <button type="button" onclick="lock(false)">Cancel</button> <button type="button" onclick="del()">Delete</button>
<button type="button" data-user="{$R/http-params/param[@name='loggeduser']/@value}" onclick="ev(this)">New event</button>
</form><pre id="out"></pre>
<script><![CDATA[
var F=document.getElementById('f'), names='prefix firstname middleinitial lastname company title business home mobile fax email web address address2 city state country zip addressalt address2alt cityalt statealt countryalt zipalt status notes number info date'.split(' ');
var map={prefix:'salutation',company:'companyname',business:'businessph',home:'homeph',mobile:'mobileph',address:'address1',addressalt:'address1alt'};
var h='';names.forEach(function(n){h+=n+' <input name="'+n+'"/><br/>';});for(var i=1;i<=10;i++)if(!F['custom'+i])h+='custom'+i+' <input name="custom'+i+'"/><br/>';document.getElementById('fields').innerHTML=h;
F.id.value=new URLSearchParams(location.search).get('id')||'';
function dec(s){var t=document.createElement('textarea');t.innerHTML=s||'';return t.value;}
function post(u,p,cb){var b=Object.keys(p).map(function(k){return k+'='+encodeURIComponent(p[k]);}).join('&');
 var x=new XMLHttpRequest();x.open('POST','/otweb/'+u);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');
 x.onload=function(){document.getElementById('out').textContent=x.status+' '+x.statusText;if(cb)cb(x);};x.send(b);}
function fill(c){if(!c)return;F.revision.value=c.getAttribute('revision');F['private'].value=c.getAttribute('private');
 names.forEach(function(n){F[n].value=dec(c.getAttribute(map[n]||n));});
 for(var i=1;i<=10;i++)if(F['custom'+i])F['custom'+i].value=dec(c.getAttribute('custom'+i));
 var cat=c.getElementsByTagName('category')[0];if(cat)F.category.value=cat.getAttribute('name');}
function load(){if(F.id.value)post('OTPClientRetrieveContact',{session:F.session.value,id:F.id.value},function(x){fill(x.responseXML&&x.responseXML.documentElement);});}
function lock(b){post('OTPClientLockContact',{session:F.session.value,id:F.id.value,lock:b,revision:F.revision.value},function(x){var r=x.responseXML&&x.responseXML.documentElement;if(r){document.getElementById('out').textContent+=' locked='+r.firstChild.nodeValue+' '+(r.getAttribute('user')||'');fill(r.getElementsByTagName('contact')[0]);}});}
function save(){var p={};for(var i=0;i<F.elements.length;i++){var e=F.elements[i];if(e.name)p[e.name]=e.value;}
 post('OTPClientSaveContact',p,function(x){var r=x.responseXML;if(r){F.id.value=r.getElementsByTagName('uniqueid')[0].textContent;F.revision.value=r.getElementsByTagName('revision')[0].textContent;}});}
function del(){post('OTPClientDeleteContact',{session:F.session.value,id:F.id.value});}
function ev(b){if(!F.id.value){document.getElementById('out').textContent='Save the contact first.';return;}
 window.open('/otweb/OTPClientNewEvent?session='+F.session.value+'&date='+encodeURIComponent(new Date().toLocaleDateString('en-US',{month:'short',day:'2-digit',year:'numeric'}))
  +'&time=now&increment=30&user='+encodeURIComponent(b.dataset.user)+'&contact='+F.id.value,'_blank');}
load();]]></script>
</body></html>
</xsl:template>
</xsl:stylesheet>
