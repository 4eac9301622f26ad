#!/bin/bash
# Makes the sample Equinox/p2 layout of an install directory, for runs and tests, from the Maven
# artifacts in JARS_DIR (the installer module's build copies them, with this module's director
# stand-in, into installer/target/p2-jars):
#   common/runtime/agent    the p2 agent: real p2 and director, and the maker's director stand-in
#   common/runtime          the platform: real p2 and reconciler; the stand-in also answers to the
#                           stock director id here (the code passes it the maker's options)
#   common/runtime/bundles/platform/eclipse/plugins   platform artifacts repository (launcher)
#   eclipse/v36             an Eclipse (SEP): real p2, director and update site publisher
# Jars are named Bundle-SymbolicName_Bundle-Version.jar, as the code looks for them.
# Usage: make-layout.sh JARS_DIR INSTALL_DIR
set -e
jars=$(cd "$1" && pwd)
mkdir -p "$2"
install=$(cd "$2" && pwd)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir "$tmp/b"
for j in "$jars"/*.jar; do
	(cd "$tmp" && rm -rf META-INF && jar xf "$j" META-INF/MANIFEST.MF)
	name=$(tr -d '\r' < "$tmp/META-INF/MANIFEST.MF" | sed -e ':a;N;$!ba;s/\n //g' | awk -F': *' '
		/^Bundle-SymbolicName:/ { split($2, a, ";"); n = a[1] }
		/^Bundle-Version:/ { v = $2 }
		END { print n "_" v ".jar" }')
	cp "$j" "$tmp/b/$name"
done

# place DIR EXCLUDED START_LIST CONFIG_LINES: the bundles but the excluded names, and a config.ini
# starting the listed bundles (name@level:start)
place() {
	mkdir -p "$1/plugins" "$1/configuration"
	local bundles=""
	for j in "$tmp"/b/*.jar; do
		local b=$(basename "$j")
		local n=${b%%_*}
		case " $2 " in *" $n "*) continue ;; esac
		cp "$j" "$1/plugins/"
		case "$b" in org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;; esac
		local s=$(echo "$3" | tr ' ' '\n' | grep "^$n@" || true)
		bundles="$bundles${bundles:+,}${s:-$n}"
	done
	printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n%s\n' "$bundles" "$4" > "$1/configuration/config.ini"
}

starts="org.apache.felix.scr@2:start org.eclipse.equinox.common@2:start org.eclipse.core.runtime@start"
runtime="$install/common/runtime"
place "$runtime/agent" com.zallador.eclipse.equinox.p2.director.stock "$starts" 'eclipse.p2.data.area=@config.dir/../p2'
place "$runtime" org.eclipse.equinox.p2.director.app "$starts org.eclipse.equinox.p2.reconciler.dropins@4:start" ''
place "$install/eclipse/v36" "com.zallador.eclipse.equinox.p2.director com.zallador.eclipse.equinox.p2.director.stock" "$starts" \
	"$(printf 'eclipse.p2.data.area=@config.dir/../p2\neclipse.p2.profile=SDKProfile')"
mkdir -p "$runtime/agent/bin" "$runtime/bundles/platform/eclipse/plugins"
cp "$tmp"/b/org.eclipse.equinox.launcher_*.jar "$runtime/bundles/platform/eclipse/plugins/"
# The Eclipse's native launcher is not on Maven Central; this stand-in starts the Java launcher.
printf '#!/bin/sh\n# Stand-in for the native Eclipse launcher.\nexec java -jar "$(dirname "$0")"/plugins/org.eclipse.equinox.launcher_*.jar "$@"\n' \
	> "$install/eclipse/v36/eclipse"
chmod +x "$install/eclipse/v36/eclipse"
