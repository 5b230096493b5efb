#!/bin/sh
# Stand-in for the focal point's service control script: infra/bin/ps_control.sh, run under this name.
. ./infra/bin/ps_control.sh
