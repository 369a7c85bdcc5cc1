#!/usr/bin/env bash
# Stands in for a LAN's shared SMB server: Debian's Samba on 127.0.0.1:445 only (SMB1 allowed for jcifs 1.3.17).
# Usage: start.sh SHARE_DIR  -> share "public" (guest) = SHARE_DIR/public, share "private" (user smbuser,
# password smbpass) = SHARE_DIR/private. State lives in target/samba. Idempotent: a server already on 127.0.0.1:445 is kept.
set -eu
ROOT=$(cd "$(dirname "$0")/../.." && pwd); S=$ROOT/target/samba
SHARE=$(mkdir -p "$1" && cd "$1" && pwd)
mkdir -p "$S"/{pid,lock,state,cache,private,ncalrpc} "$SHARE/public" "$SHARE/private"
chmod -R a+rX "$SHARE"
cat > "$S/smb.conf" <<CONF
[global]
  server role = standalone server
  server min protocol = NT1
  ntlm auth = yes
  map to guest = bad user
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
  pid directory = $S/pid
  lock directory = $S/lock
  state directory = $S/state
  cache directory = $S/cache
  private dir = $S/private
  ncalrpc dir = $S/ncalrpc
  log file = $S/log.smbd
[public]
  path = $SHARE/public
  guest ok = yes
  read only = yes
[private]
  path = $SHARE/private
  valid users = smbuser
  read only = yes
CONF
id smbuser >/dev/null 2>&1 || useradd -M -N -s /usr/sbin/nologin smbuser
pdbedit -s "$S/smb.conf" -u smbuser >/dev/null 2>&1 ||
  printf 'smbpass\nsmbpass\n' | smbpasswd -c "$S/smb.conf" -s -a smbuser >/dev/null
up() { (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; }
up && exit 0
smbd -D -s "$S/smb.conf"
for i in $(seq 50); do up && exit 0; sleep 0.2; done
echo "smbd did not start; see $S/log.smbd" >&2; exit 1
