#!/usr/bin/env bash
# Stands in for the backend's deployment: installs what the stand-in needs when missing, then starts it.
# Usage: bash stubs/start.sh   (PORT=8787 and AUTO_ACTIVATE=1 are optional settings)
set -e
cd "$(dirname "$0")"
need=()
for p in espeak-ng apertium sox; do command -v $p >/dev/null || need+=($p); done
command -v pocketsphinx_continuous >/dev/null || command -v pocketsphinx >/dev/null || need+=(pocketsphinx)
[ -d /usr/share/pocketsphinx/model/en-us ] || need+=(pocketsphinx-en-us)
apertium -l 2>/dev/null | grep -q eng-spa || need+=(apertium-en-es)
if [ ${#need[@]} -gt 0 ]; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  $SUDO apt-get update && $SUDO apt-get install -y "${need[@]}"
fi
[ -d node_modules ] || npm ci --no-audit --no-fund || npm install --no-audit --no-fund
exec node server.js
