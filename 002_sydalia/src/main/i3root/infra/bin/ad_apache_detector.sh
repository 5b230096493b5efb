#!/bin/sh
# Stand-in for the Apache detector that a monitored server's listener runs (ad-apache-detector,
# infra/listener/etc/entries/AD.xml) when the main's ad-detect-apache asks it: it reads
# "server-name NAME" on standard input and prints each Apache HTTP server running on this machine
# (an httpd or apache2 process whose parent is not one of them) with the configuration file it was
# started with (-f, else conf/httpd.conf under its -d root or its installation), the version that
# "httpd -v" tells (as the X.Y.x of the setup's version list) and the bits of its executable, as
# "+ /instances/WW/NAME/<instance>/<property> VALUE" lines for StandardLocalDetectorResponseParser.
server=$(sed -n 's/^server-name //p')
put() { [ -z "$2" ] || echo "$at/$1 $2"; }
for pid in $(pgrep -x 'httpd|apache2'); do
  args=$(tr '\0' '\n' 2>/dev/null < /proc/$pid/cmdline) || continue
  [ "$(cat /proc/$(cut -d' ' -f4 /proc/$pid/stat 2>/dev/null)/comm 2>/dev/null)" = "$(cat /proc/$pid/comm)" ] && continue
  exe=$(echo "$args" | grep -m1 -E '(^|/)(httpd|apache2)$')
  case "$exe" in /*) ;; *) exe=$(readlink /proc/$pid/cwd)/$exe ;; esac
  home=$(echo "$args" | sed -n '/^-d$/{n;p;}')
  [ -n "$home" ] || home=$(dirname "$(dirname "$exe")")
  conf=$(echo "$args" | sed -n '/^-f$/{n;p;}')
  case "$conf" in /*) ;; "") conf=$home/conf/httpd.conf ;; *) conf=$home/$conf ;; esac
  version=$("$exe" -v </dev/null 2>/dev/null | sed -n 's|^Server version: Apache/\([0-9.]*\).*|\1|p')
  [ "$(od -An -tu1 -j4 -N1 /proc/$pid/exe 2>/dev/null | tr -d ' ')" = 2 ] && bits=64 || bits=32
  at="+ /instances/WW/$server/apache-$pid"
  put productName "apache"
  put homeDir "$home"
  put executablePath "$exe"
  put configFile "$conf"
  put description "$conf"
  put versionBitsNum "$bits"
  [ -z "$version" ] || put version "$(echo "$version" | cut -d. -f1,2).x"
done
echo "+ SUCCESS"
