#!/usr/bin/env bash
# Starts the app under Robolectric against the stand-in (stubs/StandIn.java), once per route given
# (home, matches, news, reviews, me, match:<page>, match/<id>?page=…, review/<key>, signin, …),
# and writes what each screen shows to target/start/<route>.txt (and .png where native graphics run).
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=()
[ "$(uname -sm)" = "Linux x86_64" ] && graphics=(-Drobolectric.graphicsMode=NATIVE)
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.routes=${*:-home}" "${graphics[@]}"
