#!/bin/sh
# Stand-in for the platform's native disk-space tool, which the listener entry in-file-space
# (infra/listener/etc/entries/IN.xml) runs: it reads <root><file-name>PATH</file-name></root> on
# standard input and prints the available and total kilobytes of the disk holding PATH.
path=$(sed -n 's:.*<file-name>\(.*\)</file-name>.*:\1:p')
df -Pk "$path" 2>/dev/null | awk 'NR == 2 { print "<root><disk-space><available>" $4 "</available><total>" $2 "</total></disk-space></root>"; found = 1 }
END { if (!found) print "<root><error><code>1</code><description>no disk for the path</description></error></root>" }'
