#!/bin/bash
# Stand-in for the platform's native tool behind the listener entry in-ping-i3fp
# (infra/listener/etc/entries/IN.xml): the main asks a server whether it reaches its focal point;
# the server opens a connection to the address and port of its infra/listener/etc/i3fp.xml.
cat > /dev/null
site=infra/listener/etc/i3fp.xml
address=$(sed -n 's:.*<address>\(.*\)</address>.*:\1:p' $site)
port=$(sed -n 's:.*<port>\(.*\)</port>.*:\1:p' $site)
if (exec 3<>/dev/tcp/$address/$port) 2>/dev/null; then
  echo "<root/>"
else
  echo "<root><error><code>17624</code><description>cannot connect to $address:$port</description></error></root>"
fi
