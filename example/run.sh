#!/usr/bin/env bash
# Starts the stand-in ad server (stubs/) and runs the example host under Robolectric, which plays
# the phone (example/src/main/java/com/pelridex/example/Phone.java).
# Usage: bash example/run.sh SLOT [ORIENTATION] [STEPS] [MAVEN_ARGS...]
#   SLOT: a slot of stubs/bids.txt; ORIENTATION: 1 portrait (default), 0 landscape;
#   STEPS: the phone's steps, default prepare,complete,tap:reward_ad_close
set -euo pipefail
cd "$(dirname "$0")/.."
port=${AD_PORT:-8089}
java stubs/AdServer.java "$port" stubs/bids.txt &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (: <"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false \
    -Dad.server="http://127.0.0.1:$port" -Dad.slot="$1" -Dad.orientation="${2:-1}" \
    -Dad.steps="${3:-prepare,complete,tap:reward_ad_close}" "${@:4}"
