#!/usr/bin/env bash
# A real one-node HDFS for machines without Hadoop: the NameNode and a DataNode of Maven Central's
# org.apache.hadoop:hadoop-hdfs (the project's hadoop.version; stubs/hdfs/pom.xml), each in a JVM
# of its own, with their data under DIR and the NameNode on 127.0.0.1:PORT. It writes
# DIR/conf/core-site.xml, naming it the default file system, and hdfs-site.xml: put DIR/conf first
# on a program's class path. It formats the NameNode on the first start, says "HDFS ready at
# hdfs://127.0.0.1:PORT" once the DataNode is live, and stops both nodes when it is stopped. The
# first start resolves the jars with Maven (from the network or the local repository) and keeps
# their class path in target/stand-ins/hdfs.classpath; the node logs are DIR/*.log.
# usage: stubs/hdfs/serve.sh DIR [PORT]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mkdir -p "$1/conf" "$1/nodes" && cd "$1" && pwd)
port=${2:-8020}
classpath=$here/../../target/stand-ins/hdfs.classpath
[ -s "$classpath" ] || mvn -B -q -f "$here/pom.xml" \
  org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile="$classpath"
site() {
  echo '<?xml version="1.0"?><configuration>'
  while [ $# -gt 0 ]; do echo "<property><name>$1</name><value>$2</value></property>"; shift 2; done
  echo '</configuration>'
}
site fs.defaultFS "hdfs://127.0.0.1:$port" > "$dir/conf/core-site.xml"
# One replica; every other port is chosen by the system, so that nothing else on the host collides.
site dfs.namenode.name.dir "file://$dir/name" dfs.datanode.data.dir "file://$dir/data" dfs.replication 1 \
  dfs.namenode.safemode.extension 0 dfs.namenode.http-address 127.0.0.1:0 dfs.datanode.address 127.0.0.1:0 \
  dfs.datanode.http.address 127.0.0.1:0 dfs.datanode.ipc.address 127.0.0.1:0 > "$dir/conf/hdfs-site.xml"
# The nodes' own class path also has their log settings and their web pages (the jars carry none).
printf '%s\n' 'log4j.rootLogger=INFO,console' 'log4j.appender.console=org.apache.log4j.ConsoleAppender' \
  'log4j.appender.console.layout=org.apache.log4j.PatternLayout' \
  'log4j.appender.console.layout.ConversionPattern=%d{ISO8601} %p %c: %m%n' > "$dir/nodes/log4j.properties"
mkdir -p "$dir/nodes/webapps/hdfs" "$dir/nodes/webapps/datanode"
cp=$dir/nodes:$dir/conf:$(cat "$classpath")
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
[ -f "$dir/name/current/VERSION" ] ||
  $java -cp "$cp" org.apache.hadoop.hdfs.server.namenode.NameNode -format -nonInteractive > "$dir/format.log" 2>&1
$java -Xmx256m -cp "$cp" org.apache.hadoop.hdfs.server.namenode.NameNode > "$dir/namenode.log" 2>&1 &
namenode=$!
$java -Xmx256m -cp "$cp" org.apache.hadoop.hdfs.server.datanode.DataNode > "$dir/datanode.log" 2>&1 &
datanode=$!
trap 'kill $namenode $datanode 2>/dev/null; wait' EXIT
trap 'exit 143' TERM INT
for _ in $(seq 60); do
  if $java -cp "$cp" org.apache.hadoop.hdfs.tools.DFSAdmin -report -live 2>/dev/null | grep -q '^Live datanodes (1)'; then
    echo "HDFS ready at hdfs://127.0.0.1:$port"
    wait
  fi
  kill -0 $namenode $datanode || { echo "HDFS did not start; see $dir/namenode.log and $dir/datanode.log" >&2; exit 1; }
  sleep 1
done
echo "HDFS did not start within a minute; see $dir/namenode.log and $dir/datanode.log" >&2
exit 1
