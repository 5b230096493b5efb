#!/bin/sh
# Stand-in for the platform's native tool behind the listener entry in-ulimit
# (infra/listener/etc/entries/IN.xml): before the main switches a server's listener to Java, it
# asks the server for its data segment limit, which the server answers as `ulimit -d` prints it.
cat > /dev/null
ulimit -d
