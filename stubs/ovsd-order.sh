#!/bin/sh
# Stand-in for the OVSD export script of the upload (upload.ovsdOrderCmd): ovsd-order.sh TYPE TIME would
# export the OVSD work orders (01 events, 02 problems, 03 changes, 04 configurations) of the 15 minutes up
# to TIME, or all configuration items (05) changed since TIME, as upload files. It only answers what it was
# asked to export.
echo "ovsd export $1 $2"
