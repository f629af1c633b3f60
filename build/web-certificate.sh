#!/usr/bin/env bash
# For the web stand-ins (stubs/web), run by the build (exec-maven-plugin, generate-resources):
# <target>/web-hosts, the hosts file that jdk.net.hosts.file names, with the stand-ins' hosts on a
# loopback address (127.a.b.1) of this checkout's own; and once (`mvn clean` makes it anew) a key
# and self-signed certificate for every host it names in <target>/web.p12 (the stand-ins' key
# store), and that certificate alone in <target>/web-trust.p12, the trust store that
# javax.net.ssl.trustStore names for the tests and the start.
set -euo pipefail
hosts=$1; target=$2
mkdir -p "$target"
n=$(printf %s "$target" | cksum | cut -d' ' -f1)
sed "/ localhost\$/! s/^127\.0\.0\.1 /127.$((n % 254 + 1)).$((n / 254 % 256)).1 /" "$hosts" > "$target/web-hosts"
[ -f "$target/web-trust.p12" ] && exit 0
rm -f "$target/web.p12" "$target/web.crt"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
keytool -genkeypair -keystore "$target/web.p12" -storepass changeit -alias web -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=web-stand-ins -ext "SAN=$san" >/dev/null 2>&1
keytool -exportcert -keystore "$target/web.p12" -storepass changeit -alias web -file "$target/web.crt" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$target/web-trust.p12" -storepass changeit -alias web -file "$target/web.crt" >/dev/null 2>&1
