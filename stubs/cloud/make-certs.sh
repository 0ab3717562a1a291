#!/bin/sh
# Stand-in for the cloud API: (re)creates its TLS files with keytool.
#   standin-keystore.p12   key + self-signed certificate whose SAN lists every name in ./hosts
#   standin-truststore.p12 that certificate alone, for -Djavax.net.ssl.trustStore
#   standin-cert.pem       the same certificate for curl --cacert
# Password of both stores: changeit. Run again after adding a name to ./hosts.
set -e
cd "$(dirname "$0")"
SAN=$(awk '!/^#/ && NF >= 2 { printf "%sdns:%s", sep, $2; sep="," }' hosts)
rm -f standin-keystore.p12 standin-truststore.p12 standin-cert.pem
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=cloud API stand-in" -ext "SAN=$SAN" \
    -storetype PKCS12 -keystore standin-keystore.p12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias standin -keystore standin-keystore.p12 -storepass changeit \
    -file standin-cert.pem
keytool -importcert -noprompt -alias standin -file standin-cert.pem \
    -storetype PKCS12 -keystore standin-truststore.p12 -storepass changeit
