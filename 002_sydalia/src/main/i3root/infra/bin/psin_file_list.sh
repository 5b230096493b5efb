#!/bin/sh
# Stand-in for the platform's native file tool, which the listener entry in-file-list
# (infra/listener/etc/entries/IN.xml) runs: it reads <file-list><file-name>FOLDER</file-name>
# <recursive>true|false</recursive></file-list> on standard input and prints a <file-info> for each
# file under the folder (its path relative to the folder, size, write time in epoch seconds, kind).
in=$(cat)
dir=$(echo "$in" | sed -n 's:.*<file-name>\(.*\)</file-name>.*:\1:p')
[ "$(echo "$in" | sed -n 's:.*<recursive>\(.*\)</recursive>.*:\1:p')" = true ] && depth= || depth="-maxdepth 1"
echo "<root><file-list>"
[ -d "$dir" ] && (cd "$dir" && find . -mindepth 1 $depth) | while read -r f; do
  f=${f#./}
  [ -d "$dir/$f" ] && kind=true || kind=false
  echo "<file-info><file-path>$f</file-path><file-name>$(basename "$f")</file-name><file-size>$(stat -c %s "$dir/$f")</file-size><write-time>$(stat -c %Y "$dir/$f")</write-time><is-directory>$kind</is-directory></file-info>"
done
echo "</file-list></root>"
