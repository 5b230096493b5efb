#!/bin/sh
# Stand-in for the Tuxedo detector that a monitored server's listener runs (ad-tuxedo-detector,
# infra/listener/etc/entries/AD.xml) when the main's ad-detect-tuxedo asks it: it reads
# "server-name NAME" on standard input and prints each Tuxedo domain running on this machine (the
# BBL process of the domain, started with -C dom=DOMAIN): its TUXCONFIG and TUXDIR (from the BBL's
# environment) and the version that "tmadmin -v" of that TUXDIR tells, as
# "+ /instances/TU/NAME/<domain>/<property> VALUE" lines for StandardLocalDetectorResponseParser.
server=$(sed -n 's/^server-name //p')
put() { [ -z "$2" ] || echo "$at/$1 $2"; }
for pid in $(pgrep -x BBL); do
  env=$(tr '\0' '\n' 2>/dev/null < /proc/$pid/environ) || continue
  domain=$(tr '\0' '\n' < /proc/$pid/cmdline | sed -n 's/^dom=//p')
  home=$(echo "$env" | sed -n 's/^TUXDIR=//p')
  conf=$(echo "$env" | sed -n 's/^TUXCONFIG=//p')
  version=$(TUXDIR=$home TUXCONFIG=$conf "$home/bin/tmadmin" -v </dev/null 2>&1 | sed -n 's/.*Version \([0-9][0-9.]*\).*/\1/p' | head -1)
  at="+ /instances/TU/$server/${domain:-BBL-$pid}"
  put homeDir "$home"
  put configFile "$conf"
  put version "$version"
done
echo "+ SUCCESS"
