#!/usr/bin/env bash
# Starts the app under Robolectric from the manifest's launcher: builds it, then runs the
# stand-in Launcher, which prints each screen and reads a person's commands from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -ntp -Dstyle.color=never test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test < /dev/null
# the JVM settings of the tests (pom.xml, robolectric.jvm)
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/standin.p12 -Djavax.net.ssl.trustStorePassword=standin \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  org.junit.runner.JUnitCore me.automove.partner.standin.Launcher
