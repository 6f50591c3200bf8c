#!/usr/bin/env bash
# Starts the shop server replacement (stubs/shop) and the app from My Account under Robolectric,
# which prints each screen and takes commands (tap, type, back, item, quit) from standard input.
# Signed in as SIGNIN_EMAIL / SIGNIN_NAME; the server listens on SHOP_PORT.
set -e
cd "$(dirname "$0")"
port=${SHOP_PORT:-8089}
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test < /dev/null
java stubs/shop/ShopServer.java "$port" &
trap 'kill $!' EXIT
until (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.2; done
java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" -Drobolectric.usePreinstrumentedJars=false \
    -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port" \
    -Dsignin.email="${SIGNIN_EMAIL:-asha@example.com}" -Dsignin.name="${SIGNIN_NAME:-Asha Rao}" \
    org.junit.runner.JUnitCore telsato.durzoflint.telsato.Start
