#!/bin/sh
# Stand-in for the platform's native tool behind the listener entry in-crypt-update
# (infra/listener/etc/entries/IN.xml), which ConfigFilesUpdater sends a settings folder's files to:
# <root target-folder="communication|passwords"><operation>update-settings-folder|verify-settings-folder</operation>
# <file name="N">...</file>...</root> on standard input. The update writes each file (hex text) into
# infra/listener/etc/crypt or infra/passwords; the verify compares each file's MD5 hash (hex) with
# this server's copy and answers error 18011 when one differs.
req=$(tr -d '\n\r')
case $(echo "$req" | sed -n 's/.*target-folder="\([^"]*\)".*/\1/p') in
  communication) folder=infra/listener/etc/crypt ;;
  passwords) folder=infra/passwords ;;
  *) echo "<root><error><code>1</code><description>unknown target folder</description></error></root>"; exit 0 ;;
esac
op=$(echo "$req" | sed -n 's:.*<operation>\([^<]*\)</operation>.*:\1:p')
mkdir -p "$folder"
differ=$(echo "$req" | sed 's:<file :\n<file :g' | sed -n 's:^<file name="\([^"]*\)">\([^<]*\)</file>.*:\1 \2:p' | while read -r name data; do
  if [ "$op" = verify-settings-folder ]; then
    [ -f "$folder/$name" ] && [ "$(md5sum < "$folder/$name" | cut -d' ' -f1)" = "$(echo "$data" | tr 'A-F' 'a-f')" ] || echo "$name"
  else
    printf '%b' "$(echo "$data" | awk '{ h = "0123456789abcdef"; s = tolower($0)
      for (i = 1; i < length(s); i += 2) printf "\\0%03o", (index(h, substr(s, i, 1)) - 1) * 16 + index(h, substr(s, i + 1, 1)) - 1 }')" > "$folder/$name"
  fi
done)
if [ -n "$differ" ]; then
  echo "<root><error><code>18011</code><description>files do not match: $differ</description></error></root>"
else
  echo "<root/>"
fi
