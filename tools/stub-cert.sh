#!/usr/bin/env bash
# Makes the stand-in server's TLS key pair (never committed) for the host names in stubs/hosts,
# and a trust store holding its certificate for the JVM that runs the app. usage: stub-cert.sh <build-dir>
set -euo pipefail
out=$1
[ -f "$out/stub-truststore.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example,dns:web.example,dns:www.googleapis.com,dns:play.google.com \
  -keystore "$out/stub-keystore.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias stub -keystore "$out/stub-keystore.p12" -storepass changeit -file "$out/stub.crt"
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -keystore "$out/stub-truststore.p12" \
  -storetype PKCS12 -storepass changeit
