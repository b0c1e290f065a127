#!/usr/bin/env bash
# Stand-in for the ED and UD directory servers of contoso.example (which can't be had here):
# UnboundID's in-memory directory server, serving stubs/directory.ldif on this machine's port 389
# and, over SSL, on port 636, as cwa.authenticate expects. Runs until stopped (Ctrl-C).
# On first run it makes a self-signed key store for localhost, stubs/localhost.p12 (not committed),
# which clients also take as their trust store (password changeit).
set -euo pipefail
cd "$(dirname "$0")/.."

keystore=stubs/localhost.p12
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
          -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$keystore" -storepass changeit
fi

mvn -q -B dependency:build-classpath -DincludeArtifactIds=unboundid-ldapsdk -Dmdep.outputFile=target/stand-in.classpath
server="java -cp $(cat target/stand-in.classpath) com.unboundid.ldap.listener.InMemoryDirectoryServerTool
        --baseDN o=contoso.example --ldifFile stubs/directory.ldif"

trap 'exit 130' INT TERM
trap 'kill $(jobs -p) 2>/dev/null' EXIT
$server --port 389 &
$server --port 636 --useSSL --keyStorePath "$keystore" --keyStorePassword changeit --keyStoreType PKCS12 &
wait -n
