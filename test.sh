#!/bin/bash
# Builds the app and runs its tests. The stand-in XMPP server (prosody) runs for the tests; the tests that
# need the HTTP/FTP stand-in start it themselves (stubs/server, StandInServer.start()).
cd "$(dirname "$0")"
pid=/tmp/norleto-prosody/prosody.pid
running=no
[ -f $pid ] && kill -0 "$(cat $pid)" 2>/dev/null && running=yes
stubs/xmpp/start.sh || exit 1
mvn -B test "$@"
rc=$?
[ $running = yes ] || stubs/xmpp/stop.sh
exit $rc
