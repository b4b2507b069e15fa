#!/usr/bin/env bash
# Starts the Honey Location server replacement on a free local port, then the
# MIDlet in MicroEmulator's window with the device stand-ins of stubs/: GPS
# fixes from stubs/fixes.txt, a camera, a cell id and a file system under
# target/run/home. Log in with the account "demo", password "honey".
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -DskipTests package
mvn -q dependency:build-classpath -DincludeArtifactIds=microemulator,microemu-jsr-75 \
    -Dmdep.outputFile=target/run-classpath.txt
run=target/run
mkdir -p "$run/home"
java -cp target/classes honeyserver.HoneyServer stubs/accounts.properties 0 "$run/server.p12" > "$run/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q "on port" "$run/server.log"; do sleep 0.2; done
port=$(grep -o "port [0-9]*" "$run/server.log" | cut -d' ' -f2)
echo "Server replacement on port $port; log in as demo / honey"
java -Duser.home="$run/home" -Dfile.encoding=UTF-8 \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port" \
    -Djavax.net.ssl.trustStore="$run/server.p12" -Djavax.net.ssl.trustStorePassword=honeyserver \
    -Dmicroedition.location.version=1.0 -Dlocation.fixes=stubs/fixes.txt \
    -Dsupports.video.capture=true \
    -Dvideo.snapshot.encodings="encoding=png&width=320&height=240 encoding=png&width=640&height=480" \
    -DCell-ID=4711 \
    -cp "target/honeylocation-mobile-3.0-stubs.jar:$(cat target/run-classpath.txt)" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
    --appclasspath target/honeylocation-mobile-3.0.jar com.lordadex.honeylocation.mobile.HoneyLocationMIDlet "$@"
