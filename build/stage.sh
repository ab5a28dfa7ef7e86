#!/bin/bash
# Run by Maven in generate-sources: stage.sh TARGET_DIR [PARTS_FILE]
#  1. links the sources that build/parts.txt names (paths under src/main/java; "- path" leaves one out) and
#     every .kt/.java under stubs/ (but "- stubs/path") into TARGET/staged, and their tests from src/test/java
#     into TARGET/staged-test;
#  2. unpacks each AAR's classes (and libs/*.jar) onto the class path (test-only AARs onto the tests');
#  3. rewrites the AARs' res for Debian's aapt, makes R and TARGET/resources.ap_ from src/main/res with them,
#     and R classes for the library and project packages that share those resources;
#  4. writes Robolectric's test_config.properties.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=${1:-$ROOT/target}
PARTS=${2:-$ROOT/build/parts.txt}
SRC=$ROOT/src/main/java
APP_PKG=com.tordato.countryradios
mkdir -p "$T"

# 1. sources
rm -rf "$T/staged"; mkdir -p "$T/staged"
grep -v '^\s*#' "$PARTS" | grep -v '^\s*-' | sed '/^\s*$/d' | while read -r p; do
  find "$SRC/$p" -type f \( -name '*.kt' -o -name '*.java' \)
done | sort -u > "$T/parts.files"
grep '^\s*-' "$PARTS" | sed 's/^\s*-\s*//' | while read -r p; do
  case "$p" in stubs/*) echo "$ROOT/$p";; *) echo "$SRC/$p";; esac
done > "$T/parts.excluded"
while read -r f; do
  skip=0
  while read -r x; do [[ -n "$x" && ( "$f" == "$x" || "$f" == "$x"/* ) ]] && skip=1 && break; done < "$T/parts.excluded"
  [ $skip = 1 ] && continue
  rel=${f#$SRC/}; mkdir -p "$T/staged/$(dirname "$rel")"; ln -s "$f" "$T/staged/$rel"
done < "$T/parts.files"
# tests of the parts that are in (a test whose folder lies in or above an included path)
rm -rf "$T/staged-test"; mkdir -p "$T/staged-test"
grep -v '^\s*#' "$PARTS" | grep -v '^\s*-' | grep -v '^\s*stubs/' | sed '/^\s*$/d;s/\/*$//' > "$T/parts.paths"
[ -d "$ROOT/src/test/java" ] && (cd "$ROOT/src/test/java" && find . -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r f; do
  rel=${f#./}; dir=$(dirname "$rel")
  while read -r p; do
    if [[ "$dir" == "$p" || "$dir" == "$p"/* || "$p" == "$dir"/* ]]; then
      mkdir -p "$T/staged-test/$dir"; ln -s "$ROOT/src/test/java/$rel" "$T/staged-test/$rel"; break
    fi
  done < "$T/parts.paths"
done
if [ -d "$ROOT/stubs" ]; then
  (cd "$ROOT/stubs" && find . -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r f; do
    rel=${f#./}; skip=0
    while read -r x; do [[ -n "$x" && ( "$ROOT/stubs/$rel" == "$x" || "$ROOT/stubs/$rel" == "$x"/* ) ]] && skip=1 && break; done < "$T/parts.excluded"
    [ $skip = 1 ] && continue
    mkdir -p "$T/staged/$(dirname "$rel")"; ln -sf "$ROOT/stubs/$rel" "$T/staged/$rel"
  done
fi

# 2. AAR classes
mkdir -p "$T/classes" "$T/test-classes" "$T/aar"
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    dest="$T/classes"
    case "$n" in androidx.test.*|androidx.tracing.*) dest="$T/test-classes";; esac
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    if [ -d "$d/res" ]; then python3 "$ROOT/build/aar_res.py" "$d/res" "$d/res-aapt"; fi
    touch "$d/.done"
  fi
done

# The build's application id, the package the app installs and runs as (the code names it as its own); R stays
# in APP_PKG, as Android's namespace does. aapt and Robolectric take a copy of the manifest naming the application
# id (R is written under APP_PKG with --custom-package); while the parts leave out the Application class that the
# manifest names, the copy goes without it.
APP_ID=radio.online.portugal
MANIFEST="$ROOT/src/main/AndroidManifest.xml"
APP_CLASS=$(tr '\n' ' ' < "$MANIFEST" | grep -o '<application[^>]*' | grep -o 'android:name="[^"]*"' | head -1 | cut -d'"' -f2)
DROP_APP=; [ -n "$APP_CLASS" ] && ! ls "$T/staged/$(echo "$APP_CLASS" | tr . /)".* >/dev/null 2>&1 && DROP_APP=1
python3 - "$MANIFEST" "$T/AndroidManifest.xml" "$APP_ID" "$DROP_APP" <<'PY'
import re, sys
t = open(sys.argv[1]).read()
t = re.sub(r'(<manifest\b[^>]*?\spackage=")[^"]*"', lambda m: m.group(1) + sys.argv[3] + '"', t, count=1)
if sys.argv[4]:
    t = re.sub(r'(<application\b[^>]*?)\s+android:name="[^"]*"', r'\1', t, count=1)
open(sys.argv[2], "w").write(t)
PY
MANIFEST="$T/AndroidManifest.xml"
# 3. resources and R
GEN="$T/staged"
RES_ARGS=()
# Debian's aapt knows no navigation resources: a copy of res takes the graphs as xml resources, and R
# gets a navigation class naming them (below).
RES_DIR=$ROOT/src/main/res
if [ -d "$RES_DIR/navigation" ]; then
  rm -rf "$T/res"; cp -r "$RES_DIR" "$T/res"; mkdir -p "$T/res/xml"; mv "$T/res/navigation"/*.xml "$T/res/xml/"
  rm -rf "$T/res/navigation"; RES_DIR=$T/res
fi
[ -d "$RES_DIR" ] && RES_ARGS+=(-S "$RES_DIR")
for d in "$T"/aar/*/res-aapt; do [ -n "$(ls -A "$d")" ] && RES_ARGS+=(-S "$d"); done
ASSETS=(); [ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
mkdir -p "$T/r"; rm -rf "$T/lib-r"; mkdir -p "$T/lib-r"
# R classes that the project's sources name are staged; the libraries' own go to lib-r, which javac alone
# compiles (a library package among Kotlin's sources hides that package's classes from Kotlin).
KOTLIN_R=$(grep -v '^\s*#' "$ROOT/build/r-packages.txt" | sed '/^\s*$/d' | tr '\n' ' ')
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" --custom-package $APP_PKG "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 \
  || { cat "$T/aapt.log" >&2; exit 1; }
APP_R_DIR=$(echo $APP_PKG | tr . /)
if [ -d "$ROOT/src/main/res/navigation" ]; then
  { sed '$d' "$T/r/$APP_R_DIR/R.java"; echo "    public static final class navigation {"
    for f in "$ROOT"/src/main/res/navigation/*.xml; do n=$(basename "$f" .xml)
      echo "        public static final int $n=xml.$n;"; done; echo "    }"; echo "}"; } > "$T/r/R.nav" && mv "$T/r/R.nav" "$T/r/$APP_R_DIR/R.java"
fi
mkdir -p "$GEN/$APP_R_DIR"
sed 's/public static final class /public static class /' "$T/r/$APP_R_DIR/R.java" > "$GEN/$APP_R_DIR/R.java"
inner=$(grep -o 'public static class [a-z_]*' "$GEN/$APP_R_DIR/R.java" | awk '{print $4}')
{ for m in "$T"/aar/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2; done
  grep -v '^\s*#' "$ROOT/build/r-packages.txt" 2>/dev/null | sed '/^\s*$/d'; } | sort -u | while read -r pkg; do
  [ "$pkg" = "$APP_PKG" ] && continue
  case " $KOTLIN_R " in
    *" $pkg "*) # Kotlin reaches no static field through a subclass: a full copy under this package
      dir="$GEN/$(echo "$pkg" | tr . /)"; mkdir -p "$dir"
      sed "s/^package $APP_PKG;/package $pkg;/" "$T/r/$APP_R_DIR/R.java" > "$dir/R.java"; continue;;
  esac
  dir="$T/lib-r/$(echo "$pkg" | tr . /)"; mkdir -p "$dir"
  { echo "package $pkg;"; echo "/** Generated by build/stage.sh: this package's resources are the app's. */"
    echo "public final class R {"
    for c in $inner; do echo "  public static class $c extends $APP_PKG.R.$c {}"; done
    echo "}"; } > "$dir/R.java"
done

# 4. Robolectric's configuration
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
