#!/bin/sh
# Stand-in for the WebSphere detector that a monitored server's listener runs
# (ad-websphere-detector, infra/listener/etc/entries/AD.xml) when the main's ad-detect-websphere
# asks it: it reads "server-name NAME" on standard input and prints each WebSphere application
# server running on this machine (a process of the class com.ibm.ws.runtime.WsServer, whose
# arguments are its configuration root, cell, node and server): the server's server.xml, the version
# of its -Dwas.install.root installation (properties/version/WAS.product) and the home of the Java
# that runs it, as "+ /instances/WW/NAME/<instance>/<property> VALUE" lines for
# StandardLocalDetectorResponseParser.
server=$(sed -n 's/^server-name //p')
put() { [ -z "$2" ] || echo "$at/$1 $2"; }
for pid in $(pgrep -f 'com[.]ibm[.]ws[.]runtime[.]WsServer'); do
  args=$(tr '\0' '\n' 2>/dev/null < /proc/$pid/cmdline) || continue
  set -- $(echo "$args" | sed -n '/^com[.]ibm[.]ws[.]runtime[.]WsServer$/,$p' | tr -d '"')
  [ $# -ge 5 ] || continue
  root=$(echo "$args" | sed -n 's/^-Dwas[.]install[.]root=//p')
  version=$(sed -n 's|.*<version>\([0-9.]*\)</version>.*|\1|p' "$root/properties/version/WAS.product" 2>/dev/null | head -1)
  at="+ /instances/WW/$server/$5"
  put productName "WebSphere"
  put homeDir "$root"
  put javaHome "$(dirname "$(dirname "$(readlink /proc/$pid/exe)")")"
  put configFile "$2/cells/$3/nodes/$4/servers/$5/server.xml"
  put description "$3/$4/$5"
  put version "$version"
done
echo "+ SUCCESS"
