#!/bin/sh
# Stand-in for the outside CGI calendar program behind /cgi-bin/Calendars/calendar.cgi.
# It is not part of the server: it only shows one name's exported calendar.events as an HTML table.
# Run by Jigsaw's CgiFrame as: <interpreter> <command line 1> <command line 2> <name>
# with interpreter /bin/sh, command line 1 this file, command line 2 the export directory
# (webexport.directory; its <name>/calendar.events files are written by the server's web export).
# The name is the query string, e.g. calendar.cgi?Ann_Lee.
dir=$1
name=${QUERY_STRING:-$2}
echo "Content-Type: text/html"
echo ""
echo "<html><head><title>Calendar $name</title></head><body>"
case "$name" in
	""|*/*|.*) echo "<p>No calendar named.</p></body></html>"; exit 0;;
esac
file="$dir/$name/calendar.events"
if [ ! -r "$file" ]; then
	echo "<p>No calendar for $name.</p></body></html>"
	exit 0
fi
echo "<h2>Calendar: $name</h2>"
echo "<table border=\"1\"><tr><th>Date</th><th>Day</th><th>Time</th><th>Event</th><th>Details</th></tr>"
# calendar.events: day|month|year|creator|creator|weekday|mail|event|time|details|id|stamp, a line each
while IFS='|' read -r day month year creator creator2 weekday mail event time details id stamp; do
	echo "<tr><td>$month/$day/$year</td><td>$weekday</td><td>$time</td><td>$event</td><td>$details</td></tr>"
done < "$file"
echo "</table></body></html>"
