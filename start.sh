#!/usr/bin/env bash
# The start command: runs the API server's replacement (stubs/server.js) on 127.0.0.1, then the app's launcher
# under Robolectric against it (src/test/java/com/nortarel/app/StartApp.java). It prints the visible texts of the
# screen reached and saves it as target/screen.png. LOGIN=email:password logs in on the login screen first.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
PORT=$PORT node stubs/server.js &
trap 'kill $!' EXIT
sleep 1
mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dapi.base.url=http://127.0.0.1:$PORT/ -Dlogin="${LOGIN:-}"
