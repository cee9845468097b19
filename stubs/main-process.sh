#!/bin/sh
# Stand-in for the container's main process, another program that this project only starts,
# watches and stops: it runs until it is killed. Its command line holds main.process.name.
while :; do
	sleep 1
done
