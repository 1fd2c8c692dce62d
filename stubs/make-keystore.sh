#!/bin/sh
# Makes stubs/standin.p12 (password "standin") for the stand-in server (stubs/StandInServer.java): a
# self-signed certificate naming every host of stubs/hosts. The JDK trusts the certificate of its key
# entry, so the same file is the clients' trust store. Run from the project root after adding a host.
set -e
SAN=$(grep -v '^#' stubs/hosts | awk 'NF { printf "dns:%s,", $2 }')ip:127.0.0.1
rm -f stubs/standin.p12
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -startdate "2000/01/01 00:00:00" -validity 60000 -dname CN=standin -ext "SAN=$SAN" \
    -storetype PKCS12 -keystore stubs/standin.p12 -storepass standin
