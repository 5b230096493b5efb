#!/bin/sh
# Stand-in for the platform's native service control script, which the local infra agent
# (LocalInfraAgent: products/i3fp/bin/ps_control.sh -t FP or infra/bin/ps_control.sh -t INBA, with
# -o stop|start) and the CLI's control-agent-local (products/<folder>/bin or infra/bin, with
# -o start|stop|status -t INSTALLATION [-k INSTANCE]) run from the root. The agent's sentry
# indication is kept by psin_agent_request.sh, as for in-agent-request (IN for the folders infra
# and i3fp): start writes it, stop deletes it, and each answers +SUCCESS and the agent's status.
# For the listener of a server that is not the focal point (infra/bin, -t INBA, is-i3fp not true
# in infra/listener/etc/i3fp.xml) stop also ends the listener JVM that runs in this root
# (com.sydalia.infra.ba.ListenerJavaMain), keeping its command line in infra/listener/listener.cmd,
# and start runs that command line again when no listener runs here, so that the listener comes
# back on the ports of infra/listener/etc/listener_ports.xml. The focal point's processes are
# neither stopped nor started.
folder=$(basename "$(dirname "$(dirname "$0")")")
while [ $# -gt 1 ]; do
  case "$1" in
    -o) operation=$2 ;;
    -t) code=$2 ;;
  esac
  shift 2
done
listener() {
  for process in /proc/[0-9]*; do
    [ "$(readlink "$process/cwd")" = "$(pwd -P)" ] && tr '\0' '\n' < "$process/cmdline" 2>/dev/null |
      grep -qx com.sydalia.infra.ba.ListenerJavaMain && echo "${process#/proc/}"
  done
}
if [ "$folder$code" = infraINBA ] && ! grep -q '<is-i3fp>true<' infra/listener/etc/i3fp.xml; then
  pid=$(listener)
  case "$operation" in
    stop) if [ -n "$pid" ]; then
        cat "/proc/$pid/cmdline" > infra/listener/listener.cmd
        kill $pid
        while [ -n "$(listener)" ]; do sleep 1; done
      fi ;;
    start) if [ -z "$pid" ] && [ -f infra/listener/listener.cmd ]; then
        (set -f; IFS='
'; setsid $(tr '\0' '\n' < infra/listener/listener.cmd) < /dev/null >> infra/listener/listener.out 2>&1 &)
      fi ;;
  esac
fi
[ "$folder" = i3fp ] && folder=infra
printf '<PRODUCT_FOLDER>%s</PRODUCT_FOLDER><INSTALLATION_CODE>%s</INSTALLATION_CODE><OPERATION>%s</OPERATION>\n' \
  "$folder" "$code" "$operation" | ./infra/bin/psin_agent_request.sh
