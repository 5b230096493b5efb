#!/bin/sh
# Stand-in for the platform's native file tool behind the listener entry in-file-put
# (infra/listener/etc/entries/IN.xml), which FilesHandler sends a file through: standard input holds
# <file-put><file-name>PATH</file-name><open-mode>replace</open-mode></file-put> (its length in
# I3_XML_LEN) and then the file's bytes. The file is written to distribution/PATH under this root,
# where FilesHandler looks for it (getFileInfo("distribution/" + toFile)) and where a put on the
# local server writes it.
path=distribution/$(head -c "$I3_XML_LEN" | sed -n 's:.*<file-name>\(.*\)</file-name>.*:\1:p')
mkdir -p "$(dirname "$path")" && cat > "$path" && echo "<root/>" ||
  echo "<root><error><code>1</code><description>cannot write $path</description></error></root>"
