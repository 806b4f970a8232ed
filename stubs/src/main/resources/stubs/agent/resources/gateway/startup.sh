#!/bin/sh
# Stand-in for the gateway program's start script (the gateway is not in the tree; the stand-in
# gateway in stubs/ answers its calls). It keeps the gateway's state in the file gateway/run.
cd `dirname $0`/..
case "$1" in
stop) rm -f run; echo stopped;;
stat) if [ -f run ]; then echo running; else echo stopped; fi;;
*) if [ -f run ]; then echo already started; else touch run; echo started; fi;;
esac
