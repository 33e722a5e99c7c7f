#!/bin/sh
# Maven wrapper: runs Maven 3.9.9 (Tycho 4 does not load on older Maven), fetched once from the
# Maven repository by the machine's own mvn and unpacked under ~/.m2/wrapper.
set -e
V=3.9.9
HOME_DIR="$HOME/.m2/wrapper/apache-maven-$V"
if [ ! -x "$HOME_DIR/bin/mvn" ]; then
  (cd "$HOME" && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:get -Dartifact=org.apache.maven:apache-maven:$V:zip:bin -Dtransitive=false)
  mkdir -p "$HOME/.m2/wrapper"
  unzip -q -o "$HOME/.m2/repository/org/apache/maven/apache-maven/$V/apache-maven-$V-bin.zip" -d "$HOME/.m2/wrapper"
fi
exec "$HOME_DIR/bin/mvn" "$@"
