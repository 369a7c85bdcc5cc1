#!/usr/bin/env bash
# The Android steps Maven has no plugin for (run by pom.xml in generate-sources):
# the AARs' classes onto the class paths, aapt for R and target/resources.ap_, and the
# hosts file that points the servers the code names at this machine (surefire's argLine).
set -euo pipefail
cd "$(dirname "$0")"
T=target; G=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes $G $T/aar
res=(); pkgs=()
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar/$n
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
  case $n in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x "META-INF/*" 2>/dev/null || true
  [ $out = $T/classes ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $G \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
printf '127.0.0.1 localhost %s\n::1 localhost\n127.0.0.1 edge.subtitle-search.example channels.example edge.channels.example edge.decrypt-service.example\n' \
  "$(hostname)" > $T/hosts
