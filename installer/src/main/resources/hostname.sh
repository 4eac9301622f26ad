#!/bin/sh
# Prints this host's name, qualified with the domain /etc/resolv.conf names when it has none.
# UnixToolImpl.getHostname copies it into the install directory and runs it when Java finds no
# fully qualified name.
host=`uname -n`
case $host in
*.*) ;;
*) domain=`awk '$1 == "domain" || $1 == "search" { print $2; exit }' /etc/resolv.conf 2>/dev/null`
   if [ -n "$domain" ]; then host=$host.$domain; fi ;;
esac
echo $host
