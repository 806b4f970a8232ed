#!/bin/sh
# Stand-in for the OVSD statistics script of the upload (upload.ovsdRptCmd): ovsd-report.sh YYYYMM [-mannual]
# would write the month's OVSD statistics reports as upload files. It only answers what it was asked for.
echo "ovsd report $*"
