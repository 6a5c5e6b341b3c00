#!/usr/bin/env bash
# Build steps that Maven has no plugin for, run from the project's folder by exec-maven-plugin:
#   resources FRAMEWORK_RES_APK  unpacks the AARs that Maven copied to target/aars and makes R with aapt
#   native JAVA_HOME             compiles src/main/cpp into target/native/libevrirex.so
set -euo pipefail
target="$PWD/target"

unpack() {  # unpack AAR $1 into folder $2 and put its classes into folder $3
  rm -rf "$2" && mkdir -p "$2" "$3"
  (cd "$2" && jar xf "$1")
  for j in "$2"/classes.jar "$2"/libs/*.jar; do
    [ -f "$j" ] && (cd "$3" && jar xf "$j")
  done
  rm -rf "$3/META-INF"
}

case "$1" in
resources)
  res_args=() packages=()
  for aar in "$target"/aars/main/*.aar; do
    dir="$target/aars/unpacked/$(basename "$aar" .aar)"
    unpack "$aar" "$dir" "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
  for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] && continue
    unpack "$aar" "$target/aars/unpacked/$(basename "$aar" .aar)" "$target/test-libs"
  done
  mkdir -p "$target/generated-sources/r" "$target/android"
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" \
    -S src/main/res "${res_args[@]}" -J "$target/generated-sources/r" \
    -F "$target/android/resources.ap_" ${extra:+--extra-packages "$extra"}
  ;;
native)
  mkdir -p "$target/native"
  g++ -std=c++17 -O2 -fPIC -shared -Wl,--no-undefined \
    -I"$2/include" -I"$2/include/linux" -I"$target/native/include" -I/usr/include/opencv4 \
    src/main/cpp/*.cpp -o "$target/native/libevrirex.so" \
    -lopencv_calib3d -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
  ;;
esac
