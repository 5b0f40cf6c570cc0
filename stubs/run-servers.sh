#!/bin/bash
# Runs the stand-in servers by hand, outside the tests: prosody (stubs/xmpp/start.sh) and the
# HTTP + FTP stand-in (com.norleto.stubs.StandInServer, compiled from stubs/server with the tests).
# Ctrl-C stops both. Tests and the app start need none of this: StandInServer.start() does it.
cd "$(dirname "$0")/.."
mvn -q -o -B test-compile dependency:build-classpath -Dmdep.outputFile=target/stubs-cp.txt -Dmdep.includeScope=test || exit 1
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	stubs/xmpp/start.sh || exit 1
	trap stubs/xmpp/stop.sh EXIT
fi
java -cp "target/test-classes:target/classes:$(cat target/stubs-cp.txt)" com.norleto.stubs.StandInServer
