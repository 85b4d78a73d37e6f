#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied into target/aars, compiles and links the
# resources with Debian's aapt2 (every app resource keeps the id that R.java gives it), writes each
# library's R class and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res-zips" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-zips" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

overlays=()
for f in "$T"/aars/*.aar; do
  name=$(basename "$f" .aar)
  dir=$T/aar/$name
  unzip -qo "$f" -d "$dir"
  case "$name" in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/res-zips/$name.zip"
    overlays+=(-R "$T/res-zips/$name.zip")
  fi
done

aapt2 compile --dir src/main/res -o "$T/res-zips/app.zip"
awk '/public static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); print "com.calrodex.partizan:" type "/" $4 " = " $6 }' \
  src/main/java/com/calrodex/partizan/R.java > "$T/stable-ids.txt"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --stable-ids "$T/stable-ids.txt" --output-text-symbols "$T/R.txt" \
  "${overlays[@]}" -R "$T/res-zips/app.zip"

# Each library's R class holds the names of its own R.txt with the values of the linked table.
for dir in "$T"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] || continue
  mkdir -p "$T/generated-sources/r/${package//.//}"
  awk -v package="$package" '
    NR == FNR { linked[$2 " " $3] = $0; next }
    ($2 " " $3) in linked { n = split(linked[$2 " " $3], f, " "); type = f[2]
      line = "    public static final " f[1] " " f[3] " = "
      if (f[1] == "int[]") { line = "    public static int[] " f[3] " = {"; for (i = 5; i < n; i++) line = line " " f[i]; line = line " }" }
      else line = line f[4]
      body[type] = body[type] line ";\n" }
    END { print "package " package ";\n\npublic final class R {"
      for (type in body) print "  public static final class " type " {\n" body[type] "  }"
      print "}" }' "$T/R.txt" "$dir/R.txt" > "$T/generated-sources/r/${package//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.calrodex.partizan
EOF
