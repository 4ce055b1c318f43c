#!/usr/bin/env bash
# Stand-in for the device that hosts the device agent, and for its management server, neither of
# which can be had. It starts the stand-in management server (standin.ManagementServer) and Apache
# Felix with every bundle, from a run folder, and restarts Felix the way the device restarts after
# the agent's reboot exit: the commands the agent left in update.dat run first.
#
#   bash stubs/device.sh RUN_FOLDER [SERVER_PORT [HTTP_PORT [USER:PASSWORD]]]
#
# With USER:PASSWORD the server asks for Basic authentication and the agent is given the user.
# The server's jobs go in RUN_FOLDER/server/jobs, its files in RUN_FOLDER/server/files, and what the
# agent reports is written to RUN_FOLDER/server/reports.log; the framework's process id is in
# RUN_FOLDER/felix.pid. Build first: mvn -B -DskipTests install.
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
run=$(mkdir -p "$1" && cd "$1" && pwd)
port=${2:-8091}
httpport=${3:-8080}
credentials=${4:-}
felix="$root/stubs/target/felix"
mkdir -p "$run/server/jobs" "$run/server/files" "$run/temp" "$run/mintemp" "$run/settings"

# The settings of a fresh start, given through the resource bundles the config bundle reads: a
# fragment of the config bundle holds them.
cat > "$run/settings/PvCAgentNetwork.properties" <<EOF
ServerAddress=http://127.0.0.1:$port/dms
PollingInterval=-1
PollingStart=0:00
PollingEnd=0:00
EOF
cat > "$run/settings/PvCAgentSystem.properties" <<EOF
TempPath=$run/temp
MinimumTempPath=$run/mintemp
TestPollingInterval=3
TraceLevel=7
EOF
if [ -n "$credentials" ]; then
  printf 'AuthenticationUserID=%s\nAuthenticationPassword=%s\n' "${credentials%%:*}" "${credentials#*:}" > "$run/settings/PvCAgentUser.properties"
fi
printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: com.ibm.osg.service.deviceagentconfig.settings\nFragment-Host: com.ibm.osg.service.deviceagentconfig\n' > "$run/settings.mf"
(cd "$run/settings" && jar cfm "$run/settings.jar" "$run/settings.mf" *.properties)

# a new run folder starts a clean framework; an existing one keeps its bundles and settings
clean=onFirstInit
[ -d "$run/felix-cache" ] && clean=none
config() {
  cat > "$run/config.properties" <<EOF
org.osgi.framework.storage=$run/felix-cache
org.osgi.framework.storage.clean=$clean
felix.resolver.parallelism=1
org.osgi.service.http.port=$httpport
org.apache.felix.http.host=127.0.0.1
org.osgi.framework.startlevel.beginning=5
felix.auto.deploy.action=
felix.auto.start.1=file:$felix/org.apache.felix.log.jar file:$felix/org.apache.felix.configadmin.jar
felix.auto.start.2=file:$felix/org.apache.felix.http.servlet-api.jar file:$felix/org.apache.felix.http.jetty.jar
felix.auto.start.3=file:$root/015_deviceagenthandler/target/deviceagenthandler-1.0.jar
felix.auto.install.4=file:$run/settings.jar
felix.auto.start.4=file:$root/014_deviceagentconfig/target/deviceagentconfig-1.0.jar
felix.auto.start.5=file:$root/009_ibm/target/deviceagent-1.0.jar
EOF
}

# the device's own commands: the stand-in freespace
export PATH="$root/stubs/bin:$PATH" DEVICE_TEMP_PATH="$run/temp"

java -cp "$root/stubs/target/classes" standin.ManagementServer "$port" "$run/server" $credentials &
server=$!
felixpid=
trap 'kill $server $felixpid 2>/dev/null; sleep 5; kill -9 $felixpid 2>/dev/null; exit 143' TERM INT
trap 'kill $server 2>/dev/null; wait $server' EXIT
sleep 1

while true; do
  config
  (cd "$run" && exec java -Dfelix.config.properties="file:$run/config.properties" -jar "$felix/org.apache.felix.main.jar") &
  felixpid=$!
  echo $felixpid > "$run/felix.pid"
  wait $felixpid
  [ -f "$run/temp/rebootnow" ] || break
  # the device restarts: the agent's pending commands run first
  rm -f "$run/temp/rebootnow"
  if [ -f "$run/update.dat" ]; then
    sed -n 's/^executeCommand=//p' "$run/update.dat" | (cd "$run" && sh)
    rm -f "$run/update.dat"
  fi
  clean=none
done
