#!/usr/bin/env bash
# STAND-IN for the server's daily tasks script, put in <installDir>/bin/ by the start command.
#   daily-tasks.sh [--checkpoint] --max-checkpoint-age N <service>
# With --checkpoint it writes a checkpoint of the server's state (the files in $P4ROOT) to
# $P4ROOT/checkpoints/, then it deletes checkpoints older than N days.
set -eu
checkpoint=no
age=
while [ $# -gt 0 ]; do
    case "$1" in
        --checkpoint) checkpoint=yes ;;
        --max-checkpoint-age) age=$2; shift ;;
        *) service=$1 ;;
    esac
    shift
done
case "$age" in ''|*[!0-9]*) echo "daily-tasks.sh: --max-checkpoint-age N is required" >&2; exit 2 ;; esac
root=${P4ROOT:?P4ROOT must name the server root}
dir="$root/checkpoints"
mkdir -p "$dir"
if [ "$checkpoint" = yes ]; then
    file="$dir/checkpoint.$(date +%Y%m%d%H%M%S).tgz"
    tar -czf "$file" -C "$root" --exclude=./checkpoints .
    echo "Checkpoint of ${service:-the server} written to $file"
fi
find "$dir" -name 'checkpoint.*' -mtime +"$age" -print -delete | sed 's/^/Deleted old checkpoint /'
