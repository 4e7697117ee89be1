#!/usr/bin/env bash
# Runs the given command beside the chat server the app dials: Debian's Prosody on
# 127.0.0.1:5222 with stubs/prosody.cfg.lua and a new, empty data folder, stopped when the
# command ends.
set -u
here=$(cd "$(dirname "$0")" && pwd)
PROSODY_DATA=$(mktemp -d)
sed "s|@DATA@|$PROSODY_DATA|g" "$here/prosody.cfg.lua" > "$PROSODY_DATA/prosody.cfg.lua"
prosody --config "$PROSODY_DATA/prosody.cfg.lua" > "$PROSODY_DATA/out.log" 2>&1 &
pid=$!
for _ in $(seq 100); do
    (exec 3<> /dev/tcp/127.0.0.1/5222) 2> /dev/null && break
    sleep 0.1
done
"$@"
rc=$?
kill "$pid" 2> /dev/null
wait "$pid" 2> /dev/null
rm -rf "$PROSODY_DATA"
exit $rc
