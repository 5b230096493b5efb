#!/bin/sh
# Stand-in for the Oracle detector that a monitored server's listener runs (ad-oracle-detector,
# infra/listener/etc/entries/AD.xml) when the main's ad-detect-oracle asks it: it reads
# "server-name NAME" on standard input and prints each Oracle instance running on this machine,
# found by its ora_pmon_<SID> process, with the ORACLE_HOME of that process, as
# "+ /instances/OR/NAME/SID/homeDir HOME" lines for StandardLocalDetectorResponseParser.
server=$(sed -n 's/^server-name //p')
for pid in $(pgrep -f '^ora_pmon_'); do
  sid=$(tr '\0' ' ' < /proc/$pid/cmdline | sed 's/^ora_pmon_\([^ ]*\).*/\1/')
  home=$(tr '\0' '\n' < /proc/$pid/environ 2>/dev/null | sed -n 's/^ORACLE_HOME=//p')
  if [ -n "$home" ]; then
    echo "+ /instances/OR/$server/$sid/homeDir $home"
  else
    echo "+ /instances/OR/$server/$sid"
  fi
done
echo "+ SUCCESS"
