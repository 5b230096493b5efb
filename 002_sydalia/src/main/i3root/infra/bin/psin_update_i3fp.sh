#!/bin/sh
# Stand-in for the platform's native tool behind the listener entry in-update-i3fp
# (infra/listener/etc/entries/IN.xml): the main sends a server its new site configuration
# (<i3fp>...</i3fp>) on standard input, and the server keeps it as infra/listener/etc/i3fp.xml.
cat > infra/listener/etc/i3fp.xml.new && mv infra/listener/etc/i3fp.xml.new infra/listener/etc/i3fp.xml && echo "<root/>"
