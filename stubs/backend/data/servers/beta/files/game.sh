#!/bin/sh
# Stand-in for the game client (a host program, not rebuilt here): prints what it was given, stays
# up a few seconds and exits; a file exit_code beside it sets the exit code.
echo "Game started with: $*"
sleep "${GAME_SECONDS:-3}"
exit "$(cat exit_code 2>/dev/null || echo 0)"
