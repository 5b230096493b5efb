#!/bin/sh
# Stand-in for the platform's native service control script, which the local infra agent
# (LocalInfraAgent: products/i3fp/bin/ps_control.sh -t FP or infra/bin/ps_control.sh -t INBA, with
# -o stop|start) and the CLI's control-agent-local (products/<folder>/bin or infra/bin, with
# -o start|stop|status -t INSTALLATION [-k INSTANCE]) run from the root. As psin_agent_request.sh
# does for in-agent-request, an agent runs while this root holds its sentry indication
# infra/sentry/agents/<PRODUCT>_<INSTALLATION>.xml (IN for the folders infra and i3fp, else the
# folder in capitals): start writes it, stop deletes it, and each answers +SUCCESS and the agent's
# status. The processes themselves (listener, focal point) are neither stopped nor started.
folder=$(basename "$(dirname "$(dirname "$0")")")
while [ $# -gt 1 ]; do
  case "$1" in
    -o) operation=$2 ;;
    -t) code=$2 ;;
  esac
  shift 2
done
case "$folder" in infra|i3fp) product=IN ;; *) product=$(echo "$folder" | tr a-z A-Z) ;; esac
indication=infra/sentry/agents/${product}_$code.xml
case "$operation" in
  start) echo "<indication-file><create-time>$(date +%s)</create-time><product-folder>$folder</product-folder></indication-file>" > "$indication" ;;
  stop) rm -f "$indication" ;;
  status) ;;
  *) printf '+FAIL\n+-1:operation %s is not handled by this stand-in\n' "$operation"; exit 0 ;;
esac
echo "+SUCCESS"
[ -f "$indication" ] && echo "+START" || echo "+STOP"
