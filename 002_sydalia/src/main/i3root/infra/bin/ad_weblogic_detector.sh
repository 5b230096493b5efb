#!/bin/sh
# Stand-in for the WebLogic detector that a monitored server's listener runs (ad-weblogic-detector,
# infra/listener/etc/entries/AD.xml) when the main's ad-detect-weblogic asks it: it reads
# "server-name NAME" on standard input and prints each WebLogic server running on this machine (a
# process started with the class weblogic.Server): its name (-Dweblogic.Name), its domain's
# config/config.xml under the folder it runs in, the version of its -Dweblogic.home installation
# (WLS_PRODUCT_VERSION of the .product.properties above it) and the home of the Java that runs it,
# as "+ /instances/WW/NAME/<instance>/<property> VALUE" lines for StandardLocalDetectorResponseParser.
server=$(sed -n 's/^server-name //p')
put() { [ -z "$2" ] || echo "$at/$1 $2"; }
for pid in $(pgrep -f 'weblogic[.]Server'); do
  args=$(tr '\0' '\n' 2>/dev/null < /proc/$pid/cmdline) || continue
  echo "$args" | grep -qx 'weblogic[.]Server' || continue
  name=$(echo "$args" | sed -n 's/^-Dweblogic[.]Name=//p')
  wlhome=$(echo "$args" | sed -n 's/^-Dweblogic[.]home=//p')
  version=$(sed -n 's/^WLS_PRODUCT_VERSION=//p' "$(dirname "$wlhome")/.product.properties" 2>/dev/null)
  at="+ /instances/WW/$server/${name:-myserver}"
  put productName "WebLogic"
  put javaHome "$(dirname "$(dirname "$(readlink /proc/$pid/exe)")")"
  put configFile "$(readlink /proc/$pid/cwd)/config/config.xml"
  put description "$(readlink /proc/$pid/cwd)/config/config.xml"
  put version "$version"
done
echo "+ SUCCESS"
