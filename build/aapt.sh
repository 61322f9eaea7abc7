#!/bin/bash
# Maven calls this in generate-sources (exec-maven-plugin). It:
#  1. unpacks every compile-scope AAR (list + order from dependency:build-classpath) into target/aar/<name>,
#  2. extracts their classes.jar / libs/*.jar into target/classes (so javac + surefire see them),
#     and test-only AAR classes (androidx.test:monitor ...) into target/test-classes,
#  3. runs Debian's aapt (v1) over app res + every AAR res -> target/resources.ap_ + R.java for the
#     app package and each AAR package that has resources (--extra-packages).
# Args: <basedir> <app-package>
set -euo pipefail
BASE="$1"; APP_PKG="$2"
T="$BASE/target"; AARS="$T/aar"; GEN="$T/generated-sources/r"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$GEN" "$AARS"; mkdir -p "$GEN" "$AARS" "$T/classes" "$T/test-classes"
split() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }

S_ARGS=(-S "$BASE/src/main/res")      # first -S wins in aapt v1: app, then AARs in Maven classpath order
PKGS=()
while read -r f; do
  name=$(basename "$f" .aar); d="$AARS/$name"
  [ -f "$T/jetified/$name.aar" ] && f="$T/jetified/$name.aar"   # android.support -> androidx rewritten copy
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  # AAPT2-era syntax that aapt v1 rejects: <id name=".."/> and <attr format=".." name="android:x"/>
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
      s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;' {} +
    # aapt v1 rejects forward references to ids (AAPT2 allows them): @id/x -> @+id/x outside values/
    find "$d/res" -name '*.xml' ! -path '*/values*/*' -exec perl -pi -e 's{="\@id/}{="\@+id/}g' {} +
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done < <(split "$T/aar-main.txt")

# test-only AARs: classes only
while read -r f; do
  grep -qxF "$f" <(split "$T/aar-main.txt") && continue
  tmp=$(mktemp -d); unzip -q -o "$f" classes.jar -d "$tmp" 2>/dev/null || true
  if [ -f "$tmp/classes.jar" ]; then unzip -q -o "$tmp/classes.jar" -d "$T/test-classes"; fi
  rm -rf "$tmp"
done < <(split "$T/aar-all.txt")

EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vxF "$APP_PKG" | sort -u | paste -sd: -)
echo aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${S_ARGS[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_" > "$T/aapt-command.txt"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${S_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

# aapt writes a full copy of R.java (~2 MB here) for every --extra-packages entry. Shrink each library
# R to empty subclasses of the app's R: the JVM resolves getstatic androidx/appcompat/R$styleable.X
# through the superclass (JVMS 5.4.3.2), so library bytecode still links. Saves ~10 s of javac.
APP_R="$GEN/$(echo "$APP_PKG" | tr . /)/R.java"
perl -pi -e 's/public static final class (\w+) \{/public static class $1 {/' "$APP_R"
INNER=$(grep -o 'public static class [a-z_A-Z0-9]* {' "$APP_R" | awk '{print $4}')
for pkg in ${EXTRA//:/ }; do
  f="$GEN/$(echo "$pkg" | tr . /)/R.java"
  { echo "package $pkg;"; echo "public final class R {"
    for c in $INNER; do echo "  public static final class $c extends $APP_PKG.R.$c {}"; done
    echo "}"; } > "$f"
done
