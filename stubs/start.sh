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

# S3 stand-in: s3proxy from Maven Central (stubs/s3proxy.properties), fetched once into the log folder.
S3PROXY=$LOGS/s3proxy-2.6.0-jar-with-dependencies.jar
listening 18081 || [ -f "$S3PROXY" ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
	-Dartifact=org.gaul:s3proxy:2.6.0:jar:jar-with-dependencies -DoutputDirectory="$LOGS" || exit 1
start 18081 s3proxy.log java -jar "$S3PROXY" --properties stubs/s3proxy.properties

wait_for 18080 api.log
wait_for 18081 s3proxy.log
# The buckets the app uploads to (an existing one answers 409, which is fine).
for bucket in tout-production.source-video tout-production.thumbnail; do
	curl -s -o /dev/null -X PUT "http://127.0.0.1:18081/$bucket" || exit 1
done
