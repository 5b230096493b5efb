#!/bin/sh
# Stand-in for the platform's native file tool, which the listener entry in-file-list-all
# (infra/listener/etc/entries/IN.xml) runs: it reads <file-list-all><file-name>FOLDER</file-name>...
# on standard input and prints the return code 1, then the path of each file under the folder,
# one a line (none for a missing folder).
path=$(sed -n 's:.*<file-name>\(.*\)</file-name>.*:\1:p')
printf 1
[ -d "$path" ] && find "$path" -type f
exit 0
