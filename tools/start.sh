#!/usr/bin/env bash
# The start command: builds, then hosts LiteMainActivity under Robolectric (with the stand-in desktop
# server beside it) and prints what the screen shows. Native graphics (for target/screen.png) are
# asked for only where Robolectric ships them (linux x86_64).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q test -Dtest=LiteStart -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false \
  -Drobolectric.graphicsMode=$mode "$@"
