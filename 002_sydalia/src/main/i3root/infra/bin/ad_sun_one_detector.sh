#!/bin/sh
# Stand-in for the Sun ONE Web Server detector that a monitored server's listener runs
# (ad-sun-one-detector, infra/listener/etc/entries/AD.xml) when the main's ad-detect-sun-one asks
# it: it reads "server-name NAME" on standard input and prints each Sun ONE web server instance
# running on this machine (a webservd process whose parent is not one, started with -d CONFIG_DIR):
# the instance (the folder above CONFIG_DIR), its server.xml (magnus.conf before 7.0), the version
# that "webservd -v" tells and the bits of its executable, as
# "+ /instances/WW/NAME/<instance>/<property> VALUE" lines for StandardLocalDetectorResponseParser.
server=$(sed -n 's/^server-name //p')
put() { [ -z "$2" ] || echo "$at/$1 $2"; }
for pid in $(pgrep -x webservd); do
  args=$(tr '\0' '\n' 2>/dev/null < /proc/$pid/cmdline) || continue
  [ "$(cat /proc/$(cut -d' ' -f4 /proc/$pid/stat 2>/dev/null)/comm 2>/dev/null)" = webservd ] && continue
  exe=$(echo "$args" | grep -m1 '\(^\|/\)webservd$')
  case "$exe" in /*) ;; *) exe=$(readlink /proc/$pid/cwd)/$exe ;; esac
  config=$(echo "$args" | sed -n '/^-d$/{n;p;}')
  [ -n "$config" ] || continue
  conf=$config/server.xml
  [ -f "$conf" ] || conf=$config/magnus.conf
  version=$("$exe" -v </dev/null 2>&1 | grep -o -m1 '[0-9][0-9.]*' | head -1)
  [ "$(od -An -tu1 -j4 -N1 /proc/$pid/exe 2>/dev/null | tr -d ' ')" = 2 ] && bits=64 || bits=32
  at="+ /instances/WW/$server/$(basename "$(dirname "$config")")"
  put productName "sun-one"
  put executablePath "$exe"
  put configFile "$conf"
  put description "$conf"
  put versionBitsNum "$bits"
  put version "$version"
done
echo "+ SUCCESS"
