#!/usr/bin/env bash
# Starts Debian's apache2 as the app's WebDAV server on https://localhost:443/ (Basic auth
# anna / secret, the stand-ins' certificate), serving the folder target/dav/files; "stop" stops it.
# target/dav links to the run folder in /tmp, which apache2's user can reach wherever the checkout lies.
set -euo pipefail
cd "$(dirname "$0")/../.."
export DAV_DIR=/tmp/sydanor-dav STUBS="$PWD/stubs"
if [ "${1:-}" = stop ]; then
  apache2 -f "$STUBS/dav/apache2.conf" -k stop
  exit
fi
mkdir -p "$DAV_DIR/files" target
rm -rf target/dav && ln -s "$DAV_DIR" target/dav
htpasswd -cbB "$DAV_DIR/htpasswd" anna secret 2>/dev/null
chown -R www-data:www-data "$DAV_DIR"
apache2 -f "$STUBS/dav/apache2.conf" -k start
