#!/bin/sh
# Stand-in for the command-line SMS client that 017_sysmgr's ShellSmsSender runs (smshell.command):
# sh stubs/smshell.sh FILE MOBILE MESSAGE appends "MOBILE MESSAGE" to FILE, where the client would
# send the message to the phone.
mkdir -p "$(dirname "$1")"
printf '%s %s\n' "$2" "$3" >> "$1"
