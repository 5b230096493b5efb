#!/bin/sh
# Stand-in for the SAP Web Application Server J2EE detector that a monitored server's listener runs
# (ad-sap-was-detector, infra/listener/etc/entries/AD.xml) when the main's ad-detect-sap-was asks
# it: it reads "server-name NAME" on standard input and prints each SAP J2EE instance running on
# this machine (its jcontrol process, started with pf=PROFILE): the instance (SAPSYSTEMNAME and
# INSTANCE_NAME of the profile), its profile, its folder (DIR_INSTANCE) and the bits of its
# executable, as "+ /instances/WW/NAME/<instance>/<property> VALUE" lines for
# StandardLocalDetectorResponseParser.
server=$(sed -n 's/^server-name //p')
put() { [ -z "$2" ] || echo "$at/$1 $2"; }
for pid in $(pgrep -x jcontrol); do
  profile=$(tr '\0' '\n' 2>/dev/null < /proc/$pid/cmdline | sed -n 's/^pf=//p' | head -1)
  [ -f "$profile" ] || continue
  value() { sed -n "s/^$1 *= *//p" "$profile" | head -1; }
  [ "$(od -An -tu1 -j4 -N1 /proc/$pid/exe 2>/dev/null | tr -d ' ')" = 2 ] && bits=64 || bits=32
  at="+ /instances/WW/$server/$(value SAPSYSTEMNAME)_$(value INSTANCE_NAME)"
  put productName "sap-was"
  put homeDir "$(value DIR_INSTANCE)"
  put configFile "$profile"
  put description "$profile"
  put versionBitsNum "$bits"
done
echo "+ SUCCESS"
