#!/usr/bin/env bash
# Starts the stand-in backend (stubs/CortexStub.java) on 127.0.0.1:443 with a certificate made now
# for the environment's host, and writes the hosts file and trust store that the app's JVM is given
# (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore). Usage: stubs/start.sh <folder> <gson jar>
set -e
dir=$1
env=$(sed -n 's/.*name="environment"[^>]*>\([^<]*\)<.*/\1/p' src/main/res/values/strings.xml)
host=$env.lorvirix.com
mkdir -p "$dir"
# A stub left from an earlier run holds the port with an old certificate.
pkill -f 'stubs/CortexStub.java' && sleep 1 || true
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.cer"
keytool -genkeypair -alias stub -keyalg RSA -dname "CN=$host" -ext "SAN=dns:$host" -validity 2 \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -noprompt 2>/dev/null
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer" 2>/dev/null
keytool -importcert -alias stub -file "$dir/server.cer" -keystore "$dir/trust.p12" -storetype PKCS12 \
  -storepass changeit -noprompt 2>/dev/null
echo "127.0.0.1 $host" > "$dir/hosts"
setsid java -cp "$2" stubs/CortexStub.java "$dir/server.p12" stubs/data.json > "$dir/server.log" 2>&1 < /dev/null &
for _ in $(seq 150); do
  if grep -q listening "$dir/server.log"; then exit 0; fi
  sleep 0.2
done
echo "stub server did not start:"; cat "$dir/server.log"; exit 1
