#!/usr/bin/env bash
# Makes the throw-away TLS certificate of the stand-in backend (stubs/backend): a self-signed key pair
# whose SAN lists every host name in build/hosts, in <target>/backend/keystore.p12 (what the server
# loads, system property backend.keystore), and its certificate alone in <target>/backend/truststore.p12
# (what the app's JVM trusts: -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=backend-test
# -Djavax.net.ssl.trustStoreType=PKCS12). Test-only: the password below is not a secret, and no key is
# committed. Usage: build/backend-cert.sh [target-dir]   (default: target next to build/).
# Does nothing when both stores exist and are newer than build/hosts; -f as second argument remakes them.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
out=$target/backend
pass=backend-test
hosts=$root/build/hosts
if [ "${2:-}" != "-f" ] && [ -f "$out/keystore.p12" ] && [ -f "$out/truststore.p12" ] \
    && [ "$out/keystore.p12" -nt "$hosts" ] && [ "$out/truststore.p12" -nt "$hosts" ]; then
  exit 0
fi
mkdir -p "$out"
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$hosts")
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/backend.crt"
keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=appserver.example, O=backend stand-in" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out/keystore.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -noprompt -alias backend -rfc -file "$out/backend.crt" \
  -storetype PKCS12 -keystore "$out/keystore.p12" -storepass "$pass"
keytool -importcert -noprompt -alias backend -file "$out/backend.crt" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass"
echo "backend certificate: $out/keystore.p12, trusted in $out/truststore.p12"
