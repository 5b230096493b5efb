#!/bin/sh
# Stand-in for the platform's native agent controller, which the listener entry in-agent-request
# (infra/listener/etc/entries/IN.xml) runs: the main sends <AGENT_KEY/><PRODUCT_FOLDER/>
# <INSTALLATION_CODE/><OPERATION/> on standard input. As in psin_server_agents_status.sh, an agent
# runs while this root holds its sentry indication infra/sentry/agents/<PRODUCT>_<INSTALLATION>.xml
# (IN for the folder infra; for pulse, PF for the focal point's installation FP, else PU; else the
# folder in capitals): start writes it, stop deletes it, and both answer the agent's status, as
# status does; other operations (ivp, log) fail with a message.
request=$(cat)
field() { echo "$request" | sed -n "s:.*<$1>\([^<]*\)</$1>.*:\1:p"; }
folder=$(field PRODUCT_FOLDER); code=$(field INSTALLATION_CODE); operation=$(field OPERATION)
case "$folder" in infra) product=IN ;; pulse) [ "$code" = FP ] && product=PF || product=PU ;; *) product=$(echo "$folder" | tr a-z A-Z) ;; esac
indication=infra/sentry/agents/${product}_$code.xml
case "$operation" in
  start) echo "<indication-file><create-time>$(date +%s)</create-time><product-folder>$folder</product-folder></indication-file>" > "$indication" ;;
  stop) rm -f "$indication" ;;
  status) ;;
  *) printf '+FAIL\n+-1:operation %s is not handled by this stand-in\n' "$operation"; exit 0 ;;
esac
echo "+SUCCESS"
[ -f "$indication" ] && echo "+START" || echo "+STOP"
