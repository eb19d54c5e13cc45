#!/usr/bin/env bash
# Stand-in set-up for the card reader: Debian's real PC/SC daemon (pcscd) with the virtual reader
# driver of vsmartcard-vpcd. pcscd then lists "Virtual PCD 00 00" and "Virtual PCD 00 01", which
# wait for a virtual card (stubs/VirtualCard.java) on ports 35963 and 35964 of every interface.
# Installs the packages when missing, starts pcscd when it is not running, waits for the readers.
set -euo pipefail
SUDO=
[ "$(id -u)" -eq 0 ] || SUDO=sudo
missing=()
for package in pcscd vsmartcard-vpcd; do
    dpkg-query -W -f='${Status}' "$package" 2>/dev/null | grep -q 'ok installed' || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
    $SUDO apt-get update
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y "${missing[@]}"
fi
pgrep -x pcscd >/dev/null || $SUDO pcscd
# vpcd opens one listening port a reader once pcscd has added it: 8C7B is 35963, 8C7C is 35964.
for _ in $(seq 1 100); do
    if grep -qE ':8C7B 0+:0000 0A' /proc/net/tcp /proc/net/tcp6 &&
            grep -qE ':8C7C 0+:0000 0A' /proc/net/tcp /proc/net/tcp6; then
        echo "pcscd is up: Virtual PCD 00 00 (port 35963) and Virtual PCD 00 01 (port 35964)"
        exit 0
    fi
    sleep 0.2
done
echo "pcscd did not list the virtual readers" >&2
exit 1
