#!/bin/sh
# custom alert Orders backlog: prints the number of orders waiting
ls "${ORDERS_DIR:-/tmp}" | wc -l
