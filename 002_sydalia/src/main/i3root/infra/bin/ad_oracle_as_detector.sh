#!/bin/sh
# Stand-in for the Oracle Application Server detector that a monitored server's listener runs
# (ad-oracle-as-detector, infra/listener/etc/entries/AD.xml) when the main's ad-detect-oracle-as
# asks it: it reads "server-name NAME" on standard input and prints each Oracle Application Server
# instance running on this machine (an opmn process whose parent is not one, with the ORACLE_HOME
# of its environment or its installation): its name and version (IASname and Version of
# config/ias.properties), its opmn/conf/opmn.xml and the httpd.conf of its HTTP server, as
# "+ /instances/WW/NAME/<instance>/<property> VALUE" lines for StandardLocalDetectorResponseParser.
server=$(sed -n 's/^server-name //p')
put() { [ -z "$2" ] || echo "$at/$1 $2"; }
for pid in $(pgrep -x opmn); do
  env=$(tr '\0' '\n' 2>/dev/null < /proc/$pid/environ) || continue
  [ "$(cat /proc/$(cut -d' ' -f4 /proc/$pid/stat 2>/dev/null)/comm 2>/dev/null)" = opmn ] && continue
  home=$(echo "$env" | sed -n 's/^ORACLE_HOME=//p')
  [ -n "$home" ] || home=$(dirname "$(dirname "$(tr '\0' '\n' < /proc/$pid/cmdline | head -1)")")
  name=$(sed -n 's/^IASname=//p' "$home/config/ias.properties" 2>/dev/null)
  version=$(sed -n 's/^Version=//p' "$home/config/ias.properties" 2>/dev/null)
  at="+ /instances/WW/$server/${name:-$(basename "$home")}"
  put productName "oracle-as"
  put homeDir "$home"
  put configFile "$home/opmn/conf/opmn.xml"
  put apacheConfigFile "$home/Apache/Apache/conf/httpd.conf"
  put description "$home/Apache/Apache/conf/httpd.conf"
  put version "$version"
done
echo "+ SUCCESS"
