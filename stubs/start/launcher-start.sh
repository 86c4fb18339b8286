#!/usr/bin/env bash
# Stand-in for the Windows start program that the installer copies into <root>/java/bin and runs;
# the installer package ships this script under that program's file name. It starts the bootstrap
# (<root>/bootstrap.jar) with <root>/runtime as working folder (the bootstrap reads ./.. as the
# install root), the native libraries beside this script as java.library.path, and passes its
# arguments on.
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
mkdir -p "$root/runtime"
cd "$root/runtime" || exit 1
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Djava.library.path="$here" -jar "$root/bootstrap.jar" "$@"
