#!/bin/sh
# Stand-in for the platform's native file tool, which the listener entry in-file-info
# (infra/listener/etc/entries/IN.xml) runs: it reads <file-info><file-name>PATH</file-name>...
# on standard input and prints the file's size, write time (epoch seconds) and kind; a missing
# file has size and time 0.
path=$(sed -n 's:.*<file-name>\(.*\)</file-name>.*:\1:p')
if [ -e "$path" ]; then
  size=$(stat -c %s "$path"); time=$(stat -c %Y "$path")
  [ -d "$path" ] && dir=true || dir=false
else
  size=0; time=0; dir=false
fi
echo "<root><file-info><file-path>$path</file-path><file-name>$(basename "$path")</file-name><file-size>$size</file-size><write-time>$time</write-time><is-directory>$dir</is-directory></file-info></root>"
