#!/usr/bin/env bash
# Starts the loopback stand-ins that the app's settings point at, each only if nothing listens on
# its port yet, and waits until each answers. Logs go to target/stubs/ (else /tmp).
cd "$(dirname "$0")/.." || exit 1
LOGS=target/stubs; mkdir -p "$LOGS" 2>/dev/null || LOGS=/tmp

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# start PORT LOG COMMAND...: runs COMMAND in the background unless PORT already answers.
start() {
	local port=$1 log=$LOGS/$2; shift 2
	listening "$port" || { nohup "$@" </dev/null >"$log" 2>&1 & }
}

# wait_for PORT LOG
wait_for() {
	for _ in $(seq 150); do listening "$1" && return 0; sleep 0.2; done
	echo "nothing answers on port $1, see $LOGS/$2" >&2; exit 1
}

# The phone's /system/bin/chmod, which ShellCommand runs on the programs it installs.
[ -x /system/bin/chmod ] || { mkdir -p /system/bin && ln -sf "$(command -v chmod)" /system/bin/chmod; }

# API server and Twitter OAuth stand-in (stubs/server/ApiServer.java)
start 18080 api.log java stubs/server/ApiServer.java 18080

# S3 stand-in (s3proxy): start it here the same way.

wait_for 18080 api.log
