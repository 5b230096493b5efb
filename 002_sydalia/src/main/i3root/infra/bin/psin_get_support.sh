#!/bin/sh
# Stand-in for the platform's native file tool, which the listener entry in-am-get-support
# (infra/listener/etc/entries/IN.xml) runs: it reads <main><support-file>PATH</support-file></main>
# on standard input and prints the return code 1 and the file's bytes, or 0 and an error text.
path=$(sed -n 's:.*<support-file>\(.*\)</support-file>.*:\1:p')
if [ -f "$path" ]; then printf 1; cat "$path"; else printf '0file %s not found' "$path"; fi
exit 0
