#!/bin/bash
# Stops the prosody started by start.sh and waits until it has exited.
PIDFILE=/tmp/norleto-prosody/prosody.pid
if [ -f $PIDFILE ]; then
	PID=$(cat $PIDFILE)
	kill "$PID" 2>/dev/null
	for i in $(seq 1 50); do
		kill -0 "$PID" 2>/dev/null || break
		sleep 0.1
	done
	rm -f $PIDFILE
fi
