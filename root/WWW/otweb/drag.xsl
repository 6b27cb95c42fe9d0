<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<!-- The day, week and planner views: an event dropped on another slot opens OTPClientChangeEvent (OTPClientAskRecurring when it repeats). -->
<xsl:template name="drag">
<script><![CDATA[var E;
function day(d){return Date.UTC(d.substr(8,4),'JanFebMarAprMayJunJulAugSepOctNovDec'.indexOf(d.substr(0,3))/3,d.substr(4,2))/864e5;}
function min(t){return t?t.substr(0,2)%12*60+(t.substr(6,2)=='PM'?720:0)+ +t.substr(3,2):0;}
function drop(ev){var c=ev.target.closest('td[data-date]');ev.preventDefault();if(!E||!c)return;
 var s=E.dataset.start.split('T'),d=day(c.dataset.date)-day(s[0]),m=c.dataset.time?min(c.dataset.time)-min(s[1]):0,u=c.dataset.user||E.dataset.user;
 if(d||m||u!=E.dataset.user)window.open('/otweb/'+(E.dataset.rep>0?'OTPClientAskRecurring?':'OTPClientChangeEvent?recurcode=all&')+'session='+S+'&id='+encodeURIComponent(E.dataset.id)
  +'&date='+encodeURIComponent(s[0])+'&startoffset='+m+'&lengthoffset=0&dayoffset='+d+'&olduser='+encodeURIComponent(E.dataset.user)+'&newuser='+encodeURIComponent(u),'_blank');
 E=null;}]]></script>
</xsl:template>
</xsl:stylesheet>
