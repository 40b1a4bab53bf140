#!/usr/bin/env bash
# Readies this machine (as root) for the app's build, starts the stand-in survey server of stubs/,
# then runs every test (bash run.sh test) or starts the app (bash run.sh start), and stops the
# server after them.
set -eu
cd "$(dirname "$0")"

# Debian's aapt and framework resources make R, unzip opens the AARs, and Config.hayInternet pings.
faltan=""
for paquete in aapt android-framework-res unzip iputils-ping; do
    dpkg -s "$paquete" >/dev/null 2>&1 || faltan="$faltan $paquete"
done
if [ -n "$faltan" ]; then
    apt-get update -qq && apt-get install -y -qq $faltan
fi

# The server's names, and google.com that the app pings, point at this machine.
for nombre in google.com servidor.example encuestas.example servidor-encuestas.example; do
    [ "$(getent hosts $nombre | cut -d' ' -f1)" = 127.0.0.1 ] || echo "127.0.0.1 $nombre" >> /etc/hosts
done

# The stand-in's certificate, with those names, and a trust store holding it for the test JVM.
local=stubs/local
if [ ! -f $local/confianza.p12 ]; then
    mkdir -p $local
    keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=servidor.example \
        -ext SAN=dns:servidor.example,dns:encuestas.example,dns:servidor-encuestas.example \
        -keystore $local/servidor.p12 -storetype PKCS12 -storepass servidor -keypass servidor
    keytool -exportcert -alias servidor -keystore $local/servidor.p12 -storepass servidor -file $local/servidor.cer
    keytool -importcert -noprompt -alias servidor -file $local/servidor.cer \
        -keystore $local/confianza.p12 -storetype PKCS12 -storepass confianza
fi
[ -f $local/gson-2.10.1.jar ] || mvn -B -q dependency:copy -Dartifact=com.google.code.gson:gson:2.10.1 -DoutputDirectory=$local

mkdir -p target && rm -rf target/servidor
java -cp $local/gson-2.10.1.jar stubs/ServidorEncuestas.java $local/servidor.p12 servidor target/servidor > target/servidor.log 2>&1 &
servidor=$!
trap 'kill $servidor 2>/dev/null' EXIT
for _ in $(seq 100); do
    grep -q "Servidor de encuestas" target/servidor.log && break
    kill -0 $servidor 2>/dev/null || { cat target/servidor.log; exit 1; }
    sleep 0.2
done

case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=Arranque ;;
    *) echo "uso: bash run.sh [test|start]" >&2; exit 2 ;;
esac
