#!/bin/bash
# Stops the prosody started by start.sh.
PIDFILE=/tmp/norleto-prosody/prosody.pid
if [ -f $PIDFILE ]; then
	kill "$(cat $PIDFILE)" 2>/dev/null
	rm -f $PIDFILE
fi
