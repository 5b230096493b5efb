#!/bin/sh
# Stand-in for the platform's native OS configuration tool behind the listener entry
# in-os-configure (infra/listener/etc/entries/IN.xml), which the focal point's install and edit
# run on a Unix server (InstallerServerOsScript). The OS settings that the tool makes are not
# among these files, so it changes none; it reads its input and reports its end in the setup
# scripts' progress lines.
cat > /dev/null
echo "+PROGRESS"
echo "+1 1"
