#!/bin/sh
# Stand-in for the platform's native agents status tool, which the listener entry
# in-server-agents-status (infra/listener/etc/entries/IN.xml) runs: the main sends a server
# <request><agent><AGENT_KEY/><PRODUCT_FOLDER/><INSTALLATION_CODE/>...</agent>...</request> on
# standard input, and for each agent the server answers its status, +START when the agent's
# sentry indication infra/sentry/agents/<PRODUCT>_<INSTALLATION>.xml is there (the product being
# IN for the folder infra; for pulse, PF for the focal point's installation FP, else PU; else the
# folder in capitals), else +STOP, with the time in milliseconds.
now=$(date +%s%3N)
echo "<root>"
sed 's:</agent>:</agent>\n:g' | sed -n 's:.*<agent>\(.*\)</agent>.*:\1:p' | while read -r agent; do
  key=$(echo "$agent" | sed -n 's:.*<AGENT_KEY>\(.*\)</AGENT_KEY>.*:\1:p')
  folder=$(echo "$agent" | sed -n 's:.*<PRODUCT_FOLDER>\(.*\)</PRODUCT_FOLDER>.*:\1:p')
  code=$(echo "$agent" | sed -n 's:.*<INSTALLATION_CODE>\(.*\)</INSTALLATION_CODE>.*:\1:p')
  case "$folder" in infra) product=IN ;; pulse) [ "$code" = FP ] && product=PF || product=PU ;; *) product=$(echo "$folder" | tr a-z A-Z) ;; esac
  if [ -n "$product" ] && [ -f "infra/sentry/agents/${product}_$code.xml" ]; then status=START; else status=STOP; fi
  printf '<agent><AGENT_KEY>%s</AGENT_KEY><STATUS>+SUCCESS\n+%s\n</STATUS><STATUS_TIME_LONG>%s</STATUS_TIME_LONG></agent>\n' "$key" "$status" "$now"
done
echo "</root>"
