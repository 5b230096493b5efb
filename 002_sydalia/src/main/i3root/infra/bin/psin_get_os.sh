#!/bin/sh
# Stand-in for the platform's native OS details tool, which the listener entry in-get-os
# (infra/listener/etc/entries/IN.xml) runs for GetOs: it prints this machine's flavor, OS, kernel
# version and release, hardware model, bits, C library version, processors, cores and whether it
# runs under a hypervisor, as <get-os> XML.
kernel=$(uname -r)
cpus=$(getconf _NPROCESSORS_ONLN)
grep -q '^flags.* hypervisor' /proc/cpuinfo 2>/dev/null && vm=1 || vm=0
printf '<get-os><flavor>Unix</flavor><os>%s</os><version>%s</version><release>%s</release><model>%s</model><bits>%s</bits>' \
  "$(uname -s)" "${kernel%%.*}" "$(echo "$kernel" | cut -d. -f2)" "$(uname -m)" "$(getconf LONG_BIT)"
printf '<libc-version>%s</libc-version><cpu>%s</cpu><core>%s</core><vm>%s</vm></get-os>\n' \
  "$(getconf GNU_LIBC_VERSION 2>/dev/null | cut -d' ' -f2)" "$cpus" "$cpus" "$vm"
