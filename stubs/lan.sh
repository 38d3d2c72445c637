#!/bin/bash
# Stand-in for the phone's Wi-Fi LAN: a network namespace "wifiaide" holding a
# veth pair wlan0 <-> wlan0peer (both ends inside, so nothing leaves it) and
# permanent neighbour entries for a few devices with known/unknown MAC vendors.
set -e
NS=wifiaide
exec 9>/tmp/wifiaide-lan.lock   # several forked JVMs may start at once
flock 9
[ -e "/run/netns/$NS" ] && exit 0
ip netns add "$NS"
trap 'ip netns del "$NS"' ERR   # never leave a half-built LAN behind
ip -n "$NS" link set lo up
ip -n "$NS" link add wlan0 type veth peer name wlan0peer
ip -n "$NS" link set wlan0 address 02:1a:11:00:00:01
ip -n "$NS" addr add 192.168.43.100/24 dev wlan0
ip -n "$NS" link set wlan0 up
ip -n "$NS" link set wlan0peer up
# IP -> MAC; OUIs from /usr/share/ieee-data/oui.txt (last one deliberately unregistered)
while read -r addr mac; do
  ip -n "$NS" neigh add "$addr" lladdr "$mac" dev wlan0 nud permanent
done <<'LIST'
192.168.43.1 d0:37:45:10:20:01
192.168.43.20 00:1b:63:11:22:33
192.168.43.21 7c:89:56:44:55:66
192.168.43.22 a4:45:19:77:88:99
192.168.43.23 0a:bc:de:12:34:56
LIST
