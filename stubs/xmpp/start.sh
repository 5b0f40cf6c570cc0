#!/bin/bash
# Starts the stand-in XMPP server (Debian's prosody, see prosody.cfg.lua) on 127.0.0.1:5222 with
# fresh data and waits until the port answers.
cd "$(dirname "$0")"
DIR=/tmp/norleto-prosody
if [ -f $DIR/prosody.pid ] && kill -0 "$(cat $DIR/prosody.pid)" 2>/dev/null; then
	exit 0
fi
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	echo "127.0.0.1:5222 is taken by another server (a system prosody? service prosody stop)" >&2
	exit 1
fi
rm -rf $DIR
mkdir -p $DIR/data
PROSODY_PLUGINS="$PWD/modules" nohup prosody -F --config "$PWD/prosody.cfg.lua" >$DIR/console.log 2>&1 &
echo $! >$DIR/prosody.pid
for i in $(seq 1 100); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		exit 0
	fi
	sleep 0.2
done
echo "prosody did not start, see $DIR/prosody.log and $DIR/console.log" >&2
exit 1
