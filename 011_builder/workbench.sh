#!/usr/bin/env bash
# Starts a real Eclipse 3.2.1 workbench with the builder plug-in installed unpacked, from a run
# folder, under Xvfb when no display is set:
#
#   bash 011_builder/workbench.sh RUN_FOLDER [MORE_PLUGIN_FOLDERS...]
#
# The install layout is RUN_FOLDER/eclipse/plugins/com.ibm.eswe.plugin_1.0.0 beside the
# workbench's jars, with the wsdd5.0 folder the wizard looks for at RUN_FOLDER/wsdd5.0; the
# workspace is RUN_FOLDER/workspace; the workbench's process id is written to RUN_FOLDER/eclipse.pid.
# Build first: mvn -B -DskipTests install.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
run=$(mkdir -p "$1" && cd "$1" && pwd)
shift
eclipse="$run/eclipse"
rm -rf "$eclipse"
mkdir -p "$eclipse/plugins" "$eclipse/configuration" "$run/wsdd5.0"
cp "$here"/target/eclipse/*.jar "$eclipse/plugins/"
# the stand-in for the TableTree classes that JFace 3.2 links against and current SWT lacks
cp "$here"/../stubs/swt/target/standin-swt-tabletree-1.0.jar "$eclipse/plugins/standin.swt.tabletree_1.0.0.jar"
cp -r "$here/target/classes" "$eclipse/plugins/com.ibm.eswe.plugin_1.0.0"
for extra in "$@"; do
  cp -r "$extra" "$eclipse/plugins/$(basename "$extra")"
done
osgi=$(ls "$eclipse"/plugins/org.eclipse.osgi_*.jar)

# Equinox 3.2 knows Java up to 1.6: its profile gains the running Java's environment
unzip -p "$osgi" JavaSE-1.6.profile | sed 's/^org.osgi.framework.executionenvironment = \\$/&\n JavaSE-17,\\/' > "$eclipse/configuration/java.profile"
bundles=""
for p in "$eclipse"/plugins/*; do
  case "$(basename "$p")" in
    org.eclipse.osgi_*) continue ;;
    org.eclipse.equinox.common_*) bundles="$bundles,reference:file:$p@2:start" ;;
    org.eclipse.core.runtime_*) bundles="$bundles,reference:file:$p@start" ;;
    *) bundles="$bundles,reference:file:$p" ;;
  esac
done
cat > "$eclipse/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

arch=$(uname -m)
start=(java -Dosgi.noShutdown=false -Dosgi.os=linux -Dosgi.ws=gtk -Dosgi.arch="$arch"
  -Dosgi.java.profile="file:$eclipse/configuration/java.profile"
  -cp "$osgi" org.eclipse.core.runtime.adaptor.EclipseStarter
  -configuration "file:$eclipse/configuration/" -data "$run/workspace" -consoleLog -clean)
# the workbench's process id goes to RUN_FOLDER/eclipse.pid
if [ -n "${DISPLAY:-}" ]; then
  echo $$ > "$run/eclipse.pid"
  exec "${start[@]}"
else
  exec xvfb-run -a sh -c 'echo $$ > "$0"; exec "$@"' "$run/eclipse.pid" "${start[@]}"
fi
