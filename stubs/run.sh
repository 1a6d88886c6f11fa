#!/usr/bin/env bash
# Start command: prepares an install dir outside the tracked tree, starts the stand-ins of the
# outside parts (stubs/) and runs Hops from target/hops.jar in the foreground; Ctrl-C stops all.
#   HOPS_HOME (default /tmp/hops)  install dir: etc/defaults.cfg, bin/, logs/, p4root/
#   HOPS_PORT (8080), P4_PORT (1666), SERVICES_PORT (8090), DAILY_JOBS_CRON (config's)
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
repo=$(dirname "$stubs")
HOPS_HOME=${HOPS_HOME:-/tmp/hops}
HOPS_PORT=${HOPS_PORT:-8080}
P4_PORT=${P4_PORT:-1666}
SERVICES_PORT=${SERVICES_PORT:-8090}
export P4ROOT=$HOPS_HOME/p4root
export PATH=$stubs/bin:$PATH

mkdir -p "$HOPS_HOME/etc" "$HOPS_HOME/bin" "$HOPS_HOME/logs" "$P4ROOT"
cp "$stubs/bin/daily-tasks.sh" "$HOPS_HOME/bin/"
config=$HOPS_HOME/etc/defaults.cfg
if [ ! -f "$config" ]; then
    sed -e "s|^P4ROOT=.*|P4ROOT=$P4ROOT|" -e "s|^P4PORT=.*|P4PORT=localhost:$P4_PORT|" \
        -e "s|^QUICK_START_TRACKID=.*|QUICK_START_TRACKID=$(cat /proc/sys/kernel/random/uuid)|" \
        "$repo/src/main/resources/config/defaults.cfg" > "$config"
fi
if [ -n "${DAILY_JOBS_CRON:-}" ]; then
    sed -i "s|^DAILY_JOBS_CRON=.*|DAILY_JOBS_CRON=$DAILY_JOBS_CRON|" "$config"
fi
# the server stand-in's users, seeded with the configured super user
if [ ! -f "$P4ROOT/users" ]; then
    printf '%s\t%s\n' "$(sed -n 's/^P4_SUPER_USER=//p' "$config")" "$(sed -n 's/^P4_SUPER_PASSWORD=//p' "$config")" > "$P4ROOT/users"
fi

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT INT TERM
java "$stubs/server/VcsServer.java" "$P4_PORT" "$P4ROOT" > "$HOPS_HOME/logs/vcs-server.log" 2>&1 &
pids+=($!)
java "$stubs/server/WebServices.java" "$SERVICES_PORT" "$HOPS_HOME/udc-events.jsonl" > "$HOPS_HOME/logs/web-services.log" 2>&1 &
pids+=($!)

java -Dwebapp.installdir="$HOPS_HOME" -Dwebapp.config="$config" -Dwebapp.log="$HOPS_HOME/logs/hops.log" \
    -Dwebapp.port="$HOPS_PORT" -Dwebapp.udc.url="http://localhost:$SERVICES_PORT/udc" \
    -Dwebapp.salesforce.url="http://localhost:$SERVICES_PORT/license" ${HOPS_JAVA_OPTS:-} \
    -jar "$repo/target/hops.jar" &
pids+=($!)
wait "${pids[-1]}"
