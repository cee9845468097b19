#!/bin/sh
# Stand-in shutdown command (main.process.shutdown.shall): stops stubs/main-process.sh and returns
# only once it is gone, reaped included, so that a later "ps -p PID" no longer lists it.
pids=$(pgrep -f main-process.sh) || exit 0
kill $pids
for pid in $pids; do
	while kill -0 "$pid" 2>/dev/null; do
		sleep 0.2
	done
done
