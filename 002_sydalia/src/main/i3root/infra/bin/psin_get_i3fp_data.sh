#!/bin/sh
# Stand-in for the platform's native tool behind the listener entry in-get-i3fp-data
# (infra/listener/etc/entries/IN.xml): the main asks a server for its site configuration (its
# focal point's address, port and hash, and its own machine name), and the server answers with its
# infra/listener/etc/i3fp.xml.
cat > /dev/null
cat infra/listener/etc/i3fp.xml
